/*
 * Builds a confirm dialog with a check label that shows and toggles the stored IS_BACK boolean
 * setting, which defaults to true. create() inflates the layout, reads the setting to pick the on
 * or off check icon, and wires the views. Confirm and cancel pass the dialog and the button
 * constant to the registered DialogInterface listeners, then dismiss it. Tapping the label flips
 * both the stored setting and its icon.
 */
package com.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syrarex.R;
import com.extdata.Helper;

public class MyDialog extends Dialog {

	public MyDialog(Context context, int theme) {
		super(context, theme);
	}
    
	public MyDialog(Context context) {
		super(context);
	}
	
	/**
	 * The view fields and flag are reassigned on each create(), so one builder keeps only the
	 * views of the last dialog it made.
	 */
	public static class Builder {
		private Button confirm;
		private Button cancel;
		Context context;
		TextView gou_xuan;
		/** The check label's state (the IS_BACK setting) as the dialog shows it. */
		public boolean flag;
		android.content.DialogInterface.OnClickListener negativeButtonClickListener;
		android.content.DialogInterface.OnClickListener positiveButtonClickListener;
	    public Builder(Context context) {
		    this.context = context;
	    }
	    public Builder setPositiveButton(android.content.DialogInterface.OnClickListener listener) {
	    	this.positiveButtonClickListener = listener;
	    	return this;
	    }
	    public Builder setOnClickImage(View.OnClickListener listener) {
	    	return this;
	    }
		public Builder setNegativeButton(android.content.DialogInterface.OnClickListener listener) {
			this.negativeButtonClickListener = listener;
			return this;
		}
		public MyDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final MyDialog dialog = new MyDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_view, null);
			// Touches outside the window do not cancel it.
			dialog.setCanceledOnTouchOutside(false);
			confirm = (Button) layout.findViewById(R.id.dialog_confirm);
			cancel = (Button) layout.findViewById(R.id.dialog_cancel);
			gou_xuan = (TextView) layout.findViewById(R.id.dialogvc_back_msg);
			// With no stored value the default true applies, so the first dialog shows the check
			// on.
			flag = Helper.ReadConfigBooleanData(context, "IS_BACK", true);
			if (flag)
			{				
				Drawable drawable = context.getResources().getDrawable(R.drawable.umeng_socialize_oauth_check_on);
	            // setCompoundDrawables draws with the drawable's own bounds, so bounds are set to
	            // the intrinsic size here; without them the icon would not show.
	            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	            gou_xuan.setCompoundDrawables(drawable, null, null, null);
			}
			else
			{
				Drawable drawable = context.getResources().getDrawable(R.drawable.umeng_socialize_oauth_check_off);
	            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	            gou_xuan.setCompoundDrawables(drawable, null, null, null);
			}
			// set the confirm button
			confirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// setPositiveButton must have been called first, since the listener is used
					// with no null check.
					positiveButtonClickListener.onClick(dialog,
							DialogInterface.BUTTON_POSITIVE);
					dialog.dismiss();
				}
			});
			
			gou_xuan.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {	
					// The stored value is read again on each tap rather than taken from flag. For
					// example, a stored true sets the off icon, writes false and sets flag to
					// false.
					if (Helper.ReadConfigBooleanData(context, "IS_BACK", true))
					{
						Drawable drawable = context.getResources().getDrawable(R.drawable.umeng_socialize_oauth_check_off);
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			            ((TextView) view).setCompoundDrawables(drawable, null, null, null);
					
						Helper.WriteConfigBooleanData(context, "IS_BACK", false);
						flag = false;
					}
					else
					{
						Drawable drawable = context.getResources().getDrawable(R.drawable.umeng_socialize_oauth_check_on);
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			            ((TextView) view).setCompoundDrawables(drawable, null, null, null);
						Helper.WriteConfigBooleanData(context, "IS_BACK", true);
						flag = true;
					}
				}
			});
			
			// set the cancel button
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// setNegativeButton must have been called before cancel is tapped.
					negativeButtonClickListener.onClick(dialog,
							DialogInterface.BUTTON_NEGATIVE);
					dialog.dismiss();
				}
			});
			// The dialog is returned without being shown; the caller calls show().
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
