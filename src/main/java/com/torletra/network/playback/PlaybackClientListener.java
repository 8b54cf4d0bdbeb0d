/*
 * Receives a PlaybackClient's notifications, each tagged with the socket channel of its
 * connection: replies to calendar, time-slice, section and event-list requests, and playback
 * progress from request sent through start and each frame to pause with its reason and last
 * request.
 */
package com.torletra.network.playback;

import com.torletra.media.MediaFrame;
import com.torletra.media.MediaPosition;
import com.torletra.network.NetworkClientListener;

import java.nio.channels.SocketChannel;

public interface PlaybackClientListener extends NetworkClientListener {
    public abstract void recordingCalendarReceived(SocketChannel channel, Calendar calendar);

    public abstract void recordingTimeSliceListReceived(SocketChannel channel, TimeSliceList timeSliceList);

    public abstract void recordingSectionListReceived(SocketChannel channel, SectionList sectionList);

    public abstract void eventCalendarReceived(SocketChannel channel, Calendar calendar);

    public abstract void eventListReceived(SocketChannel channel, EventList eventList);

    /**
     * Called after the request packet has been sent and the dispatcher's sync reset.
     */
    public abstract void playbackRequested(SocketChannel channel, PlayRequest request);

    public abstract void playbackStarted(SocketChannel channel, MediaFrame frame, MediaPosition position, boolean visible);

    /**
     * The reason comes from PauseReason.parsePauseReason, so EndOfData is reported as
     * EndOfRequest.
     */
    public abstract void playbackPaused(SocketChannel channel, PauseReason reason, PlayRequest lastRequest);

    public abstract void mediaFrameReceived(SocketChannel channel, MediaFrame frame, MediaPosition position, boolean visible);
}
