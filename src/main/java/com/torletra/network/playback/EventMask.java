/*
 * A 32-bit mask of event types, where an enum gives each type a single bit and helpers set, clear
 * and test those bits. A type can be looked up from its bit value, as read in event records, or
 * from a 1-based index, and mapped to a display name.
 */
package com.torletra.network.playback;

import com.torletra.base.Assertion;
import com.torletra.base.BitMask32;

public class EventMask extends BitMask32 {
	private static final long serialVersionUID = 1285627839295968717L;
	
	/**
	 * Declaration order differs from bit order, so ordinal() is not the bit position; use mask()
	 * instead.
	 */
	public enum EventMaskType {
		MaskTypeUnknown			(0),
		MaskTypeSensor			(2),
		MaskTypeMotion			(1),
		MaskTypePanic			(16),
		MaskTypeVideoLoss		(4),
		MaskTypeTextIn			(8),
		MaskTypeGravitySensor	(32),
		MaskTypeAll				(63);
		
		private final int _mask;
		EventMaskType(int mask) { _mask = mask; }
	 
		public int mask() { return _mask; }
		
		/**
		 * Matches single-bit values exactly, so 3 or 63 give MaskTypeUnknown rather than a
		 * combination or All.
		 */
		public static EventMaskType parseEventMaskType(int mask) {
			return (mask == EventMaskType.MaskTypeMotion.mask() ?        EventMaskType.MaskTypeMotion :
				   (mask == EventMaskType.MaskTypeSensor.mask() ?        EventMaskType.MaskTypeSensor :
				   (mask == EventMaskType.MaskTypeVideoLoss.mask() ?     EventMaskType.MaskTypeVideoLoss :
				   (mask == EventMaskType.MaskTypeTextIn.mask() ?        EventMaskType.MaskTypeTextIn  :
				   (mask == EventMaskType.MaskTypePanic.mask() ?         EventMaskType.MaskTypePanic :
				   (mask == EventMaskType.MaskTypeGravitySensor.mask() ? EventMaskType.MaskTypeGravitySensor :
				   		EventMaskType.MaskTypeUnknown))))));
		}
		
		/**
		 * MaskTypeAll has no case of its own and reaches the default assertion; Panic is named
		 * "Emergency".
		 */
		public static String eventTypeName(EventMaskType type) {
			String eventName = "";

			switch (type) {
				case MaskTypeSensor:     eventName = "Sensor";     break;
				case MaskTypeMotion:     eventName = "Motion";     break;
				case MaskTypePanic:		 eventName = "Emergency";  break;
				case MaskTypeVideoLoss:  eventName = "Video Loss"; break;
				case MaskTypeTextIn:	 eventName = "Text In";    break;
				case MaskTypeGravitySensor: eventName = "G-Sensor";  break;
				case MaskTypeUnknown:	eventName = "Unknown";    break;
				default: Assertion.assertFail();
			}
			
			return eventName;
		}
	};

	/**
	 * Index n maps to the type whose bit is 1 << (n - 1); for example, 3 gives 4, which is
	 * VideoLoss. An index outside 1..6 reaches the assertion.
	 */
	public static EventMaskType parseEventMaskTypeByIndex(int index) {
		EventMaskType eventMaskType = EventMaskType.MaskTypeUnknown;
			
		switch (index) {
			case 1 : eventMaskType = EventMaskType.MaskTypeMotion;
					   break;
			case 2 : eventMaskType = EventMaskType.MaskTypeSensor;
					   break;
			case 3 : eventMaskType = EventMaskType.MaskTypeVideoLoss;
					   break;
			case 4 : eventMaskType = EventMaskType.MaskTypeTextIn;
					   break;
			case 5 : eventMaskType = EventMaskType.MaskTypePanic;
					   break;
			case 6 : eventMaskType = EventMaskType.MaskTypeGravitySensor;
					   break;
			default: Assertion.assertFail(); 
					   break;
		}
		
		return eventMaskType;
	}

	/**
	 * Changes the inherited _mask. Passing MaskTypeAll sets all six bits, and MaskTypeUnknown
	 * changes nothing.
	 */
	public void setEventMask(EventMaskType mask) {
		_mask |= mask.mask();
	}
	
	public void resetEventMask(EventMaskType mask) {
		_mask &= ~mask.mask();
	}
	
	/**
	 * True if any bit overlaps, so testing MaskTypeAll reports whether any event type is set.
	 */
	public boolean isEventMaskSet(EventMaskType mask) {
		return (_mask & mask.mask()) != 0;
	}
}
