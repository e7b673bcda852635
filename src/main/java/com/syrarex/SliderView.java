/*
 * Lets a row be dragged sideways by scrolling its own content. Touches passed into
 * onRequireTouchEvent move the scroll offset between 0 (shut) and the holder's width (open). A
 * release, or shrink(), starts a Scroller animation that computeScroll plays frame by frame.
 * mLastX and mLastY carry the previous touch point from one call to the next, so every event of a
 * gesture, including the down, must be passed in.
 */
package com.syrarex;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * A list row that slides left to show its close/delete button (R.id.holder holding the
 * R.id.delete text) beside the row's content. SilderListView hands it the touches of its row;
 * shrink() slides it shut again, and setSlideViewEnable(false) keeps it shut.
 */
public class SliderView extends LinearLayout {

	private LinearLayout mViewContent;
	private Scroller mScroller;
	private boolean mEnable = true;
	private int mHolderWidth;
	private int mLastX = 0;
	private int mLastY = 0;

	public SliderView(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		mScroller = new Scroller(context);
		View.inflate(context, R.layout.slider_view, this);
		mViewContent = (LinearLayout) findViewById(R.id.view_content);
		// The open position is this declared width, read from the layout params rather than
		// measured, so it is known before the first layout pass.
		mHolderWidth = findViewById(R.id.holder).getLayoutParams().width;
	}

	public void setContentView(View view) {
		mViewContent.addView(view);
	}

	public void setSlideViewEnable(boolean enable) {
		mEnable = enable;
		if (!enable) {
			shrink();
		}
	}

	/** Slides the row shut. */
	public void shrink() {
		if (getScrollX() != 0) {
			smoothScrollTo(0);
		}
	}

	/** A touch of this row: a sideways drag opens or shuts it, and on release it snaps to the nearer end. */
	public void onRequireTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		if (mEnable) {
			int scrollX = getScrollX();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int deltaX = x - mLastX;
				int deltaY = y - mLastY;
				// Only moves at least twice as wide as tall drag the row: dx 10 with dy 4 drags,
				// dx 10 with dy 6 does not, which leaves vertical motion to the list.
				if (Math.abs(deltaX) >= Math.abs(deltaY) * 2) {
					// Dragging left (negative deltaX) raises the scroll, which is clamped to
					// 0..mHolderWidth; with width 120, scroll 100 and deltaX -40, the result is
					// 120.
					int newScrollX = Math.max(0, Math.min(mHolderWidth, scrollX - deltaX));
					scrollTo(newScrollX, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Snaps to whichever end is nearer: with width 120, scroll 61 opens fully and 60
				// shuts.
				smoothScrollTo(scrollX > mHolderWidth / 2 ? mHolderWidth : 0);
				break;
			}
		}
		// Updated even when disabled, so a later enable does not compute a delta from a stale
		// point.
		mLastX = x;
		mLastY = y;
	}

	private void smoothScrollTo(int destX) {
		int scrollX = getScrollX();
		// The duration is 3 ms per pixel, so 120 px takes 360 ms; invalidate leads to
		// computeScroll running.
		mScroller.startScroll(scrollX, 0, destX - scrollX, 0, Math.abs(destX - scrollX) * 3);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Applies the Scroller's next position and asks for another frame until
			// computeScrollOffset reports the scroll is done.
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
