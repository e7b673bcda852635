// Stand-in for the trinea common-utils package helper (cn.trinea.android.common.util.PackageUtils): silent install
// through the "pm install -r" shell command run as root; returns one of the codes below.
// Members as the app calls them.
package cn.trinea.android.common.util;

import java.io.File;

import android.content.Context;

public class PackageUtils {
	public static final int INSTALL_SUCCEEDED = 1;
	public static final int INSTALL_FAILED_INVALID_URI = -3;
	public static final int INSTALL_FAILED_OTHER = -1000000;

	public static int installSilent(Context context, String filePath) {
		if (filePath == null || filePath.length() == 0) {
			return INSTALL_FAILED_INVALID_URI;
		}
		File file = new File(filePath);
		if (file.length() <= 0 || !file.isFile()) {
			return INSTALL_FAILED_INVALID_URI;
		}
		String command = "LD_LIBRARY_PATH=/vendor/lib:/system/lib pm install -r " + filePath.replace(" ", "\\ ");
		ShellUtils.CommandResult result = ShellUtils.execCommand(command, true, true);
		if (result.successMsg != null && result.successMsg.toLowerCase().contains("success")) {
			return INSTALL_SUCCEEDED;
		}
		return INSTALL_FAILED_OTHER;
	}
}
