package com.dalbetro.japppipe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps an android View. Subviews are laid out in a FrameLayout, so a frame is the view's margins
 * from its parent's top left corner and its size, all in pixels.
 */
public class ADView {
	public View _view;
	public FrameLayout.LayoutParams _layoutParams;

	public ADView(View view) {
		_view = view;
		_layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}

	public void addSubview(ADView subview) {
		((ViewGroup) _view).addView(subview._view, subview._layoutParams);
	}

	public void setFrame(int x, int y, int width, int height) {
		_layoutParams.leftMargin = x;
		_layoutParams.topMargin = y;
		_layoutParams.width = width;
		_layoutParams.height = height;
		_view.setLayoutParams(_layoutParams);
	}

	public void bringToFront() {
		_view.bringToFront();
	}

	public void removeFromSuperview() {
		ViewGroup parent = (ViewGroup) _view.getParent();
		if (null != parent) {
			parent.removeView(_view);
		}
	}
}
