/*
 * Drives the live video view. Whenever the selected camera or the set of visible cameras changes,
 * it sends the DVR a video channel mask of the visible cameras and an audio mask that holds the
 * selected camera only when that camera is shown alone. Camera data comes from the live service's
 * camera list. Network messages about titles, status and PTZ availability refresh the caption or
 * the PTZ controls. PtzControls reports presses through this class, which turns them into PTZ
 * commands for the current camera, and on cleanup both masks are cleared and audio stops.
 */
package com.torletra.VMAXHD_Flex.live;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.torletra.VMAXHD_Flex.GC;
import com.torletra.VMAXHD_Flex.CameraList;
import com.torletra.VMAXHD_Flex.IMonApplication;
import com.torletra.VMAXHD_Flex.MediaStreamPlayer;
import com.torletra.VMAXHD_Flex.MediaStreamPlayerController;
import com.torletra.VMAXHD_Flex.VideoSurface;
import com.torletra.VMAXHD_Flex.networkservice.CommonService;
import com.torletra.base.BitMask32;
import com.torletra.media.AudioPlayer;
import com.torletra.network.live.CameraPtzCommand;

/**
 * Live side of the player: asks the DVR for the video of the visible cameras and the audio of a
 * single one, and shows the PTZ controls for a single PTZ camera.
 */
public class LiveStreamPlayerController extends MediaStreamPlayerController implements PtzControls.OnPtzControlsListener {

	/**
	 * Hidden unless exactly one camera is shown and that camera is PTZ controllable.
	 */
	private PtzControls _ptzControls;

	private CameraList cameraList() {
		return app().liveService().cameraList();
	}

	private void updatePtzControls() {
		int camera = VideoSurface.instance().currentCamera();
		// For example, with cameras 0 and 3 visible the count is 2, and the controls are hidden
		// even if camera 0 has PTZ. The null check keeps a camera that is missing from the list
		// from being queried.
		boolean ptz = VideoSurface.instance().visibleCameraMask().setCount() == 1
				&& cameraList().get(camera) != null && cameraList().isPtzControllable(camera);
		_ptzControls.setVisibility(ptz ? View.VISIBLE : View.GONE);
	}

	private void sendPtzCommand(CameraPtzCommand.Command command, CameraPtzCommand.Action action) {
		app().liveService().sendPtzCommand(new CameraPtzCommand(VideoSurface.instance().currentCamera(), command, action));
	}

	public LiveStreamPlayerController(MediaStreamPlayer owner, Context context, IMonApplication app) {
		super(owner, context, app);

		_ptzControls = new PtzControls(context, this);
		_ptzControls.setListener(this);
		_ptzControls.setVisibility(View.GONE);
		// Weight 1 lets the controls fill the space left in the content view.
		contentView().addView(_ptzControls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
	}

	@Override
	protected CommonService serviceToListen() {
		return app().liveService();
	}

	@Override
	protected boolean autoHideEnabled() {
		return true;
	}

	@Override
	protected String cameraTitle(int camera) {
		return cameraList().get(camera) != null ? cameraList().title(camera) : "";
	}

	@Override
	protected void cameraChanged(int cameraSelected, BitMask32 maskVisible) {
		app().liveService().sendVideoChannelMask(maskVisible);

		// Audio comes from the selected camera only while it is shown alone.
		BitMask32 audioMask = new BitMask32();
		// For example, with only camera 2 visible the audio mask has bit 2 set. With several
		// cameras visible an empty mask is sent, so no audio channel is requested.
		if (maskVisible.setCount() == 1) {
			audioMask.set(cameraSelected);
			AudioPlayer.instance().turnOn();
		} else {
			AudioPlayer.instance().turnOff();
		}
		app().liveService().sendAudioChannelMask(audioMask);

		updatePtzControls();
	}

	@Override
	public boolean shouldCameraDisplayed(int camera) {
		return cameraList().get(camera) != null && cameraList().isCameraVisible(camera);
	}

	@Override
	public int cameraCount() {
		return app().liveService().cameraCount();
	}

	@Override
	public void onCleanup() {
		// Empty masks ask the DVR to stop all video and audio before the base class cleans up.
		app().liveService().sendVideoChannelMask(new BitMask32());
		app().liveService().sendAudioChannelMask(new BitMask32());
		AudioPlayer.instance().turnOff();
		super.onCleanup();
	}

	@Override
	public void onReceiveMessage(Message msg) {
		switch (msg.what) {
		case GC.NetworkMessage.CAMERA_UPDATED_TITLE:
			// arg1 carries the camera whose title changed; a change for any other camera does not
			// touch the caption.
			if (msg.arg1 == VideoSurface.instance().currentCamera())
				updateCaption();
			break;

		case GC.NetworkMessage.CAMERA_UPDATED_STATUS:
		case GC.NetworkMessage.CAMERA_UPDATED_COVERTLEVEL:
		case GC.NetworkMessage.CAMERA_UPDATED_PTZ_AVAILABILITY:
			// A status, covert level or PTZ availability change can make the current camera gain
			// or lose PTZ control, so visibility is worked out again.
			updatePtzControls();
			break;

		default:
			super.onReceiveMessage(msg);
			break;
		}
	}

	@Override
	public void ptzStep(CameraPtzCommand.Command command) {
		// Each listener callback maps to one action on the current camera: STEP here, CONTINUE and
		// STOP below.
		sendPtzCommand(command, CameraPtzCommand.Action.STEP);
	}

	@Override
	public void ptzContinue(CameraPtzCommand.Command command) {
		sendPtzCommand(command, CameraPtzCommand.Action.CONTINUE);
	}

	@Override
	public void ptzStopped(CameraPtzCommand.Command command) {
		sendPtzCommand(command, CameraPtzCommand.Action.STOP);
	}
}
