/*
 * Builds AboutUsActivity under Robolectric and checks three things: its version label, that
 * tapping the three link views neither finishes the screen nor starts any activity, and that the
 * back button then finishes it.
 */
package com.elrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.syrarex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

	@Test
	public void linksOnlyRecordAndBackCloses() {
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		assertEquals("V 1.0", ((TextView) about.findViewById(R.id.version_textView)).getText().toString());
		// Clicks run the real listeners, so any activity they started would be queued and caught
		// by the null check below.
		for (int link : new int[] { R.id.officalweb, R.id.froum, R.id.weibo })
			about.findViewById(link).performClick();
		assertFalse(about.isFinishing());
		assertNull(shadowOf(about).getNextStartedActivity());
		about.findViewById(R.id.rback_btn).performClick();
		assertTrue(about.isFinishing());
	}
}
