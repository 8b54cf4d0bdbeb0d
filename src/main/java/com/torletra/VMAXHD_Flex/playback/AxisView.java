package com.torletra.VMAXHD_Flex.playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.torletra.VMAXHD_Flex.ICameraFigure;
import com.torletra.VMAXHD_Flex.MeasuredView;

import java.util.ArrayList;

/**
 * One axis of the timetable: tickCount equal grids laid along the view, numbered from
 * firstLabel. Moves and zooms along its own direction reach it as a camera figure and are passed
 * on to its listeners.
 */
public class AxisView extends MeasuredView implements ICameraFigure
{
	private static final float	MAX_SCALE	= 24;

	public interface OnAxisListener
	{
		public void axisTransformed(float x, float y, float scale);
	}

	private boolean						_horizontal	= true;
	private int							_tickCount	= 0;
	private int							_firstLabel	= 0;
	private float						_offset		= 0;
	private float						_scale		= 1;
	private Paint						_paintLabel;
	private ArrayList<OnAxisListener>	_listeners	= new ArrayList<OnAxisListener>();

	private float viewLength()
	{
		return _horizontal ? getWidth() : getHeight();
	}

	/**
	 * Keeps the axis covering the view, then tells the listeners.
	 */
	private void applyOffset(float offset)
	{
		_offset = Math.max(Math.min(offset, 0), Math.min(0, viewLength() - axisLength()));

		float x = _horizontal ? _offset : 0;
		float y = _horizontal ? 0 : _offset;
		transform(x, y);
		for (OnAxisListener listener : _listeners)
			listener.axisTransformed(x, y, _scale);
	}

	public AxisView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		_paintLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paintLabel.setColor(Color.BLACK);
		_paintLabel.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void init(boolean horizontal, int tickCount, int firstLabel)
	{
		_horizontal = horizontal;
		_tickCount = tickCount;
		_firstLabel = firstLabel;
		_scale = 1;
		applyOffset(0);
	}

	public void addListener(OnAxisListener listener)
	{
		_listeners.add(listener);
	}

	public int tickCount()
	{
		return _tickCount;
	}

	/**
	 * At scale 1 the whole axis fits the view.
	 */
	public float gridSize()
	{
		return _tickCount > 0 ? viewLength() / _tickCount * _scale : 0;
	}

	public float axisLength()
	{
		return gridSize() * _tickCount;
	}

	/**
	 * Position along the axis, in grids, of a point on the view.
	 */
	public float gridsAt(float position)
	{
		return gridSize() > 0 ? (position - _offset) / gridSize() : 0;
	}

	@Override
	public float visibleWidthUpperBound()
	{
		return _horizontal ? axisLength() : super.visibleWidthUpperBound();
	}

	@Override
	public float visibleHeightUpperBound()
	{
		return _horizontal ? super.visibleHeightUpperBound() : axisLength();
	}

	@Override
	public void cameraMoved(float x, float y)
	{
		applyOffset(_offset + (_horizontal ? x : y));
	}

	/**
	 * Zooms about the given point, so the content under it stays there.
	 */
	@Override
	public void cameraZoomed(float px, float py, float scaleX, float scaleY)
	{
		float pivot = _horizontal ? px : py;
		float grids = gridsAt(pivot);

		_scale = Math.max(1, Math.min(MAX_SCALE, _scale * (_horizontal ? scaleX : scaleY)));
		applyOffset(pivot - grids * gridSize());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		applyOffset(_offset);
	}

	/**
	 * Labels are drawn every this many grids, so that they do not run together.
	 */
	private int labelStep()
	{
		float room = _horizontal ? _paintLabel.measureText(String.valueOf(_firstLabel + _tickCount - 1)) + 4
				: _paintLabel.descent() - _paintLabel.ascent();
		int step = 1;
		while (step < _tickCount && step * gridSize() < room)
			step++;
		return step;
	}

	@Override
	protected void onDrawOnCanvasTransformed(Canvas canvas)
	{
		int step = labelStep();
		for (int i = 0; i < _tickCount; i += step)
		{
			String label = String.valueOf(_firstLabel + i);
			if (_horizontal)
				canvas.drawText(label, i * gridSize() + 2, getHeight() - _paintLabel.descent(), _paintLabel);
			else
				canvas.drawText(label, 2, (i + 0.5f) * gridSize() - (_paintLabel.ascent() + _paintLabel.descent()) / 2, _paintLabel);
		}
	}
}
