/*
 * Parses a camera list body, read from a Packet positioned just after the info type byte, into
 * CameraInfo records. Each camera takes 41 bytes: 1 + 32 + 1 + 1 + 1 + 1 + 4. initWithPacket
 * replaces any earlier list and has to read even the audio flag and color it discards, so the next
 * camera starts at the right offset. The Parse helpers turn wire codes into enum constants by
 * ordinal.
 */
package com.torletra.network;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera list body (after the info type byte): u8 count, then per camera u8 number, char[32]
 * title, u8 status, u8 covert level, bool ptz, bool audio, 4 x i8 color. Codes are ordinals.
 */
public class CameraInfoList {
	public static final int TITLE_SIZE = 32;

	public enum CameraInfoType {
		Unknown,
		List,
		Audio,
		Color,
		CovertLevel,
		PTZ,
		Status,
		Title
	}

	public enum CameraStatus {
		CameraStatusUnknown,
		CameraStatusNormal,
		CameraStatusVideoLoss,
		CameraStatusInactive
	}

	public enum CameraCovertLevel {
		CameraCovertLevelUnknown,
		CameraCovertLevelNone,
		CameraCovertLevelLow,
		CameraCovertLevelHigh
	}

	public static class CameraInfo implements INetworkItem {
		public int number;
		public String title;
		public CameraStatus status;
		public CameraCovertLevel covertLevel;
		public boolean ptzAvailability;
	}

	/**
	 * Maps a code to the constant with that ordinal. 0, negative and too-large codes all give
	 * Unknown; e.g. 3 gives Color and 8 gives Unknown.
	 */
	public static CameraInfoType ParseCameraInfoType(short code) {
		CameraInfoType[] types = CameraInfoType.values();
		return (code > 0 && code < types.length) ? types[code] : CameraInfoType.Unknown;
	}

	/**
	 * Same ordinal mapping: 2 gives CameraStatusVideoLoss, and 4 or more gives
	 * CameraStatusUnknown.
	 */
	public static CameraStatus ParseCameraStatus(short code) {
		CameraStatus[] types = CameraStatus.values();
		return (code > 0 && code < types.length) ? types[code] : CameraStatus.CameraStatusUnknown;
	}

	public static CameraCovertLevel ParseCameraCovertLevel(short code) {
		CameraCovertLevel[] types = CameraCovertLevel.values();
		return (code > 0 && code < types.length) ? types[code] : CameraCovertLevel.CameraCovertLevelUnknown;
	}

	private List<CameraInfo> _cameras = new ArrayList<CameraInfo>();

	public CameraInfoList() { }

	public void initWithPacket(Packet packet) {
		_cameras.clear();
		// The count is one byte, so a list holds at most 255 cameras; 0 leaves it empty.
		int count = packet.getUint8();
		for (int i = 0; i < count; i++) {
			CameraInfo info = new CameraInfo();
			info.number = packet.getUint8();
			// Always consumes all 32 bytes, even when the title ends early at a NUL.
			info.title = packet.getStringFixedSize(TITLE_SIZE);
			info.status = ParseCameraStatus(packet.getUint8());
			info.covertLevel = ParseCameraCovertLevel(packet.getUint8());
			info.ptzAvailability = packet.getBool();
			// Read only to move the cursor; dropping this or the color skip would shift every
			// later camera.
			packet.getBool(); // audio
			packet.skip(4); // color
			_cameras.add(info);
		}
	}

	public List<INetworkItem> convertAsList() {
		// Returns a new list on each call, so callers can change it without touching _cameras; the
		// CameraInfo objects are still shared.
		return new ArrayList<INetworkItem>(_cameras);
	}
}
