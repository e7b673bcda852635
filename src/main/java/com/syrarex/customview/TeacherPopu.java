/*
 * A popup window covering the whole screen with an inflated layout, whose root is scaled by
 * MainActivity.getScale(). Width and height come from the display metrics at construction time.
 * The public constructor uses the teacher layout, and subclasses can pass another layout and root
 * id through the protected one. The popup is focusable and reacts to touches outside its content.
 */
package com.syrarex.customview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.syrarex.R;
import com.syrarex.MainActivity;
import com.utils.ScaleUtils;

public class TeacherPopu extends PopupWindow {
	private View conentView;
	public TeacherPopu(Context context) {
		this(context, R.layout.teacher, R.id.rl_teacher);
	}
	/** A full-screen overlay of the given layout, whose root (rootId) is scaled to the screen. */
	@SuppressWarnings("deprecation")
	protected TeacherPopu(Context context, int layout, int rootId) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(layout, null);
		ScaleUtils.scaleViewAndChildren(conentView.findViewById(rootId), MainActivity.getScale(), 0);
		WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        conentView.findViewById(R.id.rll);
        //获取手机屏幕宽度
        int screenWidth = mDisplayMetrics.widthPixels;
        int screenHeight = mDisplayMetrics.heightPixels;
		setContentView(conentView);
		// The size is read once here, so a later rotation or display change is not reflected.
		setWidth(screenWidth);
		setHeight(screenHeight);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		update();	
		// The background drawable is set after the outside-touch flags, and PopupWindow needs a
		// background to act on touches outside the content.
		setBackgroundDrawable(new ColorDrawable(16777216));
	}
	/**
	 * Returns the view inflated in the constructor unless the setter replaced the field.
	 */
	public View getConentView() {
		return conentView;
	}
	/**
	 * Replaces only this field; the popup keeps showing the content view set in the constructor.
	 */
	public void setConentView(View conentView) {
		this.conentView = conentView;
	}
}
