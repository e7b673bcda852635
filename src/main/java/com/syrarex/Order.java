/*
 * Lists month numbers from the current month back to January in a plain list. The numbers in
 * months stay in step with the shown names, so a tap's position maps to its month. The static
 * Judecreate flag links this screen to OrderDetail; here it is only read and cleared, in onResume.
 */
package com.syrarex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.extdata.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Order history by month (OrderDetail's second tab): this year's months up to the current one,
 * newest first. A month opens OrderDetail with month_have "Order_true" and the month number.
 * OrderDetail sets Judecreate when it closes itself; the list is then rebuilt when shown again.
 */
public class Order extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Static, so OrderDetail can set it without a reference to this screen; it lasts as long as
	 * the process.
	 */
	public static boolean Judecreate = false;

	private List<Integer> months = new ArrayList<Integer>();
	private ListView monthList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);
		Helper.initSystemBar(this);
		findViewById(R.id.order_top_back_btn_rl).setOnClickListener(this);
		monthList = (ListView) findViewById(R.id.order_month_list);
		monthList.setOnItemClickListener(this);
		showMonths();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Judecreate) {
			Judecreate = false;
			showMonths();
		}
	}

	private void showMonths() {
		// Cleared first so that a rebuild does not append to the old months.
		months.clear();
		List<String> names = new ArrayList<String>();
		// Calendar.MONTH counts from 0, hence the + 1. In March the list is 3, 2, 1.
		for (int m = Calendar.getInstance().get(Calendar.MONTH) + 1; m >= 1; m--) {
			months.add(m);
			names.add(m + "月");
		}
		monthList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, OrderDetail.class);
		intent.putExtra("month_have", "Order_true");
		intent.putExtra("month", String.valueOf(months.get(position)));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// The back button is the only view given this listener.
		finish();
	}
}
