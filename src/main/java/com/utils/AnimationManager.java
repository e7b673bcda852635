/*
 * A lazily created singleton that builds a new Animation object on each call, so callers can start
 * them on different views.
 */
package com.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * The shared view animations.
 */
public class AnimationManager {

	private static AnimationManager instance;

	public static synchronized AnimationManager getInstance() {
		if (instance == null) {
			instance = new AnimationManager();
		}
		return instance;
	}

	/** Fades a view out over half a second and leaves it hidden. */
	public Animation getAlphaHideAnimation() {
		AlphaAnimation anim = new AlphaAnimation(1f, 0f);
		anim.setDuration(500);
		// Fill-after keeps the final alpha of 0 once the animation ends; the view's visibility
		// itself is left unchanged.
		anim.setFillAfter(true);
		return anim;
	}
}
