/*
 * Maps the integer pause codes received from the server to enum constants: EndOfData is folded
 * into EndOfRequest, and any unlisted number, including 0, becomes Unknown.
 */
package com.torletra.network.playback;

public enum PauseReason {

    Unknown(0),
    UserRequest(1),
    NotFound(2),
    EndOfData(3),
    Step(4),
    Overwritten(5),
    ReadFail(6),
    NearJump(7),
    CancelAvi(8),
    NextRequest(9),
    EndOfRequest(10);
    
    /**
     * Example: 3 and 10 both yield EndOfRequest, so EndOfData is never returned, while 11 or -1
     * yields Unknown.
     */
    public static PauseReason parsePauseReason(int value) {
        if (value == UserRequest.value()) {
            return UserRequest;
        } else if (value == NotFound.value()) {
            return NotFound;
        } else if (value == EndOfData.value() || value == EndOfRequest.value()) {
            return EndOfRequest;
        } else if (value == Step.value()) {
            return Step;
        } else if (value == Overwritten.value()) {
            return Overwritten;
        } else if (value == ReadFail.value()) {
            return ReadFail;
        } else if (value == NearJump.value()) {
            return NearJump;
        } else if (value == CancelAvi.value()) {
            return CancelAvi;
        } else if (value == NextRequest.value()) {
            return NextRequest;
        } else {
            return Unknown;
        }
    }

    /**
     * Wire code given with each constant and compared against by parsePauseReason.
     */
    private final int _value;

    private PauseReason(int value) {
        _value = value;
    }

    public int value() {
        return _value;
    }
}
