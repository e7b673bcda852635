package com.syrarex.customview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.syrarex.MainActivity;
import com.syrarex.R;
import com.utils.ScaleUtils;

/**
 * The main screen's guide overlay pointing at the menu (userguide_menu); a tap anywhere closes it. MainActivity wires the clicks.
 */
public class GuidePop extends PopupWindow {
	private View conentView;
	public GuidePop(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(R.layout.guide_pop, null);
		ScaleUtils.scaleViewAndChildren(conentView.findViewById(R.id.rl_guide_pop), MainActivity.getScale(), 0);
		WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
		setContentView(conentView);
		setWidth(mDisplayMetrics.widthPixels);
		setHeight(mDisplayMetrics.heightPixels);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0x01000000));
	}
	public View getConentView() {
		return conentView;
	}
}
