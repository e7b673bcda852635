/*
 * getFileFromUrl blocks for the whole download, reading 8 KB chunks into a byte array while it
 * updates the NetWorkSpeedInfo. hadFinishedBytes grows with each chunk, speed is set once per 250
 * ms window, and totalBytes is made equal to the bytes read when the download ends, whether it
 * succeeded or not. It also stores the delay to the first byte in a static field, which
 * getIntervalTime returns for the latest download.
 */
package com.syrarex.customview;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file into memory for the speed test, writing its progress and speed into a
 * NetWorkSpeedInfo. A failed download sends the "发送网络异常广播" broadcast.
 */
public class ReadFile {

	public static final String ACTION_NETWORK_ERROR = "发送网络异常广播";
	private static final int TIMEOUT = 10000;
	/** How often the speed is measured, in ms. */
	private static final long SAMPLE_TIME = 250;

	/** Time from the request to the first byte of the last download, in ms. */
	private static volatile long sIntervalTime = 0;

	public long getIntervalTime() {
		return sIntervalTime;
	}

	public static byte[] getFileFromUrl(Context context, String url, NetWorkSpeedInfo info) {
		info.hadFinishedBytes = 0;
		info.speed = 0;
		// Unknown until the reply says it; kept above what has been read.
		info.totalBytes = Long.MAX_VALUE;
		HttpURLConnection conn = null;
		try {
			long begin = System.currentTimeMillis();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			InputStream in = conn.getInputStream();
			// getContentLength returns -1 when the server sends no length, which leaves totalBytes
			// at Long.MAX_VALUE.
			long length = conn.getContentLength();
			if (length > 0) {
				info.totalBytes = length;
			}
			// Pre-sizing to the declared length avoids regrowing the buffer; otherwise it starts
			// at 8192 bytes.
			ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? (int) length : 8192);
			byte[] buffer = new byte[8192];
			int n;
			boolean first = true;
			long firstByte = 0;
			long sampleStart = System.currentTimeMillis();
			long sampleBytes = 0;
			while ((n = in.read(buffer)) != -1) {
				long now = System.currentTimeMillis();
				if (first) {
					// Counted from before openConnection, so it includes the connect and the
					// server's response time.
					sIntervalTime = now - begin;
					firstByte = now;
					first = false;
				}
				out.write(buffer, 0, n);
				sampleBytes += n;
				if (now - sampleStart >= SAMPLE_TIME) {
					// The window's bytes scaled to a per-second rate: 50000 bytes in 250 ms gives
					// 200000 B/s; the counters then restart for the next window.
					info.speed = sampleBytes * 1000 / (now - sampleStart);
					sampleStart = now;
					sampleBytes = 0;
				}
				info.hadFinishedBytes += n;
			}
			in.close();
			// Math.max(1, ...) avoids dividing by zero: 20000 bytes in 0 ms counts as 20000000
			// B/s.
			if (info.speed == 0) {
				// The whole file came within one sample: its mean speed.
				info.speed = info.hadFinishedBytes * 1000
						/ Math.max(1, System.currentTimeMillis() - firstByte);
			}
			// The watcher ends the test when both counts are equal.
			info.totalBytes = info.hadFinishedBytes;
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			// Equal counts end the watcher after a failure too, and the broadcast then reports the
			// error.
			info.totalBytes = info.hadFinishedBytes;
			context.sendBroadcast(new Intent(ACTION_NETWORK_ERROR));
			return null;
		} finally {
			if (conn != null) {
				// Releases the connection on success and on failure alike.
				conn.disconnect();
			}
		}
	}
}
