/*
 * Keeps the camera list as CameraInfo entries keyed by camera number. set replaces the whole list,
 * and the update and query methods change or read single fields while holding one ReentrantLock.
 * Every per-camera method expects the number to be a key, since get returns null for an absent
 * one. title and isPtzControllable combine covert level with the other fields to decide what the
 * display may show.
 */
package com.torletra.VMAXHD_Flex;

import com.torletra.network.CameraInfoList.CameraCovertLevel;
import com.torletra.network.CameraInfoList.CameraInfo;
import com.torletra.network.CameraInfoList.CameraStatus;
import com.torletra.network.INetworkItem;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class CameraList {

	private static final String DEFAULT_CAMERA_TITLE_PREFIX = "CAM";
	
	private ReentrantLock _lock = new ReentrantLock();

	private HashMap<Integer, CameraInfo> _listCamera = new HashMap<Integer, CameraInfo>();

	/**
	 * Each item must be a CameraInfo; if two items share a number, the later one overwrites the
	 * earlier.
	 */
	public void set(List<INetworkItem> cameras) {

		_lock.lock();

		_listCamera.clear();

		for (int i = 0; i < cameras.size(); i++) {

			CameraInfo info = (CameraInfo)cameras.get(i);
			_listCamera.put(info.number, info);
		}

		_lock.unlock();
	}

	public void updateTitle(int camera, String title) {

		_lock.lock();

		CameraInfo info = _listCamera.get(camera);
		info.title = title;

		_lock.unlock();
	}

	public void updateStatus(int camera, CameraStatus status) {

		_lock.lock();

		CameraInfo info = _listCamera.get(camera);
		info.status = status;

		_lock.unlock();
	}

	public void updateCovertLevel(int camera, CameraCovertLevel covertLevel) {

		_lock.lock();

		CameraInfo info = _listCamera.get(camera);
		info.covertLevel = covertLevel;

		_lock.unlock();
	}

	public void updatePtzAvailability(int camera, boolean ptz) {
		
		_lock.lock();
		
		CameraInfo info = _listCamera.get(camera);
		info.ptzAvailability = ptz;
		
		_lock.unlock();
	}
	
	public CameraCovertLevel covertLevel(int camera) {

		_lock.lock();

		CameraInfo info = _listCamera.get(camera);
		CameraCovertLevel level = info.covertLevel;

		_lock.unlock();

		return level;
	}

	public CameraStatus status(int camera) {

		_lock.lock();

		CameraInfo info = _listCamera.get(camera);
		CameraStatus status = info.status;

		_lock.unlock();

		return status;
	}

	public String title(int camera) {

		String title;

		_lock.lock();

		CameraInfo info = _listCamera.get(camera);

		// High covert level hides the real title behind a one-based default, for example camera 0
		// gives "CAM1".
		if(info.covertLevel == CameraCovertLevel.CameraCovertLevelHigh)
			title = String.format("%s%d", DEFAULT_CAMERA_TITLE_PREFIX, camera + 1);
		else
			title = info.title;

		_lock.unlock();

		return title;
	}

	public boolean ptzAvailability(int camera) {
		
		boolean result;
		
		_lock.lock();
		
		CameraInfo info = _listCamera.get(camera);
		result = info.ptzAvailability;
		
		_lock.unlock();
		
		return result;
	}
	
	public boolean isPtzControllable(int camera) {
		
		boolean result;
		
		_lock.lock();
		
		CameraInfo info = _listCamera.get(camera);
		// PTZ control needs all three conditions: PTZ is available, the status is normal, and
		// there is no covert level at all.
		result = info.ptzAvailability && 
				info.status == CameraStatus.CameraStatusNormal && 
				info.covertLevel == CameraCovertLevel.CameraCovertLevelNone;
		
		_lock.unlock();
		
		return result;
	}
	
	public int size() {
		return _listCamera.size();
	}

	public CameraInfo get(int camera) {
		return _listCamera.get(camera);
	}

	public boolean isCameraVisible(int camera) {

		CameraInfo info = _listCamera.get(camera);
		return info.status == CameraStatus.CameraStatusNormal && info.covertLevel == CameraCovertLevel.CameraCovertLevelNone;
	}
}
