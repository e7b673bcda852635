/*
 * Robolectric tests of MainActivity's three tool buttons. Each tap downloads an APK into
 * m_strDataPath/apps on a background thread and then starts an install intent for it. The tests
 * check sizes and intents, that every connection uses https, that a partial file is completed,
 * that a missing file yields null, and that a busy or offline tap only shows a toast. started and
 * awaitDownloadRunning bridge the looper the test drives and the download threads.
 */
package com.elrolix;

import static com.syrarex.StubServerReady.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;

import com.syrarex.R;
import com.syrarex.StubServerReady;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityToolsTest {
	private static final String TOOLS = "http://downloads.example/softfile/";
	private MainActivity main;

	@BeforeClass
	public static void server() {
		StubServerReady.await();
	}

	@Before
	public void open() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Started activities, waiting until n have come (the installs start on the download threads). */
	private List<Intent> started(int n) {
		List<Intent> got = new ArrayList<Intent>();
		idleUntil(n + " installer intents", () -> {
			Intent i;
			while ((i = shadowOf(main).getNextStartedActivity()) != null)
				got.add(i);
			return got.size() >= n;
		});
		return got;
	}

	/** Waits (busy, so the download has no time to end) until its thread has set the screen's flag. */
	private void awaitDownloadRunning(String flag) throws Exception {
		// The flag is a private field read by reflection; after 5000 ms the loop gives up without
		// failing and leaves the next assertion to notice.
		Field f = MainActivity.class.getDeclaredField(flag);
		f.setAccessible(true);
		for (long end = System.currentTimeMillis() + 5000; !f.getBoolean(main) && System.currentTimeMillis() < end;)
			Thread.onSpinWait();
	}

	private static byte[] fetch(String name, int limit) throws Exception {
		try (InputStream in = new URL(TOOLS + name).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Each read asks only for what is left of limit. For example, with limit 300000 and
			// full 8192-byte reads, the 37th read asks for 300000 - 294912 = 5088 bytes. With
			// Integer.MAX_VALUE the loop reads to end of stream.
			while (out.size() < limit && (n = in.read(buf, 0, Math.min(buf.length, limit - out.size()))) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	@Test
	public void downloadsEachToolIntoDataFolderAndHandsItToTheInstaller() {
		assertEquals("1.0", ((android.widget.TextView) main.findViewById(R.id.main_tv_versions)).getText().toString());
		assertEquals(true, main.findViewById(R.id.btn_360).isShown()); // its own panel, com.syrarex's view not over it
		assertEquals(false, main.findViewById(R.id.main_view).isShown());
		int[] buttons = { R.id.btn_360, R.id.btn_baidu, R.id.btn_elves };
		String[][] tools = { { "PermRoot.apk", "1048576" }, { "baiduyijianroot.apk", "1572864" },
				{ "Rootjingling.apk", "2097152" } };
		final Set<String> schemes = ConcurrentHashMap.newKeySet(); // of each connection the app opens
		final ProxySelector system = ProxySelector.getDefault();
		// Records the scheme of every URI the JVM's URL connections ask about, then delegates to
		// the system selector, so the downloads themselves go out unchanged.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (uri.getScheme().startsWith("http"))
					schemes.add(uri.getScheme());
				return system.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			for (int t = 0; t < 3; t++) {
				main.findViewById(buttons[t]).performClick();
				// Waits for this tap's install intent before measuring the file, since the intent
				// is expected only once the download has ended.
				Intent install = started(1).get(0);
				File apk = new File(main.m_strDataPath + "/apps/" + tools[t][0]);
				assertEquals(tools[t][0], Long.parseLong(tools[t][1]), apk.length());
				assertEquals(Intent.ACTION_VIEW, install.getAction());
				assertEquals(Uri.fromFile(apk), install.getData());
				assertEquals("application/vnd.android.package-archive", install.getType());
			}
		} finally {
			// Restored in finally so that a failed assertion does not leave the recording selector
			// in place for later tests.
			ProxySelector.setDefault(system);
		}
		// Only https may have been seen; any http connection, or no connection at all, fails here.
		assertEquals(Collections.singleton("https"), schemes);
		// the menu button and the MENU key open the menu
		main.findViewById(R.id.menu_btn).performClick();
		assertEquals(MenuPopActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(MenuPopActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resumesAPartialDownloadFromWhereItStopped() throws Exception {
		// The whole file is fetched as the expected bytes, then its first 300000 bytes are written
		// where the app keeps it, so the tap must append exactly the rest.
		byte[] whole = fetch("Rootjingling.apk", Integer.MAX_VALUE);
		File apk = new File(main.m_strDataPath + "/apps/Rootjingling.apk");
		apk.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(fetch("Rootjingling.apk", 300000));
		}
		main.findViewById(R.id.btn_elves).performClick();
		started(1);
		assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void aFailedDownloadIsNotHandedToTheInstaller() {
		assertNull(main.downLoadFile("https://downloads.example/softfile/Missing.apk", "Missing.apk")); // 404
	}

	@Test
	public void refusesWithAMessageWhileADownloadRunsOrWithoutNetwork() throws Exception {
		main.findViewById(R.id.btn_baidu).performClick();
		// The second tap must land while the first download still runs, so the test spins on the
		// flag instead of idling the looper.
		awaitDownloadRunning("is_BaiduRootDownloading");
		main.findViewById(R.id.btn_baidu).performClick();
		assertEquals("正在下载，请稍候...", ShadowToast.getTextOfLatestToast());
		// Draining this one intent also lets the first download finish before the network is
		// removed.
		started(1); // only the first tap downloads

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the tap must fail at once: a toast, no file created and no
		// installer started.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.findViewById(R.id.btn_360).performClick();
		assertEquals("下载失败，请检查网络连接", ShadowToast.getTextOfLatestToast());
		assertEquals(false, new File(main.m_strDataPath + "/apps/PermRoot.apk").exists());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
