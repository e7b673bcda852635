package com.syrarex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test support for jobs that reach the server stand-in (stubs/server), which Maven starts
 * asynchronously before the tests: await() waits until its ports answer; idleUntil runs the main
 * looper (where the HTTP callbacks and layout
 * frames arrive) until a condition holds.
 */
public final class StubServerReady {

	/**
	 * Static, so once it is set, later awaits in the same JVM return at once; it is read and
	 * written under await's class lock.
	 */
	private static boolean up = false;

	private StubServerReady() {
	}

	public static synchronized void await() {
		long end = System.currentTimeMillis() + 90000;
		while (!up) {
			try (Socket s = new Socket()) {
				// Port 443 is tried before 80; a failure on either retries both after 250 ms until
				// 90 s have passed.
				s.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
				try (Socket s80 = new Socket()) {
					s80.connect(new InetSocketAddress("127.0.0.1", 80), 1000);
				}
				up = true;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					fail("server stand-in (stubs/server) does not answer on 127.0.0.1:80/443");
				sleep(250);
			}
		}
	}

	public static void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // runs layout frames too
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(20);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
