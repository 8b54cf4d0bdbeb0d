package com.torletra.network.setup;

/**
 * Message-type codes that SetupClient checks against incoming packets and uses to build outgoing
 * Input packets.
 */
public enum SetupMessageType {
    SetupBusy(771),
    OSDImage(773),
    Input(774),
    OSDSize(775);

    private final int _value;

    SetupMessageType(int value) {
        _value = value;
    }

    public final int value() {
        return _value;
    }
}
