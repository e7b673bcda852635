/*
 * Binds LogItemInfo entries to set_log_item rows, keeping the five views of each row in a
 * ViewHolder tag; updataData swaps in a new list and redraws. Every field comes straight from the
 * entry, including the icon and bubble background resource ids, so whoever builds the entries
 * decides how each row looks.
 */
package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.entity.LogItemInfo;
import com.syrarex.R;

import java.util.List;

/**
 * Rows of the interception log timeline: the time, the type's icon, and a bubble with the type and
 * the blocked content.
 */
public class LogListAdapter extends BaseAdapter {
	private Context mContext;
	private List<LogItemInfo> mList;

	public LogListAdapter(Context context, List<LogItemInfo> list) {
		mContext = context;
		mList = list;
	}

	/** Shows the given rows; the list is kept, not copied, so the caller may hand in its own. */
	public void updataData(List<LogItemInfo> list) {
		mList = list;
		// Without this call the ListView keeps its old count and may ask for positions past the
		// end of the new list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list, whether from the constructor or from updataData, counts as no rows.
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.set_log_item, parent, false);
			holder = new ViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.log_item_time);
			holder.icon = (ImageView) convertView.findViewById(R.id.log_item_icon);
			holder.content_ll = convertView.findViewById(R.id.log_item_content_ll);
			holder.title = (TextView) convertView.findViewById(R.id.log_item_title);
			holder.content = (TextView) convertView.findViewById(R.id.log_item_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		LogItemInfo info = mList.get(position);
		holder.time.setText(info.getOccurTime());
		holder.icon.setImageResource(info.getIconResId());
		// The background is set on every bind so a recycled row does not keep the previous entry's
		// bubble.
		holder.content_ll.setBackgroundResource(info.getContentBgResId());
		holder.title.setText(info.getLogTitle());
		holder.content.setText(info.getLogContent());
		return convertView;
	}

	static class ViewHolder {
		TextView time;
		ImageView icon;
		View content_ll;
		TextView title;
		TextView content;
	}
}
