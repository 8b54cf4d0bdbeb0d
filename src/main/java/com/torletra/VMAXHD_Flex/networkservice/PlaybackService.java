/*
 * Wraps the playback client for the screens. Request methods forward straight to the client, and
 * results come back through the PlaybackClientListener methods, which pack each one into a Message
 * tagged with the service and socket channel and pass it to the listeners. From incoming video
 * frames it also tracks camera titles and the time of the last visible frame, posting a message
 * when either changes. Both are reset after login and after a user-requested disconnect. Media
 * frames go out through sendMessage; the other results go through notifyMessage.
 */
package com.torletra.VMAXHD_Flex.networkservice;

import android.os.Message;

import com.torletra.VMAXHD_Flex.GC;
import com.torletra.base.BitMask32;
import com.torletra.base.Date;
import com.torletra.base.DateTime;
import com.torletra.base.Interval;
import com.torletra.media.MediaFrame;
import com.torletra.media.MediaPosition;
import com.torletra.network.NetworkClient;
import com.torletra.network.SelectDispatcher;
import com.torletra.network.SystemInfoSyncOption;
import com.torletra.network.playback.Calendar;
import com.torletra.network.playback.EventList;
import com.torletra.network.playback.EventListRequest;
import com.torletra.network.playback.PauseReason;
import com.torletra.network.playback.PlayRequest;
import com.torletra.network.playback.PlaybackClient;
import com.torletra.network.playback.PlaybackClientListener;
import com.torletra.network.playback.SectionList;
import com.torletra.network.playback.TimeSliceList;

import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @brief	simple wrapper services and listener forwarding for the playback client.
 */
public class PlaybackService extends CommonService implements PlaybackClientListener {
	/**
	 * Time of the last visible video frame, kept across players.
	 */
	private DateTime		_lastVideoTime = null;
	/**
	 * Camera titles seen in frames, by camera.
	 */
	private ConcurrentHashMap<Integer, String> _cameraTitles = new ConcurrentHashMap<Integer, String>();

	/**
	 * The cast holds because newClient below always creates a PlaybackClient.
	 */
	private PlaybackClient client(){return (PlaybackClient)_client;}

	public PlaybackService(SelectDispatcher dispatcher) {
		super(dispatcher);
	}

	////////////////////////////////////////////////
	//client controll methods (for playback)
	public void play(PlayRequest request){
		// Returns at once; the outcome comes back through the playback callbacks further down.
		client().play(request);
	}
	public void pause(){
		client().pause();
	}
	public void requestRecordingCalendar(Date from, Date to){
		// The list requests likewise return at once; each result comes back through the matching
		// Received callback below.
		client().requestRecordingCalendar(from, to);
	}
	public void requestRecordingTimeSliceList(Date date, BitMask32 channelMask){
		client().requestRecordingTimeSliceList(date, channelMask);
	}
	public void requestRecordingSectionList(Interval interval, BitMask32 channelMask){
		client().requestRecordingSectionList(interval, channelMask);
	}
	public void requestEventCalendar(Date from, Date to){
		client().requestEventCalendar(from, to);
	}
	public void requestEventList(EventListRequest request){
		client().requestEventList(request);
	}
	public void requestEventListContinue(int maxItemCount, boolean forward){
		client().requestEventListContinue(maxItemCount, forward);
	}
	public void flushCache(){
		client().flushCache();
	}
	///////////////////////////
	public DateTime lastVideoTime(){
		return _lastVideoTime;
	}
	public String cameraTitle(int camera){
		String title = _cameraTitles.get(camera);
		// Falls back to a one-based name: camera 0 with no title seen yet gives "CAM1".
		return (title != null) ? title : String.format("CAM%d", camera + 1);
	}
	public int cameraCount(){
		SystemInfoSyncOption systemInfo = _client.systemInfo();
		// Returns 0 until the client has system info from the DVR.
		return (systemInfo != null) ? systemInfo.videoInCount() : 0;
	}

	/////////////////////////////////////////////////
	//overriding network client
	@Override
	protected NetworkClient newClient(SelectDispatcher dispatcher) {
		return new PlaybackClient(dispatcher);
	}
	@Override
	public NetworkService.Type serviceType(){ return NetworkService.Type.Playback;}

	@Override
	protected void loginSucceed(){
		// A new session starts with no known frame time and no titles, so the first video frame of
		// each camera posts its title again.
		_lastVideoTime = null;
		_cameraTitles.clear();
	}
	@Override
	protected void disconnectByUserRequested(){
		_lastVideoTime = null;
		_cameraTitles.clear();
	}
	//////////////////////
	private void notifyResult(SocketChannel socketChannel, int what, Object result){
		// The result travels in obj, and listeners tell the kinds apart by what.
		Message message = messageWithSocketChannel(socketChannel);
		message.what = what;
		message.obj = result;
		notifyMessage(message);
	}
	@Override
	public void recordingCalendarReceived(SocketChannel channel, Calendar calendar) {
		notifyResult(channel, GC.NetworkMessage.RECORDING_CALENDAR_RECEIVED, calendar);
	}
	@Override
	public void recordingTimeSliceListReceived(SocketChannel channel, TimeSliceList timeSliceList) {
		notifyResult(channel, GC.NetworkMessage.RECORDING_TIMESLICELIST_RECEIVED, timeSliceList);
	}
	@Override
	public void recordingSectionListReceived(SocketChannel channel, SectionList sectionList) {
		notifyResult(channel, GC.NetworkMessage.RECORDING_SECTIONLIST_RECEIVED, sectionList);
	}
	@Override
	public void eventCalendarReceived(SocketChannel channel, Calendar calendar) {
		notifyResult(channel, GC.NetworkMessage.EVENT_CALENDAR_RECEIVED, calendar);
	}
	@Override
	public void eventListReceived(SocketChannel channel, EventList eventList) {
		notifyResult(channel, GC.NetworkMessage.EVENT_LIST_RECEIVED, eventList);
	}
	@Override
	public void playbackRequested(SocketChannel channel, PlayRequest request) {
		Message message = messageWithSocketChannel(channel);
		message.what = GC.NetworkMessage.PLAYBACK_REQUESTED;
		message.obj = request;
		// The request is carried both in obj and in the data bundle under "PlayRequest".
		message.getData().putSerializable("PlayRequest", request);
		notifyMessage(message);
	}
	@Override
	public void playbackStarted(SocketChannel channel, MediaFrame frame, MediaPosition position, boolean visible) {
		// The frame itself arrives as PLAYBACK_MEDIA_FRAME_RECEIVED; it is released once the callback returns.
		Message message = messageWithSocketChannel(channel);
		message.what = GC.NetworkMessage.PLAYBACK_STARTED;
		message.arg1 = frame.channel();
		message.getData().putSerializable("MediaPosition", position);
		message.getData().putBoolean("Visible", visible);
		notifyMessage(message);
	}
	@Override
	public void playbackPaused(SocketChannel channel, PauseReason reason, PlayRequest lastRequest) {
		Message message = messageWithSocketChannel(channel);
		message.what = GC.NetworkMessage.PLAYBACK_PAUSED;
		message.obj = reason;
		// The reason is carried both in obj and in the bundle, next to the last play request.
		message.getData().putSerializable("PauseReason", reason);
		message.getData().putSerializable("PlayRequest", lastRequest);
		notifyMessage(message);
	}
	@Override
	public void mediaFrameReceived(SocketChannel channel, MediaFrame frame, MediaPosition position, boolean visible) {
		// delivered directly to the listeners with the listener lock held, not through the main handler
		Message message = messageWithSocketChannel(channel);
		message.what = GC.NetworkMessage.PLAYBACK_MEDIA_FRAME_RECEIVED;
		message.getData().putSerializable("MediaFrame", frame);
		message.getData().putBoolean("Visible", visible);
		message.getData().putSerializable("MediaPosition", position);
		sendMessage(message, true);

		// Frames that are not video are only forwarded.
		if (frame.type() != MediaFrame.MediaFrameTypeVideo) return;

		String title = frame.cameraTitle();
		// Posts only when the title differs from the stored one. For example, a second frame of
		// channel 1 with the same title posts nothing.
		if (title != null && !title.equals(_cameraTitles.get(frame.channel()))) {
			_cameraTitles.put(frame.channel(), title);
			Message titleMessage = messageWithSocketChannel(channel);
			titleMessage.what = GC.NetworkMessage.PLAYBACK_CAMERA_TITLE_CHANGED;
			titleMessage.arg1 = frame.channel();
			titleMessage.obj = title;
			notifyMessage(titleMessage);
		}
		DateTime time = frame.dateTime();
		// Only visible frames move the time. The first visible frame after a reset always posts,
		// because equals against null is false.
		if (visible && !time.equals(_lastVideoTime)) {
			_lastVideoTime = time;
			notifyResult(channel, GC.NetworkMessage.PLAYBACK_LAST_MEDIA_TIME, time);
		}
	}
}
