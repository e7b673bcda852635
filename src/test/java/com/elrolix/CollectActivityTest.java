/*
 * Robolectric tests of CollectActivity's log collection and upload, run only after StubServerReady
 * reports the upload server ready. Uploads are detected by comparing the newest file in
 * target/stub-uploads before and after an action. One test taps the collect button and checks the
 * uploaded device lines, one fires the upload timer directly, and one checks the mode the root
 * shell's chmod leaves on the helper script. The static AdsPuc.appInfo.s_isRoot is shared by all
 * tests in the JVM, so each test sets or clears it itself.
 */
package com.elrolix;

import static com.syrarex.StubServerReady.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.extdata.AdsPuc;
import com.syrarex.R;
import com.syrarex.StubServerReady;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Objects;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollectActivityTest {

	@BeforeClass
	public static void server() {
		StubServerReady.await();
	}

	/** The newest log the server stand-in stored from a /g.ashx upload. */
	private static File newestUpload() {
		// Files are compared by name, so the newest is the greatest name in string order; this
		// holds only if later uploads get names that sort higher. A missing or empty folder gives
		// null.
		File[] logs = new File("target/stub-uploads").listFiles();
		File newest = null;
		if (logs != null)
			for (File f : logs)
				if (newest == null || f.getName().compareTo(newest.getName()) > 0)
					newest = f;
		return newest;
	}

	@Test
	public void collectsTheLogAndUploadsIt() throws Exception {
		// Cleared first because the flag is static and an earlier test may have left it set.
		AdsPuc.appInfo.s_isRoot = false;
		CollectActivity collect = Robolectric.buildActivity(CollectActivity.class).setup().get();
		assertEquals("ADSafe开启成功", ((TextView) collect.findViewById(R.id.succ_text)).getText().toString());
		assertTrue(new String(Files.readAllBytes(new File(collect.m_strDataPath + "/log/log.txt").toPath()),
				StandardCharsets.UTF_8).contains("maincreate"));
		File before = newestUpload();

		View button = collect.findViewById(R.id.start_collect);
		button.performClick();
		// The button stays unclickable while a collection runs; its becoming clickable again is
		// the sign that the upload has finished.
		assertFalse(button.isClickable()); // collecting
		idleUntil("the upload to end the collection", () -> button.isClickable());

		File upload = newestUpload();
		assertTrue(upload != null && !upload.equals(before));
		String log = new String(Files.readAllBytes(upload.toPath()));
		assertTrue(log, log.contains("\r\n" + Build.MODEL + "\r\n" + Build.VERSION.RELEASE + "\r\n1.0\r\n"));
	}

	@Test
	public void timerEndsACollectionWhoseLogcatNeverStartedAndUploads() {
		CollectActivity collect = Robolectric.buildActivity(CollectActivity.class).setup().get();
		File before = newestUpload();
		collect.new PostData().new Timeout(0).start(); // fires at once; logcat was never started
		// Success here is only that a newer upload file appears; its content is not checked.
		idleUntil("the timer's upload", () -> !Objects.equals(before, newestUpload()));
	}

	@Test
	public void rootedStartLeavesTheHelperWritableByItsOwnerOnly() throws Exception {
		File custom = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "custom");
		custom.mkdirs();
		new File(custom, "rcheck.ads").createNewFile();
		// Both files must exist before setup, since the activity looks for them when it starts.
		Path helper = Files.write(new File(custom, "single_proc_instance").toPath(), "#!/bin/sh\n".getBytes());
		Robolectric.buildActivity(CollectActivity.class).setup();
		// Cleared right after setup so later tests in the same JVM do not inherit a rooted state
		// the start may have set.
		AdsPuc.appInfo.s_isRoot = false;
		// The chmod runs off the test thread, so the test idles until the file turns executable
		// and only then reads its mode; neither group nor others may keep write permission.
		idleUntil("the root shell's chmod", () -> helper.toFile().canExecute());
		Set<PosixFilePermission> mode = Files.getPosixFilePermissions(helper);
		assertFalse(mode.toString(), mode.contains(PosixFilePermission.OTHERS_WRITE));
		assertFalse(mode.toString(), mode.contains(PosixFilePermission.GROUP_WRITE));
	}
}
