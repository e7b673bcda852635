/*
 * Reads PROTECTED joined with APPINFOS once, in onCreate, into string rows sorted by app name, and
 * shows them with one toggle each. A toggle click writes the new state straight to PROTECTED and
 * into the row array, so the list never reloads. Apps without an APPINFOS row do not appear.
 */
package com.syrarex;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.entity.DatabaseHelper;

import java.util.List;

/**
 * The apps in the PROTECTED table, each with a switch: on stores P_ENABLE 1 (protected), off
 * stores 0.
 */
public class ProtectedApp extends Activity implements View.OnClickListener {
	/**
	 * Loaded once; the same String arrays are changed in place by the toggles.
	 */
	private List<String[]> mApps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_protected);
		findViewById(R.id.top_back_btn_rl).setOnClickListener(this);

		// [0] uid, [1] app name, [2] P_ENABLE
		mApps = DatabaseHelper.getInstance(this).exeScalars(3, "select PROTECTED._id, APPINFOS.APPNAME, PROTECTED.P_ENABLE"
				+ " from PROTECTED, APPINFOS where PROTECTED._id = APPINFOS._id order by APPINFOS.APPNAME");
		// The empty notice shows only when the join returns no rows.
		findViewById(R.id.protected_empty).setVisibility(mApps.isEmpty() ? View.VISIBLE : View.GONE);
		((ListView) findViewById(R.id.protected_list)).setAdapter(new ProtectedAdapter());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_back_btn_rl) {
			finish();
		}
	}

	private class ProtectedAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mApps.size();
		}

		@Override
		public Object getItem(int position) {
			return mApps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ProtectedApp.this).inflate(
						R.layout.set_protected_item, parent, false);
			}
			final String[] app = mApps.get(position);
			((TextView) convertView.findViewById(R.id.protected_item_name)).setText(app[1]);
			final ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.protected_item_toggle);
			// Any value other than "0" shows as on.
			toggle.setChecked(!"0".equals(app[2]));
			// A click listener, not a change listener, so the setChecked above on a recycled view
			// writes nothing to the database.
			toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The array entry is updated too, so the row keeps its state when it scrolls
					// away and back.
					app[2] = toggle.isChecked() ? "1" : "0";
					ContentValues values = new ContentValues();
					values.put("P_ENABLE", Integer.parseInt(app[2]));
					// Only the PROTECTED row whose _id matches this app is updated.
					DatabaseHelper.getInstance(ProtectedApp.this).update("PROTECTED", values, "_id=?", app[0]);
				}
			});
			return convertView;
		}
	}
}
