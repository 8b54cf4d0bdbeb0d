/*
 * Callbacks for layout toggle, page changes and touches outside the player controls.
 */
package com.torletra.VMAXHD_Flex;

import android.view.MotionEvent;

public interface IMediaStreamPlayerControlListener {

    void onLayoutToggled ();
    void onPrevLayoutPage ();
    void onNextLayoutPage ();
    void onNonControlRegionTouched(MotionEvent event);
}
