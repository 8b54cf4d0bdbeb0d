package com.torletra.network.live;

import com.torletra.base.DateTime;
import com.torletra.network.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent events of a push notification query. Each item's type is a single event bit.
 */
public class EventListLiveQueryResult extends LiveQueryResult {
	public static class Item {
		public int		type;
		public int		channel;
		public DateTime	dateTime;
	}
	
	public List<Item> _items = new ArrayList<Item>();
	
	public EventListLiveQueryResult() {
		super(LiveQueryResultCode.LiveQueryResultOK, LiveQueryType.LiveQueryEventList, 0);
	}
	
	/**
	 * Display name of an event bit; any other value is shown as an emergency.
	 */
	public static String eventListName(int type) {
		String name;
		
		switch (type) {
		case 1:
			name = "Sensor";
			break;
		case 2:
			name = "Motion";
			break;
		case 4:
			name = "Video Loss";
			break;
		case 8:
			name = "Text In";
			break;
		case 16:
			name = "S.M.A.R.T. Temperature";
			break;
		case 32:
			name = "S.M.A.R.T. bad";
			break;
		case 64:
			name = "Disk Full";
			break;
		case 128:
		case 256:
			name = "Disk Bad";
			break;
		case 1024:
			name = "G Sensor";
			break;
		case 2048:
			name = "FanFailure";
			break;
		case 8192:
			name = "No Storage";
			break;
		default:
			name = "Emergency";
			break;
		}
		
		return name;
	}
	
	/**
	 * Per item: int32 type, int32 channel, DateTime.
	 */
	@Override
	void readItems(Packet packet) {
		_items.clear();
		
		for(int i = 0; i < _itemCount; ++i) {
			Item item = new Item();
			item.type = packet.getInt32();
			item.channel = packet.getInt32();
			item.dateTime = new DateTime(packet);
			_items.add(item);
		}
	}
	
	@Override
	void writeItems(Packet packet) {
		for(Item item : _items) {
			packet.putInt(item.type);
			packet.putInt(item.channel);
			item.dateTime.writeTo(packet);
		}
	}
}
