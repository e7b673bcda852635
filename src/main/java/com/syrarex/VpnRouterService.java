/*
 * Keeps at most one tunnel at a time. startVpn and stopVpn guard mRunning under the service's
 * lock. The router thread polls the native engine with a 200 ms timeout, so it notices soon when
 * mRunning drops. stopVpn joins that thread before closing the descriptor it reads. Settings
 * arriving through the binder are kept in volatile fields that the thread reads without locking.
 * notifyState and reportBlocked are synchronized because a RemoteCallbackList allows only one
 * broadcast at a time.
 */
package com.syrarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.aidl.IAdsVpnService;
import com.aidl.IVpnStateCallback;
import com.entity.AdsTrafficStatistics;
import com.entity.DatabaseHelper;
import com.extdata.Helper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The ad-blocking VPN. A start brings the tunnel up (VpnService.Builder) and a thread hands its
 * packets to the native engine "VpnRouter". A bind (without the system's VpnService action) gives
 * the IAdsVpnService binder: filter and settings calls, per-app firewall rules kept in APPINFOS,
 * and the traffic calls, which AdsTrafficStatistics answers. Registered IVpnStateCallbacks are told
 * when the tunnel goes up or down (the "open_state" setting follows it) and, while the filter is
 * on, of each request the engine blocked.
 */
public class VpnRouterService extends VpnService {

	static {
		// Loaded once when the class loads, before nativeRoute can be called.
		System.loadLibrary("VpnRouter");
	}

	private static final String AD_DB_PATH = "/data/data/com.syrarex/databases/adIntercept.db";

	/**
	 * Waits up to timeoutMs for a packet of the tunnel fd and passes it on: 1; 2 blocked, with the
	 * request ("host/path", the host alone for a DNS query, NUL-ended) in request; 0 none, -1 failed.
	 */
	private static native int nativeRoute(int fd, int timeoutMs, byte[] request);

	/**
	 * RemoteCallbackList drops callbacks whose client process has died, so dead clients need no
	 * explicit unregister.
	 */
	private final RemoteCallbackList<IVpnStateCallback> mCallbacks = new RemoteCallbackList<IVpnStateCallback>();

	private ParcelFileDescriptor mInterface;
	private Thread mVpnThread;
	/**
	 * Changed only inside the locked sections of startVpn and stopVpn; volatile so the router
	 * thread and binder threads see the change at once.
	 */
	private volatile boolean mRunning = false;

	/**
	 * Read by the router thread for each blocked packet; changeFilter flips it without restarting
	 * the tunnel.
	 */
	private volatile boolean mFilterOn = true;
	private volatile boolean mBlockSilentInstall = true;
	/** Settings by updateConfig index: 1 notification, 2 floating window, 3 traffic manager. */
	private final boolean[] mConfig = { false, true, false, true };
	/** The screen-locked switch: on for all apps but those listed here. */
	private volatile boolean mAllLocked = true;
	private final Set<Integer> mUnlockedUids = new HashSet<Integer>();

	/** The traffic manager's lock-screen tip and rules follow the screen going off and on. */
	private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				AdsTrafficStatistics.singleTrafficStatistics().screenOff();
			} else {
				AdsTrafficStatistics.singleTrafficStatistics().screenOn();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// Registered for the service's whole life and unregistered in onDestroy; screen on and off
		// broadcasts reach only receivers registered in code.
		registerReceiver(mScreenReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startVpn();
		// START_STICKY asks the system to restart the service after it is killed, which calls
		// onStartCommand again and so startVpn.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The system binds with SERVICE_INTERFACE to manage the VPN and must get VpnService's own
		// binder; every other bind gets the IAdsVpnService binder.
		if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
			return super.onBind(intent);
		}
		return mBinder;
	}

	@Override
	public void onRevoke() {
		// Consent was withdrawn, for example because another VPN started, so the tunnel is shut
		// and clients are told.
		stopVpn();
		super.onRevoke();
	}

	@Override
	public void onDestroy() {
		stopVpn();
		unregisterReceiver(mScreenReceiver);
		mCallbacks.kill();
		super.onDestroy();
	}

	private synchronized void startVpn() {
		// A second start while running does nothing, so repeated start commands never open a
		// second tunnel.
		if (mRunning) {
			return;
		}
		Builder builder = new Builder();
		builder.setSession(getString(R.string.app_name));
		// A single private address with a /0 route sends all IPv4 traffic through the tunnel.
		builder.addAddress("10.8.0.2", 32);
		builder.addRoute("0.0.0.0", 0);
		builder.setMtu(1500);
		mInterface = builder.establish();
		if (mInterface == null) {
			// no consent (any more): the tunnel cannot come up
			Helper.PrintLog("VpnRouterService establish failed");
			notifyState(false);
			stopSelf();
			return;
		}
		// The raw fd is captured for the thread; stopVpn joins the thread before closing
		// mInterface, so the thread never reads a closed descriptor.
		final int fd = mInterface.getFd();
		mRunning = true;
		mVpnThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Buffer the engine writes a blocked request into; its 1280 bytes cap the
				// request's length.
				byte[] request = new byte[1280];
				int routed;
				// The 200 ms timeout bounds how long stopVpn's join waits; a negative result ends
				// the loop.
				while (mRunning && (routed = nativeRoute(fd, 200, request)) >= 0) {
					if (routed == 2 && mFilterOn) {
						// Decoded as ASCII and cut at the first NUL, so leftover bytes of a longer
						// earlier request are dropped.
						reportBlocked(new String(request, StandardCharsets.US_ASCII).split("\0")[0]);
					}
				}
				// mRunning is still true here only when the engine returned a failure; stopVpn
				// then runs on this thread, which is why it does not join itself.
				if (mRunning) {
					stopVpn();
				}
			}
		}, "VpnRouter");
		mVpnThread.start();
		notifyState(true);
	}

	private void stopVpn() {
		Thread thread;
		// Only the flag swap is locked; the join happens outside the lock because the router
		// thread may be waiting to enter the synchronized reportBlocked.
		synchronized (this) {
			if (!mRunning) {
				return;
			}
			mRunning = false;
			thread = mVpnThread;
			mVpnThread = null;
		}
		// When the router thread itself stops the VPN, joining itself would never return.
		if (thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
		try {
			mInterface.close();
		} catch (Exception e) {
		}
		mInterface = null;
		notifyState(false);
	}

	private synchronized void notifyState(boolean running) {
		// Stored before clients are called, so the setting already matches the state they are
		// told.
		Helper.WriteConfigBooleanData(this, "open_state", running);
		int n = mCallbacks.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				mCallbacks.getBroadcastItem(i).vpnStateChanged(running);
			} catch (RemoteException e) {
			}
		}
		mCallbacks.finishBroadcast();
	}

	/** Tells the callbacks of a blocked request, "host/path" or a DNS query's host, as an ad block. */
	private synchronized void reportBlocked(String request) {
		String host = request.split("/")[0];
		String link = request.equals(host) ? host : "http://" + request;
		int n = mCallbacks.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				mCallbacks.getBroadcastItem(i).getLogTitle(0, "广告屏蔽", link, host, System.currentTimeMillis());
			} catch (RemoteException e) {
			}
		}
		mCallbacks.finishBroadcast();
	}

	private static void deleteAdInfo(String where, String... args) {
		// Nothing to delete if the database was never created; OPEN_READWRITE does not create a
		// missing file.
		if (!new File(AD_DB_PATH).exists()) {
			return;
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AD_DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		try {
			if (DatabaseHelper.tableIsExist(db, "ADSKIPINFO")) {
				// A null where clause deletes every row.
				db.delete("ADSKIPINFO", where, args);
			}
		} finally {
			db.close();
		}
	}

	private final IAdsVpnService.Stub mBinder = new IAdsVpnService.Stub() {

		private final AdsTrafficStatistics mTraffic = AdsTrafficStatistics.singleTrafficStatistics();

		@Override
		public void registerCallback(IVpnStateCallback callback) throws RemoteException {
			mCallbacks.register(callback);
			// A client that registers after the tunnel came up is told at once, since it missed
			// the earlier broadcast.
			if (mRunning) {
				callback.vpnStateChanged(true);
			}
		}

		@Override
		public boolean vpnThreadIsRunning() {
			// Read once into a local, because stopVpn may set the field to null between the
			// checks.
			Thread thread = mVpnThread;
			return mRunning && thread != null && thread.isAlive();
		}

		@Override
		public void changeFilter(boolean on) {
			mFilterOn = on;
		}

		@Override
		public void stopVpn() {
			VpnRouterService.this.stopVpn();
		}

		@Override
		public void updateConfig(int index, boolean on) {
			// Only indexes 1 to 3 are stored; index 3 also switches the traffic manager.
			if (index > 0 && index < mConfig.length) {
				mConfig[index] = on;
			}
			if (index == 3) {
				mTraffic.gprsManager(on);
			}
		}

		@Override
		public void updateLockedSwitch(int uid, boolean on) {
			// mUnlockedUids is a plain HashSet shared by binder threads, so every access locks on
			// it.
			synchronized (mUnlockedUids) {
				if (on) {
					mUnlockedUids.remove(uid);
				} else {
					mUnlockedUids.add(uid);
				}
			}
		}

		@Override
		public void closeAllLockedSwitch(boolean on) {
			synchronized (mUnlockedUids) {
				mAllLocked = on;
				mUnlockedUids.clear();
			}
		}

		@Override
		public void openSwitchs(boolean enable, int netType) {
			mTraffic.openSwitchs(enable, netType);
		}

		@Override
		public int getstruct(int[] uids, int[] bytesPerSec, int max) {
			mTraffic.checkTraffic(); // the main screen's periodic reading also checks the traffic rules
			return mTraffic.getstruct(uids, bytesPerSec, max);
		}

		@Override
		public void maliciousInstall(boolean on) {
			mBlockSilentInstall = on;
		}

		@Override
		public void deleteAllWebCleanInfo() {
			deleteAdInfo(null);
		}

		@Override
		public void notifyDeleteSpecifyAdinfo(int uid) {
			// The uid is bound as a selection argument rather than written into the SQL text.
			deleteAdInfo("UID=?", String.valueOf(uid));
		}

		@Override
		public void notifyDeleteItem(int uid) {
			mTraffic.forgetUid(uid);
			synchronized (mUnlockedUids) {
				mUnlockedUids.remove(uid);
			}
		}

		@Override
		public void notifyUpdateItem(int uid, int netType, boolean allow) {
			mTraffic.notifyUpdateItem(uid, netType, allow);
		}

		@Override
		public String getUsedTraffic() {
			return mTraffic.getUsedTraffic();
		}

		@Override
		public String getTodayUsedTraffic() {
			return mTraffic.getTodayUsedTraffic();
		}

		@Override
		public int getPredictDays() {
			return mTraffic.getPredictDays();
		}

		@Override
		public String setMaxTrafficValue(int warnOn, int thresholdMb) {
			return mTraffic.setMaxTrafficValue(warnOn, thresholdMb);
		}

		@Override
		public void setLockedTipFlag(boolean on) {
			mTraffic.setLockedTipFlag(on);
		}

		@Override
		public void gprsManager(boolean on) {
			mTraffic.gprsManager(on);
		}

		@Override
		public void setDisconnectFlag(boolean on) {
			mTraffic.setDisconnectFlag(on);
		}

		@Override
		public void recalibrateGPRS(int totalMb, int usedMb) {
			mTraffic.recalibrateGPRS(totalMb, usedMb);
		}
	};
}
