/*
 * Draws grid lines whose spacing and count come from two AxisView objects: horizontal lines every
 * Y grid size and vertical lines every X grid size. Each line is cut to the shorter of the axis
 * length and the visible size. Until init attaches the axes, both grid sizes are 0, so no lines
 * are drawn, and the visible bounds come from the superclass. When an axis reports a transform,
 * the grid is moved with it. The line colour is the first TableGrid attribute, black by default.
 */
package com.torletra.VMAXHD_Flex.playback;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torletra.VMAXHD_Flex.MeasuredView;
import com.torletra.VMAXHD_Flex.R;

public class TableGridView extends MeasuredView implements AxisView.OnAxisListener
{
	private static final int 	DEFAULT_COLOR 	= Color.BLACK;

	private AxisView			_axisX 			= null;
	private AxisView	 		_axisY 			= null;
	private Paint				_paintGrid;

	/**
	 * Length of the horizontal lines: for example, an axis of 800 with a visible width of 600
	 * gives 600.
	 */
	private float widthNeedToDrawGrids()
	{
		return _axisX.axisLength() < getVisibleWidth() ? _axisX.axisLength() : getVisibleWidth();
	}
	
	private void drawHorizontalGrid(Canvas canvas)
	{
		if (gridHeight() > 0)
		{
			float xEnd 	= widthNeedToDrawGrids();
			float yStart = gridHeight();
	
			// One line per Y tick, starting one grid step below the top, so y = 0 gets no line; a
			// grid height of 20 with 3 ticks draws lines at 20, 40 and 60.
			for (int i = 0; i < _axisY.tickCount(); i++)
			{
				canvas.drawLine(0, yStart, xEnd, yStart, _paintGrid);
				yStart += gridHeight();
			}
		}
	}
	
	private float heightNeedToDrawGrids()
	{
		return _axisY.axisLength() < getVisibleHeight() ? _axisY.axisLength() : getVisibleHeight();
	}

	private void drawVerticalGrid(Canvas canvas)
	{
		if (gridWidth() > 0)
		{
			float xStart = gridWidth();
			float yEnd 	 = heightNeedToDrawGrids();
	
			// Same scheme across X: one line per tick, starting one grid width from the left.
			for (int i = 0; i < _axisX.tickCount(); i++)
			{
				canvas.drawLine(xStart, 0, xStart, yEnd, _paintGrid);
				xStart += gridWidth();
			}
		}
	}
	
	public TableGridView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TableGrid);
	
		_paintGrid = new Paint();
		_paintGrid.setColor(typedArray.getColor(0, DEFAULT_COLOR));
		typedArray.recycle();
	}
	
	public void	init(AxisView axisX, AxisView axisY)
	{
		_axisX 	= axisX;
		_axisY 	= axisY;
	}
	
	public float gridWidth()
	{
		return _axisX != null ? _axisX.gridSize() : 0;
	}

	public float gridHeight()
	{
		return _axisY != null ? _axisY.gridSize() : 0;
	}

	/**
	 * Subtracts the parent FrameLayout's left and the grandparent LinearLayout's top. It changes
	 * the given point in place and returns that same object; a different parent type throws
	 * ClassCastException.
	 */
	public PointF getRelativePointFromScreen(PointF point)
	{
		point.x -= ((FrameLayout)getParent()).getLeft();
		point.y -= ((LinearLayout)getParent().getParent()).getTop();

		return point;
	}
	
	/**
	 * Inverse of getRelativePointFromScreen, adding back the same two offsets in place.
	 */
	public PointF getAbsolutePointFromGrid(PointF point)
	{
		point.x += ((FrameLayout)getParent()).getLeft();
		point.y += ((LinearLayout)getParent().getParent()).getTop();

		return point;
	}
	
	@Override
	protected void onDrawOnCanvasTransformed(Canvas canvas) 
	{
		drawHorizontalGrid(canvas);
		drawVerticalGrid(canvas);
	}

	@Override
	public float visibleWidthUpperBound()
	{
		return _axisX != null ? _axisX.visibleWidthUpperBound() : super.visibleWidthUpperBound();
	}

	@Override
	public float visibleHeightUpperBound()
	{
		return _axisY != null ? _axisY.visibleHeightUpperBound() : super.visibleHeightUpperBound();
	}

	/**
	 * Only the offset is applied; the scale argument is not used here.
	 */
	@Override
	public void axisTransformed(float x, float y, float scale) 
	{
		transform(x, y);
	}
}
