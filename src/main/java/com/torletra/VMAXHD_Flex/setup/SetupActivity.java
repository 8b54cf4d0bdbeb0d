/*
 * Reads the OSD size and the site from the intent, makes an OSDView the whole content and
 * registers with the setup service. The service draws the received image pieces into its surface
 * and sends SETUP_SURFACE_UPDATED, and the view then redraws the whole surface scaled into its
 * fitted rectangle. Touches are mapped back from view pixels to OSD pixels and sent as pressed,
 * moved or released mouse states.
 */
package com.torletra.VMAXHD_Flex.setup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.torletra.VMAXHD_Flex.GC;
import com.torletra.VMAXHD_Flex.IMonApplication;
import com.torletra.VMAXHD_Flex.Site;
import com.torletra.VMAXHD_Flex.networkservice.INetworkListener;
import com.torletra.network.setup.SetupClient;

/**
 * Remote setup: mirrors the DVR's OSD, "Width" x "Height" pixels, scaled to fit the screen, and
 * sends touches back as mouse input at OSD coordinates. Leaving it ends the setup connection.
 */
public class SetupActivity extends Activity implements INetworkListener {
	private IMonApplication _app = null;
	private int _width;
	private int _height;
	private OSDView _osdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_app = (IMonApplication)getApplication();
		// A missing size reads as 0, and then the surface is stretched over the whole view.
		_width = getIntent().getIntExtra(GC.Key.WIDTH, 0);
		_height = getIntent().getIntExtra(GC.Key.HEIGHT, 0);

		Site site = (Site)getIntent().getSerializableExtra(GC.Key.SITE);
		if (site != null) {
			setTitle(site.name);
		}

		_osdView = new OSDView(this);
		setContentView(_osdView);
		_app.setupService().setListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		_app.activityDidComeToForeground();
	}

	@Override
	protected void onPause() {
		super.onPause();
		_app.activityDidGoToBackground();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_app.setupService().removeListener(this);
		// Every destroy disconnects, including one for recreation.
		_app.setupService().disconnect();
	}

	@Override
	public void onReceiveMessage(Message msg) {
		switch (msg.what) {
		// 2: the setup connection was lost
		case GC.NetworkMessage.DISCONNECTED:
			finish();
			break;
		case GC.NetworkMessage.SETUP_SURFACE_UPDATED:
			_osdView.invalidate();
			break;
		}
	}

	/**
	 * Draws the OSD surface into the largest rectangle of its aspect ratio that fits the view.
	 */
	private class OSDView extends View {
		private Rect _osdRect = new Rect();

		public OSDView(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Worked example: a 1000 x 600 view with an 800 x 600 OSD is wider than the OSD
			// (600000 > 480000), so fitWidth is 600 * 800 / 600 = 800 and the rectangle spans x
			// 100 to 900 with bars on both sides.
			if (_width <= 0 || _height <= 0) {
				_osdRect.set(0, 0, w, h);
			} else if (w * _height > h * _width) {
				int fitWidth = h * _width / _height;
				_osdRect.set((w - fitWidth) / 2, 0, (w + fitWidth) / 2, h);
			} else {
				int fitHeight = w * _height / _width;
				_osdRect.set(0, (h - fitHeight) / 2, w, (h + fitHeight) / 2);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Bitmap osd = _app.setupService().osdSurface();
			if (osd != null) {
				// A null source rect draws the whole surface, scaled into _osdRect.
				canvas.drawBitmap(osd, null, _osdRect, null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			SetupClient.MouseState state;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				state = SetupClient.MouseState.Pressed;
				break;
			case MotionEvent.ACTION_MOVE:
				state = SetupClient.MouseState.Moved;
				break;
			case MotionEvent.ACTION_UP:
				state = SetupClient.MouseState.Released;
				break;
			default:
				// Other actions are consumed without sending anything.
				return true;
			}
			if (_osdRect.width() > 0 && _osdRect.height() > 0) {
				// Inverse of the fit: in the example a touch at x 500 gives (500 - 100) * 800 /
				// 800 = 400; clamping sends touches on the side bars as points on the OSD's edge.
				int x = (int)((event.getX() - _osdRect.left) * _width / _osdRect.width());
				int y = (int)((event.getY() - _osdRect.top) * _height / _osdRect.height());
				Point point = new Point(Math.max(0, Math.min(_width - 1, x)), Math.max(0, Math.min(_height - 1, y)));
				_app.setupService().sendMouseInputStateAtPoint(state, point);
			}
			return true;
		}
	}
}
