/*
 * Maps APPINFOS columns to the zero-based indexes that a cursor from "select *" uses, so readers
 * can call getString or getBlob by position. The numbers hold only while the CREATE TABLE column
 * order in DatabaseHelper stays the same.
 */
package com.entity;

/**
 * Column positions of "select * from APPINFOS" (see DatabaseHelper for the table).
 */
public class ColumnHelper {

	public static final int APPINFOS_ID = 0;
	public static final int APPINFOS_W_ENABLE = 1;
	public static final int APPINFOS_M_ENABLE = 2;
	public static final int APPINFOS_WDAY = 3;
	public static final int APPINFOS_WWEEK = 4;
	public static final int APPINFOS_WMONTH = 5;
	public static final int APPINFOS_MDAY = 6;
	public static final int APPINFOS_MWEEK = 7;
	public static final int APPINFOS_T_ENABLE = 8;
	public static final int APPINFOS_TYPE = 9;
	public static final int APPINFOS_MMONTH = 10;
	public static final int APPINFOS_UID_TX = 11;
	public static final int APPINFOS_UID_RX = 12;
	public static final int APPINFOS_APPNAME = 13;
	public static final int APPINFOS_APPPACGENAME = 14;
	public static final int APPINFOS_SWITCH_STATUS = 15;
	/**
	 * Last column, the icon BLOB. That makes 17 columns in all, indexed 0 to 16.
	 */
	public static final int APPINFOS_APPICON = 16;
}
