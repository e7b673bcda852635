/*
 * Supplies the ScaleUtils factor; a screen 1080 px wide gives 1.5.
 */
package com.utils;

import android.content.Context;

/**
 * Screen measures against the 720-px-wide design the layouts are drawn for.
 */
public class ScreenUtils {

	public static final float DESIGN_WIDTH = 720f;

	/** This screen's width over the design width: 1.0 on a 720-px-wide screen. */
	public static float getRealScale(Context context) {
		// widthPixels follows the current orientation, so the factor changes when the screen
		// turns.
		return context.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH;
	}
}
