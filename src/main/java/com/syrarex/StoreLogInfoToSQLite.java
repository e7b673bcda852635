/*
 * Runs off the main thread. doInBackground creates the directory, database and table if needed,
 * inserts the row with UID 0, then raises the block counter. onPostExecute then sends empty
 * message 1 to the main screen's handler on the UI thread. Any failure is logged and swallowed, so
 * that message is sent even when nothing was stored. addBlockCount is static synchronized, so two
 * tasks cannot read the same count and both write it plus one.
 */
package com.syrarex;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.extdata.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stores one interception that the packet engine reported (main screen handler 0) as a row of
 * INTERCEPTION in Intercept.db, where the log panel and the log screen read it, and adds one to
 * the total in log/blockCount.txt. Columns: _id, UID, TSTAMP ("yyyy-MM-dd-HH-mm-ss", the readers
 * show parts 3 and 4), TYPE ("1" stolen traffic, "2" ad blocked, "3" silent install, from the
 * title), CONTENT (the ad), LINK.
 */
public class StoreLogInfoToSQLite extends AsyncTask<Void, Void, Void> {

	static final String DB_PATH = "/data/data/com.syrarex/databases/Intercept.db";

	private final String mLink;
	private final String mTitle;
	private final long mTimestamp;
	private final String mAds;

	public StoreLogInfoToSQLite(String link, String title, long timestamp, String ads) {
		mLink = link;
		mTitle = title;
		mTimestamp = timestamp;
		mAds = ads;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// openOrCreateDatabase does not create missing parent directories, hence the mkdirs
			// first.
			new File(DB_PATH).getParentFile().mkdirs();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS INTERCEPTION (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " UID INTEGER, TSTAMP TEXT, TYPE TEXT, CONTENT TEXT, LINK TEXT)");
			ContentValues values = new ContentValues();
			values.put("UID", 0);
			// Locale.US keeps the digits ASCII whatever the device locale, so splitting on '-'
			// always yields year, month, day, hour, minute and second.
			values.put("TSTAMP", new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US)
					.format(new Date(mTimestamp)));
			values.put("TYPE", typeOf(mTitle));
			values.put("CONTENT", mAds);
			values.put("LINK", mLink);
			db.insert("INTERCEPTION", null, values);
			db.close();
			// Counted only after a successful insert, since an exception above skips this call.
			addBlockCount();
		} catch (Exception e) {
			Helper.PrintLog("StoreLogInfoToSQLite " + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (MainActivity.mainActivity != null) {
			MainActivity.mainActivity.handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Any title other than the two matched ones, including null, maps to type 2.
	 */
	private static String typeOf(String title) {
		if ("偷跑流量".equals(title)) {
			return "1";
		}
		if ("恶意安装".equals(title)) {
			return "3";
		}
		return "2";
	}

	private static synchronized void addBlockCount() throws Exception {
		File file = new File(Helper.m_strDataPath + "/log/blockCount.txt");
		int count = 0;
		if (file.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line = reader.readLine();
				// An empty file (readLine gives null) or non-numeric text leaves count at 0, so
				// the file is rewritten as 1.
				count = Integer.parseInt(line.trim());
			} catch (NumberFormatException | NullPointerException e) {
			}
		}
		file.getParentFile().mkdirs();
		// With append false the file always holds just the one number, replaced on each write.
		try (FileWriter writer = new FileWriter(file, false)) {
			writer.write(String.valueOf(count + 1));
		}
	}
}
