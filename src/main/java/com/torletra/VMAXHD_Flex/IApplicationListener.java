/*
 * Callback run once application initialization completes.
 */
package com.torletra.VMAXHD_Flex;

public interface IApplicationListener {

    void onInitialized ();
}
