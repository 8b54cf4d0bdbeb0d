/*
 * Shows the live service's alarm outputs as a checkable list and lets the user switch each one on
 * or off. The activity listens to the live service from onCreate until onDestroy. The list view is
 * built once an alarm list exists, either at creation or on the first list or channel-update
 * message; after that, those messages only refresh the rows.
 */
package com.torletra.VMAXHD_Flex.live;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torletra.VMAXHD_Flex.GC;
import com.torletra.VMAXHD_Flex.IMonApplication;
import com.torletra.VMAXHD_Flex.R;
import com.torletra.VMAXHD_Flex.networkservice.INetworkListener;
import com.torletra.network.live.AlarmCommand;

import java.util.List;

public class AlarmListActivity extends Activity implements INetworkListener {

	private ListView _listViewAlarm = null;
	/**
	 * Stays null until initListAlarm runs, so onReceiveMessage treats a null list view as "not
	 * built yet".
	 */
	private AlarmListAdapter _adptListAlarm = null;
	private IMonApplication _app = null;

	private android.widget.AdapterView.OnItemClickListener _listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			AlarmCommand alarm = getListAlarm().get(position);
			// The new state is the inverse of the alarm's current state (the list has already
			// toggled the row). It is stored on the alarm and sent to the service.
			alarm.setChannelOn(!alarm.channelOn());
			// channelOn() is read after the setter, so the state sent to the service matches the
			// one just stored.
			_app.liveService().sendAlarmOutChannelOn(alarm.channel(), alarm.channelOn());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarmlistactivity);
		_app = (IMonApplication)this.getApplication();
		_app.liveService().setListener(this);
		
		List<AlarmCommand> listAlarm = getListAlarm();
		// The service may not have a list yet; in that case the view is built on the first
		// RECEIVED_ALARMCOMMANDLIST or CHANNEL_UPDATED_ALARMCOMMAND message.
		if (listAlarm != null) {
			initListAlarm(listAlarm);
		}
	}
	
	private List<AlarmCommand> getListAlarm() {
		return _app.liveService().alarmList();
	}
	
	private void initListAlarm(List<AlarmCommand> listAlarm) {
		_listViewAlarm = (ListView)findViewById(R.id.list);
		_listViewAlarm.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
		// The adapter is given a fresh list from the service rather than the parameter, and it
		// keeps that reference. Later notifyDataSetChanged calls re-read rows from it.
		_adptListAlarm = new AlarmListAdapter(getListAlarm());
		_listViewAlarm.setAdapter(_adptListAlarm);
		_listViewAlarm.setOnItemClickListener(_listener);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips the default back handling for a first press.
		// Repeats and other keys still go to super.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		_app.liveService().removeListener(this);
	}
	
	@Override
	public void onReceiveMessage(Message msg) {
		switch (msg.what) {
		case GC.NetworkMessage.RECEIVED_ALARMCOMMANDLIST: case GC.NetworkMessage.CHANNEL_UPDATED_ALARMCOMMAND:
			if (_listViewAlarm == null) {
				initListAlarm(getListAlarm());
			}
			_adptListAlarm.notifyDataSetChanged();
			break;
		}
	}
	
	private class AlarmListAdapter extends BaseAdapter {
		private LayoutInflater _inflater = getLayoutInflater();
		private List<AlarmCommand> _list;
		
		public AlarmListAdapter(List<AlarmCommand> list) {
			_list = list;
		}
		
		@Override
		public int getCount() {
			return _list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return _list.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (convertView == null) {
				// A view is inflated only when none is recycled; every field below is rewritten,
				// so a reused row never shows the previous alarm.
				view = _inflater.inflate(R.layout.alarm, null);
			}
			else {
				view = convertView;
			}
			
			// set alarm name
			AlarmCommand alarm = _list.get(position);
			// The check state is set through the parent, so parent must be a ListView. Each bind
			// re-applies channelOn(), so recycled rows show the current alarm's state.
			TextView name = (TextView)view.findViewById(R.id.name);
			name.setText(alarm.title());
			// find listview
			ListView listView = (ListView)parent;
			// mark item as checked depends on state of channel
			listView.setItemChecked(position, alarm.channelOn());

			return view;
		}
	}
}
