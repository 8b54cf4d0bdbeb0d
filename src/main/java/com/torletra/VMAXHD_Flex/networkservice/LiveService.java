/*
 * Live-view service built on CommonService with a LiveClient. Outgoing calls for channel masks,
 * PTZ, alarm outputs and push registration pass straight to the client. Incoming client callbacks
 * mostly update a LiveSiteData cache and then post a Message tagged with the socket channel to the
 * main-thread handler. Site data is reinitialised on each login and read through the accessor
 * methods. Media frames take a separate path: they go to the listeners at once, under the listener
 * lock, with no channel tag.
 */
package com.torletra.VMAXHD_Flex.networkservice;

import android.os.Message;

import com.torletra.VMAXHD_Flex.GC;
import com.torletra.VMAXHD_Flex.CameraList;
import com.torletra.base.BitMask32;
import com.torletra.media.MediaFrame;
import com.torletra.network.CameraColor;
import com.torletra.network.CameraInfoList;
import com.torletra.network.INetworkItem;
import com.torletra.network.NetworkClient;
import com.torletra.network.SelectDispatcher;
import com.torletra.network.live.AlarmCommand;
import com.torletra.network.live.EventInfo;
import com.torletra.network.live.EventListLiveQueryResult;
import com.torletra.network.live.ICameraPtzCommand;
import com.torletra.network.live.LiveClient;
import com.torletra.network.live.LiveClientListener;
import com.torletra.network.live.NewSystemAlarm;
import com.torletra.network.live.PushNotifyCommandDevice;
import com.torletra.network.live.SystemEventInfo;

import java.nio.channels.SocketChannel;
import java.util.List;

/**
 * @brief	simple wrapper services, listener forwarding, siteData handling for the live client.
 */
public class LiveService extends CommonService implements LiveClientListener {
	/**
	 * Cache of cameras, events, alarms and the push mask, filled by the callbacks below and
	 * reinitialised in loginSucceed for each login.
	 */
	private LiveSiteData		_siteData = new LiveSiteData();
	
	/////////////////////////////////////////////////
	//private methods
	private LiveClient client(){return (LiveClient)_client;}
	
	protected int loginSucceedMessage(){
		return GC.NetworkMessage.LOGIN_SUCCEED;
	}

	public LiveService(SelectDispatcher dispatcher) {
		super(dispatcher);
	}
	
	////////////////////////////////////////////////
	//client controll methods (for live)
	public void sendVideoChannelMask(BitMask32 videoChannelMask){
		// The mobile-network flag from the last requestLogin is passed along with each mask.
		client().sendVideoChannelMask(videoChannelMask, onMobileNetwork(), false);
	}
	public void sendAudioChannelMask(BitMask32 audioChannelMask){
		client().sendAudioChannelMask(audioChannelMask, onMobileNetwork());
	}
	public void sendPtzCommand(ICameraPtzCommand c){
		client().sendPtzCommand(c);
	}
	public void sendAlarmOutChannelOn(int channel, boolean on){
		client().sendAlarmOutChannelOn(channel, on);
	}
	public void sendPushNotifyCommandQuery(String registrationId){
		client().sendPushNotifyCommandQuery(registrationId);
	}
	public void sendPushNotifyCommandUpdate(String registrationId, BitMask32 eventBitSet, String dvrName){
		client().sendPushNotifyCommandUpdate(registrationId, eventBitSet, dvrName);
	}
	public void sendRecentEventListQuery(String registrationId){
		client().sendRecentEventListQuery(registrationId);
	}
	///////////////////////////
	//siteData for live
	public CameraList cameraList()							{return _siteData.cameraList();} 
	/**
	 * These read the cache as the callbacks last left it; they do not query the device.
	 */
	public EventInfo[] eventsInitState()						{return _siteData.eventsInitState();} 
	public SystemEventInfo systemEventInitState()				{return _siteData.systemEventInitState();} 
	public NewSystemAlarm[] newSystemAlarm()					{return _siteData.newSystemAlarm();}
	public List<AlarmCommand> alarmList()							{return _siteData.alarmList();} 
	public int cameraCount()									{return _siteData.cameraCount();} 
	public BitMask32 pushEventMask()							{return _siteData.pushEventMask();}
	
	
	
	
	
	/////////////////////////////////////////////////
	//overriding network client
	@Override
	protected NetworkClient newClient(SelectDispatcher dispatcher) {
		// client() casts _client to LiveClient, and the cast holds because this factory is the one
		// used to build _client.
		return new LiveClient(dispatcher);
	}
	@Override
	public NetworkService.Type serviceType(){ return NetworkService.Type.Live;}
	
	//overriding login succeed
	@Override
	public void loginSucceed(){
		// Called from networkClientLoginSucceed before LOGIN_SUCCEED is posted, so site data is
		// reinitialised before listeners learn of the login.
		_siteData.init();
	}
	//////////////////////
	@Override
	public void cameraUpdatedAvailableAudio(SocketChannel socketChannel, int channel, boolean available) {
	}
	@Override
	public void cameraUpdatedAvailablePTZ(SocketChannel socketChannel, int channel, boolean available) {
		// Storing before posting means a listener that handles the message already finds the new
		// value in site data; for example, channel 3 becoming available posts arg1 3 and arg2 1.
		_siteData.updateCameraPtzAvailability(channel, available);
		Message message = messageWithSocketChannel(socketChannel);
		// arg1 is the channel, and arg2 is 1 when PTZ is available and 0 when it is not.
		message.what = GC.NetworkMessage.CAMERA_UPDATED_PTZ_AVAILABILITY;
		message.arg1 = channel;
		message.arg2 = available?1:0;
		notifyMessage(message);

	}
	@Override
	public void cameraUpdatedColorInfo(SocketChannel socketChannel, int channel, CameraColor colorInfo) {
		
	}
	@Override
	public void cameraUpdatedCovertLevel(SocketChannel socketChannel, int channel, CameraInfoList.CameraCovertLevel level) {
		_siteData.updateCameraCovertLevel(channel, level);
		Message message = messageWithSocketChannel(socketChannel);
		// obj is the covert level and arg1 is the channel.
		message.what = GC.NetworkMessage.CAMERA_UPDATED_COVERTLEVEL;
		message.obj = level;
		message.arg1 = channel;
		notifyMessage(message);
	}
	@Override
	public void cameraUpdatedStatus(SocketChannel socketChannel, int channel, CameraInfoList.CameraStatus status){
		_siteData.updateCameraStatus(channel, status);
		Message message = messageWithSocketChannel(socketChannel);
		// obj is the camera status and arg1 is the channel.
		message.what = GC.NetworkMessage.CAMERA_UPDATED_STATUS;
		message.obj = status;
		message.arg1 = channel;
		notifyMessage(message);
	};
	
	@Override
	public void cameraUpdatedTitle(SocketChannel socketChannel, int channel, String title)
	{
		_siteData.updateCameraTitle(channel, title);
		Message message = messageWithSocketChannel(socketChannel);
		// obj is the new title and arg1 is the channel.
		message.what = GC.NetworkMessage.CAMERA_UPDATED_TITLE;
		message.obj = title;
		message.arg1 = channel;
		notifyMessage(message);
		
	}
	
	@Override
	public void channelUpdatedAlarmCommand(SocketChannel socketChannel, int channel, AlarmCommand alarm) {
		_siteData.updateAlarmCommand(channel, alarm);
		Message message = messageWithSocketChannel(socketChannel);
		// obj is the alarm command and arg1 is the channel.
		message.what = GC.NetworkMessage.CHANNEL_UPDATED_ALARMCOMMAND;
		message.obj = alarm;
		message.arg1 = channel;
		notifyMessage(message);
	};
	
	//////////////////////////////
	@Override
	public void receivedAlarmCommandList(SocketChannel socketChannel, List<INetworkItem> alarmCommands)
	{
		// Both the cache and the message hold the same list object that the client passed in.
		_siteData.updateAlarmCommandList(alarmCommands);
		Message message = messageWithSocketChannel(socketChannel);
		// obj is the raw item list that was also stored in site data.
		message.what = GC.NetworkMessage.RECEIVED_ALARMCOMMANDLIST;
		message.obj = alarmCommands;
		notifyMessage(message);
		
	}
	@Override
	public void receivedCameraInfoList(SocketChannel socketChannel, List<INetworkItem> cameraInfos)
	{
		_siteData.updateCameraInfoList(cameraInfos);
		Message message = messageWithSocketChannel(socketChannel);
		// obj is the raw camera info list.
		message.what = GC.NetworkMessage.RECEIVED_CAMERAINFOLIST;
		message.obj = cameraInfos;
		notifyMessage(message);
	}
	@Override
	public void streamingFailed(SocketChannel socketChannel){
		
	}
	@Override
	public void mediaFrameReceived(SocketChannel socketChannel, MediaFrame frame) {
		// delivered directly to the listeners with the listener lock held, not through the main handler
		Message message = Message.obtain();
		message.what = GC.NetworkMessage.LIVE_MEDIA_FRAME_RECEIVED;
		message.obj = frame;
		sendMessage(message, true);
		
	}
	
	@Override
	public void systemEventReceived(SocketChannel socketChannel, SystemEventInfo systemEventInfo)
	{
		Message message = messageWithSocketChannel(socketChannel);
		message.what = GC.NetworkMessage.SYSTEMEVENT_RECEIVED;
		// arg1 is the mask read before updateSystemEventInfo runs below, so listeners get the
		// state from before this event together with the new info.
		message.arg1 = _siteData.systemEventMask();
		message.obj = systemEventInfo;
		notifyMessage(message);
		
		// The update follows the post; reversing the order would change the mask captured in arg1.
		_siteData.updateSystemEventInfo(systemEventInfo);
	}
	
	@Override
	public void systemAlarmEventReceived(SocketChannel socketChannel, NewSystemAlarm alarm) {
		Message message = messageWithSocketChannel(socketChannel);
		message.what = GC.NetworkMessage.SYSTEM_ALARM_INFO_RECEIVED;
		message.obj = alarm;
		notifyMessage(message);
		
		// As with system events, the cache is updated only after the message is posted.
		_siteData.updateNewSystemAlarmInfo(alarm);
	}
	
	@Override
	public void eventListQueryResultReceived(SocketChannel socketChannel, EventListLiveQueryResult result) {
		Message message = messageWithSocketChannel(socketChannel);
		message.what = GC.NetworkMessage.EVENT_LIST_LIVE_QUERY_RESULT_RECEIVED;
		// The query result is forwarded only and is not kept in site data.
		message.obj = result;
		notifyMessage(message);
	}


	@Override
	public void pushNotifyCommandDeviceReceived(SocketChannel socketChannel, PushNotifyCommandDevice command)
	{
		// Only the event mask is kept in site data; the whole command goes out in the message.
		_siteData.updatePushNotifyCommand(command.pushEventMask());
		Message message = messageWithSocketChannel(socketChannel);
		message.what = GC.NetworkMessage.PUSH_NOTIFY_COMMAND_RECEIVED;
		message.obj = command;
		notifyMessage(message);
	}
	@Override
	public void eventReceived(SocketChannel socketChannel,
			EventInfo eventInfo, EventInfo.EventInfoType eventInfoType)
	{
		Message message = messageWithSocketChannel(socketChannel);
		message.what = GC.NetworkMessage.EVENT_RECEIVED;
		// arg1 is the event type's ordinal, and arg2 is that type's mask from before this event,
		// narrowed to int by the cast; updateEventInfo runs only after both have been captured.
		message.arg1 = eventInfoType.ordinal();
		message.arg2 = (int) _siteData.eventsMask(eventInfoType);
		message.obj = eventInfo;
		notifyMessage(message);
		
		_siteData.updateEventInfo(eventInfo, eventInfoType);
	}
	
	//////////////////

	public boolean supportingPushNotification()
	{
		// The answer comes from the client, not from site data.
		return client().supportingPushNotification();
	}

	

}
