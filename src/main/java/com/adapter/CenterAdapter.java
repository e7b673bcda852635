/*
 * Feeds a ListView from a list of AppInfo. getView inflates set_center_item only for a new row,
 * keeps its icon and name views in a ViewHolder tag, and fills them from the entry at that
 * position, decoding the icon bytes on every bind.
 */
package com.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarex.AppInfo;
import com.syrarex.R;

import java.util.List;

/**
 * Rows of the security centre: each app's icon and name. An app without a stored icon shows the
 * system's default app icon.
 */
public class CenterAdapter extends BaseAdapter {
	private Context mContext;
	private List<AppInfo> mList;

	public CenterAdapter(Context context, List<AppInfo> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty screen instead of failing on the first count.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.set_center_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.center_item_icon);
			holder.name = (TextView) convertView.findViewById(R.id.center_item_name);
			// The holder rides on the row, so a recycled convertView skips the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AppInfo info = mList.get(position);
		holder.name.setText(info.getAppName());
		byte[] icon = info.getIcon();
		Bitmap bitmap = null;
		// A missing or empty byte array is never decoded; a decode that fails returns null, which
		// also lands on the default icon below.
		if (icon != null && icon.length > 0) {
			bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
		}
		if (bitmap != null) {
			holder.icon.setImageBitmap(bitmap);
		} else {
			// Both branches set an image because a recycled row still shows the previous app's
			// icon.
			holder.icon.setImageResource(android.R.drawable.sym_def_app_icon);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
	}
}
