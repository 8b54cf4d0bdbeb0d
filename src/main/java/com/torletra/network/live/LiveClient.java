/*
 * Runs the live-view side of a device connection. The send methods pack requests (channel masks,
 * alarm outputs, PTZ, RTSP URI, push-notification commands) into Packets and pass them to
 * sendPacket. analyzePacket routes each incoming packet by message type to a handler, which seeks
 * to the payload, parses it and calls the matching LiveClientListener method. The video and audio
 * channel masks are shared state: the send*ChannelMask methods store them under a lock before
 * sending, and each incoming media frame is checked against them so only frames on requested
 * channels reach the listener. Video frames that are dropped reset the AV synchronizer.
 */
package com.torletra.network.live;

import android.util.Log;

import com.torletra.base.BitMask32;
import com.torletra.media.MediaFrame;
import com.torletra.network.CameraColor;
import com.torletra.network.CameraInfoList;
import com.torletra.network.INetworkItem;
import com.torletra.network.NetworkClient;
import com.torletra.network.Packet;
import com.torletra.network.ProfileListSyncOption;
import com.torletra.network.SelectDispatcher;
import com.torletra.network.SyncOptionType;
import com.torletra.network.playback.AVSynchronizer;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class LiveClient extends NetworkClient {
	/**
	 * Reset for all media whenever the channel filter drops a video frame; nothing else in this
	 * class touches it.
	 */
	private AVSynchronizer		_syncher				= new AVSynchronizer();
	/**
	 * Guards both channel masks, which the send methods overwrite and the media-frame handler
	 * reads for every frame.
	 */
	private ReentrantLock		_lockChannelMask		= new ReentrantLock();
	private BitMask32			_videoChannelMask		= new BitMask32();
	private BitMask32			_audioChannelMask		= new BitMask32();
	
	/**
	 * Only video frames trigger a reset; a dropped audio frame leaves the synchronizer as it is.
	 */
	private void resetSync(MediaFrame frame) {		
		if(frame.type() == MediaFrame.MediaFrameTypeVideo)
			_syncher.reset(AVSynchronizer.MediaMask.All);
	}
	
	/**
	 * Video frames pass when their channel bit is set in the video mask. Audio frames pass unless
	 * BitMask32.isExclusive reports the audio mask and the frame's related-channel mask as
	 * exclusive. Any other frame type is dropped. The do/while(false) lets each branch break to
	 * the single unlock.
	 */
	private boolean shouldNotifyMediaFrame(final MediaFrame frame) {
		boolean ret;
		_lockChannelMask.lock();

		do {
			if(frame.type() == MediaFrame.MediaFrameTypeVideo) {
				ret = _videoChannelMask.isSet(frame.channel());
				break;
			}
			else if(frame.type() == MediaFrame.MediaFrameTypeAudio) {
				ret = !BitMask32.isExclusive(_audioChannelMask, frame.relatedChannelMask());
				break;
			}

			ret = false;
		}
		while (false);

		_lockChannelMask.unlock();
		return ret;
	}
	
	/**
	 * The stored mask object stays the same; its bits are cleared and then OR-ed with the
	 * argument, so it ends up equal to channelMask. Both steps run under the lock, so the frame
	 * filter never sees the cleared state in between.
	 */
	private void setVideoChannelMask(final BitMask32 channelMask) {
		_lockChannelMask.lock();
		
		_videoChannelMask.resetAll();
		_videoChannelMask.or(channelMask);

		_lockChannelMask.unlock();
	}
	
	private void setAudioChannelMask(final BitMask32 channelMask) {
		_lockChannelMask.lock();

		_audioChannelMask.resetAll();
		_audioChannelMask.or(channelMask);

		_lockChannelMask.unlock();		
	}
	
	public LiveClient(SelectDispatcher dispatcher) {
		super(dispatcher);
	}

	/**
	 * Asks the peer for the RTSP URI of one channel; the payload is just the channel as an int.
	 */
	public void rtspRequestURI(int channel) {
		Packet pkt = new Packet(LiveMessageType.RTSP_URI.value());
		pkt.putInt(channel);
		pkt.pack();
		sendPacket(pkt);
	}
	
	/**
	 * Payload: command type byte, channel byte, a true flag, the output state, a zero byte, then
	 * 32 zero bytes, so the packet has the same size whatever the channel.
	 */
	public void sendAlarmOutChannelOn(int channel, boolean outputOn) {
		final int maxOutSize = 32;
		Packet cmd = new Packet(LiveMessageType.AlarmCommand.value());
		
		cmd.putUint8(AlarmCommand.AlarmCommandType.AlarmCommandTypeChannel.ordinal());
		cmd.putUint8(channel);
		cmd.putBool(true);
		cmd.putBool(outputOn);
		cmd.putUint8(0);

		short[] temp = new short[maxOutSize];
		Arrays.fill(temp, (short) 0);
		
		cmd.putUint8s(temp, maxOutSize);
		
		cmd.pack();
		sendPacket(cmd);
	}
	
	/**
	 * Sends one packet per channel, 0 through nChannel-1; a count of zero or less sends nothing.
	 */
	public void sendAlarmOutAll(int nChannel, boolean outputOn) {
		for(int i = 0; i < nChannel; ++i)
			sendAlarmOutChannelOn(i, outputOn);
	}
	
	/**
	 * The local filter is updated before the request goes out, so frames that arrive afterwards
	 * for channels just removed are dropped.
	 */
	public void sendVideoChannelMask(final BitMask32 channelMask, boolean transcoding, boolean keyframeOnly) {
		setVideoChannelMask(channelMask);

		Packet cmd = new Packet(LiveMessageType.UpdateVideoChannelMask.value());
		
		cmd.putInt(channelMask.asInt());
		// Transcoding is requested only if the peer advertised the mobile-streaming sync option;
		// for example, transcoding=true against a peer without that option writes false.
		cmd.putBool(transcoding && peerInfo.hasSyncOption(SyncOptionType.SyncOptionTypeMobileStreaming));
		cmd.putBool(keyframeOnly);
		cmd.putShort((short) 0);
		
		cmd.pack();
		sendPacket(cmd);
	}
	
	/**
	 * Same layout as the video command, with a zero byte in the slot where the video command
	 * carries keyframeOnly.
	 */
	public void sendAudioChannelMask(final BitMask32 channelMask, boolean transcoding) {
		setAudioChannelMask(channelMask);

		Packet cmd = new Packet(LiveMessageType.UpdateAudioChannelMask.value());

		cmd.putInt(channelMask.asInt());
		cmd.putBool(transcoding && peerInfo.hasSyncOption(SyncOptionType.SyncOptionTypeMobileStreaming));
		cmd.put((byte) 0);
		cmd.putShort((short) 0);
		
		cmd.pack();
		sendPacket(cmd);
	}
	
	public void sendPtzCommand(ICameraPtzCommand command)
	{
		Packet cmd = new Packet(LiveMessageType.PTZCommand.value());

		// The command object writes its own fields into the packet after the PTZ message type.
		command.writeTo(cmd);

		cmd.pack();
		sendPacket(cmd);
	}	
	
	/**
	 * If putString throws UnsupportedEncodingException, the trace is printed and nothing is sent;
	 * the caller is not told.
	 */
	public void sendPushNotifyCommandQuery(String registrationId) {
		try {
			Packet cmd = new Packet(LiveMessageType.PushNotifyCommand.value());
	
			cmd.putUint8(IPushNotifyCommand.PushNotifyCommandType.COMMAND_ID_PUSH_STATUS_QUERY.ordinal());
			cmd.putInt(PushNotifyOption.SUPPORT_ANDROID_PUSH);
			cmd.putString(registrationId);
	
			cmd.pack();
			sendPacket(cmd);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same opening as the status query (type byte, Android-push flag, registration id), followed
	 * by the event mask and the module string.
	 */
	public void sendPushNotifyCommandUpdate(String registrationId, BitMask32 eventMask, String module) {
		try {
			Packet cmd = new Packet(LiveMessageType.PushNotifyCommand.value());
	
			cmd.putUint8(IPushNotifyCommand.PushNotifyCommandType.COMMAND_ID_PUSH_UPDATE_DEVICE.ordinal());
			cmd.putInt(PushNotifyOption.SUPPORT_ANDROID_PUSH);
			cmd.putString(registrationId);
			eventMask.writeTo(cmd);
			cmd.putString(module);
	
			cmd.pack();
			sendPacket(cmd);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Shares the push-command prefix of type byte, Android-push flag and registration id, and
	 * carries nothing else.
	 */
	public void sendRecentEventListQuery(String registrationId) {
		try {
			Packet cmd = new Packet(LiveMessageType.PushNotifyCommand.value());
	
			cmd.putUint8(IPushNotifyCommand.PushNotifyCommandType.COMMAND_ID_PUSH_RECENT_EVENT_QUERY.ordinal());
			cmd.putInt(PushNotifyOption.SUPPORT_ANDROID_PUSH);
			cmd.putString(registrationId);
	
			cmd.pack();
			sendPacket(cmd);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Message types not handled here fall through to NetworkClient.analyzePacket.
	 */
	@Override
	public void analyzePacket(Packet packet, Object attachment) {
		int nType = packet.messageType();
		
		if(nType == LiveMessageType.MediaFrame.value())
			handleMediaFrameMessage(packet);
		else if(nType == LiveMessageType.CameraInfo.value())
			handleCameraInfoMessage(packet);
		else if(nType == LiveMessageType.EventInfo.value())
			handleEventInfoMessage(packet);
		else if(nType == LiveMessageType.AlarmCommand.value())
			handleAlarmCommandMessage(packet);
		else if(nType == LiveMessageType.PTZCommand.value())
			handlePTZCommandMessage(packet);
		else if(nType == LiveMessageType.QueryResult.value())
			handleQueryResultMessage(packet);
		else if(nType == LiveMessageType.PushNotifyCommand.value())
			handlePushNotifyCommandMessage(packet);
		else if(nType == LiveMessageType.SystemAlarmInfo.value())
			handleSystemAlarmCommandMessage(packet);
		else if(nType == LiveMessageType.Error.value())
			handleLiveErrorMessage(packet);
		else
			super.analyzePacket(packet, attachment);		
	}
	
	/**
	 * The frame is built from the payload and released on both paths, after the listener call or
	 * the sync reset returns.
	 */
	public void handleMediaFrameMessage(Packet packet) {
		LiveClientListener listener = (LiveClientListener) this.listener;
		
		packet.seekToPayload();
		MediaFrame frame = new MediaFrame(packet);
		
		if(shouldNotifyMediaFrame(frame))
			listener.mediaFrameReceived(this.connectedSocketChannel, frame);
		else
			resetSync(frame);
		
		frame.release();
	}
	
	/**
	 * The first payload byte selects the update kind. A List payload carries every camera; any
	 * other kind carries one channel byte followed by that kind's value.
	 */
	public void handleCameraInfoMessage(Packet packet) {
		LiveClientListener listener = (LiveClientListener) this.listener;
		packet.seekToPayload();
				
		CameraInfoList.CameraInfoType type = CameraInfoList.ParseCameraInfoType(packet.getUint8());

		if(type == CameraInfoList.CameraInfoType.List) {
			CameraInfoList infoList = new CameraInfoList();
			infoList.initWithPacket(packet);
			List<INetworkItem> cameraList = infoList.convertAsList();
			listener.receivedCameraInfoList(this.connectedSocketChannel, cameraList);
		}
		else {
			int channel = packet.getUint8();
			
			switch(type) {
			case Audio:
				listener.cameraUpdatedAvailableAudio(this.connectedSocketChannel, channel, packet.getBool());
				break;
				
			case Color:
				CameraColor color = new CameraColor();
				
				// Color components are read as four raw bytes with get(), in the order brightness,
				// contrast, hue, saturation.
				color.brightness = packet.get();
				color.contrast = packet.get();
				color.hue = packet.get();
				color.saturation = packet.get();
				
				listener.cameraUpdatedColorInfo(this.connectedSocketChannel, channel, color);
				break;
		
			case CovertLevel:
				listener.cameraUpdatedCovertLevel(this.connectedSocketChannel, channel, CameraInfoList.ParseCameraCovertLevel(packet.getUint8()));
				break;
				
			case PTZ:
				listener.cameraUpdatedAvailablePTZ(this.connectedSocketChannel, channel, packet.getBool());
				break;
						
			case Status:
				listener.cameraUpdatedStatus(this.connectedSocketChannel, channel, CameraInfoList.ParseCameraStatus(packet.getUint8()));
				break;
				
			case Title:
				// Titles occupy a fixed field of CameraInfoList.TITLE_SIZE.
				listener.cameraUpdatedTitle(this.connectedSocketChannel, channel, packet.getStringFixedSize(CameraInfoList.TITLE_SIZE));
				break;
			
			default:
				System.out.println("Unknown Camera info type" + type);
				break;				
			}
		}		
	}
	
	/**
	 * Both payload helpers read from the packet's current position, so callers must already have
	 * consumed the type byte or bytes.
	 */
	public void handleEventInfoPayload(Packet packet, EventInfo.EventInfoType camKind) {
		LiveClientListener listener = (LiveClientListener) this.listener;
		EventInfo info =  new EventInfo();
		
		info.initWithPacket(packet);
		listener.eventReceived(this.connectedSocketChannel, info, camKind);		
	}

	public void handleSystemEventInfoPayload(Packet packet) {
		LiveClientListener listener = (LiveClientListener) this.listener;
		SystemEventInfo info =  new SystemEventInfo();
		info.initWithPacket(packet);
		listener.systemEventReceived(this.connectedSocketChannel, info);	
	}	
	
	/**
	 * An All payload holds four blocks in fixed order (motion, sensor, text-in, system), and each
	 * block starts with its own kind byte. The reads are sequential, so the order cannot change.
	 * The asserts check the kind bytes only when assertions are enabled; otherwise each block is
	 * parsed by position alone.
	 */
	public void handleEventInfoMessage(Packet packet) {
		packet.seekToPayload();
		EventInfo.EventInfoType camType;
		
		camType = EventInfo.ParseEventInfoType(packet.getUint8());
		
		switch(camType) {
		case EventInfoTypeAll:
			EventInfo.EventInfoType camKind;
			
			camKind = EventInfo.ParseEventInfoType(packet.getUint8());
			assert(camKind == EventInfo.EventInfoType.EventInfoTypeMotion);
			handleEventInfoPayload(packet, camKind);
			
						
			camKind = EventInfo.ParseEventInfoType(packet.getUint8());
			assert(camKind == EventInfo.EventInfoType.EventInfoTypeSensor);
			handleEventInfoPayload(packet, camKind);
			
			camKind = EventInfo.ParseEventInfoType(packet.getUint8());
			assert(camKind == EventInfo.EventInfoType.EventInfoTypeTextIn);
			handleEventInfoPayload(packet, camKind);

			camKind = EventInfo.ParseEventInfoType(packet.getUint8());
			assert(camKind == EventInfo.EventInfoType.EventInfoTypeSystem);
			handleSystemEventInfoPayload(packet);

			break;
		
		case EventInfoTypeMotion:
		case EventInfoTypeSensor:
		case EventInfoTypeTextIn:
			handleEventInfoPayload(packet, camType);
			break;
		
		case EventInfoTypeSystem:
			handleSystemEventInfoPayload(packet);			
			break;
			
		default:
			System.out.println("Unknown event info type" + camType);
			break;
		}
	}
	
	/**
	 * A Channel payload carries one command. A ChannelList payload carries a count byte (0 to
	 * 255), then a channel byte and a command for each item. Other types match no case and nothing
	 * is reported.
	 */
	public void handleAlarmCommandMessage(Packet packet) {
		LiveClientListener listener = (LiveClientListener) this.listener;
		packet.seekToPayload();
		AlarmCommand.AlarmCommandType type = AlarmCommand.ParseAlarmCommandType(packet.getUint8());
		
		switch(type) {
		case AlarmCommandTypeChannel: {
			AlarmCommand alarm = new AlarmCommand();
			alarm.initWithPacket(packet);
			listener.channelUpdatedAlarmCommand(this.connectedSocketChannel, alarm.channel(), alarm);			
		}
		break;

		case AlarmCommandTypeChannelList: {
			int nItem = packet.getUint8();
			List<INetworkItem> alarmList = new LinkedList<INetworkItem>();
			
			for(int i = 0; i < nItem; ++i) {
				// channel byte, skipped
				packet.getUint8();
				AlarmCommand alarm = new AlarmCommand();
				alarm.initWithPacket(packet);
				alarmList.add(alarm);				
			}
			
			listener.receivedAlarmCommandList(this.connectedSocketChannel, alarmList);
		}
		break;		
		}
	}
	
	public void handleSystemAlarmCommandMessage(Packet packet) {
		packet.seekToPayload();
		NewSystemAlarm info = new NewSystemAlarm();
								
		info.initWithPacket(packet);
		
		LiveClientListener listener = (LiveClientListener) this.listener;
		listener.systemAlarmEventReceived(this.connectedSocketChannel, info);
	}
			
	public void handlePTZCommandMessage(Packet packet) {
		// Reads the command type byte and, for a preset list, parses the rest of the payload into
		// a command object.
		Log.d("Live", "PTZ COMMAND RECEIVED");
		packet.seekToPayload();
		ICameraPtzCommand.PtzCommandType type = ICameraPtzCommand.ParsePtzCommandType(packet.getUint8());
		
		switch(type) {
		case PRESET_LIST:
		{
			CameraPtzPresetListCommand cmd = new CameraPtzPresetListCommand();
			
			cmd.initWithPacket(packet);

			break;
		}
		default:
			break;					
		}
	}
	
	/**
	 * The payload starts with two ints, result code then query type. The parsed code is not kept,
	 * so that read only moves past it. Only event-list results reach the listener. Because
	 * ParseLiveQueryType maps 0 and out-of-range values to LiveQueryEventList, a type of 9 is also
	 * handled as an event list.
	 */
	public void handleQueryResultMessage(Packet packet) {
		LiveClientListener listener = (LiveClientListener) this.listener;

		packet.seekToPayload();
		LiveQueryResult.LiveQueryType type;
		
		LiveQueryResult.ParseLiveQueryResultCode(packet.getInt32());
		type = LiveQueryResult.ParseLiveQueryType(packet.getInt32());
		
		switch(type) {
		case LiveQueryEventList: {
			EventListLiveQueryResult result = new EventListLiveQueryResult();
			result.readFrom(packet);
			listener.eventListQueryResultReceived(this.connectedSocketChannel, result);
			break;			
		}

		default:
			break;					
		}		
	}	
	
	public void handlePushNotifyCommandMessage(Packet packet)
	{
		LiveClientListener listener = (LiveClientListener) this.listener;
		
		packet.seekToPayload();
		
		// Only a status answer is read and forwarded; every other command type is ignored.
		IPushNotifyCommand.PushNotifyCommandType type = IPushNotifyCommand.ParsePushNotifyCommandType(packet.getUint8());
		
		switch(type) {
		case COMMAND_ID_PUSH_STATUS_ANSWER:
		{
			PushNotifyCommandDevice cmd = new PushNotifyCommandDevice();
			cmd.readFrom(packet);
			listener.pushNotifyCommandDeviceReceived(this.connectedSocketChannel, cmd);
		}
		default :
			break;
		}
		
	}
	
	public void handleLiveErrorMessage(Packet packet) {
		
	}
	
	// 각종 부가 정보 처리.
	public boolean supportRTSPStreaming() {
		return peerInfo.supportRTSPStreaming();
	}


	@Override
	public ProfileListSyncOption.ProfileType supportingProfile() {
		// Tells the base client that this connection uses the live profile.
		return ProfileListSyncOption.ProfileType.ProfileTypeLive;
	}
	
	/**
	 * Supported only when the peer sent the push sync option and its device mask has the Android
	 * bit.
	 */
	public boolean supportingPushNotification() {
		PushNotifyOption pushOption = (PushNotifyOption) peerInfo.syncOptionByType(SyncOptionType.SyncOptionTypePushNotify);
		
		// Masks the advertised device bits with SUPPORT_ANDROID_PUSH, the same flag the push
		// commands send.
		return pushOption != null && (pushOption.device().asInt() & PushNotifyOption.SUPPORT_ANDROID_PUSH) != 0;
	}

}
