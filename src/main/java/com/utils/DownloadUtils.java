/*
 * A blocking HTTP GET straight into a file, which on Android has to run off the main thread.
 */
package com.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file to storage.
 */
public class DownloadUtils {

	/**
	 * Downloads url to name in dir under external storage and returns the file, or null when the
	 * download fails. An existing file is kept unless overwrite is true.
	 */
	public static File downLoadFile(String url, String name, String dir, boolean overwrite) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		// If the folder is missing and cannot be created, null is returned.
		if (!folder.exists() && !folder.mkdirs())
			return null;
		File file = new File(folder, name);
		// An existing file is returned as is, without checking its content or size.
		if (file.exists() && !overwrite)
			return file;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Any status other than 200, redirects included, returns null before the file is
			// opened.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			} finally {
				out.close();
				in.close();
			}
			return file;
		} catch (Exception e) {
			// Any failure deletes the file, so no partial download is left under the name.
			file.delete();
			return null;
		} finally {
			// The connection is released on every path, including the early returns.
			if (conn != null)
				conn.disconnect();
		}
	}
}
