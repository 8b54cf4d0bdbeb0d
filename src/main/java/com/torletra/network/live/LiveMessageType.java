/*
 * Wire codes for live-view messages: LiveClient passes value() to each Packet it builds and
 * compares incoming message types against it.
 */
package com.torletra.network.live;

public enum LiveMessageType {
	MediaFrame(0x101),
	CameraInfo(0x102),
	UpdateVideoChannelMask(0x103),
	PTZCommand(0x104),
	MediaCapability(0x105),
	EventInfo(0x106),
	AlarmCommand(0x107),
	ColorCommand(0x108),
	UpdateMotionStatus(0x109),
	UpdateAlarmInStatus(0x10a),
	UpdateAudioChannelMask(0x10b),
	VoiceCommand(0x10c),
	UpdateHTTPStreamingChannelMask(0x10d),
	HTTPStreamingReady(0x10e),
	HTTPStreamingFail(0x10f),
	RTSP_URI(0x110),
	Query(0x111),
	QueryResult(0x112),
	MotionZoneCommand(0x113),
	SystemAlarmInfo(0x114),
	PushNotifyCommand(0x115),
	Error(0x10FF);

	private final int _value;

	private LiveMessageType(int _value) {
		this._value = _value;
	}
	                         
	/**
	 * Error is placed at 0x10FF, apart from the run from 0x101 to 0x115.
	 */
	public final int value() {
		return _value;
	}
}
