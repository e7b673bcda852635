/*
 * Keeps the history of recharged numbers behind one lazily built helper for the whole process.
 * getInstance creates it against the application context, and destoryInstance closes and drops it.
 * The query methods open the readable database on every call and close their cursors in finally.
 * Unlike DatabaseHelper, they pass bind arguments straight through and catch no SQLException, so
 * errors reach the caller.
 */
package com.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The recharge history database: table RECENT(phone_num, name, location), the numbers recharged
 * before, in that column order. One shared instance, released by destoryInstance after each use.
 */
public class RechargeHistoryDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "recharge_history.db";
	private static final int DB_VERSION = 1;

	private static RechargeHistoryDBHelper instance = null;

	private RechargeHistoryDBHelper(Context context) {
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	public static synchronized RechargeHistoryDBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new RechargeHistoryDBHelper(context);
		}
		return instance;
	}

	public static synchronized void destoryInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// There is no key or UNIQUE constraint, so the same number inserted twice is stored as two
		// rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS RECENT (phone_num TEXT, name TEXT, location TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Rows of the first cols columns, as text; an empty list when there is none. */
	public List<String[]> exeScalars(int cols, String sql, String... args) {
		List<String[]> rows = new ArrayList<String[]>();
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				String[] row = new String[cols];
				// When cols is larger than the query's column count, the extra slots stay null.
				for (int i = 0; i < cols && i < c.getColumnCount(); i++) {
					row[i] = c.getString(i);
				}
				rows.add(row);
			}
		} finally {
			c.close();
		}
		return rows;
	}

	/** The first column of the first row, or "" when there is no row. */
	public String exeScalar(String sql, String[] args) {
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			// A SQL NULL in the first column gives "" as well.
			return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	public long insert(String table, ContentValues values) {
		// Returns the new rowid, or -1 when the insert fails.
		return getWritableDatabase().insert(table, null, values);
	}

	public int delete(String table, String where, String... args) {
		// Returns the number of rows removed. A null where empties the table.
		return getWritableDatabase().delete(table, where, args);
	}
}
