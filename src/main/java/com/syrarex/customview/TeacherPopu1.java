/*
 * Passes the first-run layout and its root view id to TeacherPopu's constructor; all behaviour is
 * inherited.
 */
package com.syrarex.customview;

import android.content.Context;

import com.syrarex.R;

/**
 * The main screen's first-run guide: a full-screen overlay that offers to turn blocking on (btn_start_test) or to close (jieshu). MainActivity wires the clicks.
 */
public class TeacherPopu1 extends TeacherPopu {
	public TeacherPopu1(Context context) {
		super(context, R.layout.teacher1, R.id.rl_teacher1);
	}
}
