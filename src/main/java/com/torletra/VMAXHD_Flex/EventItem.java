/*
 * Holds one event's id, type and optional time, with display text for the type and for the date.
 */
package com.torletra.VMAXHD_Flex;

import android.content.Context;

import com.torletra.base.DateTime;

import java.util.Date;

public class EventItem {

	public enum EventItemType {
		EventItemTypeMotion,
		EventItemTypeSensor,
		EventItemTypeTextIn,
		EventItemTypeSMARTBad,
		EventItemTypeSMARTTemperature,
		EventItemTypeDiskBad,
		EventItemTypeDiskFull,
		EventItemTypeGSENSOR,
		EventItemTypeFANFAILURE,
		EventItemTypeNOSTORAGE,
		EventItemTypeUnknown,
		;

		/**
		 * Maps each type to its display label; EventItemTypeUnknown and any value not listed give
		 * "Unknown".
		 */
		public static String eventTypeName(EventItemType type) {
			String name;

			switch (type) {
				case EventItemTypeMotion:
					name = "Motion";
					break;
				case EventItemTypeSensor:
					name = "Sensor";
					break;
				case EventItemTypeTextIn:
					name = "Text In";
					break;
				case EventItemTypeSMARTBad:
					name = "S.M.A.R.T. bad";
					break;
				case EventItemTypeSMARTTemperature:
					name = "S.M.A.R.T. Temperature";
					break;
				case EventItemTypeDiskBad:
					name = "Disk Bad";
					break;
				case EventItemTypeDiskFull:
					name = "Disk Full";
					break;
				case EventItemTypeGSENSOR:
					name = "G Sensor";
					break;
				case EventItemTypeFANFAILURE:
					name = "FanFailure";
					break;
				case EventItemTypeNOSTORAGE:
					name = "No Storage";
					break;
				case EventItemTypeUnknown:
				default:
					name = "Unknown";
					break;
			}

			return name;
		}
	}

	public int eventID;
	public EventItemType type;
	public DateTime dateTime = null;

	public EventItem(int eventID, EventItemType type, DateTime dateTime) {
		this.eventID = eventID;
		this.type = type;
		this.dateTime = dateTime;
	}

	public String dateString(Context context) {
		String date;

		// With no stored time the current moment is shown in localized form, while a stored time
		// uses DateTime.toString, so the two cases may be formatted differently.
		if (dateTime == null) {
			Date today = new Date();

			// Date.getYear counts from 1900 and getMonth starts at 0, hence the +1900 and +1:
			// January comes back as 0 and becomes 1.
			DateTime todayDateTime = new DateTime(today.getYear() + 1900, today.getMonth() + 1, today.getDate(),
					today.getHours(), today.getMinutes(), today.getSeconds());

			date = todayDateTime.toLocalizedString(context);
		} else {
			date = dateTime.toString();
		}

		return date;
	}
}
