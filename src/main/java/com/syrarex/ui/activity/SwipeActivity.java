/*
 * Looks at every touch in dispatchTouchEvent before any view sees it. downX of -1 marks a touch
 * that cannot become the gesture.
 */
package com.syrarex.ui.activity;

import android.app.Activity;
import android.view.MotionEvent;

import com.syrarex.R;

/**
 * Base screen that closes itself on a swipe to the right that starts near the left edge, as a
 * back gesture. Other touches reach the screen unchanged.
 */
public class SwipeActivity extends Activity {
	private float downX = -1;
	private float downY;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int width = getWindow().getDecorView().getWidth();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a touch within the left tenth of the screen can start the gesture.
			downX = ev.getX() < width / 10f ? ev.getX() : -1;
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// With a width of 1080, the swipe must start within 108 px, travel more than 360 px to
			// the right, and drift less than half of dx vertically; a dx of 400 allows a drift
			// under 200 px.
			float dx = ev.getX() - downX;
			if (downX >= 0 && dx > width / 3f
					&& Math.abs(ev.getY() - downY) < dx / 2) {
				downX = -1;
				finish();
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_right);
				// Returning true consumes the UP, so the views never receive it while the screen
				// closes.
				return true;
			}
			downX = -1;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
