/*
 * Backs a phone-number autocomplete field with a list of RecentInfo records. Every filter run
 * turns the records into a list of phone-number strings, adds a trailing "clear" entry (the
 * clear_phone string) when the list is not empty, and hands it to publishResults, which stores it
 * in mObjects for getCount, getItem and getView to read. getView shows the number and finds that
 * number's name and location by scanning the records again. The clear row gets another colour and
 * blank labels. mLock is shared by updateData and the filter's worker thread, so the worker copies
 * the record list in one piece.
 */
package com.adapter;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarex.R;
import com.entity.RecentInfo;
import com.extdata.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * 自己实现的适配器
 */

public class AutoCompleteTextAdapter extends BaseAdapter implements Filterable {
	/**
	 * Held while the filter's worker thread copies mOriginalValues and while updateData replaces
	 * it, so the copy is taken in one piece.
	 */
	private final Object mLock = new Object();
	/**
	 * Source records. The filter reads them to build the rows, getView reads them to look up
	 * names, and updateData replaces them.
	 */
	private ArrayList<RecentInfo> mOriginalValues;
	/**
	 * Strings actually shown, set only by publishResults. Until the first filter run it is null,
	 * so getCount reports 0.
	 */
	private List<String> mObjects;
	/**
	 * Created on the first getFilter call and reused afterwards.
	 */
	private ArrayFilter mFilter;
	private int maxMatch = 5;
	private Context context;

	public AutoCompleteTextAdapter(Context c, ArrayList<RecentInfo> list,
			int maxMatch) {
		this.context = c;
		this.mOriginalValues = list;
		this.maxMatch = maxMatch;
	}

	/**
	 * Swaps the list under mLock, but only when a list was already set. notifyDataSetChanged
	 * redraws from the current mObjects; the strings themselves are rebuilt only on the next
	 * filter run.
	 */
	public void updateData(ArrayList<RecentInfo> list) {
		if (this.mOriginalValues != null) {
			synchronized (mLock) {
				this.mOriginalValues = list;
			}
			notifyDataSetChanged();
		}
	}

	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}

	public int getCount() {
		return mObjects != null ? mObjects.size() : 0;
	}

	public Object getItem(int i) {
		// An index at or past the end yields "" instead of an element.
		return i < mObjects.size() ? mObjects.get(i) : "";
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh row is inflated and wired once, and its ViewHolder is kept as the tag. Recycled
		// rows skip straight to binding.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.auto_text_item, null);

			holder.container_ll = (LinearLayout) convertView
					.findViewById(R.id.container);

			// The row height comes from Helper.getdpbypx(77, context) and is set once per inflated
			// row.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, Helper.getdpbypx(77, context));
			holder.container_ll.setLayoutParams(params);

			holder.tv = (TextView) convertView.findViewById(R.id.phone_num);
			LinearLayout.LayoutParams phone_lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			phone_lp.leftMargin = Helper.getdpbypx(40, context);
			phone_lp.gravity = Gravity.CENTER_VERTICAL;
			holder.tv.setLayoutParams(phone_lp);

			holder.tv_name = (TextView) convertView.findViewById(R.id.name);
			holder.tv_location = (TextView) convertView
					.findViewById(R.id.location);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tv.setText(mObjects.get(position));
		// The clear row is recognised by comparing its text with the clear_phone string resource.
		if (!holder.tv.getText().toString().equals(
				this.context.getString(R.string.clear_phone))) {

			// The loop does not stop at the first match, so if two records share a number, the
			// last record's name and location are the ones shown.
			for (int i = 0; i < mOriginalValues.size(); i++) {
				if (mOriginalValues.get(i).getPhoneNum()
						.equals(mObjects.get(position))) {
					holder.tv_name.setText(mOriginalValues.get(i).getName());
					// The location is wrapped in parentheses, so "X" is shown as "(X)".
					holder.tv_location.setText("("
							+ mOriginalValues.get(i).getLocation() + ")");
				}
			}
			holder.tv.setTextColor(this.context.getResources().getColor(
					R.color.black));
		} else {
			holder.tv.setTextColor(this.context.getResources().getColor(
					R.color.price_bg));
			// Blanking both labels keeps a recycled row from showing an earlier number's name on
			// the clear entry.
			holder.tv_name.setText("");
			holder.tv_location.setText("");
		}
		return convertView;
	}

	/**
	 * 获取所有的记录
	 */
	public ArrayList<RecentInfo> getAllItems() {
		return mOriginalValues;
	}

	/**
	 * 实现筛选号码的过滤器
	 */
	private class ArrayFilter extends Filter {

		/**
		 * The prefix is not matched against numbers. Any prefix, empty or not, yields every phone
		 * number followed by the clear entry.
		 */
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			if (prefix == null || prefix.length() == 0) {
				synchronized (mLock) {
					Log.i("tag", "mOriginalValues.size="
							+ mOriginalValues.size());
					ArrayList<String> tmpArrays = new ArrayList<String>();
					for (RecentInfo info : mOriginalValues) {
						tmpArrays.add(info.getPhoneNum());
					}
					// The clear entry is added only when there is at least one number. For
					// example, 3 records give 4 rows, while 0 records give a count of 0, which
					// makes publishResults invalidate the list.
					if (tmpArrays.size() > 0) {// 最后一个显示“清空”
						tmpArrays.add(context.getString(R.string.clear_phone));
					}
					results.values = tmpArrays;
					results.count = tmpArrays.size();
				}
			} else {

				final ArrayList<RecentInfo> values;
				synchronized (mLock) {
					// Copying under the lock lets the loop below run without holding it while
					// updateData swaps the list.
					values = new ArrayList<RecentInfo>(mOriginalValues);
				}
				// 原始列表的数量
				final int originalLength = values.size();
				ArrayList<String> newValues = new ArrayList<String>(
						originalLength);

				for (int i = 0; i < originalLength; i++) {
					newValues.add(values.get(i).getPhoneNum());
				}
				if (newValues.size() > 0) {// 最后一个显示“清空”
					newValues.add(context.getString(R.string.clear_phone));
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			try {
				// The result is cast without a check; a ClassCastException is swallowed and leaves
				// mObjects as it was.
				mObjects = (List<String>) results.values;
				// With rows present the list is refreshed; with none the data set is invalidated.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			} catch (ClassCastException e) {
			}
		}

	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_location;
		TextView tv;
		LinearLayout container_ll;
	}

}
