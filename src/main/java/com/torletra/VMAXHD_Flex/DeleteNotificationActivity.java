/*
 * Shows a checkable list of notifications passed in the launching Intent and, when Delete is
 * pressed, deletes the checked ones through NotificationDBManager. Each checked list position is
 * mapped to a row of the all-notifications cursor to read its database id, then the activity
 * finishes with RESULT_OK; Cancel finishes with RESULT_CANCELED. The Delete button is enabled only
 * while at least one row is checked, re-evaluated on each item click and after state restore.
 */
package com.torletra.VMAXHD_Flex;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletra.network.live.EventListLiveQueryResult;

import java.util.ArrayList;
import java.util.List;

public class DeleteNotificationActivity extends Activity {
	private ListView _listNotifications;
	private NotificationListAdapter _adptListNotification;
	private ArrayList<Notification> _notificationlist = null;

	private Button _btnDelete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deletenotificationactivity);

		_listNotifications = (ListView) findViewById(R.id.listNotifications);
		_listNotifications.setDivider(getResources().getDrawable(
				android.R.drawable.divider_horizontal_bright));
		_btnDelete = (Button) findViewById(R.id.delete);

		// The caller must put an ArrayList of Notification under this key; the adapter keeps a
		// reference to this list.
		_notificationlist = (ArrayList<Notification>) getIntent()
				.getSerializableExtra("Notification List");
		_adptListNotification = new NotificationListAdapter(_notificationlist);
		_listNotifications.setAdapter(_adptListNotification);
		_listNotifications.setOnItemClickListener(_listenerListNotificationsItemClick);
		
		_btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SparseBooleanArray checked = _listNotifications
						.getCheckedItemPositions();
				Cursor cursor;
				int position;
				int notificationId;
				int cursor_index;
				cursor = NotificationDBManager.getInstance()
						.getAllNotifications();
				int notification_count = NotificationDBManager.getInstance()
						.getNotificationsCount();
				// The array can hold entries for rows that were unchecked again, with value false,
				// so each key's value is tested, not just its presence.
				for (int i = 0; i < checked.size(); i++) {
					position = checked.keyAt(i);
					if (checked.get(position)) {
						cursor_index = (int) _listNotifications
								.getItemIdAtPosition(position);
						// Item ids equal list positions, and the list runs in reverse cursor
						// order: with 5 notifications, list position 0 maps to cursor row 4 and
						// position 4 to row 0. The mapping only holds when the Intent's list has
						// the same notifications as the database, reversed.
						cursor.moveToPosition(notification_count
								- cursor_index - 1);
						notificationId = cursor.getInt(GC.NotificationDB.INDEX_ID);
						NotificationDBManager.getInstance().deleteNotification(
								notificationId);
					}
				}
				cursor.close();
				setResult(RESULT_OK);
				finish();
			}
		});

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Checked positions come back with the restored list state, so the button is re-evaluated
		// after super.
		_btnDelete.setEnabled(hasCheckedItems(_listNotifications));
	}

	AdapterView.OnItemClickListener _listenerListNotificationsItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ListView list = (ListView) parent;

			_btnDelete.setEnabled(hasCheckedItems(list));
		}
	};

	/**
	 * Returns true on the first entry whose value is true; an empty array gives false.
	 */
	private boolean hasCheckedItems(ListView list) {
		SparseBooleanArray checked = list.getCheckedItemPositions();
		int count = checked.size();
		for (int i = 0; i < count; i++) {
			if (checked.get(checked.keyAt(i))) {
				Log.v("App", "DeleteSiteList has some checked items!");
				return true;
			}
		}
		Log.v("App", "DeleteSiteList doesn't have any checked item");
		return false;
	}

	private class NotificationListAdapter extends BaseAdapter {
		private LayoutInflater _inflater = getLayoutInflater();
		private Resources _res = getResources();
		private List<Notification> _list;

		public NotificationListAdapter(List<Notification> list) {
			this._list = list;
		}

		@Override
		public int getCount() {
			return this._list.size();
		}

		@Override
		public Object getItem(int position) {
			return this._list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				// Rows are reused when the list passes a convertView; every field is rewritten
				// below so a recycled row shows no stale data.
				view = this._inflater.inflate(R.layout.notificationdelete, null);
			}

			Notification notification = this._list.get(position);

			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			icon.setImageDrawable(_res.getDrawable(IMonApplication
					.drawableByEventListType(notification.type)));

			CheckedTextView name = (CheckedTextView) view
					.findViewById(R.id.name);
			name.setText(getName(notification.type, notification.channel));
			// The check mark comes from the ListView's checked positions rather than from the
			// view, so recycled rows show the right state.
			name.setChecked(hasCheckedItem(position));
	
			TextView date = (TextView) view.findViewById(R.id.date);
			date.setText("["+notification.name+"]"+notification.datetime);

			return view;
		}
		
		private String getName(int type, int channel) {
			String name;

			// channel-bound event types get the channel number appended
			switch (type) {
			case 1:
			case 2:
			case 4:
				// Channels are shown one-based and padded to two digits: channel 0 becomes 01,
				// channel 11 becomes 12.
				name = String.format("%s %02d",EventListLiveQueryResult.eventListName(type), channel + 1);
				break;
			default:
				name = EventListLiveQueryResult.eventListName(type);
				break;
			}

			return name;
		}
	}

	/**
	 * Returns the stored value for the exact position, or false when the position has no entry.
	 */
	private boolean hasCheckedItem(int position) {
		SparseBooleanArray checked = _listNotifications
				.getCheckedItemPositions();
		int count = checked.size();
		for (int i = 0; i < count; i++) {
			if (checked.keyAt(i) == position) {
				return checked.get(checked.keyAt(i));
			}
		}
		return false;
	}

}
