/*
 * Sets up a PopupWindow that covers the whole window over a half-transparent black backdrop. It
 * takes focus, so key events go to it, and it accepts touches outside it. The layout is inflated
 * with no parent and fills the popup's bounds.
 */
package com.syrarex.customview;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.syrarex.R;

/**
 * The speed-test result popup: a full-window layer (R.layout.popup_net_speed) over the screen
 * holding the result card with its share buttons. The caller sets the card's background and the
 * buttons' actions.
 */
public class MyPopuWindow extends PopupWindow {

	public MyPopuWindow(Activity context) {
		super(context);
		setContentView(LayoutInflater.from(context).inflate(R.layout.popup_net_speed, null));
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0x80000000));
	}
}
