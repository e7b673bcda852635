/*
 * Walks a view tree depth-first and multiplies every fixed dimension by one factor in place. It
 * changes the views themselves, so running it twice on the same tree scales twice.
 */
package com.utils;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales views laid out for the design screen to this one (see ScreenUtils.getRealScale).
 */
public class ScaleUtils {

	/**
	 * Scales root's size, margins, padding and text size, then those of every child; canary is
	 * the depth, 0 at the root.
	 */
	public static void scaleViewAndChildren(View root, float scale, int canary) {
		if (root == null)
			return;
		ViewGroup.LayoutParams lp = root.getLayoutParams();
		if (lp != null) {
			// Only positive sizes scale: MATCH_PARENT, WRAP_CONTENT and 0 are left as they are.
			// Sizes round, so 33 × 1.5 = 49.5 becomes 50.
			if (lp.width > 0)
				lp.width = (int) (lp.width * scale + 0.5f);
			if (lp.height > 0)
				lp.height = (int) (lp.height * scale + 0.5f);
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
				// Margins and padding truncate instead of rounding, so 33 × 1.5 gives 49 here.
				mp.leftMargin = (int) (mp.leftMargin * scale);
				mp.topMargin = (int) (mp.topMargin * scale);
				mp.rightMargin = (int) (mp.rightMargin * scale);
				mp.bottomMargin = (int) (mp.bottomMargin * scale);
			}
			// Setting the params back makes the view lay out again with the new values.
			root.setLayoutParams(lp);
		}
		root.setPadding((int) (root.getPaddingLeft() * scale), (int) (root.getPaddingTop() * scale),
				(int) (root.getPaddingRight() * scale), (int) (root.getPaddingBottom() * scale));
		if (root instanceof TextView) {
			// The text size is read in px, so sp and dp sizes scale alike.
			scaleTextSize((TextView) root, scale);
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				scaleViewAndChildren(group.getChildAt(i), scale, canary + 1);
			}
		}
	}

	/** Sets the text size to its current px size times scale. */
	public static void scaleTextSize(TextView view, float scale) {
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * scale);
	}
}
