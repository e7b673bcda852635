package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.syrarex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The two-button window of the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SharedWindowUtilsTest {

	@Test
	public void buttonsCallTheirListenerAndHideWindowCloses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final StringBuilder calls = new StringBuilder();
		WindowUtils.showWindow(WindowUtils.WindowType.Nomal, activity,
				WindowUtils.WindowStyle.FilterNumReset, new WindowUtils.OnBtnClickListener() {
					@Override
					public void onEnsure() {
						calls.append("ensure ");
					}

					@Override
					public void onCancle() {
						calls.append("cancle ");
						WindowUtils.hideWindow();
					}
				});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("清零", ((TextView) dialog.findViewById(R.id.window_title)).getText().toString());
		Button ensure = (Button) dialog.findViewById(R.id.window_ensure);
		assertEquals("清零", ensure.getText().toString());
		ensure.performClick();
		assertTrue(dialog.isShowing()); // the listener decides when to close
		dialog.findViewById(R.id.window_cancle).performClick();
		assertEquals("ensure cancle ", calls.toString());
		assertFalse(dialog.isShowing());
	}
}
