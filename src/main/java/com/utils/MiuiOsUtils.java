/*
 * Reads a system property by reflection on the hidden SystemProperties class; any reflection
 * failure is treated as not MIUI.
 */
package com.utils;

import java.lang.reflect.Method;

/**
 * Tells a MIUI (Xiaomi) system apart.
 */
public class MiuiOsUtils {

	/** Whether the system names a MIUI version (ro.miui.ui.version.name). */
	public static boolean isMiuiSystem() {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			// An unset property returns the given default, which the next line treats as absent.
			String name = (String) get.invoke(null, "ro.miui.ui.version.name", "");
			return name != null && !name.isEmpty();
		} catch (Exception e) {
			return false;
		}
	}
}
