/*
 * Passes the guide layout and its root view id to TeacherPopu's constructor; everything else is
 * inherited.
 */
package com.syrarex.customview;

import android.content.Context;

import com.syrarex.R;

/**
 * The main screen's guide overlay pointing at the menu (userguide_menu); a tap anywhere closes it. MainActivity wires the clicks.
 */
public class GuidePop extends TeacherPopu {
	public GuidePop(Context context) {
		super(context, R.layout.guide_pop, R.id.rl_guide_pop);
	}
}
