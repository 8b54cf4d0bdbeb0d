/*
 * Full-screen player that picks a playback or live controller from the Mode extra, binds it to the
 * shared VideoSurface at the surface size, and shows each bitmap the surface reports. Touches on
 * the surface go first to a scale detector and, while no pinch is in progress, to a gesture
 * detector. A single tap shows or hides the controls, a double tap cycles the layout, a horizontal
 * fling changes page, and a pinch-out zooms into one camera. The controller decides through
 * requestAutoHide whether the controls hide again after a delay. onDestroy stops the hide timer,
 * unbinds the surface and cleans up the controller, in that order.
 */
package com.torletra.VMAXHD_Flex;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletra.VMAXHD_Flex.LayoutTransform.Layout;
import com.torletra.VMAXHD_Flex.live.LiveStreamPlayerController;
import com.torletra.VMAXHD_Flex.playback.PlaybackStreamPlayerController;
import com.torletra.network.playback.PlayRequest;

/**
 * Shows the VideoSurface of one site, live or recorded, with its controller's controls on top.
 * Extras: "Mode" (GC.Mode), "SelectedCamera" (int) and, for playback, "PlayRequest".
 */
public class MediaStreamPlayer extends Activity implements IMediaStreamPlayerControlListener {

	/**
	 * Milliseconds the controls stay up after the last interaction.
	 */
	private static final int AUTO_HIDE_DELAY = 5000;
	/**
	 * A pinch zooms in only when the accumulated scale ends above 1.2, so small finger jitter does
	 * nothing and pinching in (scale below 1) is ignored.
	 */
	private static final float PINCH_SCALE = 1.2f;

	private MediaStreamPlayerController _controller;
	private ImageView _surface;
	/**
	 * Bitmap last given to the image view; showSurface compares against it so a buffer redrawn in
	 * place only needs invalidating.
	 */
	private Bitmap _bitmapShown = null;
	private View _controls;
	private TextView _caption;
	private View _prev;
	private View _next;
	/**
	 * Surface size in pixels, long side as width; measureSurface sets it, and it is passed to
	 * VideoSurface on bind and on configuration changes.
	 */
	private int _surfaceWidth;
	private int _surfaceHeight;
	private GestureDetector _gestureDetector;
	private ScaleGestureDetector _scaleDetector;
	/**
	 * Product of the scale factors over one pinch, reset to 1 when the pinch begins.
	 */
	private float _pinchScale;
	/**
	 * Created during construction on the UI thread, so _autoHide runs there and may touch views.
	 */
	private Handler _handler = new Handler();
	private Runnable _autoHide = new Runnable() {
		@Override
		public void run() {
			_controls.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * The surface buffer is made landscape at start-up (IMonApplication.initialize), so the layout
	 * uses the long side as width.
	 */
	private void measureSurface() {
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Example: a 720x1280 portrait display gives a 1280 by 720 surface.
		_surfaceWidth = Math.max(display.getWidth(), display.getHeight());
		_surfaceHeight = Math.min(display.getWidth(), display.getHeight());
	}

	private void initGestures() {
		_gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Hiding is immediate; showing also restarts the hide timer if the controller
				// allows it.
				if (_controls.getVisibility() == View.VISIBLE) {
					_controls.setVisibility(View.INVISIBLE);
				} else {
					_controls.setVisibility(View.VISIBLE);
					_controller.requestAutoHide();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				onLayoutToggled();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Mostly vertical flings are left unhandled. A leftward fling (negative x
				// velocity) goes to the next page, a rightward one to the previous.
				if (Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				if (velocityX < 0)
					onNextLayoutPage();
				else
					onPrevLayoutPage();
				return true;
			}
		});

		_scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				_pinchScale = 1.0f;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				_pinchScale *= detector.getScaleFactor();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// The size check avoids dividing by zero before layout. Example: focus 300,200 on
				// a 600x400 view over a 1280x720 surface gives surface point 640,360.
				if (_pinchScale > PINCH_SCALE && _surface.getWidth() > 0 && _surface.getHeight() > 0) {
					// View coordinates to surface coordinates; the bitmap is stretched over the view.
					VideoSurface.instance().pinchInto(
						(int) (detector.getFocusX() * _surfaceWidth / _surface.getWidth()),
						(int) (detector.getFocusY() * _surfaceHeight / _surface.getHeight()));
				}
			}
		});
	}

	private void initViews() {
		_surface = (ImageView) findViewById(R.id.player_surface);
		// Drawn in software, so each frame drawn into the same bitmap shows.
		_surface.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Returning true claims every touch, so both detectors receive the whole gesture from down
		// to up.
		_surface.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onNonControlRegionTouched(event);
				return true;
			}
		});
		_controls = findViewById(R.id.player_controls);
		_caption = (TextView) findViewById(R.id.player_caption);
		_prev = findViewById(R.id.player_prev);
		_next = findViewById(R.id.player_next);
		_prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPrevLayoutPage();
			}
		});
		_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNextLayoutPage();
			}
		});
		findViewById(R.id.player_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLayoutToggled();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Full screen, and the screen stays on while this activity's window is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.player_mediastreamplayer);
		initViews();
		initGestures();
		// Must run before bind below, which takes the measured size.
		measureSurface();

		IMonApplication app = (IMonApplication) getApplication();
		GC.Mode mode = (GC.Mode) getIntent().getSerializableExtra("Mode");
		int camera = getIntent().getIntExtra("SelectedCamera", 0);

		// Any mode other than Playback, including a missing extra, gets the live controller.
		if (mode == GC.Mode.Playback)
			_controller = new PlaybackStreamPlayerController(this, this, app);
		else
			_controller = new LiveStreamPlayerController(this, this, app);

		// The player starts in the Single layout on the SelectedCamera extra, or on camera 0 if
		// there is none.
		VideoSurface.instance().bind(_controller, _surfaceWidth, _surfaceHeight, Layout.Single, camera, _controller.cameraCount());

		// Sent after bind, so the first channel-mask update does not overtake it.
		PlayRequest request = (PlayRequest) getIntent().getSerializableExtra("PlayRequest");
		// A playback start without a PlayRequest extra sends nothing.
		if (mode == GC.Mode.Playback && request != null)
			app.playbackService().play(request);

		// Starts the hide timer for the controls, if this controller enables auto-hide.
		_controller.requestAutoHide();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Because measureSurface takes max and min, a plain rotation gives the same landscape
		// values; the size passed on changes only if the display size itself changes.
		measureSurface();
		VideoSurface.instance().changeScreenDimension(_surfaceWidth, _surfaceHeight);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((IMonApplication) getApplication()).activityDidComeToForeground();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((IMonApplication) getApplication()).activityDidGoToBackground();
	}

	@Override
	protected void onDestroy() {
		// Removing the pending hide first keeps _autoHide from touching views after destroy.
		// Unbinding precedes the controller's cleanup, so the surface is detached before the
		// controller stops listening to its service.
		_handler.removeCallbacks(_autoHide);
		VideoSurface.instance().unbind();
		_controller.onCleanup();
		super.onDestroy();
	}

	/**
	 * Called on the drawing thread.
	 */
	void showSurface(final Bitmap bitmap) {
		// The bitmap arrives on the drawing thread, and views may only be changed on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new buffer is set on the view. The same buffer, redrawn in place, only needs
				// invalidate, which the software layer set in initViews makes take effect.
				if (_bitmapShown != bitmap) {
					_bitmapShown = bitmap;
					_surface.setImageBitmap(bitmap);
				} else {
					_surface.invalidate();
				}
			}
		});
	}

	void setCaption(String caption) {
		_caption.setText(caption);
	}

	void updatePageButtons() {
		// Called by the controller after each visible-camera change, so the buttons follow
		// VideoSurface's page state.
		_prev.setEnabled(VideoSurface.instance().hasPrevPage());
		_next.setEnabled(VideoSurface.instance().hasNextPage());
	}

	void scheduleAutoHide() {
		// Dropping any pending hide first makes each call restart the full five seconds.
		_handler.removeCallbacks(_autoHide);
		_handler.postDelayed(_autoHide, AUTO_HIDE_DELAY);
	}

	@Override
	public void onLayoutToggled() {
		// Example: Quad with 6 cameras moves to Nine, and Nine with 6 cameras returns to Single
		// because its 9 cells hold them all.
		VideoSurface.instance().changeLayout(VideoSurface.instance().currentLayout().next(_controller.cameraCount()));
		_controller.requestAutoHide();
	}

	@Override
	public void onPrevLayoutPage() {
		// The hide timer restarts whether or not the page actually changed.
		VideoSurface.instance().moveToPrevLayoutPage();
		_controller.requestAutoHide();
	}

	@Override
	public void onNextLayoutPage() {
		VideoSurface.instance().moveToNextLayoutPage();
		_controller.requestAutoHide();
	}

	@Override
	public void onNonControlRegionTouched(MotionEvent event) {
		// Every event reaches the scale detector so it sees the whole pinch; the gesture detector
		// is skipped mid-pinch so the fingers are not read as taps or flings.
		_scaleDetector.onTouchEvent(event);
		if (_scaleDetector.isInProgress() == false)
			_gestureDetector.onTouchEvent(event);
	}
}
