/*
 * Dialog for choosing which event types to filter on. It lists every EventMaskType except the
 * first and last, each row with the type's icon, name and a checkbox. The mask starts from
 * MaskTypeAll. setEventTypeMask replaces it and redraws, a row click toggles that row's type, and
 * OK passes the mask to the listener; Cancel does nothing.
 */
package com.torletra.VMAXHD_Flex.playback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletra.VMAXHD_Flex.IMonApplication;
import com.torletra.VMAXHD_Flex.R;
import com.torletra.network.playback.EventMask;

public class SelectEventTypeDialog extends AlertDialog
{
	private Context						_context;
	private EventTypeListAdapter		_adptList;
	private OnEventTypeSelectListener	_listener;
	private EventMask					_eventMask;

	private void initButtons()
	{
		setButton(BUTTON_POSITIVE, _context.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_listener.eventTypeSelected(_eventMask);
			}
		});

		setButton(BUTTON_NEGATIVE, _context.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	/**
	 * Flips the row's checkbox and sets or clears the matching type in _eventMask.
	 */
	private class OnEventTypeClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			CheckBox check = (CheckBox)view.findViewById(R.id.check);
			check.setChecked(!check.isChecked());
			
			// The type comes from the adapter so the one-place offset into the enum is applied;
			// for example, row 0 is enum value 1.
			EventMask.EventMaskType type = (EventMask.EventMaskType)_adptList.getItem(position);
			
			if (check.isChecked())
				_eventMask.setEventMask(type);
			else
				_eventMask.resetEventMask(type);
			
			// OK stays enabled only while at least one event type is set.
			getButton(BUTTON_POSITIVE).setEnabled(_eventMask.setCount() > 0);
		}
	}

	/**
	 * Maps rows onto the middle of the enum. With six enum values, there are four rows, and rows 0
	 * to 3 show values 1 to 4.
	 */
	private class EventTypeListAdapter extends BaseAdapter 
	{
		@Override
		public int getCount() {
			return EventMask.EventMaskType.values().length - 2; /* Exclude the first and the last type. */
		}

		@Override
		public Object getItem(int position) {
			return EventMask.EventMaskType.values()[position + 1]; /* Skip the first type. */
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.eventtype, null);

			EventMask.EventMaskType type = (EventMask.EventMaskType)getItem(position);
			// The icon resource for each type is chosen by IMonApplication.
			Drawable iconDrawable = _context.getResources().getDrawable(IMonApplication.drawableByEventMaskType(type));
			ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
			icon.setBackgroundDrawable(iconDrawable);

			TextView text = (TextView)convertView.findViewById(R.id.text);
			text.setText(EventMask.EventMaskType.eventTypeName((EventMask.EventMaskType)getItem(position)));

			CheckBox check = (CheckBox)convertView.findViewById(R.id.check);
			// Rows are reused, so the checkbox is always reset from the mask.
			check.setChecked(_eventMask.isEventMaskSet(type));

			return convertView;
		}
	}

	public SelectEventTypeDialog(Context context, OnEventTypeSelectListener listener) 
	{
		super(context);
		
		_context 	= context;
		_listener 	= listener;
		
		// Starts from MaskTypeAll, which decides which rows first appear checked.
		_eventMask = new EventMask();
		_eventMask.setEventMask(EventMask.EventMaskType.MaskTypeAll);
		
		setTitle(context.getResources().getString(R.string.title_selectEventType));
		
		View content = LayoutInflater.from(context).inflate(R.layout.listdialog, null);
		setView(content);
		
		ListView list = (ListView)content.findViewById(R.id.list);
		
		_adptList = new EventTypeListAdapter();
		list.setAdapter(_adptList);
		
		list.setOnItemClickListener(new OnEventTypeClickListener());
		
		initButtons();
	}
	
	public void	setEventTypeMask(EventMask mask)
	{
		// Clearing first makes the result equal the given mask, not a union with the old one.
		_eventMask.resetAll();
		_eventMask.or(mask);
		
		_adptList.notifyDataSetChanged();
	}
	
	public interface OnEventTypeSelectListener
	{
		public void eventTypeSelected(EventMask events);
	}
}
