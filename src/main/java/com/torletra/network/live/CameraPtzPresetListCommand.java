package com.torletra.network.live;

import com.torletra.network.Packet;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Preset names of one camera, sent by the peer after the PRESET_LIST type byte.
 */
public class CameraPtzPresetListCommand extends ICameraPtzCommand {
	private int				_channel;
	private List<String>	_presets = new ArrayList<String>();
	
	public CameraPtzPresetListCommand() {
		super(PtzCommandType.PRESET_LIST);
	}
	
	/**
	 * Channel byte, count byte, then count strings.
	 */
	public CameraPtzPresetListCommand initWithPacket(Packet packet) {
		try {
			_channel = packet.getUint8();
			int count = packet.getUint8();
			
			for(int i = 0; i < count; ++i)
				_presets.add(packet.getString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return this;
	}
}
