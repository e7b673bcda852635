/*
 * Gives the root-tool screens the app's data-folder path, read at creation, and a short Toast
 * helper.
 */
package com.elrolix;

import java.io.File;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Base of the root-tool screens: the app's data folder and a short message to the user.
 */
public class RoomActivity extends Activity {
	/** The app's data folder, set before the screen builds its views. */
	protected String m_strDataPath = "/data/data/com.syrarex";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The parent of the files folder is the app's own data folder, so the path follows the
		// actual install rather than the default string.
		File dataDir = getFilesDir().getParentFile();
		if (dataDir != null) {
			m_strDataPath = dataDir.getPath();
		}
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
