/*
 * Keeps one lazily built helper for the whole process. getInstance creates it against the
 * application context, and destoryInstance closes it so the next getInstance opens a fresh one.
 * onCreate builds the three tables and seeds the single NETCTRL row with id 1, so later settings
 * updates have a row to change. The query helpers open the readable database on every call, bind
 * arguments through filterWhereArgs and close their cursors before returning.
 */
package com.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.extdata.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's main database. One shared instance, released by destoryInstance after each use.
 * <ul>
 * <li>APPINFOS: one row per app uid; "select *" gives the columns in ColumnHelper's order:
 * _id (uid), W_ENABLE / M_ENABLE ("1" = may use wifi / mobile data), WDAY, WWEEK, WMONTH, MDAY,
 * MWEEK (bytes used on wifi / mobile), T_ENABLE ("1" = whitelisted), TYPE, MMONTH, UID_TX, UID_RX,
 * APPNAME, APPPACAGENAME, SWITCH_STATUS, APPICON. Every column has a default, so no read is null.</li>
 * <li>PROTECTED: _id (uid), P_ENABLE (0 conflicting app, 1 protected by default, 2 com.android*).</li>
 * <li>NETCTRL: one row of traffic settings.</li>
 * </ul>
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "ads.db";
	private static final int DB_VERSION = 1;

	/**
	 * Guarded by the class lock through the two synchronized statics. It is null between
	 * destoryInstance and the next getInstance.
	 */
	private static DatabaseHelper instance = null;

	private DatabaseHelper(Context context) {
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		return instance;
	}

	public static synchronized void destoryInstance() {
		if (instance != null) {
			// Closes any open database. A caller still holding the old helper reopens it on its
			// next get…Database call.
			instance.close();
			instance = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS APPINFOS (_id INTEGER PRIMARY KEY,"
				+ " W_ENABLE TEXT DEFAULT '1', M_ENABLE TEXT DEFAULT '1',"
				+ " WDAY TEXT DEFAULT '0', WWEEK TEXT DEFAULT '0', WMONTH TEXT DEFAULT '0',"
				+ " MDAY TEXT DEFAULT '0', MWEEK TEXT DEFAULT '0', T_ENABLE TEXT DEFAULT '0',"
				+ " TYPE INTEGER DEFAULT 0, MMONTH TEXT DEFAULT '0',"
				+ " UID_TX INTEGER DEFAULT 0, UID_RX INTEGER DEFAULT 0,"
				+ " APPNAME TEXT DEFAULT '', APPPACAGENAME TEXT DEFAULT '',"
				+ " SWITCH_STATUS INTEGER DEFAULT 0, APPICON BLOB DEFAULT X'')");
		db.execSQL("CREATE TABLE IF NOT EXISTS PROTECTED (_id INTEGER PRIMARY KEY,"
				+ " P_ENABLE INTEGER DEFAULT 1)");
		db.execSQL("CREATE TABLE IF NOT EXISTS NETCTRL (_id INTEGER PRIMARY KEY,"
				+ " MAX_TRAFFIC TEXT DEFAULT '0', ACCOUNT_DAY TEXT DEFAULT '1',"
				+ " THRESHOLD_FLAG TEXT DEFAULT '0', THRESHOLD_VALUE TEXT DEFAULT '0',"
				+ " WIFI_FLAG TEXT DEFAULT '1', MOBILE_FLAG TEXT DEFAULT '1',"
				+ " START_TIME TEXT DEFAULT '23:00', END_TIME TEXT DEFAULT '07:30',"
				+ " TIME_FLAG TEXT DEFAULT '0')");
		// Only _id is set, so every other NETCTRL column takes its DEFAULT, for example START_TIME
		// '23:00' and ACCOUNT_DAY '1'.
		ContentValues row = new ContentValues();
		row.put("_id", 1);
		db.insert("NETCTRL", null, row);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The first column of the first row, or "" when there is no row. */
	public String exeScalar(String sql, String... args) {
		Cursor c = null;
		// getReadableDatabase can throw as well. SQLiteException is an SQLException, so a failure
		// to open is logged and gives "" just like an empty result.
		try {
			c = getReadableDatabase().rawQuery(sql, filterWhereArgs(args));
			// A SQL NULL in the first column also gives "", so callers cannot tell it apart from
			// no row.
			if (c.moveToFirst() && !c.isNull(0))
				return c.getString(0);
		} catch (SQLException e) {
			Helper.PrintLog("exeScalar SQLException : " + e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		return "";
	}

	/** Rows of the first cols columns, as text; an empty list when there is none. */
	public List<String[]> exeScalars(int cols, String sql, String... args) {
		return exeScalars(getReadableDatabase(), cols, sql, args);
	}

	/** The same on a given database; null when db is null. */
	public List<String[]> exeScalars(SQLiteDatabase db, int cols, String sql, String... args) {
		if (db == null)
			return null;
		List<String[]> rows = new ArrayList<String[]>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, filterWhereArgs(args));
			// Each row gets exactly cols slots. With cols 3 and a two-column query, row[2] stays
			// null, and SQL NULL values also come back as null.
			while (c.moveToNext()) {
				String[] row = new String[cols];
				for (int i = 0; i < cols && i < c.getColumnCount(); i++) {
					row[i] = c.getString(i);
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			Helper.PrintLog("exeScalars SQLException : " + e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		// After a caught SQLException this holds the rows read before the error, which may be
		// none.
		return rows;
	}

	/** The first row of cols columns, or null when there is none. */
	public String[] exeScalarsT(int cols, String sql, String... args) {
		List<String[]> rows = exeScalars(cols, sql, args);
		// An empty list gives null whether it came from no rows or from a logged error, so callers
		// must check for null.
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** A cursor over the query, for the caller to walk and close. */
	public Cursor Query2(int cols, String sql) {
		// Arguments are not bound here, so sql must be complete as given.
		return getReadableDatabase().rawQuery(sql, null);
	}

	public int getCount(String table) {
		Cursor c = getReadableDatabase().rawQuery("select count(*) from " + table, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public long insert(String table, ContentValues values) {
		// Returns the new rowid, or -1 when SQLiteDatabase.insert fails, which logs the failure
		// instead of throwing.
		return getWritableDatabase().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String where, String... args) {
		// Returns the number of rows changed. A null where updates every row of the table.
		return getWritableDatabase().update(table, values, where, filterWhereArgs(args));
	}

	public int delete(String table, String where, String... args) {
		// Returns the number of rows removed. A null where deletes every row.
		return getWritableDatabase().delete(table, where, filterWhereArgs(args));
	}

	/** Whether db holds a table of that name. */
	public static boolean tableIsExist(SQLiteDatabase db, String tableName) {
		if (db == null || tableName == null || tableName.isEmpty())
			return false;
		Cursor c = null;
		try {
			c = db.rawQuery("select count(*) from sqlite_master where type='table' and name=?",
					new String[] { tableName });
			return c.moveToFirst() && c.getInt(0) > 0;
		} catch (SQLException e) {
			Helper.PrintLog("tableIsExist SQLException : " + e.getMessage());
			return false;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/** Bind arguments with every null made "". */
	private static String[] filterWhereArgs(String[] args) {
		if (args == null)
			return null;
		// Copies rather than editing in place, so the caller's varargs array keeps its nulls. A
		// null array stays null, which means no bind arguments.
		String[] out = new String[args.length];
		for (int i = 0; i < args.length; i++)
			out[i] = args[i] == null ? "" : args[i];
		return out;
	}
}
