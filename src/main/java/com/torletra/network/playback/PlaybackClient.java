/*
 * Playback side of the network client: analyzePacket routes calendar and list replies to a
 * PlaybackRequestCoordinator, media frames to a MediaDispatcher thread, and pause notices to a
 * PlaybackStateMachine. User play and pause requests go to the state machine, which calls back
 * through the context methods that build and send packets. Frames leave the dispatcher thread
 * through dispatchMedia into the state machine, and the client relays the results to its
 * PlaybackClientListener with the connected channel. The dispatcher thread starts in the
 * constructor and is stopped in cleanup().
 */
package com.torletra.network.playback;

import com.torletra.VMAXHD_Flex.networkservice.PlaybackRequestCoordinator;
import com.torletra.base.BitMask32;
import com.torletra.base.Date;
import com.torletra.base.Interval;
import com.torletra.media.MediaFrame;
import com.torletra.media.MediaPosition;
import com.torletra.network.NetworkClient;
import com.torletra.network.Packet;
import com.torletra.network.ProfileListSyncOption;
import com.torletra.network.SelectDispatcher;

public class PlaybackClient extends NetworkClient implements IPlaybackStateMachineContext,
        IMediaDispatcherContext,
        PlaybackRequestCoordinator.IPlaybackRequestCoordinatorDelegate {

    private PlaybackStateMachine _stateMachine;

    private MediaDispatcher _mediaDispatcher;

    private PlaybackRequestCoordinator _requestCoordinator;

    public PlaybackClient(SelectDispatcher dispatcher) {
        super(dispatcher);
        _stateMachine = new PlaybackStateMachine(this);
        _mediaDispatcher = new MediaDispatcher(this);
        _requestCoordinator = new PlaybackRequestCoordinator(this);

        // The dispatcher thread runs from construction on, before any login, so frames can be
        // pushed as soon as packets arrive.
        _mediaDispatcher.startup();

    }

    private PlaybackClientListener listener() {
        // Casts the inherited listener field, so it must hold a PlaybackClientListener or every
        // notification throws ClassCastException.
        return (PlaybackClientListener) listener;
    }

    private void handleRecordingCalendarMessage(Packet packet) {
        // Each handler skips the header before the payload constructor reads from the packet.
        packet.seekToPayload();
        Calendar calendar = new Calendar(packet);
        _requestCoordinator.recordingCalendarReceived(calendar);
    }

    private void handleRecordingTimeSliceListMessage(Packet packet) {
        packet.seekToPayload();
        TimeSliceList timeSliceList = new TimeSliceList(packet);
        _requestCoordinator.recordingTimeSliceListReceived(timeSliceList);
    }

    private void handleRecordingSectionListMessage(Packet packet) {
        packet.seekToPayload();
        SectionList sectionList = new SectionList(packet);
        _requestCoordinator.recordingSectionListReceived(sectionList);
    }

    private void handleEventCalendarMessage(Packet packet) {
        packet.seekToPayload();
        Calendar calendar = new Calendar(packet);
        _requestCoordinator.eventCalendarReceived(calendar);
    }

    private void handleEventListMessage(Packet packet) {
        packet.seekToPayload();
        EventList eventList = new EventList(packet);
        _requestCoordinator.eventListReceived(eventList);
    }

    private void handleMediaFrameMessage(Packet packet) {
        packet.seekToPayload();
        // Reads the visible flag, then the position, then the frame; this order must match the
        // payload layout.
        boolean visible = packet.getBool();
        MediaPosition position = new MediaPosition(packet);
        MediaFrame frame = new MediaFrame(packet);
        // Runs on the receiving thread; the frame reaches the state machine later, on the
        // dispatcher thread.
        _mediaDispatcher.push(frame, position, visible);
    }

    /**
     * Blocks the thread that called analyzePacket until the dispatcher has drained, so no further
     * packet is analysed meanwhile.
     */
    private void handlePauseMessage(Packet packet) {
        packet.seekToPayload();
        // Unlisted codes become Unknown, and EndOfData arrives as EndOfRequest.
        PauseReason reason = PauseReason.parsePauseReason(packet.getInt32());
        // The frames sent before the pause reach the state machine first; once they are out, the
        // dispatcher has no more to report.
        _mediaDispatcher.waitUntilDispatched();
        // The lock spans both calls, so the stop and the idle notice reach the state machine
        // together without another lock holder acting in between.
        _stateMachine.lock();
        _stateMachine.playerStopped(reason);
        _stateMachine.allMediaDispatched();
        _stateMachine.unlock();
    }


    /*
     * Playback Requests
     */
    private void requestPlaybackInterval(Interval interval) {
        // Sent as a separate message ahead of the play request itself.
        Packet packet = new Packet(PlaybackMessageType.PlaybackInterval.value());
        packet.putObject(interval);
        packet.pack();
        sendPacket(packet);
    }

    private void requestPlay(PlayRequest request) {
        // Jump-to-event, position and near-position requests carry no interval, so for them only
        // the request packet is sent.
        if (null != request.interval()) {
            requestPlaybackInterval(request.interval());
        }
        // Created without a message type because PlayRequest.writeTo sets it through packet.init.
        Packet packet = new Packet();
        packet.putObject(request);
        packet.pack();
        sendPacket(packet);
    }

    private void requestPause(MediaPosition lastPosition) {
        // Carries the last position popped by the state machine.
        Packet packet = new Packet(PlaybackMessageType.Pause.value());
        packet.putObject(lastPosition);
        packet.pack();
        sendPacket(packet);
    }

    /*
     ****************************************************************
     * Public Member Functions
     ****************************************************************
     */

    @Override
    protected void loginSucceed() {
        // On each successful login the state machine is told it is connected and the coordinator
        // is reset through cleanup().
        _stateMachine.connected();
        _requestCoordinator.cleanup();
    }

    public void requestRecordingCalendar(Date from, Date to) {
        _requestCoordinator.requestRecordingCalendar(from, to);
    }

    public void requestRecordingTimeSliceList(Date date, BitMask32 channelMask) {
        _requestCoordinator.requestRecordingTimeSliceList(date, channelMask);
    }

    public void requestRecordingSectionList(Interval interval, BitMask32 channelMask) {
        _requestCoordinator.requestRecordingSectionList(interval, channelMask);
    }

    public void requestEventCalendar(Date from, Date to) {
        _requestCoordinator.requestEventCalendar(from, to);
    }

    public void requestEventList(EventListRequest request) {
        _requestCoordinator.requestEventList(request);
    }

    public void requestEventListContinue(int maxItemCount, boolean forward) {
        _requestCoordinator.requestEventListContinue(maxItemCount, forward);
    }

    /**
     * Nothing is sent here; the packet goes out when the state machine calls back
     * contextPlayRequested.
     */
    public void play(PlayRequest request) {
        _stateMachine.requestPlay(request);
    }

    /**
     * Likewise routed through the state machine, which sends the pause packet through
     * contextStopRequested.
     */
    public void pause() {
        _stateMachine.requestStop();
    }

    public void flushCache() {
        _requestCoordinator.flush();
    }

    @Override
    public void analyzePacket(Packet packet, Object attachment) {
        // Dispatches on the message type; any type not listed is passed to NetworkClient.
        int type = packet.messageType();
        if (type == PlaybackMessageType.RecordingCalendar.value()) {
            handleRecordingCalendarMessage(packet);
        } else if (type == PlaybackMessageType.RecordingTimeSliceList.value()) {
            handleRecordingTimeSliceListMessage(packet);
        } else if (type == PlaybackMessageType.RecordingSectionList.value()) {
            handleRecordingSectionListMessage(packet);
        } else if (type == PlaybackMessageType.EventCalendar.value()) {
            handleEventCalendarMessage(packet);
        } else if (type == PlaybackMessageType.EventList.value()) {
            handleEventListMessage(packet);
        } else if (type == PlaybackMessageType.MediaFrame.value()) {
            handleMediaFrameMessage(packet);
        } else if (type == PlaybackMessageType.Pause.value()) {
            handlePauseMessage(packet);
        } else {
            super.analyzePacket(packet, attachment);
        }
    }

    @Override
    public ProfileListSyncOption.ProfileType supportingProfile() {
        return ProfileListSyncOption.ProfileType.ProfileTypePlayback;
    }

    /*
     ****************************************************************
     * Conform for IPlaybackStateMachineContext.
     ****************************************************************
     */

    @Override
    public void contextPlayRequested(PlayRequest request) {
        // The request is sent first, then the dispatcher's sync is reset with its speed and
        // direction; Step and jump requests supply speed 0.
        requestPlay(request);
        _mediaDispatcher.setSync(request.speed(), request.direction());
        listener().playbackRequested(connectedSocketChannel, request);
    }

    @Override
    public void contextStopRequested() {
        requestPause(_stateMachine.lastPoppedPosition());
    }

    @Override
    public void contextPlaybackStarted(PlayRequest request, MediaFrame frame,
                                       MediaPosition position, boolean visible) {
        listener().playbackStarted(connectedSocketChannel, frame, position, visible);
    }

    @Override
    public void contextPlaybackStopped(PauseReason reason, PlayRequest lastRequest) {
        listener().playbackPaused(connectedSocketChannel, reason, lastRequest);
    }

    @Override
    public void contextMediaFrameReceived(MediaFrame frame, MediaPosition position, boolean visible) {
        listener().mediaFrameReceived(connectedSocketChannel, frame, position, visible);
    }

    @Override
    public void contextClearMediaQueue() {
        // Discards queued frames and cancels the one in progress, releasing each frame.
        _mediaDispatcher.clear();
    }

    @Override
    public void contextClearMediaSync() {
        _mediaDispatcher.clearSync();
    }

    /*
     ****************************************************************
     * Conform for NetworkClient.
     ****************************************************************
     */

    @Override
    public void cleanup() {
        _requestCoordinator.cleanup();
        // Joins the dispatcher thread and cancels frames still queued before the base class cleans
        // up the connection.
        _mediaDispatcher.shutdown();
        super.cleanup();
    }

    /*
     ****************************************************************
     * Conform for IMediaDispatcherContext.
     ****************************************************************
     */

    @Override
    public void allMediaDispatched() {
        // Called on the dispatcher thread when its queue is empty after a frame.
        _stateMachine.allMediaDispatched();
    }

    @Override
    public void dispatchMedia(MediaFrame frame, MediaPosition position, boolean visible) {
        // Called on the dispatcher thread, after any sync delay the frame needed.
        _stateMachine.mediaFrameReceived(frame, position, visible);
    }

    /*
     ****************************************************************
     * Conform for IPlaybackRequestCoordinatorDelegate.
     ****************************************************************
     */

    @Override
    public void sendRecordingCalendarRequest(Date from, Date to) {
        Packet packet = new Packet(PlaybackMessageType.RecordingCalendar.value());
        packet.putObject(from);
        packet.putObject(to);
        packet.pack();
        sendPacket(packet);
    }

    @Override
    public void sendRecordingTimeSliceListRequest(Date date, BitMask32 channelMask) {
        Packet packet = new Packet(PlaybackMessageType.RecordingTimeSliceList.value());
        // The single date is widened to an Interval for the request body.
        packet.putObject(new Interval(date));
        packet.putObject(channelMask);
        packet.pack();
        sendPacket(packet);
    }

    @Override
    public void sendRecordingSectionListRequest(Interval interval, BitMask32 channelMask) {
        Packet packet = new Packet(PlaybackMessageType.RecordingSectionList.value());
        // Mask comes before interval here, the reverse of the time-slice request body.
        packet.putObject(channelMask);
        packet.putObject(interval);
        packet.pack();
        sendPacket(packet);
    }

    @Override
    public void sendEventCalendarRequest(Date from, Date to) {
        Packet packet = new Packet(PlaybackMessageType.EventCalendar.value());
        packet.putObject(from);
        packet.putObject(to);
        // A fixed false flag closes the event calendar body, which the recording calendar body
        // does not carry.
        packet.putBool(false);
        packet.pack();
        sendPacket(packet);
    }

    @Override
    public void sendEventListRequest(EventListRequest request) {
        Packet packet = new Packet(PlaybackMessageType.EventList.value());
        packet.putObject(request.interval());
        packet.putObject(request.channelMask());
        packet.putObject(request.eventMask());
        packet.putInt(request.maxCount());
        packet.pack();
        sendPacket(packet);
    }

    @Override
    public void sendEventListContinueRequest(int maxItemCount, boolean forward) {
        Packet packet = new Packet(PlaybackMessageType.EventListContinue.value());
        // The direction flag precedes the count in this body.
        packet.putBool(forward);
        packet.putInt(maxItemCount);
        packet.pack();
        sendPacket(packet);
    }

    @Override
    public void notifyRecordingCalendarReceived(Calendar calendar) {
        // These relays run when the coordinator hands back a reply and tag it with the connected
        // channel.
        listener().recordingCalendarReceived(connectedSocketChannel, calendar);
    }

    @Override
    public void notifyRecordingTimeSliceListReceived(TimeSliceList timeSliceList) {
        listener().recordingTimeSliceListReceived(connectedSocketChannel, timeSliceList);
    }

    @Override
    public void notifyRecordingSectionListReceived(SectionList sectionList) {
        listener().recordingSectionListReceived(connectedSocketChannel, sectionList);
    }

    @Override
    public void notifyEventCalendarReceived(Calendar calendar) {
        listener().eventCalendarReceived(connectedSocketChannel, calendar);
    }

    @Override
    public void notifyEventListReceived(EventList eventList) {
        listener().eventListReceived(connectedSocketChannel, eventList);
    }
}
