/*
 * Robolectric tests of the DatabaseHelper singleton reached through db(), released after each test
 * so the next call opens it afresh. They cover empty results from exeScalar and exeScalarsT, the
 * seeded NETCTRL row, the defaults an APPINFOS row gets when inserted with only name, package and
 * _id, the positions ColumnHelper maps, update and delete, and that PROTECTED keeps the first row
 * for an _id.
 */
package com.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The schema and the query rules DatabaseHelper's callers rest on. */
@RunWith(RobolectricTestRunner.class)
public class SharedDatabaseHelperTest {

	private DatabaseHelper db() {
		return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		// Releasing the singleton after each test keeps one test's open instance from being reused
		// by the next.
		DatabaseHelper.destoryInstance();
	}

	@Test
	public void exeScalarOnNoRowIsEmptyAndNetctrlHasItsSeededRow() {
		// WelcomeActivity calls isEmpty()/equals() on the result for an unknown package
		assertEquals("", db().exeScalar("select _id from APPINFOS where APPPACAGENAME = ?",
				new String[] { "com.example.none" }));
		// No matching row gives an empty string from exeScalar but null from exeScalarsT.
		assertNull(db().exeScalarsT(1, "select * from APPINFOS where APPPACAGENAME=?", "x"));
		// The traffic screens parse these without a null check
		assertEquals(0L, Long.parseLong(db().exeScalar("select MAX_TRAFFIC from NETCTRL")));
		assertEquals(1, Integer.parseInt(db().exeScalar("select ACCOUNT_DAY from NETCTRL")));
		assertEquals("23:00", db().exeScalar("select START_TIME from NETCTRL"));
		assertEquals("07:30", db().exeScalar("select END_TIME from NETCTRL"));
		assertEquals("1", db().exeScalar("select WIFI_FLAG from NETCTRL"));
		assertEquals(1, db().getCount("NETCTRL"));
	}

	@Test
	public void appRowAsWelcomeInsertsItHasNoNullColumnAndFixedPositions() {
		ContentValues values = new ContentValues();
		values.put("APPNAME", "Browser");
		values.put("APPPACAGENAME", "com.example.browser");
		values.put("_id", 10050);
		db().insert("APPINFOS", values);

		// The row is found with T_ENABLE 0 although the insert never set it, so the table supplies
		// that default; all 16 columns must come back non-null.
		List<String[]> rows = db().exeScalars(16, "select * from APPINFOS where T_ENABLE=?", "0");
		assertEquals(1, rows.size());
		String[] row = rows.get(0);
		for (int i = 0; i < 16; i++)
			assertNotNull("column " + i, row[i]);
		assertEquals("10050", row[0]);
		assertEquals("1", row[1]); // wifi allowed
		assertEquals("1", row[2]); // mobile allowed
		assertEquals(0L, Long.parseLong(row[10]));
		assertEquals("Browser", row[13]);
		assertEquals("com.example.browser", row[14]);

		// MainActivity.queryAppInfo reads through ColumnHelper
		Cursor c = db().Query2(16, "select * from APPINFOS where TYPE=3 OR TYPE=0 order by _id desc");
		c.moveToFirst();
		assertEquals("com.example.browser", c.getString(ColumnHelper.APPINFOS_APPPACGENAME));
		assertEquals("Browser", c.getString(ColumnHelper.APPINFOS_APPNAME));
		assertEquals(0L, c.getLong(ColumnHelper.APPINFOS_UID_TX));
		// The icon blob defaults to an empty array rather than null.
		assertArrayEquals(new byte[0], c.getBlob(ColumnHelper.APPINFOS_APPICON));
		c.close();

		// update by package, delete by lower-case table name (TrafficFirewallActivity)
		values = new ContentValues();
		values.put("_id", 10051);
		db().update("APPINFOS", values, "APPPACAGENAME=?", "com.example.browser");
		assertEquals("10051", db().exeScalar("select _id from APPINFOS where APPPACAGENAME=?",
				"com.example.browser"));
		// Destroying twice in a row must not throw, and db() afterwards reopens an instance that
		// still holds the updated row.
		DatabaseHelper.destoryInstance();
		DatabaseHelper.destoryInstance(); // twice is harmless
		// SQLite matches table names regardless of case, so the lower-case name still finds the
		// row.
		db().delete("appinfos", "_id=?", "10051");
		assertEquals(0, db().getCount("APPINFOS"));
	}

	@Test
	public void protectedKeepsOneRowPerUid() {
		// WelcomeActivity may insert a package as conflicting then as protected: the first stays
		ContentValues v = new ContentValues();
		v.put("_id", 10060);
		v.put("P_ENABLE", 0);
		db().insert("PROTECTED", v);
		v.put("P_ENABLE", 1);
		db().insert("PROTECTED", v);
		// The duplicate insert leaves P_ENABLE at 0 and the count at one, so it neither replaces
		// nor adds a row.
		assertEquals("0", db().exeScalar("select P_ENABLE from PROTECTED where _id=?", "10060"));
		assertEquals(1, db().getCount("PROTECTED"));
	}
}
