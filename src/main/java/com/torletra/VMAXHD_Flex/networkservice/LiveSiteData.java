/*
 * Holds what the live service has learned from the DVR since login: cameras, alarm outputs,
 * initial event state per event type, system event flags, new system alarms by type and the push
 * event mask. Update methods replace entries as messages arrive. The getters return the stored
 * objects themselves. init resets everything for a new login while keeping the camera list and
 * alarm list instances.
 */
package com.torletra.VMAXHD_Flex.networkservice;

import com.torletra.VMAXHD_Flex.CameraList;
import com.torletra.base.BitMask32;
import com.torletra.network.CameraInfoList;
import com.torletra.network.INetworkItem;
import com.torletra.network.live.AlarmCommand;
import com.torletra.network.live.EventInfo;
import com.torletra.network.live.NewSystemAlarm;
import com.torletra.network.live.SystemEventInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the live site since login. The camera list and the alarm list are kept as the same
 * instances for the whole life of the service, because screens hold them in their adapters.
 */
class LiveSiteData {
	private CameraList				_cameraList = new CameraList();
	private List<AlarmCommand>		_alarmList = new ArrayList<AlarmCommand>();
	/**
	 * One slot per EventInfoType, indexed by ordinal. An empty slot means no state of that type
	 * has been received yet.
	 */
	private EventInfo[]				_eventsInitState = new EventInfo[EventInfo.EventInfoType.values().length];
	private SystemEventInfo			_systemEventInitState;
	/**
	 * Has one slot for each type whose ordinal is below MAX_SYSTEM_ALARM.
	 */
	private NewSystemAlarm[]		_newSystemAlarm = new NewSystemAlarm[NewSystemAlarm.EventInfoType.MAX_SYSTEM_ALARM.ordinal()];
	private BitMask32				_pushEventMask = new BitMask32();

	public void init() {
		// The camera list is refilled and the alarm list cleared in place, while the arrays and
		// the mask below are replaced. Arrays obtained before init therefore do not see later
		// updates.
		_cameraList.set(new ArrayList<INetworkItem>());
		_alarmList.clear();
		_eventsInitState = new EventInfo[EventInfo.EventInfoType.values().length];
		_systemEventInitState = null;
		_newSystemAlarm = new NewSystemAlarm[NewSystemAlarm.EventInfoType.MAX_SYSTEM_ALARM.ordinal()];
		_pushEventMask = new BitMask32();
	}

	public CameraList cameraList()					{return _cameraList;}
	public int cameraCount()						{return _cameraList.size();}
	public List<AlarmCommand> alarmList()			{return _alarmList;}
	public EventInfo[] eventsInitState()			{return _eventsInitState;}
	public SystemEventInfo systemEventInitState()	{return _systemEventInitState;}
	public NewSystemAlarm[] newSystemAlarm()		{return _newSystemAlarm;}
	public BitMask32 pushEventMask()				{return _pushEventMask;}

	public void updateCameraInfoList(List<INetworkItem> cameraInfos) {
		_cameraList.set(cameraInfos);
	}
	// Updates for a camera that the list does not hold are dropped.
	public void updateCameraTitle(int channel, String title) {
		if (_cameraList.get(channel) != null) _cameraList.updateTitle(channel, title);
	}
	public void updateCameraStatus(int channel, CameraInfoList.CameraStatus status) {
		if (_cameraList.get(channel) != null) _cameraList.updateStatus(channel, status);
	}
	public void updateCameraCovertLevel(int channel, CameraInfoList.CameraCovertLevel level) {
		if (_cameraList.get(channel) != null) _cameraList.updateCovertLevel(channel, level);
	}
	public void updateCameraPtzAvailability(int channel, boolean available) {
		if (_cameraList.get(channel) != null) _cameraList.updatePtzAvailability(channel, available);
	}

	public void updateAlarmCommandList(List<INetworkItem> alarmCommands) {
		_alarmList.clear();
		for (INetworkItem item : alarmCommands) {
			// Each item must be an AlarmCommand. The previous contents are dropped first.
			_alarmList.add((AlarmCommand)item);
		}
	}
	public void updateAlarmCommand(int channel, AlarmCommand alarm) {
		// Replaces the first entry with the same channel, or appends the alarm when no entry has
		// that channel.
		for (int i = 0; i < _alarmList.size(); i++) {
			if (_alarmList.get(i).channel() == channel) {
				_alarmList.set(i, alarm);
				return;
			}
		}
		_alarmList.add(alarm);
	}

	public long eventsMask(EventInfo.EventInfoType type) {
		EventInfo info = _eventsInitState[type.ordinal()];
		// Returns 0 until an event info of that type has been received.
		return (info != null) ? info.mask() : 0;
	}
	public void updateEventInfo(EventInfo eventInfo, EventInfo.EventInfoType type) {
		_eventsInitState[type.ordinal()] = eventInfo;
	}

	/**
	 * Bit i is the i-th flag of SystemEventInfo, from smartBad to fanFailure.
	 */
	public int systemEventMask() {
		SystemEventInfo info = _systemEventInitState;
		if (info == null) return 0;
		boolean[] flags = { info.smartBad(), info.smartTemperature(), info.diskBad(), info.recordBad(),
				info.recordDiskFull(), info.archiveDiskFull(), info.gravity(), info.fanFailure() };
		int mask = 0;
		for (int i = 0; i < flags.length; i++) {
			// For example, diskBad and fanFailure set give bits 2 and 7, a mask of 132. With no
			// info yet, the mask is 0.
			if (flags[i]) mask |= 1 << i;
		}
		return mask;
	}
	public void updateSystemEventInfo(SystemEventInfo systemEventInfo) {
		_systemEventInitState = systemEventInfo;
	}

	public void updateNewSystemAlarmInfo(NewSystemAlarm alarm) {
		// Keeps the latest alarm of each type, indexed by the type's ordinal.
		_newSystemAlarm[alarm.type().ordinal()] = alarm;
	}

	public void updatePushNotifyCommand(BitMask32 pushEventMask) {
		// Stores the given mask object itself, replacing the previous one.
		_pushEventMask = pushEventMask;
	}
}
