/*
 * Formats byte counts in binary units with two decimals above bytes.
 */
package com.utils;

import java.text.DecimalFormat;

/**
 * Number formatting.
 */
public class MulUtil {

	/** A byte count as text: "512B", "1.50KB", "2.00MB", "1.00GB". */
	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		// For example, 1023 gives "1023B" and 1536 gives "1.50KB". The long literals keep the GB
		// threshold from overflowing int.
		if (size < 1024)
			return size + "B";
		if (size < 1024L * 1024)
			return df.format(size / 1024.0) + "KB";
		if (size < 1024L * 1024 * 1024)
			return df.format(size / (1024.0 * 1024)) + "MB";
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}
}
