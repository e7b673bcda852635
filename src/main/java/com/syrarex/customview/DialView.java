/*
 * Animates toward a target instead of jumping. updateValue clamps the target and restarts a
 * runnable that moves mAngle 4 degrees per 16 ms frame until it equals the target, invalidating
 * each time. onDraw paints the grey full scale, the coloured arc up to mAngle and a needle at the
 * same angle. mEnd only changes the value arc's opacity.
 */
package com.syrarex.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Speed dial with a 240 degree scale. updateValue turns the needle step by step to the given
 * angle; at the end of a test the needle stays there.
 */
public class DialView extends View {

	public static final int MAX_ANGLE = 240;
	/**
	 * Canvas angles run clockwise from three o'clock, so 150 degrees starts the scale at lower
	 * left and 150 + 240 = 390 ends it at lower right, leaving a 120 degree gap at the bottom.
	 */
	private static final float START_ANGLE = 150f;
	private static final int STEP = 4;
	private static final long FRAME_DELAY = 16;

	private int mAngle = 0;
	private int mTarget = 0;
	private boolean mEnd = false;
	private final Paint mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			if (mAngle == mTarget) {
				return;
			}
			// The last step lands exactly on the target, so the chain always ends; from 0 to 10
			// the angles are 4, 8, then 10.
			if (Math.abs(mTarget - mAngle) <= STEP) {
				mAngle = mTarget;
			} else {
				mAngle += mTarget > mAngle ? STEP : -STEP;
			}
			invalidate();
			postDelayed(this, FRAME_DELAY);
		}
	};

	public DialView(Context context) {
		this(context, null);
	}

	public DialView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DialView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScalePaint.setStyle(Paint.Style.STROKE);
		mScalePaint.setColor(Color.rgb(0xe0, 0xe0, 0xe0));
		mValuePaint.setStyle(Paint.Style.STROKE);
		mValuePaint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
		mNeedlePaint.setColor(Color.rgb(0xff, 0x70, 0x43));
	}

	/**
	 * angle from 0 to 240; isEnd marks the last value of a test.
	 */
	public void updateValue(int angle, boolean isEnd) {
		mTarget = Math.max(0, Math.min(MAX_ANGLE, angle));
		mEnd = isEnd;
		// Removing first keeps a single frame chain; otherwise repeated updates would stack
		// runnables and multiply the speed.
		removeCallbacks(mFrame);
		post(mFrame);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Ends the frame chain so a detached view is not kept redrawing.
		removeCallbacks(mFrame);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		// The stroke is a twelfth of the shorter side and is subtracted from the radius, so the
		// arc stays inside the view: at 240x240 the stroke is 20 and the radius 100.
		float stroke = Math.min(w, h) / 12f;
		float radius = Math.min(w, h) / 2f - stroke;
		float cx = w / 2f;
		float cy = h / 2f;
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		mScalePaint.setStrokeWidth(stroke);
		mValuePaint.setStrokeWidth(stroke);
		// Fully opaque only for a test's final value, slightly translucent while it runs.
		mValuePaint.setAlpha(mEnd ? 255 : 200);
		canvas.drawArc(mOval, START_ANGLE, MAX_ANGLE, false, mScalePaint);
		canvas.drawArc(mOval, START_ANGLE, mAngle, false, mValuePaint);
		// The needle reaches 80% of the radius along the angle where the value arc ends.
		double rad = Math.toRadians(START_ANGLE + mAngle);
		mNeedlePaint.setStrokeWidth(stroke / 3);
		canvas.drawLine(cx, cy, cx + (float) (radius * 0.8 * Math.cos(rad)),
				cy + (float) (radius * 0.8 * Math.sin(rad)), mNeedlePaint);
		canvas.drawCircle(cx, cy, stroke / 2, mNeedlePaint);
	}
}
