/*
 * Responds only with nothing queued to ignore and at most one request pending.
 */
package com.torletra.VMAXHD_Flex;

class LastAndOnlyResponseRespondRequestQueue extends RequestQueue {

    @Override
    public boolean shouldNotifyResponse () {
        return _queueShouldIgnore.isEmpty () && _queueRequested.size () <= 1;
    }
}
