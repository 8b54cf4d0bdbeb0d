package com.torletra.network.live;

import com.torletra.network.Packet;

/**
 * Moves or zooms one camera: a single step, a continuous move, or a stop of the continuous move.
 */
public class CameraPtzCommand extends ICameraPtzCommand {
	static public enum Command {
		MOVE_LEFT_UP,
		MOVE_UP,
		MOVE_RIGHT_UP,
		MOVE_LEFT,
		MOVE_RIGHT,
		MOVE_LEFT_DOWN,
		MOVE_DOWN,
		MOVE_RIGHT_DOWN,
		ZOOM_IN,
		ZOOM_OUT;
	}
	
	static public enum Action {
		STEP,
		CONTINUE,
		STOP;
	}
	
	private int		_channel;
	private Command	_command;
	private Action	_action;
	
	public CameraPtzCommand(int channel, Command command, Action action) {
		super(PtzCommandType.COMMAND);
		
		_channel = channel;
		_command = command;
		_action = action;
	}
	
	/**
	 * Type byte, channel, command, action, one reserved zero byte.
	 */
	@Override
	public void writeTo(Packet packet) {
		super.writeTo(packet);
		packet.putUint8(_channel);
		packet.putUint8(_command.ordinal());
		packet.putUint8(_action.ordinal());
		packet.putUint8(0);
	}
}
