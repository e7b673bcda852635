/*
 * Draws a solid background with a translucent sine wave over it, whose mean height is mValue of
 * the view's height. showActive starts or stops a runnable that advances the wave's phase every 50
 * ms and redraws. updateValue only changes the level and redraws once.
 */
package com.syrarex.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A water level that shows a share (0 to 1) as the height of a wave; while active the wave moves.
 */
public class WaveView extends View {

	private static final long FRAME_DELAY = 50;

	/**
	 * Half full until the first updateValue.
	 */
	private float mValue = 0.5f;
	private boolean mActive = false;
	private float mPhase = 0f;
	private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			if (mActive) {
				mPhase += 0.25f;
				invalidate();
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public WaveView(Context context) {
		this(context, null);
	}

	public WaveView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mBackPaint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
		mWavePaint.setColor(Color.argb(0xcc, 0x4f, 0xc3, 0xf7));
	}

	/**
	 * The share left, 0 to 1; values outside (or not a number) are shown as empty or full.
	 */
	public void updateValue(float value) {
		if (Float.isNaN(value) || value < 0f) {
			value = 0f;
		} else if (value > 1f) {
			value = 1f;
		}
		mValue = value;
		invalidate();
	}

	public void showActive(boolean active) {
		// A repeated call with the same state does nothing, so a second true never starts a second
		// frame chain.
		if (mActive == active) {
			return;
		}
		mActive = active;
		removeCallbacks(mFrame);
		if (active) {
			post(mFrame);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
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
		canvas.drawRect(0, 0, w, h, mBackPaint);
		// The level is measured from the top: with height 300 and value 0.25 it lies at y 225, a
		// quarter filled.
		float level = h * (1f - mValue);
		// The wave rises and falls by a thirtieth of the height, 10 px for a 300 px view.
		float amplitude = h / 30f;
		mPath.reset();
		mPath.moveTo(0, h);
		// Points every 4 px trace the wave from the bottom-left corner; the closing line back down
		// the right edge lets the shape fill everything below the wave.
		for (int x = 0; x <= w; x += 4) {
			// One full sine period spans the width; each 0.25 phase step shifts it by about 4% of
			// the width.
			float y = level + amplitude * (float) Math.sin(2 * Math.PI * x / w + mPhase);
			mPath.lineTo(x, y);
		}
		mPath.lineTo(w, h);
		mPath.close();
		canvas.drawPath(mPath, mWavePaint);
	}
}
