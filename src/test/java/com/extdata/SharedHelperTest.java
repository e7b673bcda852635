/*
 * Robolectric tests of shared helpers on one application context. They cover the typed preference
 * overloads and ReadConfig/WriteConfig pairs, byte-size and screen-scale arithmetic, the phone
 * number check, the yyyyMMdd day string, the JSON success test, the AdsApplication token and
 * toast, and the Setting listener list. Each preference check reads its default before writing.
 */
package com.extdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syrarex.Setting;
import com.utils.MulUtil;
import com.utils.ScreenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The rules of Helper, AdsApplication and Setting that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SharedHelperTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void preferencesRoundTripThroughTheTypedOverloads() {
		// get/set as MainActivity, OperatorInfoActivity and MenuRightFragment call them
		assertTrue(Helper.get(ctx, "isfirstinstall1224", true));
		Helper.set(ctx, "isfirstinstall1224", false);
		assertFalse(Helper.get(ctx, "isfirstinstall1224", true));
		Helper.set(ctx, "CHECK_FREQUENCY", 2);
		assertEquals(2, Helper.get(ctx, "CHECK_FREQUENCY", 0));
		// A Long round-trips through the long overloads; the 0l default picks the long get.
		Long current = 1700000000123L;
		Helper.set(ctx, "TIME_LAST_TIP", current);
		Long tip = Helper.get(ctx, "TIME_LAST_TIP", 0l);
		assertEquals(current, tip);
		assertEquals("", Helper.get(ctx, "TIME_LAST_INTERCEPT", ""));
		Helper.set(ctx, "TIME_LAST_INTERCEPT", "12:30");
		assertEquals("12:30", Helper.get(ctx, "TIME_LAST_INTERCEPT", ""));

		// ReadConfig/WriteConfig: the int overload is read back by ReadConfigIntData (sortType,
		// simLocationIsShanghai), strings and booleans keep their defaults until written
		assertEquals(-1, Helper.ReadConfigIntData(ctx, "simLocationIsShanghai", -1));
		Helper.WriteConfigData(ctx, "simLocationIsShanghai", 1);
		assertEquals(1, Helper.ReadConfigIntData(ctx, "simLocationIsShanghai", -1));
		assertEquals("off", Helper.ReadConfigStringData(ctx, "STATE", "off"));
		Helper.WriteConfigData(ctx, "STATE", "on");
		assertEquals("on", Helper.ReadConfigStringData(ctx, "STATE", "off"));
		Helper.WriteConfigBooleanData(ctx, "open_state", true);
		assertTrue(Helper.ReadConfigBooleanData(ctx, "open_state", false));
	}

	@Test
	public void sizesAreFormattedInBinaryUnits() {
		// Conversions round down: 2 MiB plus 1023 bytes is 2, one byte under 1 MiB is 0, and 512
		// KiB plus one byte is 512.
		assertEquals(2, Helper.bytesToMb(2L * 1024 * 1024 + 1023));
		assertEquals(0, Helper.bytesToMb(1024 * 1024 - 1));
		assertEquals(512, Helper.bytesToKB(512 * 1024 + 1));
		// bytes2kbDouble shows two decimals and gives KB even below one unit, so 512 bytes is
		// 0.50KB; 1536 KiB is 1.50MB and 2 GiB is 2.00GB.
		assertEquals("0.50KB", Helper.bytes2kbDouble(512));
		assertEquals("1.50MB", Helper.bytes2kbDouble(1536L * 1024));
		assertEquals("2.00GB", Helper.bytes2kbDouble(2L * 1024 * 1024 * 1024));
		// formatFileSize keeps whole bytes below 1 KiB; 1280 KiB becomes 1.25MB.
		assertEquals("900B", MulUtil.formatFileSize(900));
		assertEquals("1.25MB", MulUtil.formatFileSize(1280L * 1024));
		// layout sizes: px on the 720-px-wide design scale to this screen's width
		int width = Helper.getScWidth(ctx);
		// getdpbypx scales by screen width over 720 and rounds, so 720 maps to the full width and
		// 360 to half of it, rounded.
		assertEquals(width, Helper.getdpbypx(720, ctx));
		assertEquals(Math.round(width / 2f), Helper.getdpbypx(360, ctx));
		assertEquals(width / 720f, ScreenUtils.getRealScale(ctx), 1e-6);
	}

	@Test
	public void phoneNumberRule() {
		// Eleven digits starting 13 or 18 pass; a second digit of 2, ten digits, spaces or null
		// all fail, and null fails without throwing.
		assertTrue(Helper.isLegalPhoneNum("13800212345"));
		assertTrue(Helper.isLegalPhoneNum("18812345678"));
		assertFalse(Helper.isLegalPhoneNum("12800212345")); // second digit below 3
		assertFalse(Helper.isLegalPhoneNum("1380021234")); // ten digits
		assertFalse(Helper.isLegalPhoneNum("138 0021 2345")); // separators left in
		assertFalse(Helper.isLegalPhoneNum(null));
	}

	@Test
	public void promotionDateIsTodayAsDigitsComparableWithStime() throws Exception {
		// MainActivity.checkAction: Integer.parseInt(insertAfter6(formatDate(now))) < stime,
		// stime being the end day as yyyyMMdd (stubs/server/activity.txt)
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.JUNE, 5, 10, 0);
		// Month and day come out zero-padded, so as an int the string compares in day order with
		// stime.
		String d = Helper.insertAfter6(Helper.formatDate(c.getTimeInMillis()));
		assertEquals("20240605", d);
		c.set(2024, Calendar.NOVEMBER, 25);
		assertEquals("20241125", Helper.insertAfter6(Helper.formatDate(c.getTimeInMillis())));
		long now = System.currentTimeMillis();
		// Checked against SimpleDateFormat on the same instant, so the two agree on any run day.
		assertEquals(Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(now))),
				Integer.parseInt(Helper.insertAfter6(Helper.formatDate(now))));
	}

	@Test
	public void serverRepliesAreJudgedBySuccessAndCode() {
		// A reply counts only when success is true; a false success, or text that is not JSON,
		// gives false rather than an exception.
		assertTrue(Helper.realSuccess("{\"success\":true,\"code\":\"0\",\"phone\":\"13800212345\"}"));
		assertFalse(Helper.realSuccess("{\"success\":false,\"code\":\"404\",\"msg\":\"unknown number\"}"));
		assertFalse(Helper.realSuccess("not json"));
		assertTrue(Helper.judgeReal("{\"success\":true,\"code\":\"0\",\"packages\":{\"fast\":[]}}"));
		assertFalse(Helper.judgeReal("{\"success\":false,\"code\":\"1\",\"packages\":{}}"));
	}

	@Test
	public void applicationKeepsTokenAndShowsMessages() {
		// The instance must already exist when the test runs, since the application is created
		// before it.
		AdsApplication app = AdsApplication.getInstance();
		assertNotNull(app);
		assertEquals("", app.getNativeToken()); // never null: callers call isEmpty()
		// The token is kept on the shared instance, so a fresh getInstance call sees it.
		app.saveToken("T123");
		assertEquals("T123", AdsApplication.getInstance().getNativeToken());
		app.showMsg("网络错误，请检查网络后重试");
		assertEquals("网络错误，请检查网络后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingTellsRegisteredListenersOnly() {
		final List<Boolean> heard = new ArrayList<Boolean>();
		Setting.Listener l = new Setting.Listener() {
			@Override
			public void updateEnabled(boolean enabled) {
				heard.add(enabled);
			}
		};
		// Only events sent while registered reach the listener: the true is heard, and the false
		// after removeListener is not.
		Setting.getInstance().regiesterListener(l);
		Setting.getInstance().setEnabled(true);
		Setting.getInstance().removeListener(l);
		Setting.getInstance().setEnabled(false);
		assertEquals(1, heard.size());
		assertTrue(heard.get(0));
	}
}
