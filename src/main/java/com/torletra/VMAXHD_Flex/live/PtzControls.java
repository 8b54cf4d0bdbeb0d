/*
 * Shows a panel of ten image buttons, eight directions plus zoom in and zoom out, and turns
 * presses on them into camera PTZ commands for one listener. initButtons maps each view id to its
 * button, ptzCommandFromId maps the same id to a command, and setListener attaches a handler built
 * from both. A tap sends one step, a long press starts continuous movement, and the click that
 * follows sends a stop; the continuing flag is shared by every button.
 */
package com.torletra.VMAXHD_Flex.live;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.torletra.VMAXHD_Flex.MediaStreamPlayerController;
import com.torletra.VMAXHD_Flex.R;
import com.torletra.base.Assertion;
import com.torletra.network.live.CameraPtzCommand;
import com.torletra.network.live.CameraPtzCommand.Command;

import java.util.HashMap;

public class PtzControls extends FrameLayout{
	public interface OnPtzControlsListener{
		public void ptzStep(CameraPtzCommand.Command command);
		public void ptzContinue(CameraPtzCommand.Command command);
		public void ptzStopped(CameraPtzCommand.Command command);
	}
	private class OnPtzButtonListener implements OnClickListener, OnLongClickListener{
		Command					_command;
		OnPtzControlsListener	_listener;
		public OnPtzButtonListener(Command command, OnPtzControlsListener listener){
			_command = command;
			_listener = listener;
		}
		
		@Override
		public void onClick(View v) {
			// _ptzContinuing belongs to the outer panel, so after a long press the next click on
			// any button ends the movement and reports this button's command as the one stopped.
			if(_ptzContinuing){
				_listener.ptzStopped(_command);
				_ptzContinuing = false;
			}else{
				_listener.ptzStep(_command);
			}
			// Each click, step or stop, ends with a request to the owner for auto hide.
			_owner.requestAutoHide();
		}
		@Override
		public boolean onLongClick(View v) {
			_ptzContinuing = true;
			_listener.ptzContinue(_command);
			// Returning false leaves the long press unconsumed, so Android still delivers onClick
			// when the finger lifts; that click sees _ptzContinuing set and sends ptzStopped.
			return false;
		}
	}
	private MediaStreamPlayerController	_owner;
	private HashMap<Integer, ImageButton>	_ptzButtons;
	private boolean							_ptzContinuing = false;

	public PtzControls(Context context, LiveStreamPlayerController owner){
		super(context);
		inflate(context, R.layout.ptzcontrols, this);
		_owner = owner;
		initButtons();
	}
	private void initButtons(){
		// Keys are the layout view ids, and ptzCommandFromId needs a case for each of them, or the
		// key falls to its default branch.
		_ptzButtons = new HashMap<Integer, ImageButton>();
		_ptzButtons.put(R.id.ptzLeftUp, (ImageButton)findViewById(R.id.ptzLeftUp));
		_ptzButtons.put(R.id.ptzUp, (ImageButton)findViewById(R.id.ptzUp));
		_ptzButtons.put(R.id.ptzRightUp, (ImageButton)findViewById(R.id.ptzRightUp));
		_ptzButtons.put(R.id.ptzLeft, (ImageButton)findViewById(R.id.ptzLeft));
		_ptzButtons.put(R.id.ptzRight, (ImageButton)findViewById(R.id.ptzRight));
		_ptzButtons.put(R.id.ptzLeftDown, (ImageButton)findViewById(R.id.ptzLeftDown));
		_ptzButtons.put(R.id.ptzDown, (ImageButton)findViewById(R.id.ptzDown));
		_ptzButtons.put(R.id.ptzRightDown, (ImageButton)findViewById(R.id.ptzRightDown));
		_ptzButtons.put(R.id.ptzZoomIn, (ImageButton)findViewById(R.id.ptzZoomIn));
		_ptzButtons.put(R.id.ptzZoomOut, (ImageButton)findViewById(R.id.ptzZoomOut));
	}
	private Command ptzCommandFromId(int id){
		Command command;
		switch (id) {
		case R.id.ptzLeftUp:
			command = Command.MOVE_LEFT_UP;
			break;
		case R.id.ptzUp:
			command = Command.MOVE_UP;
			break;
		case R.id.ptzRightUp:
			command = Command.MOVE_RIGHT_UP;
			break;
		case R.id.ptzLeft:
			command = Command.MOVE_LEFT;
			break;
		case R.id.ptzRight:
			command = Command.MOVE_RIGHT;
			break;
		case R.id.ptzLeftDown:
			command = Command.MOVE_LEFT_DOWN;
			break;
		case R.id.ptzZoomIn:
			command = Command.ZOOM_IN;
			break;
		case R.id.ptzZoomOut:
			command = Command.ZOOM_OUT;
			break;
		case R.id.ptzDown:
			command = Command.MOVE_DOWN;
			break;
		case R.id.ptzRightDown:	
			command = Command.MOVE_RIGHT_DOWN;
			break;
		default:
			// If assertFail returns, an id with no case falls back to MOVE_LEFT_UP.
			Assertion.assertFail("invalid ptz command");
			command = Command.MOVE_LEFT_UP;
			break;
		}
		return command;
	}
	public void setListener(OnPtzControlsListener listener){
		for(Integer key : _ptzButtons.keySet()){
			// One handler object serves both click and long click for a button and binds that
			// button's command once; calling setListener again replaces the handlers on all ten
			// buttons.
			OnPtzButtonListener buttonListener = new OnPtzButtonListener(ptzCommandFromId(key), listener);
			_ptzButtons.get(key).setOnClickListener(buttonListener);
			_ptzButtons.get(key).setOnLongClickListener(buttonListener);
		}
	}
	public boolean ptzContinuing(){
		return _ptzContinuing;
	}
}
