/*
 * Lets a LinearLayout row act as Checkable. setChecked stores the flag and pushes it down the view
 * tree: each Checkable descendant takes the new state, and other view groups are searched further.
 * toggle flips the stored flag through setChecked.
 */
package com.torletra.VMAXHD_Flex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * List row that a ListView in choice mode can check. The state is shown by the Checkable views inside it.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable
{
	private boolean _checked = false;

	public CheckableLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean isChecked()
	{
		return _checked;
	}

	@Override
	public void setChecked(boolean checked)
	{
		_checked = checked;
		setChildrenChecked(this, checked);
	}

	private static void setChildrenChecked(ViewGroup group, boolean checked)
	{
		for(int i = 0; i < group.getChildCount(); i++)
		{
			View child = group.getChildAt(i);
			// A Checkable child is set and not searched further, so Checkable views nested inside
			// it are left to that child.
			if(child instanceof Checkable)
				((Checkable)child).setChecked(checked);
			else if(child instanceof ViewGroup)
				setChildrenChecked((ViewGroup)child, checked);
		}
	}

	@Override
	public void toggle()
	{
		setChecked(!_checked);
	}
}
