/*
 * Maps each playback message kind to a fixed integer code returned by value(); Unknown holds -1,
 * outside the 0x0201–0x020D range of the others, and no constant uses 0x0208.
 */
package com.torletra.network.playback;

public enum PlaybackMessageType
{
	Unknown(-1),
    RecordingCalendar(0x0201),
    RecordingTimeSliceList(0x0202),
    EventList(0x0203),
    RecordingSectionList(0x0204),
    MediaFrame(0x0205),
    Play(0x0206),
    Pause(0x0207),
    EventCalendar(0x0209),
    EventListContinue(0x020A),
    JumpToPosition(0x020B),
    JumpToNearPosition(0x020C),
    PlaybackInterval(0x020D);
    
    private final int _value;
    
    PlaybackMessageType(int _value)
    {
        this._value = _value;
    }

    public int value()
    {
        return _value;
    }
}
