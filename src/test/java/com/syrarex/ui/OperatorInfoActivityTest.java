/*
 * Drives the operator picker through its dialogs and checks what it leaves in the preferences. The
 * choose helper clicks a button, picks an item in the latest AlertDialog's list and idles the main
 * looper so the choice is applied. This test goes from the Shanghai and China Mobile defaults to
 * Guangdong, its second city, the third operator, that operator's second brand and billing day 15.
 * It then saves, destroys the activity and reads every key back through Helper.get.
 */
package com.syrarex.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.extdata.Helper;
import com.syrarex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The operator picker saves province, city, operator, brand and billing day. */
@RunWith(RobolectricTestRunner.class)
public class OperatorInfoActivityTest {

	/**
	 * The item index is passed as both position and id to performItemClick; the idle lets any
	 * posted updates to the other buttons run before the next assertion.
	 */
	private static void choose(OperatorInfoActivity oi, int button, int item) {
		oi.findViewById(button).performClick();
		ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		items.performItemClick(items, item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(OperatorInfoActivity oi, int id) {
		return ((TextView) oi.findViewById(id)).getText().toString();
	}

	@Test
	public void savesEachPickAndTheOperatorLine() {
		ActivityController<OperatorInfoActivity> c = Robolectric.buildActivity(OperatorInfoActivity.class)
				.setup();
		OperatorInfoActivity oi = c.get();
		// defaults: Shanghai, China Mobile, its first brand
		assertEquals("上海", text(oi, R.id.btn_province));
		assertEquals("上海", text(oi, R.id.btn_city));
		assertEquals("全球通", text(oi, R.id.btn_brand));
		assertEquals("保存", text(oi, R.id.btn_save));

		choose(oi, R.id.btn_province, 5); // 广东: the city falls back to its first
		assertEquals("广州", text(oi, R.id.btn_city));
		choose(oi, R.id.btn_city, 1);
		choose(oi, R.id.btn_operator, 2); // 中国电信: the brand falls back to its first
		assertEquals("天翼", text(oi, R.id.btn_brand));
		choose(oi, R.id.btn_brand, 1);
		// Index 14 reads as "15号": day choices are zero-based, and the preference below stores the
		// index 14, not the day.
		choose(oi, R.id.btn_day_final, 14);
		assertEquals("15号", text(oi, R.id.btn_day_final));
		oi.findViewById(R.id.btn_save).performClick();
		// Preferences are read only after the full teardown, so anything written while the screen
		// closes is counted as well.
		c.pause().stop().destroy();

		assertEquals(5, Helper.get(oi, OperatorInfoActivity.PROVINCE, 24));
		assertEquals(1, Helper.get(oi, OperatorInfoActivity.CITY, 0));
		assertEquals(2, Helper.get(oi, OperatorInfoActivity.OPERATOR, 0));
		assertEquals(1, Helper.get(oi, OperatorInfoActivity.BRAND, 0));
		assertEquals(14, Helper.get(oi, OperatorInfoActivity.DATE, 0));
		// OPERATOR_INFO joins city, operator and brand names with "-", here the second Guangdong
		// city, the third operator and its second brand.
		assertEquals("深圳-电信-飞Young", Helper.get(oi, OperatorInfoActivity.OPERATOR_INFO, ""));
		assertEquals(0, shadowOf(oi).getResultCode()); // no calibration asked for
	}
}
