/*
 * Shared setup for the traffic tests. connectVpn creates a VpnRouterService, turns its onBind
 * binder into an IAdsVpnService and writes it into MainActivity's static vpnService field;
 * disconnectVpn clears that field and the database helper. SmsDevice is a shadow of SmsManager
 * that keeps any text as one part. SmsInbox is a content provider on authority "sms" holding an
 * in-memory inbox table, which tests fill with receive and the check reads through query.
 */
package com.syrarex.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.SmsManager;

import com.aidl.IAdsVpnService;
import com.entity.DatabaseHelper;
import com.syrarex.MainActivity;
import com.syrarex.VpnRouterService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Test support of the traffic area: hands the real VpnRouterService binder to MainActivity as its
 * service connection does; the SMS device (SmsDevice, named in robolectric.properties) and an SMS
 * inbox provider (content://sms/inbox) that the check reads.
 */
public final class TrafficTestSupport {

	private TrafficTestSupport() {
	}

	/**
	 * Each call builds a new service, so the binder returned here and the one MainActivity sees
	 * are the same object.
	 */
	public static IAdsVpnService connectVpn() throws Exception {
		DatabaseHelper.destoryInstance(); // one an earlier test left open is that test's database
		VpnRouterService service = Robolectric.buildService(VpnRouterService.class).create().get();
		IAdsVpnService vpn = IAdsVpnService.Stub.asInterface(service.onBind(new Intent()));
		setVpn(vpn);
		return vpn;
	}

	public static void disconnectVpn() throws Exception {
		setVpn(null);
		DatabaseHelper.destoryInstance();
	}

	/**
	 * Reflection on MainActivity's private static field; null leaves MainActivity without a
	 * service.
	 */
	private static void setVpn(IAdsVpnService vpn) throws Exception {
		Field f = MainActivity.class.getDeclaredField("vpnService");
		f.setAccessible(true);
		f.set(null, vpn);
	}

	/** Robolectric's SMS manager without a telephony service: one part per short text. */
	@Implements(SmsManager.class)
	public static class SmsDevice extends ShadowSmsManager {
		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			ArrayList<String> parts = new ArrayList<String>();
			parts.add(text);
			return parts;
		}
	}

	/** Installs the inbox; returns it so a test can add the operator's reply. */
	public static SmsInbox installInbox() {
		return Robolectric.setupContentProvider(SmsInbox.class, "sms");
	}

	public static class SmsInbox extends QueryProvider {
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			// SQLiteDatabase.create(null) opens an in-memory database, so the inbox starts empty
			// each time the provider is set up.
			mDb = SQLiteDatabase.create(null);
			mDb.execSQL("CREATE TABLE inbox (address TEXT, date INTEGER, body TEXT)");
			return true;
		}

		/**
		 * Each reply is stamped with the current time, so a check ordering by date sees the newest
		 * last or first as it asks.
		 */
		public void receive(String address, String body) {
			ContentValues v = new ContentValues();
			v.put("address", address);
			v.put("date", System.currentTimeMillis());
			v.put("body", body);
			mDb.insert("inbox", null, v);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The uri is not looked at: every query reads the inbox table with the caller's
			// projection, selection, arguments and order.
			return mDb.query("inbox", projection, selection, args, null, null, order);
		}

	}

	/** A provider that only answers queries. */
	public abstract static class QueryProvider extends ContentProvider {
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
