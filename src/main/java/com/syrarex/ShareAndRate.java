/*
 * Asks the package manager for every activity that handles a market details link for this package.
 * Each one shows in a grid as an icon above its label. The same list backs the adapter and the
 * click handler, so a grid position is a market. With no match the grid stays empty and a notice
 * shows instead.
 */
package com.syrarex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.extdata.Helper;

import java.util.List;

/**
 * Rate and share: lists the installed app markets that can show this app's page; a tap opens the
 * page in that market. The share button opens ShareMe.
 */
public class ShareAndRate extends Activity implements View.OnClickListener {
	private List<ResolveInfo> mMarkets;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_share_rate);
		findViewById(R.id.top_back_btn_rl).setOnClickListener(this);
		findViewById(R.id.share_rate_share).setOnClickListener(this);

		final PackageManager pm = getPackageManager();
		// The market scheme with this app's own package names its page; only apps that register
		// for that link are found.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		// Flags 0 returns every matching activity, not only those marked default.
		mMarkets = pm.queryIntentActivities(market, 0);
		findViewById(R.id.share_rate_none).setVisibility(mMarkets.isEmpty() ? View.VISIBLE : View.GONE);

		GridView grid = (GridView) findViewById(R.id.share_rate_markets);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return mMarkets.size();
			}

			@Override
			public Object getItem(int position) {
				return mMarkets.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(ShareAndRate.this).inflate(
							R.layout.markinfo_list_item, parent, false);
				}
				TextView name = (TextView) convertView.findViewById(R.id.markinfo_item_appname);
				ResolveInfo info = mMarkets.get(position);
				// Icon and label are loaded again on each getView, recycled rows included.
				Drawable icon = info.loadIcon(pm);
				// setCompoundDrawables draws with the bounds as given, so they must be set before
				// it; here a square of Helper.getdpbypx(100).
				icon.setBounds(0, 0, Helper.getdpbypx(100, ShareAndRate.this),
						Helper.getdpbypx(100, ShareAndRate.this));
				name.setCompoundDrawables(null, icon, null, null);
				name.setText(info.loadLabel(pm));
				return convertView;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the tapped market's package to MainActivity.openmarket together with this
				// screen.
				MainActivity.openmarket(mMarkets.get(position).activityInfo.packageName, ShareAndRate.this);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back_btn_rl:
			finish();
			break;
		case R.id.share_rate_share:
			startActivity(new Intent(this, ShareMe.class));
			break;
		}
	}
}
