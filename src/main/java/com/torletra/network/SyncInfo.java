/*
 * Holds what a peer announces in a sync message: a four-byte protocol name, a version, a
 * backward-compatibility flag, two endian codes and a map of typed options. initWithSyncPacket
 * reads the fixed eight-byte header from the payload and hands any remaining bytes to
 * makeSyncOptionListFromPacket, which decodes options through SyncOption. The query methods read
 * the decoded fields and map afterwards.
 */
package com.torletra.network;

import com.torletra.network.live.RTSPStreamingSyncOption;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SyncInfo {

	public static String kProtocolName = "ISNP";
	/**
	 * Fixed header size in bytes: 4 name bytes plus four one-byte fields.
	 */
	public static int kProtocolLength = 8;
	private byte[] _protocolName = new byte[4];
	private boolean _backwardCompatible;
	private int _protocolVersion;
	private int _currentEndian;
	private int _supportingEndian;
	/**
	 * Keyed by option type, so if a type appears twice only the last decoded option is kept.
	 */
	private Map<SyncOptionType, SyncOption> _syncOptions = new HashMap<SyncOptionType, SyncOption>();

	
	
	
	/**
	 * Each option is a one-byte type, a two-byte length and a body; types CreateSyncOption builds
	 * are decoded, others are skipped by their length. Any previously decoded options are
	 * discarded.
	 */
	public void makeSyncOptionListFromPacket(Packet packet) {
		SyncOption option;
		SyncOptionType optionType;
		int optionLength;
		
		_syncOptions = new HashMap<SyncOptionType, SyncOption>();
		while (packet.hasRemaining()) {
			optionType = SyncOption.ParseSyncOptionType(packet.getUint8()); 
			// An unknown type with fewer than two bytes left cannot carry a length field, so
			// parsing stops there.
			if (optionType == SyncOptionType.SyncOptionTypeUnknown) {
				if (packet.remaining() < 2) {
					break;
				}
			}
			optionLength = packet.getUint16();
			option = SyncOption.CreateSyncOption(optionType, packet, optionLength);
			if (option != null) {
				_syncOptions.put(optionType, option);
			} else {
				// Bytes are skipped only when no option was built, so a decoded option must
				// consume exactly its own body for the next type byte to line up.
				packet.skip(optionLength);
			}
		}
	}
	
	public void initWithSyncPacket(Packet packet) {
		assert(packet.messageType() == NetworkMessageType.MessageTypeSync.msgType());
	
		// A shorter payload leaves every field at its default and adds no options.
		if (packet.payloadSize() >= kProtocolLength) {
			packet.seekToPayload();
			// 프로토콜 네임
			packet.get(_protocolName, 4);
			// 프로토콜 버전
			_protocolVersion = packet.getUint8();
			// 프로토콜을 backward 호환
			_backwardCompatible = packet.getUint8() != 0;
			// 프로토콜에 사용하는 사용하는 엔디안 구조
			_currentEndian = packet.getUint8();
			// 프로토콜이 다루는 엔디안 구조
			_supportingEndian = packet.getUint8();
			if (packet.hasRemaining()) {
				// 옵션을 프로토콜에서 지원하는 scheme 
				makeSyncOptionListFromPacket(packet);
			}
		}
	}

	public boolean isCompatibleProtocol() {
		// The name must match byte for byte, and either the version must be 1 or higher or the
		// backward-compatible flag must be set.
		return (Arrays.equals(_protocolName, kProtocolName.getBytes()) && (_protocolVersion >= 1 || _backwardCompatible));
	}
	
	public long encryptionKey() {
		EncryptionKeySyncOption option = (EncryptionKeySyncOption)syncOptionByType(SyncOptionType.SyncOptionTypeEncryptionKey);
		// 0 when the peer sent no encryption key option.
		return (option != null) ? option.key : 0;
	}
	
	public boolean supportRTSPStreaming() {
		RTSPStreamingSyncOption option = (RTSPStreamingSyncOption)syncOptionByType(SyncOptionType.SyncOptionTypeRTSPStreaming);
		return (option != null) ? option.version() != 0 : false;
	}
	
	public SyncOption syncOptionByType(SyncOptionType type) {
		return _syncOptions.get(type);
	}
	
	public boolean hasSyncOption(SyncOptionType type) {
		return _syncOptions.containsKey(type);
	}
}
