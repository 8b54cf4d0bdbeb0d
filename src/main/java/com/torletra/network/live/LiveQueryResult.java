/*
 * Base for the results of live queries. handleQueryResultMessage reads the result code and query
 * type first. readFrom then reads the interval, flags and item count, and leaves the items to the
 * subclass's readItems. writeTo writes the code and type itself before those fields, so its output
 * starts two ints earlier than the position readFrom expects.
 */
package com.torletra.network.live;

import com.torletra.base.BitMask32;
import com.torletra.base.Interval;
import com.torletra.network.Packet;

abstract public class LiveQueryResult {
	static public enum LiveQueryResultCode {
		LiveQueryResultOK,	
		LiveQueryResultUnknownQueryType;
	}
	
	/**
	 * Only 0 maps to LiveQueryResultOK; any other value, including negatives, gives
	 * LiveQueryResultUnknownQueryType.
	 */
	public static LiveQueryResultCode ParseLiveQueryResultCode(int dataInt) {
		LiveQueryResultCode[] resultCodes = LiveQueryResultCode.values();
		
		if(dataInt >= 0 && dataInt < LiveQueryResultCode.LiveQueryResultUnknownQueryType.ordinal())
			return resultCodes[dataInt];
		
		return LiveQueryResultCode.LiveQueryResultUnknownQueryType;
	}
	
	static public enum LiveQueryType {
		LiveQueryEventList,
		LiveQueryRecordingInterval,
		LiveQueryStorageSpace,
		LiveQueryTimeZone,
		LiveQueryRebootTime;
	}
	
	/**
	 * Values 1 to 4 map by ordinal, so 3 gives LiveQueryTimeZone; 0 and anything out of range fall
	 * back to LiveQueryEventList.
	 */
	public static LiveQueryType ParseLiveQueryType(int dataInt) {
		LiveQueryType[] queryTypes = LiveQueryType.values();
		
		if(dataInt > 0 && dataInt <= LiveQueryType.LiveQueryRebootTime.ordinal())
			return queryTypes[dataInt];
		
		return LiveQueryType.LiveQueryEventList;
	}	
	
	/**
	 * _interval and _flags stay null until readFrom fills them.
	 */
	public LiveQueryResult(LiveQueryResultCode code, LiveQueryType type, int itemCount) {
		_code = code;
		_type = type;
		_itemCount = itemCount;
	}

	public LiveQueryResult(LiveQueryResultCode code, LiveQueryType type, Interval interval, int itemCount) {
		_code = code;
		_type = type;
		_interval = interval;
		_itemCount = itemCount;		
	}
		
	public LiveQueryType _type;
	public LiveQueryResultCode	_code;
	public Interval				_interval;
	public BitMask32			_flags;
	public int					_itemCount;
	
	public void readFrom(Packet packet) {
		_interval = new Interval(packet);
		_flags = new BitMask32(packet);
		_itemCount = packet.getInt32();
		readItems(packet);
	}
	
	abstract void readItems(Packet packet);
	
	abstract void writeItems(Packet packet);
	
	public void writeTo(Packet packet) {
		packet.putInt(_code.ordinal());
		packet.putInt(_type.ordinal());
		_interval.writeTo(packet);
		_flags.writeTo(packet);
		packet.putInt(_itemCount);
		writeItems(packet);
	}	
};
