/*
 * Binds APPINFOS rows to rate_white_list_item rows, each with an icon, the app's name (the package
 * name when the name is empty) and one button whose label and action follow mAddMode. A click
 * writes T_ENABLE for that row's _id straight to the database, drops the row from mInfos and
 * redraws. Because the list is kept rather than copied, the caller's list shrinks with it.
 */
package com.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.entity.ColumnHelper;
import com.entity.DatabaseHelper;
import com.syrarex.R;

import java.util.List;

/**
 * Apps (APPINFOS rows) of the sleep-period whitelist. In add mode the rows are apps not on it and
 * each row's button puts the app on it (T_ENABLE "1"); otherwise the rows are the whitelist and
 * the button takes the app off (T_ENABLE "0"). Either way the row then leaves this list.
 */
public class WhiteListAdapter extends BaseAdapter {
	private Context mContext;
	private List<String[]> mInfos;
	private boolean mAddMode;

	/** type: the callers pass 0; there is one row kind. */
	public WhiteListAdapter(Context context, List<String[]> infos, boolean addMode, int type) {
		mContext = context;
		mInfos = infos;
		mAddMode = addMode;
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
		Button button;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.rate_white_list_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.white_item_icon);
			holder.name = (TextView) view.findViewById(R.id.white_item_name);
			holder.button = (Button) view.findViewById(R.id.white_item_btn);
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
		holder.button.setText(mAddMode ? R.string.rate_white_add : R.string.rate_white_remove);
		// A new listener on every bind keeps a recycled button acting on the row it now shows; the
		// info captured here is the exact array removed later.
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContentValues values = new ContentValues();
				values.put("T_ENABLE", mAddMode ? "1" : "0");
				// Only the clicked app's row changes, matched by its _id column.
				DatabaseHelper.getInstance(mContext).update("APPINFOS", values, "_id=?",
						info[ColumnHelper.APPINFOS_ID]);
				DatabaseHelper.destoryInstance();
				// remove(Object) matches by equals, which for arrays is identity, so exactly this
				// row goes even if another row holds the same values.
				mInfos.remove(info);
				notifyDataSetChanged();
			}
		});
		return view;
	}

	private Drawable loadIcon(String pname) {
		try {
			return mContext.getPackageManager().getApplicationIcon(pname);
		} catch (Exception e) {
			// Any failure to load the package's icon falls back to the launcher icon.
			return mContext.getResources().getDrawable(R.drawable.ic_launcher);
		}
	}
}
