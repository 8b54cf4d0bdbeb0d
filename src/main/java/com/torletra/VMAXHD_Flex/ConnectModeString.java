package com.torletra.VMAXHD_Flex;

public class ConnectModeString {

    /**
     * Returns the same shared array on each call, not a copy.
     */
    private static final String[] CONNECT_MODE = new String[]{"Live", "Playback", "Setup"};

    public static String[] getConnectModeString() {
        return CONNECT_MODE;
    }
}
