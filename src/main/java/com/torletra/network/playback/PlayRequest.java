/*
 * Describes one playback command, such as play, step, a jump by time, event, position or near
 * position, or a channel-mask update, built through static factories that fill only the fields
 * their type uses and leave the rest null or zero. writeTo picks a message type and a body layout
 * from the request type and serializes into a Packet. argument1 and argument2 are general slots
 * whose meaning depends on the type. prevRequest links an UpdateChannelMask request to the request
 * it modifies, so speed() can be read through it.
 */
package com.torletra.network.playback;

import com.torletra.base.Assertion;
import com.torletra.base.BitMask32;
import com.torletra.base.DateTime;
import com.torletra.base.ISerializable;
import com.torletra.base.Interval;
import com.torletra.media.MediaPosition;
import com.torletra.network.Packet;

import java.math.BigInteger;

public class PlayRequest implements ISerializable {

    private static final long serialVersionUID = 1327741324373948462L;

    private static final int MASK_ENABLE_AUDIO = 0x1;

    private Type _type;

    private Interval _interval;

    private BitMask32 _channelMask;

    private Direction _direction;

    private DateTime _dateTime;

    private MediaPosition _mediaPosition;

    private BigInteger _mediaID;

    /**
     * argument1 holds the speed for Play, the section ID for JumpToTime and the audio flag for
     * UpdateChannelMask; argument2 holds the audio flag (1 or 0) for Play. Both go on the wire as
     * unsigned 32-bit values.
     */
    private long _argument1;
    private long _argument2;

    /**
     * speed() follows this link for UpdateChannelMask requests, so it must be set first, or a
     * NullPointerException results.
     */
    private PlayRequest _prevRequest;

    /**
     * Play, Step and JumpToTime share the Play message, and JumpToEvent shares the JumpToPosition
     * message type while writing its own body. UpdateChannelMask falls to the assertion and yields
     * Unknown.
     */
    private PlaybackMessageType playbackMessageType() {
        PlaybackMessageType messageType;
        switch (_type) {
            case Play:
            case Step:
            case JumpToTime:
                messageType = PlaybackMessageType.Play;
                break;
            case JumpToEvent:
            case JumpToPosition:
                messageType = PlaybackMessageType.JumpToPosition;
                break;
            case JumpToNearPosition:
                messageType = PlaybackMessageType.JumpToNearPosition;
                break;
            default:
                Assertion.assertFail("invalid play request type");
                messageType = PlaybackMessageType.Unknown;
                break;
        }
        return messageType;
    }

    /**
     * Body order is type code, interval, channel mask, direction code, then the two arguments; all
     * three factories that reach this set direction, which is read without a null check.
     */
    private void writePlayRequest(Packet packet) {
        packet.init(playbackMessageType().value());
        packet.putInt(_type.value());

        packet.putObject(_interval);
        packet.putObject(_channelMask);

        packet.putInt(_direction.value());

        packet.putUint32(_argument1);
        packet.putUint32(_argument2);
    }

    private void writeJumpToEventRequest(Packet packet) {
        packet.init(playbackMessageType().value());
        packet.putObject(_mediaPosition);
        // Writes zero in the media-ID slot, so the body begins like JumpToPosition's (position,
        // then 64-bit ID), followed by the channel mask.
        packet.putInt64(0);
        packet.putObject(_channelMask);
    }

    private void writeJumpToPositionRequest(Packet packet) {
        packet.init(playbackMessageType().value());
        packet.putObject(_mediaPosition);
        // BigInteger.longValue keeps only the low 64 bits, so a larger ID is silently truncated.
        packet.putInt64(_mediaID.longValue());
    }

    private void writeJumpToNearPositionRequest(Packet packet) {
        packet.init(playbackMessageType().value());
        packet.putObject(_mediaPosition);
        packet.putObject(_dateTime);
        packet.putInt(_direction.value());
        packet.putObject(_channelMask);
    }


    /**
     * speed goes in argument1 and the audio flag, as 1 or 0, in argument2.
     */
    public static PlayRequest playRequestPlay(BitMask32 channelMask, Interval interval, Direction direction, int speed,
                                              boolean audio) {
        PlayRequest result = new PlayRequest();
        result._type = Type.Play;
        result._interval = interval;
        result._channelMask = channelMask;
        result._direction = direction;
        result._argument1 = speed;
        result._argument2 = audio ? 1 : 0;
        return result;
    }

    /**
     * Uses the whole interval and zero arguments, so speed() reports 0 for a step.
     */
    public static PlayRequest playRequestStep(BitMask32 channelMask, Direction direction) {
        PlayRequest result = new PlayRequest();
        result._type = Type.Step;
        result._interval = Interval.wholeInterval();
        result._channelMask = channelMask;
        result._direction = direction;
        result._argument1 = 0;
        result._argument2 = 0;
        return result;
    }

    /**
     * Turns the single time into an Interval and jumps forward.
     */
    public static PlayRequest playRequestJumpToTime(BitMask32 channelMask, DateTime dateTime,
                                                    long sectionID) {
        return playRequestJumpToInterval(channelMask, new Interval(dateTime), sectionID);
    }

    public static PlayRequest playRequestJumpToInterval(BitMask32 channelMask, Interval interval,
                                                        long sectionID) {
        return playRequestJumpToInterval(channelMask, interval, Direction.Forward, sectionID);
    }

    /**
     * The section ID is stored in argument1 and written as an unsigned 32-bit value.
     */
    public static PlayRequest playRequestJumpToInterval(BitMask32 channelMask, Interval interval,
                                                        Direction direction, long sectionID) {
        PlayRequest result = new PlayRequest();
        result._type = Type.JumpToTime;
        result._interval = interval;
        result._channelMask = channelMask;
        result._direction = direction;
        result._argument1 = sectionID;
        result._argument2 = 0;
        return result;
    }

    /**
     * The event supplies the mask and position; there is no interval, so the client sends no
     * separate interval message before it.
     */
    public static PlayRequest playRequestJumpToEvent(EventListElement event) {
        PlayRequest result = new PlayRequest();
        result._type = Type.JumpToEvent;
        result._channelMask = event.channelMask();
        result._mediaPosition = event.mediaPosition();
        return result;
    }

    public static PlayRequest playRequestJumpToPosition(MediaPosition position, BigInteger mediaID) {
        PlayRequest result = new PlayRequest();
        result._type = Type.JumpToPosition;
        result._mediaPosition = position;
        result._mediaID = mediaID;
        return result;
    }

    public static PlayRequest playRequestJumpToNearPosition(BitMask32 channelMask,
                                                            MediaPosition position,
                                                            DateTime dateTime,
                                                            Direction direction) {
        PlayRequest result = new PlayRequest();
        result._type = Type.JumpToNearPosition;
        result._channelMask = channelMask;
        result._mediaPosition = position;
        result._dateTime = dateTime;
        result._direction = direction;
        return result;
    }

    /**
     * Unlike Play, the audio flag goes in argument1. writeTo has no case for this type, so the
     * request is meant to be read through its accessors.
     */
    public static PlayRequest playRequestUpdateChannelMask(BitMask32 channelMask, boolean audio) {
        PlayRequest result = new PlayRequest();
        result._type = Type.UpdateChannelMask;
        result._channelMask = channelMask;
        result._interval = Interval.wholeInterval();
        result._argument1 = audio ? 1 : 0;
        return result;
    }

    public Type type() {
        return _type;
    }

    public Interval interval() {
        return _interval;
    }

    public BitMask32 channelMask() {
        return _channelMask;
    }

    public Direction direction() {
        return _direction;
    }

    public long argument1() {
        return _argument1;
    }

    public long argument2() {
        return _argument2;
    }

    public MediaPosition mediaPosition() {
        return _mediaPosition;
    }

    public DateTime dateTime() {
        return _dateTime;
    }

    public BigInteger mediaID() {
        return _mediaID;
    }

    public PlayRequest prevRequest() {
        return _prevRequest;
    }


    public void setChannelMask(BitMask32 mask) {
        _channelMask = mask;
    }

    public void setArgument1(long arg) {
        _argument1 = arg;
    }

    public void setArgument2(long arg) {
        _argument2 = arg;
    }

    public void setPrevRequest(PlayRequest prev) {
        _prevRequest = prev;
    }

    public void enableAudio(boolean audio) {
        // Writes argument2, which is the audio slot for Play; for UpdateChannelMask the flag lives
        // in argument1 instead.
        _argument2 = audio ? 1 : 0;
    }

    /**
     * Play with speed 4 returns 4; an UpdateChannelMask whose prevRequest is a Play at speed 2
     * returns 2, recursing as far as the chain goes; every other type returns 0.
     */
    public int speed() {
        if (Type.Play == _type) {
            return (int) _argument1;
        } else if (Type.UpdateChannelMask == _type) {
            return _prevRequest.speed();
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        // Each missing field prints as "null"; position, media ID and arguments are not shown.
        return String.format("%s, %s, mask %s, %s, %s", (null != _type) ? _type.toString() : "null",
                (null != _interval) ? _interval.toString() : "null",
                (null != _channelMask) ? _channelMask.toString() : "null",
                (null != _direction) ? _direction.toString() : "null",
                (null != _dateTime) ? _dateTime.toString() : "null");
    }

    @Override
    public void readFrom(Packet packet) {

    }

    @Override
    public void writeTo(Packet packet) {
        // Step and JumpToTime use the Play layout; an UpdateChannelMask request reaches the
        // assertion and this method writes nothing to the packet.
        switch (_type) {
            case Play:
            case Step:
            case JumpToTime:
                writePlayRequest(packet);
                break;
            case JumpToEvent:
                writeJumpToEventRequest(packet);
                break;
            case JumpToPosition:
                writeJumpToPositionRequest(packet);
                break;
            case JumpToNearPosition:
                writeJumpToNearPositionRequest(packet);
                break;
            default:
                Assertion.assertFail("cannot write invalid play request");
                break;
        }
    }

    /**
     * Type codes; writePlayRequest is the one body layout that puts them on the wire.
     */
    public static enum Type {

        Play(1),
        Step(2),
        JumpToTime(3),
        JumpToEvent(4),
        JumpToPosition(5),
        JumpToNearPosition(6),
        UpdateChannelMask(7);

        private final int _value;

        Type(int value) {
            _value = value;
        }

        public final int value() {
            return _value;
        }

    }

    /**
     * Direction codes, written by the play and near-position layouts.
     */
    public static enum Direction {

        Forward(1), Backward(2);

        private final int _value;

        Direction(int value) {
            _value = value;
        }

        public final int value() {
            return _value;
        }

    }
}
