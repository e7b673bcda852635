/*
 * Opens each menu and settings screen through Robolectric's activity controller and checks what
 * the user sees and what each click starts. The screens covered are: the clipboard copy with its
 * toast, loaded web pages and a cleared badge count, the app centre list with its one-time guide,
 * the stored interception log, feedback messages, share and market intents, and the protected-app
 * switch. Every screen is opened through open, which also checks that the platform action bar is
 * absent. Data is seeded through Helper config values, the DatabaseHelper singleton, a static list
 * and files. tearDown drops the database instance and deletes the files, so tests do not share
 * them.
 */
package com.syrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.entity.DatabaseHelper;
import com.extdata.Helper;
import com.umeng.fb.FeedbackAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The screens of the menu and settings: about, help, information, security centre, log, feedback, share. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/**
	 * The Robolectric application; config, system services and package manager are all reached
	 * through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		DatabaseHelper.destoryInstance(); // the next test has its own database
		// Deletes the file StoreLogInfoToSQLite writes to, so an empty log really starts empty.
		new File(StoreLogInfoToSQLite.DB_PATH).delete();
		new File(Helper.m_strDataPath + "/log/blockCount.txt").delete(); // the interception's count
	}

	/**
	 * Runs the activity through setup (create, start, resume, visible); a null intent starts it
	 * with the controller's default intent. Fails when getActionBar returns anything.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		assertNull(c.getSimpleName() + ": the platform's action bar over its own title", a.getActionBar());
		return a;
	}

	/**
	 * Gives the class name of the next started activity, or its action when the intent has no
	 * component, or null when nothing was started. Each call consumes one recorded intent.
	 */
	private String started(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
	}

	/**
	 * Runs the main-looper tasks that fall due within ms of simulated time, for screens that post
	 * their loading.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void aboutLongPressCopiesTheWeChatId() {
		NewAboutUsActivity a = open(NewAboutUsActivity.class, null);
		// The long press alone must fill the clipboard and raise the toast.
		a.findViewById(R.id.weixin).performLongClick();
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("example_wechat", cm.getText().toString());
		assertEquals("复制完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpAndInformationLoadTheirPagesAndInformationClearsTheBadge() {
		AdsHelpActivity help = open(AdsHelpActivity.class, null);
		// Without a vpnpath extra the default help page loads; with one, that address loads
		// instead.
		assertEquals("http://notice.helpsite.example:8001/help/faq.html",
				shadowOf((WebView) help.findViewById(R.id.help_web)).getLastLoadedUrl());
		Intent i = new Intent(app, AdsHelpActivity.class).putExtra("vpnpath", "http://help.example:8001/help/detailsAdd.html");
		help = open(AdsHelpActivity.class, i);
		assertEquals("http://help.example:8001/help/detailsAdd.html",
				shadowOf((WebView) help.findViewById(R.id.help_web)).getLastLoadedUrl());
		help.findViewById(R.id.help_top_back_btn_rl).performClick();
		// The back area finishes the help screen.
		assertTrue(help.isFinishing());

		// A badge count of 3 is stored first; opening the information screen must replace it with
		// the string None.
		Helper.WriteConfigData(app, "ring_count", "3");
		InformationCenter info = open(InformationCenter.class, null);
		assertEquals("https://notice.vendor.example:8001/active/activityCenter.html",
				shadowOf((WebView) info.findViewById(R.id.information_webview)).getLastLoadedUrl());
		assertEquals("None", Helper.ReadConfigStringData(app, "ring_count", ""));
	}

	@Test
	public void centerListsTheAppsOpensOneAndGuidesOnlyTheFirstTime() {
		// appInfoList is static and shared by all tests, so it is emptied to start with no apps.
		MainActivity.appInfoList.clear();
		CenterActivity empty = open(CenterActivity.class, null);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.security_default).getVisibility());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.userguide_security).getVisibility()); // first run

		AppInfo app1 = new AppInfo();
		app1.setPkgName("com.example.reader");
		app1.setAppName("阅读器");
		MainActivity.appInfoList.add(app1);
		CenterActivity c = open(CenterActivity.class, null);
		// After the first open showed it, the guide stays hidden on the next open.
		assertEquals(View.GONE, c.findViewById(R.id.userguide_security).getVisibility());
		ListView list = (ListView) c.findViewById(R.id.listviewApp);
		shadowOf(list).populateItems();
		assertEquals("阅读器", ((TextView) list.getChildAt(0).findViewById(R.id.center_item_name)).getText());
		// Clicking row 0 must start an intent aimed at that app's package.
		shadowOf(list).performItemClick(0);
		assertEquals("com.example.reader", shadowOf(c).getNextStartedActivity().getPackage());

		Helper.WriteConfigData(app, "isFirstCenter", "true"); // the guide again, as the main screen's guide sets
		c = open(CenterActivity.class, null);
		// The guide's button opens the first listed app and hides the guide.
		c.findViewById(R.id.security_guidesetting).performClick();
		assertEquals("com.example.reader", shadowOf(c).getNextStartedActivity().getPackage());
		assertEquals(View.GONE, c.findViewById(R.id.userguide_security).getVisibility());
	}

	@Test
	public void interceptLogListsStoredInterceptionsOrItsEmptyTip() {
		// Deleted here too, so the empty case does not rely on an earlier tearDown.
		new File(StoreLogInfoToSQLite.DB_PATH).delete();
		InterceptLogActivity log = open(InterceptLogActivity.class, null);
		// Lets the screen's posted loading finish before visibility is read.
		idle(300);
		assertEquals(View.VISIBLE, log.findViewById(R.id.nologtip_ll).getVisibility());
		assertEquals(View.GONE, log.findViewById(R.id.loglist_rl).getVisibility());

		// one interception as the VPN side stores it
		new StoreLogInfoToSQLite("http://ads.example/a.js", "广告屏蔽", 1700000000000L, "视频广告").doInBackground();
		// doInBackground is called directly, so the row is stored at once, before the second open
		// reads it.
		log = open(InterceptLogActivity.class, null);
		idle(300);
		assertEquals(View.GONE, log.findViewById(R.id.nologtip_ll).getVisibility());
		ListView list = (ListView) log.findViewById(R.id.log_listv);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("视频广告", ((TextView) row.findViewById(R.id.log_item_content)).getText().toString());
		assertEquals("广告屏蔽", ((TextView) row.findViewById(R.id.log_item_title)).getText().toString());
		// The time is checked only by form: two digits, a colon, two digits.
		assertTrue(((TextView) row.findViewById(R.id.log_item_time)).getText().toString().matches("\\d\\d:\\d\\d"));
	}

	@Test
	public void feedbackSendsAMessageAndShowsIt() {
		// The default conversation's id goes to the screen as the conversation_id extra, so sent
		// replies land where the test reads them back.
		String id = new FeedbackAgent(app).getDefaultConversation().getId();
		FeedbackActivity f = open(FeedbackActivity.class, new Intent(app, FeedbackActivity.class).putExtra("conversation_id", id));
		ListView list = (ListView) f.findViewById(R.id.feedback_list);
		f.findViewById(R.id.feedback_send).performClick(); // nothing typed: nothing sent
		assertEquals(0, list.getAdapter().getCount());

		((EditText) f.findViewById(R.id.feedback_input)).setText("  拦截不到某个广告  ");
		f.findViewById(R.id.feedback_send).performClick();
		assertEquals(1, list.getAdapter().getCount());
		// The stored reply is the input with its surrounding spaces trimmed, and the input box is
		// emptied after sending.
		assertEquals("拦截不到某个广告", new FeedbackAgent(app).getConversationById(id).getReplyList().get(0).content);
		assertEquals("", ((EditText) f.findViewById(R.id.feedback_input)).getText().toString());

		// A new screen on the same id must list the saved reply.
		f = open(FeedbackActivity.class, new Intent(app, FeedbackActivity.class).putExtra("conversation_id", id));
		list = (ListView) f.findViewById(R.id.feedback_list);
		shadowOf(list).populateItems();
		assertEquals("拦截不到某个广告", ((TextView) list.getChildAt(0).findViewById(R.id.feedback_item_content)).getText());
	}

	@Test
	public void shareAndRateOpenTheShareSheetAndTheMarket() {
		ShareMe share = open(ShareMe.class, null);
		share.findViewById(R.id.shareme_btn).performClick();
		// The share button starts a chooser that wraps an ACTION_SEND intent carrying non-empty
		// text.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).length() > 0);

		// With no activity handling market links registered, the empty view shows.
		ShareAndRate none = open(ShareAndRate.class, null);
		assertEquals(View.VISIBLE, none.findViewById(R.id.share_rate_none).getVisibility());

		// Registers one activity with a VIEW filter for the market scheme, so the grid lists
		// exactly one market.
		ComponentName market = new ComponentName("com.example.market", "com.example.market.Details");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(market);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(market, filter);
		ShareAndRate rate = open(ShareAndRate.class, null);
		AdapterView<?> grid = (AdapterView<?>) rate.findViewById(R.id.share_rate_markets);
		assertEquals(1, grid.getAdapter().getCount());
		// Clicking it must send a details link for com.syrarex, aimed at that market's package.
		grid.performItemClick(null, 0, 0);
		Intent view = shadowOf(rate).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.syrarex"), view.getData());
		assertEquals("com.example.market", view.getPackage());
		// The share row of this screen opens ShareMe.
		rate.findViewById(R.id.share_rate_share).performClick();
		assertEquals(ShareMe.class.getName(), started(rate));
	}

	@Test
	public void protectedAppsShowTheirSwitchAndSaveIt() {
		// An app row and a PROTECTED row share _id 10123 with P_ENABLE 1, so the list shows that
		// app with its switch on.
		DatabaseHelper db = DatabaseHelper.getInstance(app);
		ContentValues appRow = new ContentValues();
		appRow.put("_id", 10123);
		appRow.put("APPNAME", "微信");
		appRow.put("APPPACAGENAME", "com.tencent.mm");
		db.insert("APPINFOS", appRow);
		ContentValues prot = new ContentValues();
		prot.put("_id", 10123);
		prot.put("P_ENABLE", 1);
		db.insert("PROTECTED", prot);

		ProtectedApp p = open(ProtectedApp.class, null);
		ListView list = (ListView) p.findViewById(R.id.protected_list);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("微信", ((TextView) row.findViewById(R.id.protected_item_name)).getText());
		android.widget.ToggleButton sw = (android.widget.ToggleButton) row.findViewById(R.id.protected_item_toggle);
		assertTrue(sw.isChecked());
		sw.performClick();
		assertFalse(sw.isChecked());
		// Switching off must write 0 to P_ENABLE; exeScalar hands the value back as a string.
		assertEquals("0", DatabaseHelper.getInstance(app).exeScalar("select P_ENABLE from PROTECTED where _id = ?", "10123"));
	}
}
