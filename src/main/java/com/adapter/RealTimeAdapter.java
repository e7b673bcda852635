/*
 * Shows per-app speeds from parallel arrays in which a label, a package name and a
 * bytes-per-second value share one index. The constructor counts the rows, getView asks the
 * PackageManager for each package's icon on every bind, and formatSpeed turns the rate into text
 * with binary units.
 */
package com.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarex.R;

import java.util.List;

/**
 * Rows of the real-time traffic screen: icon, name and current speed of each app. infos holds the
 * labels at 0 and the package names at 1; flows holds each app's bytes per second in the same
 * order. The list ends at the first slot without a label.
 */
public class RealTimeAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private PackageManager mPackageManager;
	private String[] mLabels;
	private String[] mPackages;
	private int[] mFlows;
	private int mCount = 0;

	public RealTimeAdapter(Context context, List<String[]> infos, int[] flows) {
		mInflater = LayoutInflater.from(context);
		mPackageManager = context.getPackageManager();
		mLabels = infos.get(0);
		mPackages = infos.get(1);
		// The rates are copied, so the caller's later writes to its own array do not change the
		// rows already shown.
		mFlows = flows.clone();
		// Example: labels {"A","B",null,"C"} give a count of 2, and "C" is never shown.
		while (mCount < mLabels.length && mLabels[mCount] != null) {
			mCount++;
		}
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		return mLabels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_realtime_flow, parent, false);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.realtime_item_icon);
		TextView name = (TextView) convertView.findViewById(R.id.realtime_item_name);
		TextView speed = (TextView) convertView.findViewById(R.id.realtime_item_speed);
		name.setText(mLabels[position]);
		speed.setText(formatSpeed(mFlows[position]));
		try {
			icon.setImageDrawable(mPackageManager.getApplicationIcon(mPackages[position]));
		} catch (Exception e) {
			icon.setImageDrawable(mPackageManager.getDefaultActivityIcon());
		}
		return convertView;
	}

	/**
	 * The thresholds are 1024 and 1024*1024: 500 gives "500B/s", 1536 gives "1.5KB/s" and 3145728
	 * gives "3.0MB/s".
	 */
	static String formatSpeed(int bytesPerSecond) {
		if (bytesPerSecond < 1024) {
			return bytesPerSecond + "B/s";
		}
		if (bytesPerSecond < 1024 * 1024) {
			return String.format("%.1fKB/s", bytesPerSecond / 1024f);
		}
		return String.format("%.1fMB/s", bytesPerSecond / (1024f * 1024f));
	}
}
