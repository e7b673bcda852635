/*
 * Inflates a two-button layout, fills its title, message and button labels from the string set of
 * the chosen WindowStyle, and shows it as an untitled Dialog on the caller's Context. The static
 * sDialog is the only link to that dialog: showWindow replaces it, hideWindow clears it, and a
 * dialog closed some other way stays recorded until the next hideWindow or showWindow.
 */
package com.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syrarex.R;

/**
 * One two-button window at a time: showWindow opens it, hideWindow closes it. Each button calls
 * its listener method; the listener closes the window.
 */
public class WindowUtils {

	public enum WindowType {
		/** A dialog over the calling screen. */
		Nomal
	}

	public enum WindowStyle {
		/** Leave the app: ensure keeps it running, cancle exits. */
		Exit,
		/** Sign out of WeChat: ensure keeps the sign-in, cancle signs out. */
		ExitWeixin,
		/** Reset the block counter: ensure resets, cancle keeps it. */
		FilterNumReset
	}

	public interface OnBtnClickListener {
		void onEnsure();

		void onCancle();
	}

	/**
	 * Shared by every caller and null when nothing is shown. Because it is static, it keeps the
	 * dialog, and with it the dialog's Context, reachable until hideWindow clears it.
	 */
	private static Dialog sDialog;

	public static void showWindow(WindowType type, Context context, WindowStyle style,
			final OnBtnClickListener listener) {
		// Dropping any earlier dialog first keeps a single one on screen; otherwise the earlier
		// dialog would stay up with no reference left to close it.
		hideWindow();
		View view = LayoutInflater.from(context).inflate(R.layout.window_two_button, null);
		int title, message, ensure, cancle;
		switch (style) {
		case Exit:
			title = R.string.window_exit_title;
			message = R.string.window_exit_message;
			ensure = R.string.window_exit_ensure;
			cancle = R.string.window_exit_cancle;
			break;
		case ExitWeixin:
			title = R.string.window_weixin_title;
			message = R.string.window_weixin_message;
			ensure = R.string.window_weixin_ensure;
			cancle = R.string.window_weixin_cancle;
			break;
		// Of the three styles, only FilterNumReset reaches this branch.
		default:
			title = R.string.window_reset_title;
			message = R.string.window_reset_message;
			ensure = R.string.window_reset_ensure;
			cancle = R.string.window_reset_cancle;
			break;
		}
		((TextView) view.findViewById(R.id.window_title)).setText(title);
		((TextView) view.findViewById(R.id.window_message)).setText(message);
		Button ensureBtn = (Button) view.findViewById(R.id.window_ensure);
		Button cancleBtn = (Button) view.findViewById(R.id.window_cancle);
		ensureBtn.setText(ensure);
		cancleBtn.setText(cancle);
		ensureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener is allowed; the buttons then do nothing and the dialog stays
				// open.
				if (listener != null)
					listener.onEnsure();
			}
		});
		cancleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onCancle();
			}
		});
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		sDialog = dialog;
		dialog.show();
	}

	public static void hideWindow() {
		if (sDialog != null) {
			// Any exception from dismiss is swallowed so that the field is still cleared below.
			try {
				sDialog.dismiss();
			} catch (Exception e) {
			}
			sDialog = null;
		}
	}
}
