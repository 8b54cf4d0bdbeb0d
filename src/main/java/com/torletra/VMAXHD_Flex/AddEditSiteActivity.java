/*
 * Runs the form that adds a new site or edits a stored one, with address, port, optional
 * auto-login credentials and push-notification event choices. Saving validates the fields and
 * rejects a duplicate name. It then sends any push setup to the live service and writes the site
 * through SiteDBManager. Turning push on, or opening a site that already has it, shows a wait
 * dialog and connects through ConnectionManager. loginSucceed then queries the push setup, and
 * onReceiveMessage fills the event boxes and sets _pushCommunication, which savePushSetup needs
 * before it sends anything. disconnected unchecks push and closes the dialog.
 */
package com.torletra.VMAXHD_Flex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torletra.VMAXHD_Flex.networkservice.INetworkListener;
import com.torletra.VMAXHD_Flex.networkservice.NetworkService;
import com.torletra.base.Assertion;
import com.torletra.base.BitMask32;
import com.torletra.network.NetworkClient;

public class AddEditSiteActivity extends Activity implements ConnectionManager.IConnectionManagerListener, INetworkListener {

	/**
	 * Row id of the edited site; it keeps its default of 0 in add mode, and the save handler tests
	 * _id > 0 to tell an edit from an add.
	 */
	private long _id;
	private EditText _editName;
	private EditText _editAddress;
	private EditText _editPort;
	private CheckBox _checkAutoLogin;
	private EditText _editUsername;
	private EditText _editPassword;
	private Button _btnAddSave;
	private Button _btnCancel;
	private IMonApplication _app;
	private boolean _isAdd;

	private CheckBox _checkPushnotification;
	private CheckBox _checkSensor;
	private CheckBox _checkMotion;
	private CheckBox _checkVideoloss;
    private CheckBox _checkSystemAlarm;
	/**
	 * Set by loginSucceed; the push checkbox uses it to refuse at once when a login has already
	 * run, and to decide whether unchecking disables the event boxes.
	 */
	private boolean _isConnected = false;
	/**
	 * Becomes true only after the server answers the push query, and savePushSetup sends an update
	 * only when it is true, so an unanswered query never overwrites the server's setup.
	 */
	private boolean _pushCommunication = false;

	private TextView _errorName;
	private TextView _errorAddress;
	private TextView _errorPort;
	private TextView _errorUsername;

	private ProgressDialog _waitDialog;
	// system alarm event bits 3..14
	private final int _systemAlarm = 0x7FF8;

	/**
	 * Hides the error label of whichever field gets a key; returning false lets the field still
	 * handle the key.
	 */
	private View.OnKeyListener _onKeyListener = new View.OnKeyListener() {

		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (v == _editName) {
				_errorName.setVisibility(View.INVISIBLE);
			} else if (v == _editAddress) {
				_errorAddress.setVisibility(View.INVISIBLE);
			} else if (v == _editPort) {
				_errorPort.setVisibility(View.INVISIBLE);
			} else if (v == _editUsername) {
				_errorUsername.setVisibility(View.INVISIBLE);
			}
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.addeditsiteactivity);

		_app = (IMonApplication)getApplication();
		_app.liveService().setListener(this);
		// Registers this activity so that loginSucceed and disconnected are delivered here.
		ConnectionManager.getInstance().init(_app.networkService(), this);
		_app.liveService().setListener(this);
		initViews();

		Resources resources = this.getResources();

		// A missing extra reads as INVALID, which selects edit mode.
		_isAdd = (this.getIntent().getIntExtra(GC.REQUESTCODE, GC.RequestCode.INVALID) == GC.RequestCode.ADD) ? true : false;

		if (_isAdd) {

			setTitle(resources.getString(R.string.title_addSite));
			_btnAddSave.setText(resources.getString(R.string.button_add));
			_editPort.setText(String.format("%d", GC.DEFAULT_PORT));

			// After a configuration change, onRetainNonConfigurationInstance makes this non-null,
			// so the restored form is not disabled again here; onRestoreInstanceState applies the
			// enabled state instead.
			if( this.getLastNonConfigurationInstance() == null ) {
				enableUsername(false);
				enablePushSetup(false);
			}
		} else {

			setTitle(resources.getString(R.string.title_editSite));
			_btnAddSave.setText(resources.getString(R.string.button_save));

			_id = this.getIntent().getLongExtra("_id", -1);

			// An edit intent without "_id" gives -1, which leaves the form empty.
			if (_id > 0) {
				SiteDBManager siteMgr = SiteDBManager.getInstance();
				Site site = siteMgr.getSite(_id);				 
				
				setViewsForEdit(site);
				// Connects right away only when the device supports GCM and the stored site has
				// push on, so the event boxes show the server's current mask.
				if (GCMInfomation.getInstance().supportGcm()) {
					if(site.pushnotification) {
						_waitDialog = ProgressDialog.show(this, "", "Please wait...", true);
						requestConnect();
					}
				}
			}
		}

		_btnAddSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// checkInput marks every invalid field rather than stopping at the first one.
				if (!checkInput()) {

					Toast.makeText(AddEditSiteActivity.this, resources.getString(R.string.message_faliedToAddEdit), Toast.LENGTH_SHORT).show();
					return;
				} else {

					// With auto-login off, the credentials are blanked so that empty strings are
					// what get stored.
					if (!_checkAutoLogin.isChecked()) {

						_editUsername.setText("");
						_editPassword.setText("");
					}

					String siteName = _editName.getText().toString();

					if (_id > 0) {

						Site site = SiteDBManager.getInstance().getSite(_id);

						// A renamed site is checked for clashes, but keeping its own name is not a
						// duplicate.
						if (!site.name.equals(siteName) && checkDuplicatedSiteName(siteName)) {

							Toast.makeText(AddEditSiteActivity.this, resources.getString(R.string.error_sitename), Toast.LENGTH_SHORT).show();
							return;
						}
					} 	else if (checkDuplicatedSiteName(siteName)) {

						Toast.makeText(AddEditSiteActivity.this, resources.getString(R.string.error_sitename), Toast.LENGTH_SHORT).show();
						return;
					}

					// This parse cannot fail because checkInput has already parsed the same text.
					int port = Integer.parseInt(_editPort.getText().toString());
					
					// The returned flag becomes the stored push setting, so a site is saved with
					// push on only when an update was actually sent.
					boolean pushSave = savePushSetup();

					if (_isAdd) {

						SiteDBManager.getInstance().addSite(siteName, _editAddress.getText().toString(), port, _checkAutoLogin.isChecked(),
								_editUsername.getText().toString(), _editPassword.getText().toString(), pushSave);
					} else {

						SiteDBManager.getInstance().updateSite(_id, siteName, _editAddress.getText().toString(), port, _checkAutoLogin.isChecked(),
								_editUsername.getText().toString(), _editPassword.getText().toString(), pushSave);
					}

					AddEditSiteActivity.this.setResult(RESULT_OK);
					AddEditSiteActivity.this.finish();
				}
			}
		});

		_btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				AddEditSiteActivity.this.setResult(RESULT_CANCELED);
				AddEditSiteActivity.this.finish();
			}
		});		
	}

	/**
	 * Walks every row and compares the exact, case-sensitive name column. The cursor is closed on
	 * both exits, and an empty table returns false.
	 */
	private boolean checkDuplicatedSiteName(String siteName) {

		SiteDBManager siteDBManager = SiteDBManager.getInstance();
		Cursor cursor = siteDBManager.getAllSites();

		if (cursor.moveToFirst()) {

			do {
				if (siteName.equals(cursor.getString(GC.SiteDB.INDEX_NAME))) {

					cursor.close();
					return true;
				}

			} while (cursor.moveToNext());
		}
		cursor.close();

		return false;
	}

	private void initViews() {

		_editName = (EditText)findViewById(R.id.name);
		_editAddress = (EditText)findViewById(R.id.address);
		_editPort = (EditText)findViewById(R.id.port);
		_checkAutoLogin = (CheckBox)findViewById(R.id.autoLogin);
		_editUsername = (EditText)findViewById(R.id.username);
		_editPassword = (EditText)findViewById(R.id.password);
		_btnAddSave = (Button)findViewById(R.id.addSave);
		_btnCancel = (Button)findViewById(R.id.cancel);
		_checkPushnotification = (CheckBox)findViewById(R.id.pushnotificationenable);
		_checkSensor = (CheckBox)findViewById(R.id.pushnotification_sensor);
		_checkMotion = (CheckBox)findViewById(R.id.pushnotification_motion);
		_checkVideoloss = (CheckBox)findViewById(R.id.pushnotification_videoloss);	
        _checkSystemAlarm = (CheckBox)findViewById(R.id.pushnotification_systemalarm);

		_errorName = (TextView)findViewById(R.id.errorName);
		_errorAddress = (TextView)findViewById(R.id.errorAddress);
		_errorPort = (TextView)findViewById(R.id.errorPort);
		_errorUsername = (TextView)findViewById(R.id.errorUsername);

		_editName.setOnKeyListener(_onKeyListener);
		_editAddress.setOnKeyListener(_onKeyListener);
		_editPort.setOnKeyListener(_onKeyListener);
		_editUsername.setOnKeyListener(_onKeyListener);


		_checkAutoLogin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				enableUsername(_checkAutoLogin.isChecked());

				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.restartInput(_editPort);
			}

		});

		_checkPushnotification.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if(_checkPushnotification.isChecked()) {

					// Refuses when the device lacks GCM, or when a login has already shown that
					// the live service lacks push support; otherwise it connects to fetch the
					// server's mask.
					if(GCMInfomation.getInstance().supportGcm() == false || (_isConnected == true && _app.liveService().supportingPushNotification() == false )) {
						showNotsupportGcmMessage();
						checkPushNotification(false);
					} else {
						_waitDialog = ProgressDialog.show(AddEditSiteActivity.this, "", "Please wait...", true);
						requestConnect();
					}
				} else {
					// Before any connection, the event boxes keep whatever enabled state they
					// already had.
					if(_isConnected) {
						enableEventView(false);
					}
				}

			}
		});
	}

	private void showNotsupportGcmMessage() {

		Resources resources = this.getResources();
		String message = resources.getString(R.string.message_notsupport_pushnotification);
		Toast.makeText(AddEditSiteActivity.this, message, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		
		// Re-derives the enabled state of the dependent fields from the restored checkboxes.
		enableUsername(_checkAutoLogin.isChecked());
		enablePushSetup(_checkPushnotification.isChecked());
	}

	private void setViewsForEdit(Site site) {
		
		if( site != null ) {

			_editName.setText(site.name);
			_editAddress.setText(site.address);
			_editPort.setText(Integer.toString(site.port));
			_checkAutoLogin.setChecked(site.autoLogin);
			_editUsername.setText(site.username);
			_editPassword.setText(site.password);
			_checkPushnotification.setChecked(site.pushnotification);
			
			enableUsername(site.autoLogin);
			enablePushSetup(site.pushnotification);
		}
	}

	/**
	 * Also hides the username error, because a disabled field cannot be corrected.
	 */
	private void enableUsername(boolean flag) {
		
		_editUsername.setEnabled(flag);
		_editUsername.setFocusable(flag);
		_editUsername.setFocusableInTouchMode(flag);

		_editPassword.setEnabled(flag);
		_editPassword.setFocusable(flag);
		_editPassword.setFocusableInTouchMode(flag);

		_errorUsername.setVisibility(View.INVISIBLE);
	}

	private void enablePushSetup(boolean flag) {		
		
		_checkSensor.setEnabled(flag);
		_checkMotion.setEnabled(flag);
		_checkVideoloss.setEnabled(flag);
        _checkSystemAlarm.setEnabled(flag);
	}

	/**
	 * Port only fails when the text is not an integer or the value is negative, so "0" passes. The
	 * username is required only with auto-login, and the password may be empty.
	 */
	private boolean checkInput() {

		boolean checkResult = true;

		if (_editName.getText().length() == 0) {

			_errorName.setVisibility(View.VISIBLE);
			checkResult = false;
		} else {

			_errorName.setVisibility(View.INVISIBLE);
		}

		if (_editAddress.getText().length() == 0) {

			_errorAddress.setVisibility(View.VISIBLE);
			checkResult = false;
		} else {

			_errorAddress.setVisibility(View.INVISIBLE);
		}

		// Cleared first so the label reappears only when one of the two port checks below fails.
		_errorPort.setVisibility(View.INVISIBLE);

		try {

			int port = Integer.parseInt(_editPort.getText().toString());

			if (port < 0) {

				_errorPort.setVisibility(View.VISIBLE);
				checkResult = false;
			}
		} catch (NumberFormatException e) {

			_errorPort.setVisibility(View.VISIBLE);
			checkResult = false;
		}

		if (_checkAutoLogin.isChecked()) {

			if (_editUsername.getText().length() == 0) {

				_errorUsername.setVisibility(View.VISIBLE);
				checkResult = false;
			} else
				_errorUsername.setVisibility(View.INVISIBLE);
		}

		return checkResult;
	}

	/**
	 * Returns a marker object whose only purpose is to make getLastNonConfigurationInstance
	 * non-null after recreation.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return new Object();
	}

	/**
	 * Uses the values now in the form, not the stored site. Every caller shows _waitDialog first,
	 * because both outcomes dismiss it.
	 */
	private void requestConnect() {

		String portStr = _editPort.getText().toString();
		// A port that is not an integer fails the connect at once, as a disconnect does.
		int nPort;
		try {
			nPort = Integer.parseInt(portStr);
		} catch (NumberFormatException e) {
			_errorPort.setVisibility(View.VISIBLE);
			checkPushNotification(false);
			_waitDialog.dismiss();
			return;
		}

		// The result arrives later through loginSucceed or disconnected.
		ConnectionManager.getInstance().connect(AddEditSiteActivity.this, NetworkService.Type.Live, _editAddress.getText().toString(),
				nPort, _editUsername.getText().toString(), _editPassword.getText().toString());
	}

	/**
	 * Only Live matters here. When push is supported, the dialog stays open until the query's
	 * reply reaches onReceiveMessage.
	 */
	public void loginSucceed(NetworkService.Type type) {

		switch (type) {
		case Live:
			if(_app.liveService().supportingPushNotification() == false ) {
				showNotsupportGcmMessage();
				checkPushNotification(false);
				_waitDialog.dismiss();
			} else {				
				_app.liveService().sendPushNotifyCommandQuery(GCMInfomation.getInstance().getRegistrationId());
			}

			// Set on both branches, so a later checkbox click can refuse without reconnecting.
			_isConnected = true;
			break;

		case Setup:
			break;

		case Playback:
			break;

		default:
			Assertion.assertFail();
			break;
		}
	}

	/**
	 * Server text in msg takes priority over the reason mapping. Every disconnect unchecks push
	 * and closes the wait dialog.
	 */
	public void disconnected(NetworkService.Type type, NetworkClient.DisconnectionReason reason, String msg) {

		String message;
		if(msg != null) {
			message = msg;
		} else {
			switch (reason) {
			case DisconnectedByInvalidProtocol:
			case DisconnectedByChannelFull:
				message = getResources().getString(R.string.message_failedToConnect);
				break;

			case DisconnectedByPasswordMismatch:
			case DisconnectedByUnknownUserName:
			case DisconnectedByUnknownLoginFailReason:
				message = getResources().getString(R.string.message_failedToLogin);
				break;

			case DisconnectedByPermissionDenied:
				message = getResources().getString(R.string.message_permissionDenied);
				break;
			case DisconnectedByUnknownHost:
				message = getResources().getString(R.string.message_unknownHost);
				break;
			case DisconnectedBySocketError:
				message = getResources().getString(R.string.message_socketError);
				break;

			default:
				message = getResources().getString(R.string.message_disconnected);
				break;
			}
		}

		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		checkPushNotification(false);
		_waitDialog.dismiss();
	}

	public void onReceiveMessage(android.os.Message msg) {

		// Only the reply to the push query is handled; it checks push, enables the event boxes and
		// loads the server's mask into them.
		switch ( msg.what ) {
		case GC.NetworkMessage.PUSH_NOTIFY_COMMAND_RECEIVED:
		{
			BitMask32 eventMask = _app.liveService().pushEventMask();

			checkPushNotification(true);
			
			enableEventView(true);
			setEventValue(eventMask);
			
			_waitDialog.dismiss();
			_pushCommunication = true;
			
			break;
		}
		default:
			break;
		}
	}

	private void checkPushNotification(boolean state) {
		_checkPushnotification.setChecked(state);
	}


	private void enableEventView(boolean enable) {

		_checkSensor.setEnabled(enable);
		_checkMotion.setEnabled(enable);
		_checkVideoloss.setEnabled(enable);
        _checkSystemAlarm.setEnabled(enable);
	}

	/**
	 * Bit 0 is sensor, bit 1 motion and bit 2 video loss, and any bit in _systemAlarm checks
	 * system alarm; for example mask 0x11 checks sensor and system alarm.
	 */
	private void setEventValue(BitMask32 eventMask) {

		_checkSensor.setChecked((eventMask.asInt() & 1) != 0);
		_checkMotion.setChecked((eventMask.asInt() & 2) != 0);
		_checkVideoloss.setChecked((eventMask.asInt() & 4) != 0);
		_checkSystemAlarm.setChecked((eventMask.asInt() & _systemAlarm) != 0);
	}

	/**
	 * The inverse of setEventValue, except that system alarm sets every bit of _systemAlarm, so
	 * sensor plus system alarm gives 1 | 0x7FF8 = 0x7FF9.
	 */
	private BitMask32 getEventValue() {

		int event = 0;
		if(_checkSensor.isChecked()) {
			event |= 1;
		}

		if(_checkMotion.isChecked()) {
			event |= 2;
		}

		if(_checkVideoloss.isChecked()) {
			event |= 4;
		}

		if(_checkSystemAlarm.isChecked()) {
			event |= _systemAlarm;
		}

		return new BitMask32(event);
	}

	/**
	 * Returns true only when auto-login and push are both checked and a query reply has arrived.
	 * Otherwise, if a reply has arrived, it sends the update with a no-argument BitMask32 instead
	 * of the checked events and returns false.
	 */
	private boolean savePushSetup() {

		boolean result = false;
		if(_checkAutoLogin.isChecked() && _checkPushnotification.isChecked()) {
			
			if(_pushCommunication && GCMInfomation.getInstance().supportGcm()) {
				_app.liveService().sendPushNotifyCommandUpdate(GCMInfomation.getInstance().getRegistrationId(), getEventValue(), _editName.getText().toString());
				result = true;
			}

		} else {
			
			if(_pushCommunication && GCMInfomation.getInstance().supportGcm()) {
				_app.liveService().sendPushNotifyCommandUpdate(GCMInfomation.getInstance().getRegistrationId(), new BitMask32(), _editName.getText().toString());				
			}
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		// Closes the connection opened for the push query, and stops live-service callbacks from
		// reaching a destroyed activity.
		ConnectionManager.getInstance().disconnect();

		super.onDestroy();

		_app.liveService().removeListener(this);
	}	
}
