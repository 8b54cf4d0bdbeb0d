/*
 * Dialog that lists recorded sections as rows "Section 1", "Section 2" and so on. Tapping a row
 * reports that section's id, together with the channel mask given to init, to the listener and
 * closes the dialog. Call init before showing; without sections the list is empty.
 */
package com.torletra.VMAXHD_Flex.playback;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torletra.VMAXHD_Flex.R;
import com.torletra.base.Assertion;
import com.torletra.base.BitMask32;

import java.util.ArrayList;

public class SelectSectionDialog extends AlertDialog
{
	private ArrayList<Long>					_sections;
	private BitMask32						_channelMask;
	private OnSectionSelectedListener		_listener;
	
	private class OnSectionListClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// The id comes from getItemId, so it is the section value, not the row position; with
			// sections [17, 42], tapping the second row reports 42.
			_listener.sectionSelected(id, _channelMask);
			cancel();
		}
	}

	private class SectionListAdapter extends BaseAdapter 
	{
		@Override
		public int getCount() {
			return _sections != null ? _sections.size() : 0;
		}
	
		@Override
		public Object getItem(int position) {
			// Falls back to the position when there are no sections, matching getItemId.
			return _sections != null ? (Object)_sections.get(position) : Integer.valueOf(position);
		}
	
		@Override
		public long getItemId(int position) {
			return _sections != null ? _sections.get(position) : position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Rows exist only when getCount is above zero, which requires a non-null list.
			Assertion.assertTrue(_sections != null);
			
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.section, null);
		
			TextView text = (TextView)convertView.findViewById(R.id.text);
			text.setText(String.format("Section %d", position + 1));
			
			return convertView;
		}
	}

	public SelectSectionDialog(Context context, OnSectionSelectedListener listener) 
	{
		super(context);
		
		setTitle(context.getResources().getString(R.string.title_selectSection));
		
		View content = LayoutInflater.from(context).inflate(R.layout.listdialog, null);
		setView(content);
		
		_listener = listener;
		
		ListView list = (ListView)content.findViewById(R.id.list);
		list.setAdapter(new SectionListAdapter());
		list.setOnItemClickListener(new OnSectionListClickListener());
	}
	
	/**
	 * Stores the references as given and does not notify the adapter.
	 */
	public void init(ArrayList<Long> sections, BitMask32 channelMask)
	{
		_sections = sections;
		_channelMask = channelMask;
	}
	
	public interface OnSectionSelectedListener
	{
		public void sectionSelected(long sectionId, BitMask32 channelMask);
	}
}
