// Stand-in for the trinea common-utils time helper (cn.trinea.android.common.util.TimeUtils): the current time.
// Members as the app calls them.
package cn.trinea.android.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	public static long getCurrentTimeInLong() {
		return System.currentTimeMillis();
	}

	/** The current time as "yyyy-MM-dd HH:mm:ss". */
	public static String getCurrentTimeInString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
	}
}
