package com.torletra.VMAXHD_Flex;

import android.graphics.Rect;

import com.torletra.base.BitMask32;

import java.util.concurrent.locks.ReentrantLock;

/**
 * LayoutTransform.
 * Places the cameras of one page in the cells of a square grid on the surface. A page holds as
 * many cameras as the layout has cells, starting at a multiple of that count.
 */
public class LayoutTransform {

	/**
	 * Grid layouts by cells per side.
	 */
	public enum Layout {
		Single(1),
		Quad(2),
		Nine(3),
		Sixteen(4);

		private final int _columns;

		Layout(int columns) {
			_columns = columns;
		}

		public int columns() {
			return _columns;
		}

		public int cellCount() {
			return _columns * _columns;
		}

		/**
		 * The next bigger grid; back to Single once a grid holds every camera.
		 */
		public Layout next(int cameraCount) {
			if (cellCount() >= cameraCount || ordinal() == values().length - 1)
				return Single;
			return values()[ordinal() + 1];
		}
	}

	private ReentrantLock _lock = new ReentrantLock();
	private int _width = 0;
	private int _height = 0;
	private Layout _layout = Layout.Single;
	private int _selected = 0;
	private int _firstCamera = 0;
	private int _maxChannel = 0;

	private void moveToPageOfSelected() {
		_firstCamera = (_selected / _layout.cellCount()) * _layout.cellCount();
	}

	public void lock() {
		_lock.lock();
	}

	public void unlock() {
		_lock.unlock();
	}

	public void init(int width, int height, Layout layout, int channel, int maxChannel) {
		_width = width;
		_height = height;
		_layout = layout;
		_selected = channel;
		_maxChannel = maxChannel;
		moveToPageOfSelected();
	}

	/**
	 * Leaves no camera visible until the next init.
	 */
	public void reset() {
		_layout = Layout.Single;
		_selected = 0;
		_firstCamera = 0;
		_maxChannel = 0;
	}

	public void changeScreenDimension(int width, int height) {
		_width = width;
		_height = height;
	}

	public int cameraSelected() {
		return _selected;
	}

	public Layout currentLayout() {
		return _layout;
	}

	public void setCurrentLayout(Layout layout) {
		_layout = layout;
		moveToPageOfSelected();
	}

	public BitMask32 visibleCameraMask() {
		BitMask32 mask = new BitMask32();
		for (int camera = _firstCamera; camera < _firstCamera + _layout.cellCount() && camera < _maxChannel; camera++) {
			mask.set(camera);
		}
		return mask;
	}

	public boolean isCameraVisible(int camera) {
		return camera >= _firstCamera && camera < _firstCamera + _layout.cellCount() && camera < _maxChannel;
	}

	/**
	 * @return the cell of the camera on the surface, or null if the camera is not on this page.
	 */
	public Rect layoutRectByCamera(int camera) {
		if (isCameraVisible(camera) == false)
			return null;

		int columns = _layout.columns();
		int index = camera - _firstCamera;
		int column = index % columns;
		int row = index / columns;
		return new Rect(column * _width / columns, row * _height / columns,
				(column + 1) * _width / columns, (row + 1) * _height / columns);
	}

	public boolean hasPrevLayoutPage() {
		return _firstCamera > 0;
	}

	public boolean hasNextLayoutPage() {
		return _firstCamera + _layout.cellCount() < _maxChannel;
	}

	public boolean moveToPrevLayoutPage() {
		if (hasPrevLayoutPage() == false)
			return false;
		_firstCamera -= _layout.cellCount();
		_selected = _firstCamera;
		return true;
	}

	public boolean moveToNextLayoutPage() {
		if (hasNextLayoutPage() == false)
			return false;
		_firstCamera += _layout.cellCount();
		_selected = _firstCamera;
		return true;
	}

	/**
	 * Shows the camera whose cell holds the point alone.
	 * @return false if the layout is Single already or no camera is there.
	 */
	public boolean pinchInto(int x, int y) {
		if (_layout == Layout.Single || x < 0 || y < 0 || x >= _width || y >= _height)
			return false;

		int columns = _layout.columns();
		int camera = _firstCamera + (y * columns / _height) * columns + x * columns / _width;
		if (camera >= _maxChannel)
			return false;

		_selected = camera;
		_layout = Layout.Single;
		_firstCamera = camera;
		return true;
	}
}
