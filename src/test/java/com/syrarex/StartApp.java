/*
 * Runs the app under Robolectric as a device would: the VPN service is bound in advance, the
 * launcher Activity is opened, and a polling loop opens each in-app Activity the app starts and
 * answers outside requests with RESULT_OK. The loop's deadline starts at 20 s and moves to 5 s
 * after each newly opened screen. The last screen is then printed, popups included, and drawn into
 * a PNG once settle has run.
 */
package com.syrarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command (not a test of its own: run it with `mvn -o test -Dtest=StartApp`): launches the
 * launcher Activity as a home screen would, does the host's part (starts each Activity the app asks
 * for), then prints the visible texts of the screen it reaches and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServerReady.await(); // the promotion check reaches the server stand-in
		Application app = RuntimeEnvironment.getApplication();
		// the host binds the VPN service when the main screen asks for it
		ServiceController<VpnRouterService> vpn = Robolectric.buildService(VpnRouterService.class).create();
		// The service's own binder is registered for its component, so bindService from any screen
		// reaches this instance, the same one startCommand drives below.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnRouterService.class),
				vpn.get().onBind(new Intent(app, VpnRouterService.class)));

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Finds this package's MAIN/LAUNCHER Activity; the first match is opened, and get(0)
		// throws when the manifest declares none.
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
		launch.setClassName(app, found.get(0).activityInfo.name);
		Activity screen = open(launch);
		Map<String, Activity> opened = new HashMap<String, Activity>();

		// the host's part: start what the app asks for, until it asks for nothing more
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Each pass moves the main looper and real time on by 100 ms, then takes at most one
			// started Activity and one started service off their queues.
			idle(100);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& app.getPackageName().equals(next.getComponent().getPackageName())) {
				Activity shown = opened.get(next.getComponent().getClassName());
				// A screen already opened and asked for again with REORDER_TO_FRONT becomes
				// current with no new instance and no new deadline; otherwise a fresh instance is
				// built and replaces the map entry.
				if (shown != null && (next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
					screen = shown; // brought to the front, not made again
					continue;
				}
				screen = open(next);
				opened.put(next.getComponent().getClassName(), screen);
				end = System.currentTimeMillis() + 5000; // let its first work (the promotion check) answer
			} else if (next != null) { // a system screen: the VPN consent, given
				System.out.println("== consent given: " + next);
				// The result goes to the current screen; every outside intent, not only consent,
				// gets RESULT_OK with no data.
				shadowOf(screen).receiveResult(next, Activity.RESULT_OK, null);
			}
			Intent service = shadowOf(app).getNextStartedService();
			// Only starts of VpnRouterService are run, always on the instance bound above and with
			// start id 1; other started services are dropped.
			if (service != null && VpnRouterService.class.getName().equals(service.getComponent().getClassName()))
				vpn.startCommand(0, 1);
		}

		System.out.println("== screen: " + screen.getClass().getName());
		printTexts(screen.getWindow().getDecorView());
		View decor = screen.getWindow().getDecorView();
		settle(decor);
		// Popups live in their own windows rather than under the decor view, so the window
		// manager's views are scanned for shown ones whose class name ends in PopupDecorView.
		ShadowWindowManagerImpl windows = Shadow.extract(screen.getSystemService(Context.WINDOW_SERVICE));
		for (View window : windows.getViews()) {
			if (window.getClass().getName().endsWith("PopupDecorView") && window.isShown()) {
				System.out.println("== popup over it:");
				printTexts(window);
			}
		}
		// At xhdpi one dp is 2 px, so a decor filling the 360x640 dp screen gives a 720x1280
		// bitmap.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		File png = new File("target/screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + png.getAbsolutePath());
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		System.out.println("== start: " + intent);
		Activity a = Robolectric.buildActivity(c, intent).setup().windowFocusChanged(true).get();
		idle(100);
		return a;
	}

	private static void idle(long ms) {
		// The looper clock and real time advance together, so background threads such as network
		// replies get time to post work that the next idle runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A still picture: each running view animation is ended where it would come to rest. */
	private static void settle(View v) {
		v.clearAnimation();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				settle(((ViewGroup) v).getChildAt(i));
	}

	/** True when a later sibling with an opaque background fills the parent over child i. */
	private static boolean covered(ViewGroup g, int i) {
		// Later siblings draw on top; one hides child i when it is shown, has an OPAQUE background
		// and spans from at or before the parent's top-left to at least its width and height.
		for (int j = i + 1; j < g.getChildCount(); j++) {
			View o = g.getChildAt(j);
			if (o.isShown() && o.getBackground() != null && o.getBackground().getOpacity() == android.graphics.PixelFormat.OPAQUE
					&& o.getLeft() <= 0 && o.getTop() <= 0 && o.getRight() >= g.getWidth() && o.getBottom() >= g.getHeight())
				return true;
		}
		return false;
	}

	/** Prints the text of each shown TextView (buttons included), the menus' hidden panels left out. */
	private static void printTexts(View v) {
		// isShown is false when this view or an ancestor is not VISIBLE, so a hidden subtree is
		// skipped whole.
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0)
				System.out.println("  " + t.toString().trim());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				if (!covered(g, i))
					printTexts(g.getChildAt(i));
		}
	}
}
