package com.torletra.VMAXHD_Flex.networkservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;

import com.torletra.VMAXHD_Flex.GC;
import com.torletra.network.NetworkClient;
import com.torletra.network.NetworkClient.DisconnectionReason;
import com.torletra.network.SelectDispatcher;
import com.torletra.network.setup.SetupClient;
import com.torletra.network.setup.SetupClientListener;

import java.nio.channels.SocketChannel;

/**
 * @brief	simple wrapper services and listener forwarding for the setup client. The DVR's OSD
 * screen is drawn into one bitmap from the image pieces it sends.
 */
public class SetupService extends CommonService implements SetupClientListener {
	private Bitmap		_osdSurface = null;

	private SetupClient client(){return (SetupClient)_client;}

	public SetupService(SelectDispatcher dispatcher) {
		super(dispatcher);
	}

	////////////////////////////////////////////////
	//client controll methods (for setup), points in OSD coordinates
	public void sendMouseClickAtPoint(Point point){
		client().sendMouseClickAtPoint(point);
	}
	public void sendMouseInputStateAtPoint(SetupClient.MouseState mouseState, Point point){
		client().sendMouseInputStateAtPoint(mouseState, point);
	}
	/**
	 * The OSD screen, null until its size is known.
	 */
	public Bitmap osdSurface(){
		return _osdSurface;
	}

	/////////////////////////////////////////////////
	//overriding network client
	@Override
	protected NetworkClient newClient(SelectDispatcher dispatcher) {
		return new SetupClient(dispatcher);
	}
	@Override
	public NetworkService.Type serviceType(){ return NetworkService.Type.Setup;}

	//////////////////////
	@Override
	public void setupBusy(SocketChannel socketChannel) {
		// Another user holds the setup: the attempt ends as a disconnect (code 2).
		client().disconnectWithReason(DisconnectionReason.DisconnectedByChannelFull);
	}
	@Override
	public void setupOSDScreenSize(SocketChannel socketChannel, int width, int height, Rect dialogRect) {
		_osdSurface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Message message = messageWithSocketChannel(socketChannel);
		// arg1 is the width, arg2 the height and obj the dialog rect.
		message.what = GC.NetworkMessage.SETUP_OSD_SIZE;
		message.arg1 = width;
		message.arg2 = height;
		message.obj = dialogRect;
		notifyMessage(message);
	}
	@Override
	public void setupOSDImageStreamReceived(SocketChannel socketChannel, byte[] data, int dataOffset, int dataSize, Point imageOffset) {
		// data is the packet's buffer, so the image is decoded before returning.
		Bitmap image = BitmapFactory.decodeByteArray(data, dataOffset, dataSize);
		if (image == null || _osdSurface == null) return;
		new Canvas(_osdSurface).drawBitmap(image, imageOffset.x, imageOffset.y, null);
		Message message = messageWithSocketChannel(socketChannel);
		// obj is the updated area of the surface.
		message.what = GC.NetworkMessage.SETUP_SURFACE_UPDATED;
		message.obj = new Rect(imageOffset.x, imageOffset.y, imageOffset.x + image.getWidth(), imageOffset.y + image.getHeight());
		notifyMessage(message);
		image.recycle();
	}
}
