/*
 * Keeps one state per step in mStates and redraws on every change. updateProgress marks skipped
 * earlier steps as done, so a report of step 2 alone lights all three. onDraw spaces three circles
 * across the width and colours each circle, and the line leading to it, by that step's state.
 */
package com.syrarex.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The three steps of a traffic check (0 message sent, 1 reply received, 2 result read), each
 * shown as waiting, done or failed, joined by a line.
 */
public class ProgressView extends View {

	private static final int STEPS = 3;
	private static final int WAITING = 0;
	private static final int DONE = 1;
	private static final int FAILED = 2;

	private final int[] mStates = new int[STEPS];
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ProgressView(Context context) {
		this(context, null);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Marks step (0 to 2) as done or failed; earlier steps count as done.
	 */
	public void updateProgress(int step, boolean succeeded) {
		// Out-of-range steps are ignored without a redraw.
		if (step < 0 || step >= STEPS) {
			return;
		}
		for (int i = 0; i < step; i++) {
			// Only waiting steps are promoted; an earlier failure stays failed.
			if (mStates[i] == WAITING) {
				mStates[i] = DONE;
			}
		}
		mStates[step] = succeeded ? DONE : FAILED;
		invalidate();
	}

	public void reset() {
		for (int i = 0; i < STEPS; i++) {
			mStates[i] = WAITING;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		// The radius fits both half the height and a twelfth of the width: for 300x40 it is
		// min(20, 25) = 20.
		float radius = Math.min(h / 2f, w / (STEPS * 4f));
		// The end centres sit one radius from the edges: the gap is (300 - 40) / 2 = 130, giving
		// centres at 20, 150 and 280.
		float gap = (w - 2 * radius) / (STEPS - 1);
		float cy = h / 2f;
		mPaint.setStrokeWidth(radius / 3);
		for (int i = 0; i < STEPS; i++) {
			float cx = radius + i * gap;
			if (i > 0) {
				mPaint.setColor(colorOf(mStates[i]));
				// The line from the previous circle takes the colour of the step it leads to.
				canvas.drawLine(cx - gap, cy, cx, cy, mPaint);
			}
			mPaint.setColor(colorOf(mStates[i]));
			canvas.drawCircle(cx, cy, radius, mPaint);
		}
	}

	private int colorOf(int state) {
		if (state == DONE) {
			return Color.rgb(0x43, 0xa0, 0x47);
		} else if (state == FAILED) {
			return Color.rgb(0xe5, 0x39, 0x35);
		}
		return Color.rgb(0xbd, 0xbd, 0xbd);
	}
}
