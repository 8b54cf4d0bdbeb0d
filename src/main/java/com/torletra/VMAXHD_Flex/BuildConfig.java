package com.torletra.VMAXHD_Flex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
