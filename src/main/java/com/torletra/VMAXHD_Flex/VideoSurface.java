package com.torletra.VMAXHD_Flex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Message;
import android.util.Log;

import com.torletra.VMAXHD_Flex.LayoutTransform.Layout;
import com.torletra.VMAXHD_Flex.networkservice.CommonService;
import com.torletra.VMAXHD_Flex.networkservice.INetworkListener;
import com.torletra.VMAXHD_Flex.networkservice.NetworkServiceBinder;
import com.torletra.base.BitMask32;
import com.torletra.base.BlockingQueue;
import com.torletra.media.AVFrame;
import com.torletra.media.AVFramePool;
import com.torletra.media.AudioPlayer;
import com.torletra.media.BitmapBufferFactory;
import com.torletra.media.MediaFrame;
import com.torletra.media.VideoDecoder;

import java.util.concurrent.locks.ReentrantLock;

/**
 * VideoSurface.
 * VideoSurface composes, arranges received video frames into a canvas buffer and fire notifications
 * to registered clients so they can update bounded display surface.
 *
 */
public class VideoSurface implements INetworkListener {

	/**
	 * Decoded frames must fit within 1920x1080; each one is copied into the top-left corner of the
	 * fixed frame buffer, and only that region is drawn.
	 */
	private static final int MAX_FRAME_BUFFER_WIDTH = 1920;
	private static final int MAX_FRAME_BUFFER_HEIGHT = 1080;

	private static VideoSurface _instance = null;
	private static ReentrantLock _instanceLock = new ReentrantLock();

	// Member variables
	private IVideoSurfaceContext _context;
	private ReentrantLock _contextLock;
	private Bitmap _frameBuffer;
	private Bitmap _displayBuffer;
	private Canvas _displayCanvas;
	private Rect _frameRect;
	private Rect _layoutRect;
	private VideoDecoder _videoDecoder;
	private BlockingQueue<AVFrame> _frameQueue;
	private DrawingThread _drawingThread = null;
	private LayoutTransform _layoutTransform = new LayoutTransform();

	private Bitmap _eraser;
	private Rect _eraserRect;

	/**
	 * instance.
	 * @return VideoSurface instance
	 */
	public static VideoSurface instance() {
		// The lock makes concurrent first calls share one instance.
		_instanceLock.lock();
		if (_instance == null) {
			_instance = new VideoSurface();
		}
		_instanceLock.unlock();
		return _instance;
	}

	/**
	 * Erase all background.
	 * @param c
	 */
	private void eraseBackground(Canvas c) {
		Log.d("frame", "background erased");
		c.drawRGB(0, 0, 0);
	}

	/**
	 * Erase all surface surface.
	 * clearSurfaceAll remove all drawings in the display surface.
	 */
	private void clearSurfaceAll() {
		_frameQueue.clear();
		// A zero-width frame rect makes render() a no-op until the drawing thread copies in a new
		// frame.
		_frameRect.set(0, 0, 0, 0);
		eraseBackground(_displayCanvas);
		fireSurfaceUpdated();
	}

	/**
	 * fireSurfaceUpdated.
	 * Fire a notification to its registered IVideoSurfaceContext to update view context.
	 */
	private void fireSurfaceUpdated() {
		// Holding the context lock keeps unbind() or cleanup() from clearing the context during
		// the callback. The callback runs on the caller's thread, which is either the drawing
		// thread or the UI caller.
		_contextLock.lock();
		if (_context != null) {
			_context.surfaceUpdated(_displayBuffer);
		}
		_contextLock.unlock();
	}

	/**
	 * fireVisibleCameraChanged.
	 * Fire a notification to its registered IVideoSurfaceContext to update context status.
	 */
	private void fireVisibleCameraChanged() {
		if (_context != null) {
			_context.visibleCameraChanged(
				_layoutTransform.cameraSelected(),
				_layoutTransform.currentLayout(),
				_layoutTransform.visibleCameraMask()
			);
		}
	}

	/**
	 * shouldDecode.
	 * Check if the given {@code camera} is going to be visible.
	 * @param camera
	 * @return true if the {@param camera} is going to be visible. otherwise false.
	 */
	private boolean shouldDecode(int camera) {
		// With no context bound, every frame is decoded. Once a context is bound, only cameras
		// that the layout shows and that the context accepts are decoded.
		return (_context == null) ? true : shouldCameraDisplayed(camera);
	}

	/**
	 * shouldCameraDisplayed.
	 * Check if the given {@param camera} should be displayed.
	 * @param camera
	 * @return true if the given {@param camera} should be displayed. otherwise false.
	 */
	private boolean shouldCameraDisplayed(int camera) {
		boolean shouldDisplayed = false;
		_contextLock.lock();
		if (_context != null) {
			shouldDisplayed = _layoutTransform.isCameraVisible(camera) && _context.shouldCameraDisplayed(camera);
		}
		_contextLock.unlock();
		return shouldDisplayed;
	}

	/**
	 * handleVideoFrameReceived.
	 * Handle when a Video frame is received.
	 *
	 * @param mediaFrame
	 * @param visible
	 */
	private void handleVideoFrameReceived(MediaFrame mediaFrame, boolean visible) {
		// The queue lock is held from taking a pool frame until that frame is either queued or
		// returned to the pool.
		if (shouldDecode(mediaFrame.firstChannel())) {
			_frameQueue.lock();
			AVFrame frame = AVFramePool.consume();
			if (frame != null) {
				frame.setChannel(mediaFrame.firstChannel());
				// Every path except a successful push returns the frame to the pool: a decode
				// failure, an invisible frame, or a full queue.
				if (_videoDecoder.decodeMediaFrame(mediaFrame, frame, 0, 0) == false) {
					AVFramePool.release(frame);
				} else if (visible == false || _frameQueue.push(frame) == false) {
					Log.d("frame", "push frame failed");
					AVFramePool.release(frame);
				}
			} else {
				Log.d("frame", "frame thrown away");
				// When the pool is exhausted, the frame is dropped and the decoder is told it was
				// lost.
				_videoDecoder.frameLost(mediaFrame.firstChannel());
			}
			_frameQueue.unlock();
		}
	}

	/**
	 * handleAudioFrameReceived.
	 * Handle when an AudioFrame is received.
	 *
	 * @param mediaFrame
	 */
	private void handleAudioFrameReceived(MediaFrame mediaFrame) {
		// The media player can only play the audio data from the first selected camera
		if (mediaFrame.relatedChannelMask().isSet(currentCamera()) == true) {
			try {
				// A player in the wrong state only loses this audio chunk; video handling carries
				// on.
				AudioPlayer.instance().play(
					mediaFrame.dataAsByteBuffer(),
					(int) mediaFrame.mediaSize(),
					mediaFrame.codecInfo());
			} catch (IllegalStateException e) {
				// Ignore
			}
		}
	}

	/**
	 * render.
	 * Draw the current frame buffer into the rectangular area calculated by the
	 * layout transform for the given camera.
	 *
	 * @param camera
	 */
	private void render(int camera) {
		// Nothing is drawn until a frame has been copied, or right after clearSurfaceAll() zeroed
		// the rect.
		if (_frameRect.width() <= 0) {
			return;
		}
		// The source is the frame's own size and the destination is the camera's cell, so
		// drawBitmap scales the frame into the cell. Callers hold the layout lock.
		_layoutRect = _layoutTransform.layoutRectByCamera(camera);
		_displayCanvas.drawBitmap(_frameBuffer, _frameRect, _layoutRect, null);
	}

	/**
	 * VideoSurface.
	 * Constructor.
	 * Private to enforce singleton instance.
	 */
	private VideoSurface() {
		_contextLock = new ReentrantLock();

		// Construct default erase buffer as black 1x1 pixel bitmap
		int[] raw = {0};
		// This pixel is stretched over a single camera cell by clearSurface(int).
		_eraser = Bitmap.createBitmap(raw, 1, 1, Bitmap.Config.RGB_565);
		_eraserRect = new Rect(0, 0, 1, 1);
	}

	/**
	 * init.
	 * Initialize the video decoder, frame and display buffers and the drawing thread.
	 *
	 * @param surfaceWidth
	 * @param surfaceHeight
	 */
	public void init(int surfaceWidth, int surfaceHeight) {
		// Construct video decoder
		_videoDecoder = new VideoDecoder();
		_videoDecoder.initVideoDecoder();

		// Construct blocking queue for holding decoded video buffers
		_frameQueue = new BlockingQueue<AVFrame>(1);
		_frameQueue.setListener(new BlockingQueue.OnBlockingQueueListener<AVFrame>() {

			// Release callback to allow the frame be recycled in the pool
			@Override
			public void onClear(AVFrame element) {
				// Frames discarded by clear() come back here and must return to the pool, or the
				// pool drains.
				AVFramePool.release(element);
			}
		});

		// Consume a frame buffer
		_frameBuffer = BitmapBufferFactory.instance().consume(
			MAX_FRAME_BUFFER_WIDTH, MAX_FRAME_BUFFER_HEIGHT, Bitmap.Config.RGB_565
		);

		// Consume a display buffer
		_displayBuffer = BitmapBufferFactory.instance().consume(
			surfaceWidth, surfaceHeight, Bitmap.Config.RGB_565
		);
		// Everything drawn on this canvas lands in the bitmap that surfaceUpdated() hands to the
		// context.
		_displayCanvas = new Canvas(_displayBuffer);

		// Set before the thread starts, so changeLayout and changeScreenDimension can use them
		// at once.
		_frameRect = new Rect();
		_layoutRect = new Rect();

		// The thread is started last because run() pops from the queue and writes into the buffers
		// created above.
		_drawingThread = new DrawingThread();
		_drawingThread.start();
	}

	public void registerMediaStream(NetworkServiceBinder binder) {
		binder.setListener(this);
	}

	public void unregisterMediaStream(CommonService service) {
		service.removeListener(this);
	}

	/**
	 * bind.
	 * Bind VideoSurface with an IVideoSurfaceContext instance.
	 *
	 * @param surfaceContext
	 * @param surfaceWidth
	 * @param surfaceHeight
	 * @param layout
	 * @param channel
	 * @param maxChannel
	 */
	public void bind(IVideoSurfaceContext surfaceContext, int surfaceWidth, int surfaceHeight,
					 Layout layout, int channel, int maxChannel) {
		_contextLock.lock();
		// The context is set before the notifications below, which are skipped while it is null.
		_context = surfaceContext;
		_contextLock.unlock();
		_layoutTransform.lock();
		_layoutTransform.init(surfaceWidth, surfaceHeight, layout, channel, maxChannel);
		_layoutTransform.unlock();

		fireVisibleCameraChanged();
		fireSurfaceUpdated();
	}

	public void unbind() {
		_layoutTransform.lock();
		// Clearing happens under the layout lock, and the old context still receives the blank
		// surface before it is dropped.
		_layoutTransform.reset();

		clearSurfaceAll();
		_layoutTransform.unlock();

		_contextLock.lock();
		_context = null;
		_contextLock.unlock();
	}

	public void changeScreenDimension(int width, int height) {
		_layoutTransform.lock();
		_layoutTransform.changeScreenDimension(width, height);
		// The frame buffer still holds the last frame, so it is redrawn at the cell's new
		// position.
		render(_layoutTransform.cameraSelected());
		fireSurfaceUpdated();
		_layoutTransform.unlock();
	}

	public void refreshSurface() {
		fireSurfaceUpdated();
	}


	public void clearSurface(int camera) {
		Log.d("frame", String.format("clearSurface : camera %d", camera));
		_layoutTransform.lock();
		Rect rect = _layoutTransform.layoutRectByCamera(camera);
		if (rect != null) {
			// Only this camera's cell is blanked; the other cells keep their pixels.
			_displayCanvas.drawBitmap(_eraser, _eraserRect, rect, null);
			fireSurfaceUpdated();
		}
		_layoutTransform.unlock();
	}

	/**
	 * clearSurface.
	 * Clear the canvas by erasing all content drawn.
	 */
	public void clearSurface() {
		_layoutTransform.lock();
		// Unlike clearSurfaceAll(), this keeps the queue and notifies no one; refreshSurface()
		// pushes the result.
		eraseBackground(_displayCanvas);
		_layoutTransform.unlock();
	}

	public Layout currentLayout() {
		return _layoutTransform.currentLayout();
	}

	/**
	 * changeLayout.
	 * Change layout mode from LayoutTransform.
	 * @param toLayout
	 */
	public void changeLayout(Layout toLayout) {

		_layoutTransform.lock();
		// A new layout moves every cell, so the whole surface and any queued frame are discarded.
		_layoutTransform.setCurrentLayout(toLayout);
		clearSurfaceAll();
		_layoutTransform.unlock();

		fireVisibleCameraChanged();
	}

	public int currentCamera() {
		return _layoutTransform.cameraSelected();
	}

	/**
	 * visibleCameraMask.
	 * Return the visible camera mask.
	 *
	 * @return visible camera mask.
	 */
	public BitMask32 visibleCameraMask() {
		return _layoutTransform.visibleCameraMask();
	}

	public void moveToPrevLayoutPage() {
		_layoutTransform.lock();
		if (_layoutTransform.moveToPrevLayoutPage() == true) {
			clearSurfaceAll();
			// The lock is released before notifying the context.
			_layoutTransform.unlock();
			fireVisibleCameraChanged();
		} else {
			_layoutTransform.unlock();
		}
	}

	public boolean hasPrevPage() {
		return _layoutTransform.hasPrevLayoutPage();
	}

	public boolean hasNextPage() {
		return _layoutTransform.hasNextLayoutPage();
	}

	public void moveToNextLayoutPage() {
		_layoutTransform.lock();
		if (_layoutTransform.moveToNextLayoutPage()) {
			clearSurfaceAll();
			_layoutTransform.unlock();
			fireVisibleCameraChanged();
		} else {
			_layoutTransform.unlock();
		}
	}

	public void pinchInto(int pinchAreaX, int pinchAreaY) {
		_layoutTransform.lock();
		if(_layoutTransform.pinchInto(pinchAreaX, pinchAreaY) == true) {
			clearSurfaceAll();
		}
		_layoutTransform.unlock();

		// This notification fires even when the pinch changed nothing.
		fireVisibleCameraChanged();
	}

	/**
	 * cleanup.
	 * Release all resources allocated by Media Stream View.
	 * Must be called before VideoSurface can safely be destroyed.
	 */
	public void cleanup() {
		// requestStop() joins the drawing thread, so it has exited before the bitmaps and decoder
		// are freed below.
		_layoutTransform.reset();
		_drawingThread.requestStop();
		_drawingThread = null;
		_contextLock.lock();
		_context = null;
		// Queued frames go back to the pool through the listener's onClear().
		_frameQueue.clear();
		Log.d("frame", "cleanup media stream view");
		BitmapBufferFactory.instance().free(_frameBuffer);
		BitmapBufferFactory.instance().free(_displayBuffer);
		_videoDecoder.destroyDecoder();
		_contextLock.unlock();
	}

	@Override
	public void onReceiveMessage(Message msg) {
		MediaFrame mediaFrame = null;
		boolean visible = true;
		// A frame arrives either directly in obj or serialized in the bundle along with a
		// visibility flag. Any other message is ignored.
		if (msg.what == GC.NetworkMessage.LIVE_MEDIA_FRAME_RECEIVED) {
			mediaFrame = (MediaFrame) msg.obj;
		}
		else if (msg.what == GC.NetworkMessage.PLAYBACK_MEDIA_FRAME_RECEIVED) {
			mediaFrame = (MediaFrame)msg.getData().getSerializable("MediaFrame");
			visible = msg.getData().getBoolean("Visible");
		}
		if (mediaFrame == null)
			return;

		// Any other type is ignored.
		if (mediaFrame.type() == MediaFrame.MediaFrameTypeVideo) {
			// Handle video frame treatment routine
			handleVideoFrameReceived(mediaFrame, visible);
		} else if (mediaFrame.type() == MediaFrame.MediaFrameTypeAudio) {
			// Handle audio frame treatment routine
			handleAudioFrameReceived(mediaFrame);
		}
	}
	
	public interface IVideoSurfaceContext {

		/**
		 * surfaceUpdated.
		 * Notify associated implementers to update its display context.
		 *
		 * @param displayBuffer
		 */
		void surfaceUpdated(Bitmap displayBuffer);

		/**
		 * visibleCameraChanged.
		 * Notify associated implementers that camera selection has changed.
		 *
		 * @param selected
		 * @param layout
		 * @param visibleCameraMask
		 */
		void visibleCameraChanged(int selected, Layout layout, BitMask32 visibleCameraMask);

		/**
		 * shouldCameraDisplayed.
		 *
		 * @param camera
		 * @return true if {@param camera} should be displayed. false otherwise.
		 */
		boolean shouldCameraDisplayed(int camera);
	}

	/**
	 * DrawingThread
	 * Thread that is responsible for drawing video frame to the video surface.
	 */
	private class DrawingThread extends Thread {

		/**
		 * This is above Thread.NORM_PRIORITY (5) and below MAX_PRIORITY (10).
		 */
		private static final int PRIORITY = 8;

		private boolean _stopRequested = false;

		public DrawingThread() {
			setPriority(PRIORITY);
		}

		/**
		 * run.
		 * Thread's main execution routine.
		 * Main loop pulls decoded frames from the queue, draws them into the
		 * display buffer, then notifies the registered context to update display.
		 */
		@Override
		public void run() {
			while (_stopRequested != true) {
				// Block until there is a frame
				AVFrame frame = _frameQueue.pop();
				// pop() can return null after wakeup(), and the loop then rechecks the stop flag.
				if (frame != null) {
					// The layout lock keeps cells from moving during the copy, draw and notify.
					// Visibility is checked again because the layout may have changed since
					// decoding.
					_layoutTransform.lock();
					if (shouldCameraDisplayed(frame.channel()) == true) {
						_frameRect.set(0, 0, frame.width(), frame.height());
						_frameBuffer.setPixels(frame.data(), 0, frame.width(), 0, 0, frame.width(), frame.height());
						render(frame.channel());
						fireSurfaceUpdated();
					}
					_layoutTransform.unlock();
					// The frame is returned to the pool whether it was drawn or not.
					AVFramePool.release(frame);
				}
			}
		}

		/**
		 * requestStop.
		 * Request thread to stop its execution.
		 */
		public void requestStop() {
			_stopRequested = true;
			// wakeup() unblocks pop() so the loop can see the flag, and join() waits for the loop
			// to end.
			_frameQueue.wakeup();
			try {
				join();
			} catch (InterruptedException e) {
				// Ignore
			}
		}
	}

} // end class VideoSurface
