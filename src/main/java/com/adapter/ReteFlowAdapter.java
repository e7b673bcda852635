/*
 * Binds APPINFOS rows (string arrays indexed by ColumnHelper constants) to rate_flow_item rows.
 * The traffic column and the allow column a row reads are chosen on every bind from mSortType and
 * mNet, so updateListContent can switch period or network without new rows. A toggle writes its
 * state into the row array in memory and, through notifyUpdateItem, into the database.
 */
package com.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.entity.AdsTrafficStatistics;
import com.entity.ColumnHelper;
import com.extdata.Helper;
import com.syrarex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the traffic ranking (APPINFOS rows, already sorted by the query): icon, name, the bytes
 * of the chosen period on the chosen network, and the app's allow switch for that network.
 * sortType 0 = month, 1 = week, 2 = day; net 1 = wifi, 2 = mobile.
 */
public class ReteFlowAdapter extends BaseAdapter {
	private Context mContext;
	private List<String[]> mInfos;
	private int mSortType;
	private int mNet;

	/**
	 * refresh is as in updateListContent. The master switch needs no keeping here: openSwitchs
	 * writes it into every row's allow column, which the rows show.
	 */
	public ReteFlowAdapter(Context context, List<String[]> infos, int sortType, int net,
			boolean refresh, boolean master) {
		mContext = context;
		// A null list becomes an empty one, so getCount and updateState can use mInfos without
		// checks.
		mInfos = infos == null ? new ArrayList<String[]>() : infos;
		mSortType = sortType;
		mNet = net;
	}

	/** A null list keeps the rows shown; refresh redraws them. */
	public void updateListContent(List<String[]> infos, int sortType, int net, boolean refresh) {
		if (infos != null) {
			mInfos = infos;
		}
		mSortType = sortType;
		mNet = net;
		if (refresh) {
			// With refresh false, the new period and network show only when the list next redraws
			// on its own.
			notifyDataSetChanged();
		}
	}

	/** The master switch changed: every app on this network now shows that state. */
	public void updateState(boolean master) {
		for (String[] info : mInfos) {
			// The column follows mNet, so only the current network's switch is rewritten and the
			// other network's values stay.
			info[enableColumn()] = master ? "1" : "0";
		}
		notifyDataSetChanged();
	}

	private int enableColumn() {
		return mNet == 1 ? ColumnHelper.APPINFOS_W_ENABLE : ColumnHelper.APPINFOS_M_ENABLE;
	}

	private int trafficColumn() {
		// Any net other than 1 counts as mobile, and any sort type other than 1 or 2 reads the
		// month columns; for example, sortType 0 with net 2 reads APPINFOS_MMONTH.
		switch (mSortType) {
		case 1:
			return mNet == 1 ? ColumnHelper.APPINFOS_WWEEK : ColumnHelper.APPINFOS_MWEEK;
		case 2:
			return mNet == 1 ? ColumnHelper.APPINFOS_WDAY : ColumnHelper.APPINFOS_MDAY;
		default:
			return mNet == 1 ? ColumnHelper.APPINFOS_WMONTH : ColumnHelper.APPINFOS_MMONTH;
		}
	}

	@Override
	public int getCount() {
		return mInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		ImageView icon;
		TextView name;
		TextView traffic;
		ToggleButton allow;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.rate_flow_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.rate_item_icon);
			holder.name = (TextView) view.findViewById(R.id.rate_item_name);
			holder.traffic = (TextView) view.findViewById(R.id.rate_item_traffic);
			holder.allow = (ToggleButton) view.findViewById(R.id.rate_item_switch);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		final String[] info = mInfos.get(position);
		String pname = info[ColumnHelper.APPINFOS_APPPACGENAME];
		String name = info[ColumnHelper.APPINFOS_APPNAME];
		holder.name.setText(name == null || name.length() == 0 ? pname : name);
		holder.icon.setImageDrawable(loadIcon(pname));
		long bytes = 0;
		try {
			// A missing or non-numeric traffic value shows as 0 bytes instead of breaking the row.
			bytes = Long.parseLong(info[trafficColumn()]);
		} catch (Exception e) {
		}
		holder.traffic.setText(Helper.bytes2kbDouble(bytes));
		holder.allow.setChecked("1".equals(info[enableColumn()]));
		// A new listener is set on every bind, so a recycled toggle acts on the row it now shows
		// and not on the row it was created for.
		holder.allow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean allow = ((ToggleButton) v).isChecked();
				// The row in memory is updated first so the switch stays right when the row is
				// redrawn or recycled. The uid passed on is the row's _id, which notifyUpdateItem
				// matches against _id.
				info[enableColumn()] = allow ? "1" : "0";
				AdsTrafficStatistics.singleTrafficStatistics().notifyUpdateItem(
						Integer.parseInt(info[ColumnHelper.APPINFOS_ID]), mNet, allow);
			}
		});
		return view;
	}

	private Drawable loadIcon(String pname) {
		try {
			return mContext.getPackageManager().getApplicationIcon(pname);
		} catch (Exception e) {
			// Any failure, such as a package no longer installed, falls back to the app's own
			// launcher icon.
			return mContext.getResources().getDrawable(R.drawable.ic_launcher);
		}
	}
}
