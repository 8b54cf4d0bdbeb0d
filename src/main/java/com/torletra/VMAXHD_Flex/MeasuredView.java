package com.torletra.VMAXHD_Flex;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view whose content is drawn shifted by the offset set with transform, so it can show a part
 * of content larger than itself.
 */
public abstract class MeasuredView extends View
{
	private float	_x = 0;
	private float	_y = 0;

	public MeasuredView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Right edge of the part shown, in content coordinates.
	 */
	public float getVisibleWidth()
	{
		return Math.min(getWidth() - _x, visibleWidthUpperBound());
	}

	/**
	 * Bottom edge of the part shown, in content coordinates.
	 */
	public float getVisibleHeight()
	{
		return Math.min(getHeight() - _y, visibleHeightUpperBound());
	}

	/**
	 * Width of the content; unbounded unless a subclass knows it.
	 */
	public float visibleWidthUpperBound()
	{
		return Float.MAX_VALUE;
	}

	public float visibleHeightUpperBound()
	{
		return Float.MAX_VALUE;
	}

	/**
	 * Sets the offset of the content (zero or negative once scrolled) and redraws.
	 */
	public void transform(float x, float y)
	{
		_x = x;
		_y = y;
		invalidate();
	}

	protected abstract void onDrawOnCanvasTransformed(Canvas canvas);

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.save();
		canvas.translate(_x, _y);
		onDrawOnCanvasTransformed(canvas);
		canvas.restore();
	}
}
