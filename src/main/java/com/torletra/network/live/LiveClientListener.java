/*
 * Callbacks through which a LiveClient hands parsed live data to the application, one for each
 * kind of incoming message or camera update. Every method receives the socket channel the data
 * arrived on, so one listener can serve several connections. LiveClient casts its listener to this
 * type before each call, so the listener set on a LiveClient must implement it.
 */
package com.torletra.network.live;

import com.torletra.media.MediaFrame;
import com.torletra.network.CameraColor;
import com.torletra.network.CameraInfoList;
import com.torletra.network.INetworkItem;
import com.torletra.network.NetworkClientListener;

import java.nio.channels.SocketChannel;
import java.util.List;

public interface LiveClientListener extends NetworkClientListener {
	public void streamingFailed(final SocketChannel socketChannel);

	/**
	 * LiveClient releases the frame right after this returns.
	 */
	public void mediaFrameReceived(final SocketChannel socketChannel, MediaFrame frame);
	
	public void eventReceived(final SocketChannel socketChannel, EventInfo info, EventInfo.EventInfoType type);
	public void systemEventReceived(final SocketChannel socketChannel, SystemEventInfo info);
	public void receivedCameraInfoList(final SocketChannel socketChannel, final List<INetworkItem> infoList);
	public void receivedAlarmCommandList(final SocketChannel socketChannel, final List<INetworkItem> alarmList);
	public void eventListQueryResultReceived(final SocketChannel socketChannel, final EventListLiveQueryResult result);
	/**
	 * channel is taken from the parsed AlarmCommand, not from a separate field.
	 */
	public void channelUpdatedAlarmCommand(final SocketChannel socketChannel, int channel, AlarmCommand alarm);
	public void pushNotifyCommandDeviceReceived(final SocketChannel socketChannel, final PushNotifyCommandDevice cmd);
	
	public void systemAlarmEventReceived(final SocketChannel socketChannel, NewSystemAlarm info);
	
	/**
	 * cam is the channel number read as one unsigned byte, 0 to 255.
	 */
	public void cameraUpdatedTitle(final SocketChannel socketChannel, int cam, String title);
	public void cameraUpdatedAvailableAudio(final SocketChannel socketChannel, int cam, boolean audioAvailable);
	public void cameraUpdatedAvailablePTZ(final SocketChannel socketChannel, int cam, boolean ptzAvailable);
	public void cameraUpdatedStatus(final SocketChannel socketChannel, int cam, CameraInfoList.CameraStatus status);
	public void cameraUpdatedCovertLevel(final SocketChannel socketChannel, int cam, CameraInfoList.CameraCovertLevel level);
	public void cameraUpdatedColorInfo(final SocketChannel socketChannel, int cam, CameraColor color);
}
