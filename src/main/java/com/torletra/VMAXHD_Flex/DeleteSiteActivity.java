/*
 * Lists all saved sites from SiteDBManager as checkable rows showing the name column and, on
 * Delete, removes each checked site by its row id and finishes with RESULT_OK; Cancel finishes
 * with RESULT_CANCELED. The Delete button's enabled state follows whether any row is checked,
 * recomputed on each item click and after state restore.
 */
package com.torletra.VMAXHD_Flex;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class DeleteSiteActivity extends Activity {
	private ListView _listSites;
	private Button _btnDelete;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deletesiteactivity);
		
		_listSites = (ListView)findViewById(R.id.listSites);
		_listSites.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
		_btnDelete = (Button)findViewById(R.id.delete);
		
		Cursor cursor = SiteDBManager.getInstance().getAllSites();
		// startManagingCursor ties the cursor to the activity lifecycle, so it is not closed by
		// hand here.
		startManagingCursor(cursor);
		_listSites.setAdapter(new SimpleCursorAdapter(this, R.layout.sitedelete, cursor, new String[] { "name" }, new int[] { R.id.name }));
		_listSites.setOnItemClickListener(_listenerListSitesItemClick);
		
		_btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SparseBooleanArray checked = _listSites.getCheckedItemPositions();
				for(int i=0; i<checked.size(); i++) {
					int position = checked.keyAt(i);
					if(checked.get(position)) {
						// With a cursor adapter, getItemIdAtPosition returns the row's _id column,
						// so deleteSite receives the database id rather than the list position.
						SiteDBManager.getInstance().deleteSite(_listSites.getItemIdAtPosition(position));
					}
				}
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
		
		// Checked positions are restored by super, so the button state is recomputed afterwards.
		_btnDelete.setEnabled(hasCheckedItems(_listSites));
	}	
	
	AdapterView.OnItemClickListener _listenerListSitesItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ListView list = (ListView)parent;
			
			_btnDelete.setEnabled(hasCheckedItems(list));
		}
	};
	
	private boolean hasCheckedItems(ListView list) {
		SparseBooleanArray checked = list.getCheckedItemPositions();
		int count = checked.size();
		for(int i=0; i<count; i++) {
			if(checked.get(checked.keyAt(i))) {
				Log.v("App", "DeleteSiteList has some checked items!");
				return true;
			}
		}
		Log.v("App", "DeleteSiteList doesn't have any checked item");
		return false;
	}	
}
