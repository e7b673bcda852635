/*
 * Owns one overlay TextView and a Handler loop on the main thread. onStartCommand adds the view
 * and starts the loop once, and the loop reschedules itself every second. onDestroy stops the loop
 * and removes the view. START_STICKY asks the system to restart the service after it is killed; a
 * restart with a null intent adds no window.
 */
package com.syrarex;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The floating window of the settings (FLOAT_STATE): started with the extra "operation" = 100, it
 * shows a small window over other apps with the device's current network speed, refreshed each
 * second from TrafficStats. Stopping the service removes it. Without the overlay permission no
 * window can be added and the service shows nothing.
 */
public class FloatingWindowService extends Service {

	static final int OPERATION_SHOW = 100;

	private WindowManager mWindowManager;
	private TextView mFloatView;
	private final Handler mHandler = new Handler();
	/**
	 * Total bytes at the previous tick; zero means no reading has been taken yet.
	 */
	private long mLastBytes;

	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			long bytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
			// Bytes since the last tick, about one second's worth. The first tick shows 0, and so
			// does a drop in the totals. Example: 5,000,000 then 5,204,800 gives 204,800 bytes,
			// shown as 200KB/s.
			long speed = mLastBytes > 0 && bytes >= mLastBytes ? bytes - mLastBytes : 0;
			mLastBytes = bytes;
			mFloatView.setText(speed / 1024 + "KB/s");
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the show operation adds a window, only when none is shown yet, and on Android 6 and
		// later only with the overlay permission. A repeated start leaves the existing window
		// alone.
		if (intent != null && intent.getIntExtra("operation", 0) == OPERATION_SHOW
				&& mFloatView == null
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
			mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			mFloatView = new TextView(this);
			mFloatView.setTextColor(Color.WHITE);
			mFloatView.setBackgroundColor(0xAA2E7D32);
			mFloatView.setPadding(12, 6, 12, 6);
			// Android 8 and later only accept TYPE_APPLICATION_OVERLAY for such windows, so older
			// versions use TYPE_PHONE. Not focusable, so key input still goes to the app below.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
							: WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.TOP | Gravity.END;
			mWindowManager.addView(mFloatView, params);
			mHandler.post(mRefresh);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The tick is stopped first so it cannot write to a view that has been removed.
		mHandler.removeCallbacks(mRefresh);
		if (mFloatView != null) {
			mWindowManager.removeView(mFloatView);
			mFloatView = null;
		}
		super.onDestroy();
	}
}
