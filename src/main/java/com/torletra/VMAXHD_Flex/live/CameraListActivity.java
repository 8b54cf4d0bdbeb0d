/*
 * Lists the live service's cameras, colors each name by its status, and opens the live player for
 * a tapped camera that is usable. The list view is built at creation if the service already has a
 * camera list, otherwise on the first camera-list or camera-update message; later messages only
 * refresh the rows. _cameraRequested is the row position whose progress indicator is shown, and it
 * survives recreation through the saved instance state. The activity listens to the live service
 * from onCreate until onDestroy.
 */
package com.torletra.VMAXHD_Flex.live;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torletra.VMAXHD_Flex.CameraList;
import com.torletra.VMAXHD_Flex.GC;
import com.torletra.VMAXHD_Flex.IMonApplication;
import com.torletra.VMAXHD_Flex.MediaStreamPlayer;
import com.torletra.VMAXHD_Flex.R;
import com.torletra.VMAXHD_Flex.networkservice.INetworkListener;
import com.torletra.network.CameraInfoList;

public class CameraListActivity extends Activity implements INetworkListener {
    /**
     * Sentinel for _cameraRequested meaning that no row shows its progress indicator; real
     * positions start at 0.
     */
    private static final int INVALID_CAMERA = -1;

    private ListView _listViewCamera = null;
    private CameraListAdapter _adptListCamera = null;
    private IMonApplication app = null;
    private int _cameraRequested = INVALID_CAMERA;

    private AdapterView.OnItemClickListener _listener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CameraInfoList.CameraInfo info = getListCamera().get(position);

            // Only a camera with normal status and no covert level starts the player; a tap on any
            // other row does nothing.
            if (info.status == CameraInfoList.CameraStatus.CameraStatusNormal
                    && info.covertLevel == CameraInfoList.CameraCovertLevel.CameraCovertLevelNone) {
                Intent intent = new Intent(CameraListActivity.this, MediaStreamPlayer.class);

                intent.putExtra("Mode", GC.Mode.Live);
                // The camera's own number field is passed, not the row position.
                intent.putExtra("SelectedCamera", info.number);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.cameralistactivity);
        app = (IMonApplication)this.getApplication();
        app.liveService().setListener(this);

        CameraList list = getListCamera();
        if (list != null) {
            initListCamera(list);
        }
    }

    private CameraList getListCamera() {
        return app.liveService().cameraList();
    }

    private void initListCamera(CameraList list) {
        _listViewCamera = (ListView) findViewById(R.id.list);
        _listViewCamera.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
        _adptListCamera = new CameraListAdapter(list);
        _listViewCamera.setAdapter(_adptListCamera);
        _listViewCamera.setOnItemClickListener(_listener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press is reported as unhandled and skips the default back handling; repeats
        // and other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
	 * setCameraListItemProgressVisibility.
	 *
	 * @param position: Position of the item in the list to have
	 * 					its activity indicator visibility set.
	 * @param visible: Specifies if the activity indicator should
	 * 				   be displayed or not.
	 */
    private void setCameraListItemProgressVisibility(int position, boolean visible){
        // With visible true, a position outside 0..size-1 leaves _cameraRequested unchanged,
        // though the rows are still refreshed. With visible false, it is reset to INVALID_CAMERA.
        if(visible) {
            if(position >= 0 && position < getListCamera().size()) {
            	_cameraRequested = position;
            }
        }
        else {
            _cameraRequested = INVALID_CAMERA;
        }

        _adptListCamera.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.liveService().removeListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onSaveInstanceState always writes this key, so the value is a row position or -1. A
        // restored position is passed again through the range check in
        // setCameraListItemProgressVisibility.
        _cameraRequested = savedInstanceState.getInt("PlayerLaunched");
        if (_cameraRequested != INVALID_CAMERA) {
        	setCameraListItemProgressVisibility(_cameraRequested, true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PlayerLaunched", _cameraRequested);
    }

    @Override
    public void onReceiveMessage(Message msg) {
        switch (msg.what) {
            case GC.NetworkMessage.RECEIVED_CAMERAINFOLIST:
            case GC.NetworkMessage.CAMERA_UPDATED_TITLE:
            case GC.NetworkMessage.CAMERA_UPDATED_STATUS:
            case GC.NetworkMessage.CAMERA_UPDATED_COVERTLEVEL:
            case GC.NetworkMessage.CAMERA_UPDATED_PTZ_AVAILABILITY:
                // When the list is built here, setAdapter already shows the current data, so
                // notifyDataSetChanged is needed only for an existing view.
                if (_listViewCamera == null) {
                    initListCamera(app.liveService().cameraList());
                } else {
                    _adptListCamera.notifyDataSetChanged();
                }
                break;
        }
    }

    class CameraListAdapter extends BaseAdapter {
        // Member variables
        private LayoutInflater _inflater = getLayoutInflater();
        private Resources _res = CameraListActivity.this.getResources();
        private CameraList _list;

        public CameraListAdapter(CameraList list) {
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
            // Row ids are positions, so an id only identifies a camera for the list as it stands
            // now.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProgressBar progress;
            View view;

            if (convertView == null) {
                view = _inflater.inflate(R.layout.camera, null);

            } else {
                view = convertView;
            }

            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(_list.title(position));
            name.setTextColor(_res.getColor(getTextColorID(_list.get(position))));

            progress = (ProgressBar) view.findViewById(R.id.progress);
            // Visibility is set in both branches because recycled views keep their last state.
            // INVISIBLE keeps the indicator's space in the row, so the layout does not shift.
            if (position == _cameraRequested) {
            	progress.setVisibility(View.VISIBLE);
            }
            else {
                progress.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        /**
         * Normal status with covert level none gives R.color.text. Normal with any other covert
         * level stays light gray, and so does inactive. Video loss gives red, and any other status
         * gives R.color.text. For example, a normal camera with a covert level is gray and, per
         * the click listener, cannot be opened.
         */
        private int getTextColorID(CameraInfoList.CameraInfo info) {
            int textColorID = R.color.textLightGray;

            if (info.status == CameraInfoList.CameraStatus.CameraStatusNormal) {
                if (info.covertLevel == CameraInfoList.CameraCovertLevel.CameraCovertLevelNone) {
                    textColorID = R.color.text;
                }
            } else if (info.status == CameraInfoList.CameraStatus.CameraStatusInactive) {
                // Inactive cameras stay light gray
            } else if (info.status == CameraInfoList.CameraStatus.CameraStatusVideoLoss) {
                textColorID = R.color.textRed;
            } else {
                textColorID = R.color.text;
            }

            return textColorID;
        }
    } // End of CameraListAdapter
}
