package com.torletra.VMAXHD_Flex;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.ViewGroup;

import com.torletra.VMAXHD_Flex.LayoutTransform.Layout;
import com.torletra.VMAXHD_Flex.networkservice.CommonService;
import com.torletra.VMAXHD_Flex.networkservice.INetworkListener;
import com.torletra.base.BitMask32;

/**
 * The mode-specific side of the player: it is the context VideoSurface draws for, listens to its
 * service, and puts its own controls into the player's content area.
 */
public abstract class MediaStreamPlayerController implements VideoSurface.IVideoSurfaceContext, INetworkListener {

	private MediaStreamPlayer _owner;
	private IMonApplication _app;

	public MediaStreamPlayerController(MediaStreamPlayer owner, Context context, IMonApplication app) {
		_owner = owner;
		_app = app;
		serviceToListen().setListener(this);
	}

	protected IMonApplication app() {
		return _app;
	}

	protected ViewGroup contentView() {
		return (ViewGroup) _owner.findViewById(R.id.player_content);
	}

	protected void updateCaption() {
		_owner.setCaption(cameraTitle(VideoSurface.instance().currentCamera()));
	}

	/**
	 * Restarts the timer that hides the player's controls.
	 */
	public void requestAutoHide() {
		if (autoHideEnabled())
			_owner.scheduleAutoHide();
	}

	protected abstract CommonService serviceToListen();

	protected abstract boolean autoHideEnabled();

	protected abstract String cameraTitle(int camera);

	protected abstract void cameraChanged(int cameraSelected, BitMask32 maskVisible);

	public abstract boolean shouldCameraDisplayed(int camera);

	public abstract int cameraCount();

	/**
	 * Called by the player when it closes.
	 */
	public void onCleanup() {
		serviceToListen().removeListener(this);
	}

	@Override
	public void surfaceUpdated(Bitmap displayBuffer) {
		_owner.showSurface(displayBuffer);
	}

	@Override
	public void visibleCameraChanged(int selected, Layout layout, BitMask32 visibleCameraMask) {
		cameraChanged(selected, visibleCameraMask);
		updateCaption();
		_owner.updatePageButtons();
	}

	@Override
	public void onReceiveMessage(Message message) {
		// A disconnect ends the player.
		if (message.what == GC.NetworkMessage.DISCONNECTED)
			_owner.finish();
	}
}
