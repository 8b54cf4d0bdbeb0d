/*
 * Dialog for choosing which cameras to include. It shows one checkbox row per camera, labelled
 * from 1, and keeps the choice in a BitMask32 where bit i stands for row i. Every camera starts
 * selected. setCameraMask replaces the selection and redraws the rows, a row click toggles its
 * bit, and OK hands the mask to the listener; Cancel does nothing.
 */
package com.torletra.VMAXHD_Flex.playback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torletra.VMAXHD_Flex.R;
import com.torletra.base.BitMask32;

public class SelectCameraMaskDialog extends AlertDialog
{
	private Context							_context;
	private CameraMaskListAdapter			_adptCameraMaskList;
	private OnCameraMaskSelectListener		_listener;
	private int								_cameraCount;
	private BitMask32						_cameraMask;
	
	/**
	 * Selects bits 0 to cameraCount-1; for example, 4 cameras set bits 0, 1, 2 and 3.
	 */
	private void initCameraMask(int cameraCount)
	{
		this._cameraCount = cameraCount;
		
		_cameraMask = new BitMask32();

		for (int i = 0; i < _cameraCount; i++)
			_cameraMask.set(i);
	}

	private void initButtons()
	{		
		setButton(BUTTON_POSITIVE, _context.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener receives this dialog's own BitMask32 instance; no copy is made
				// here.
				_listener.cameraMaskSelected(_cameraMask);
			}
		});

		setButton(BUTTON_NEGATIVE, _context.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	/**
	 * Flips the clicked row's checkbox and mirrors its new state into the bit at that row's
	 * position.
	 */
	private class OnCameraMaskListClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CheckBox check = (CheckBox)view.findViewById(R.id.check);
			check.setChecked(!check.isChecked());
			
			if (check.isChecked())
				_cameraMask.set(position);
			else
				_cameraMask.reset(position);
			
			// OK is disabled as soon as no camera remains selected, so an empty mask cannot be
			// confirmed by clicks.
			getButton(BUTTON_POSITIVE).setEnabled(_cameraMask.setCount() > 0);
		}
	}

	private class CameraMaskListAdapter extends BaseAdapter 
	{
		@Override
		public int getCount() {
			return _cameraCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Rows are reused, so the checkbox is always reset from the mask rather than kept from
			// the row's previous use.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.cameramask, null);
		
			TextView text = (TextView)convertView.findViewById(R.id.text);
			// Row 0 is shown as "Camera 1".
			text.setText(String.format("Camera %d", position + 1));
			
			CheckBox check = (CheckBox)convertView.findViewById(R.id.check);
			check.setChecked(_cameraMask.isSet(position));
			
			return convertView;
		}
	}

	public SelectCameraMaskDialog(Context context, int cameraCount, OnCameraMaskSelectListener listener) 
	{
		super(context);
		
		_context 	= context;
		_listener 	= listener;
		
		initCameraMask(cameraCount);
		
		setTitle(_context.getResources().getString(R.string.title_selectCameraMask));
		
		View content = LayoutInflater.from(context).inflate(R.layout.listdialog, null);
		setView(content);
		
		ListView list = (ListView)content.findViewById(R.id.list);
		_adptCameraMaskList = new CameraMaskListAdapter();
		list.setAdapter(_adptCameraMaskList);
		
		list.setOnItemClickListener(new OnCameraMaskListClickListener());
				
		initButtons();
	}
	
	public void setCameraMask(BitMask32 cameraMask)
	{
		// Clearing before the OR makes the result equal the given mask, not a union with the old
		// selection.
		_cameraMask.resetAll();
		_cameraMask.or(cameraMask);
		
		_adptCameraMaskList.notifyDataSetChanged();
	}
	
	public interface OnCameraMaskSelectListener
	{
		public void cameraMaskSelected(BitMask32 cameraMask);
	}
}
