/*
 * Builds layout parameter objects for a title row and for button views, taking every fixed size
 * and margin from Helper.getdpbypx with the caller's context.
 */
package com.utils;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.extdata.Helper;

public class ViewParamsUtils {

    /**
     * Spans the parent's full width, with a height from getdpbypx(110).
     */
    public static LinearLayout.LayoutParams getTitleParams(Context context) {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Helper.getdpbypx(110, context));
    }

    /**
     * Fixed width from getdpbypx(150) and full parent height.
     */
    public static RelativeLayout.LayoutParams getBtnRlParams(Context context) {
        return new RelativeLayout.LayoutParams(Helper.getdpbypx(150, context), RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    public static RelativeLayout.LayoutParams getBtnParams(Context context) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Helper.getdpbypx(22, context), Helper.getdpbypx(39, context));
        params.leftMargin = Helper.getdpbypx(33, context);
        // These rules put the button at the parent's left edge, shifted right by leftMargin, and
        // centre it vertically.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        return params;
    }
}
