/*
 * Gives the current local time as text, year-month-day then 24-hour hours:minutes:seconds, with a
 * new formatter on each call.
 */
package com.extdata;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small shared functions of the root-tool screens.
 */
public class PubFun {

	/** The current time as text, for log lines. */
	@SuppressLint("SimpleDateFormat")
	public static String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
