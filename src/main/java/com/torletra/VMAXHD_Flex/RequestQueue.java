package com.torletra.VMAXHD_Flex;

import java.util.LinkedList;

/**
 * Requests waiting for their responses, oldest first. Responses come back in request order.
 * Requests moved to the ignore queue still take their response, but it is not notified.
 */
public class RequestQueue<T> {
    protected LinkedList<T> _queueRequested = new LinkedList<T>();
    protected LinkedList<T> _queueShouldIgnore = new LinkedList<T>();

    public void push (T request) {
        _queueRequested.add (request);
    }

    /**
     * Call shouldNotifyResponse() before this, for the response that this pops.
     */
    public T pop () {
        if (!_queueShouldIgnore.isEmpty ()) {
            return _queueShouldIgnore.poll ();
        }
        return _queueRequested.poll ();
    }

    public void ignoreAll () {
        _queueShouldIgnore.addAll (_queueRequested);
        _queueRequested.clear ();
    }

    public void clear () {
        _queueRequested.clear ();
        _queueShouldIgnore.clear ();
    }

    public boolean shouldNotifyResponse () {
        return _queueShouldIgnore.isEmpty ();
    }

    /**
     * LastAndOnlyResponseRespondRequestQueue is package-private, so other packages get it here.
     */
    @SuppressWarnings ("unchecked")
    public static <T> RequestQueue<T> lastAndOnlyResponseRespondRequestQueue () {
        return new LastAndOnlyResponseRespondRequestQueue ();
    }
}
