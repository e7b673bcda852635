/*
 * Gives AnimationAdapter two animators per row, scaling X and Y together from 0.8 to full size
 * over 300 ms; the base class starts them at the same moment.
 */
package com.syrarex.listviewanimation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Rows grow from a smaller size to full size the first time they are shown.
 */
public class ScaleInAnimationAdapter extends AnimationAdapter {
	private static final float SCALE_FROM = 0.8f;
	private static final long DURATION = 300;

	public ScaleInAnimationAdapter(BaseAdapter baseAdapter) {
		super(baseAdapter);
	}

	@Override
	public Animator[] getAnimators(ViewGroup parent, View view) {
		// Both axes start at SCALE_FROM, so a row 100 px tall first draws at 80 px and grows back
		// to 100 px, around its pivot.
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", SCALE_FROM, 1f);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", SCALE_FROM, 1f);
		scaleX.setDuration(DURATION);
		scaleY.setDuration(DURATION);
		return new Animator[] { scaleX, scaleY };
	}
}
