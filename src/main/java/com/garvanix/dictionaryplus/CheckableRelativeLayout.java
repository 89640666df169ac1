package com.garvanix.dictionaryplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout that forwards its checked state to every Checkable view found among its descendants, so a
 * whole row can act as one checkable item.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable{

	private boolean checked;
	private List<Checkable> checkables;
	
	public CheckableRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public CheckableRelativeLayout(Context context, int checkableId) {
		super(context);
		init(null);
	}
	
	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// The list is filled only in onFinishInflate, so a layout built from code keeps it empty
		// and only the flag changes.
		for (Checkable c: checkables) {
			c.setChecked(checked);
		}
	}

	@Override
	public void toggle() {
		// Each child is toggled rather than set, so a child whose state differs from this flag
		// keeps differing.
		this.checked = !checked;
		for (Checkable c: checkables) {
			c.toggle();
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			collectCheckables(v);
		}
	}
	
	private void init(AttributeSet attrs) {
		checked = false;
		checkables = new ArrayList<Checkable>(5);
	}
	
	// Collects every Checkable view in the subtree, recursing into view groups
	private void collectCheckables(View v) {
		if (v instanceof Checkable) {
			checkables.add((Checkable)v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int childCount = vg.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View v2 = vg.getChildAt(i);
				collectCheckables(v2);
			}
		}
	}
}
