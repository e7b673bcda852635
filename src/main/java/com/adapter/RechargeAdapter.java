/*
 * Lists PackageInfo packages as rows showing size, price and an optional gift description, each
 * with a buy image. Row layout is built in code when a row is first inflated, chaining size,
 * price, gift label and description left to right with the buy image pinned right. Tapping the buy
 * image calls FlowRechargeActivity.generateOrderInfo with the row's position, so the Context
 * passed in must be that activity. updateData swaps the list and refreshes.
 */
package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.syrarex.FlowRechargeActivity;
import com.syrarex.R;
import com.entity.PackageInfo;
import com.extdata.Helper;

import java.util.List;

public class RechargeAdapter extends BaseAdapter {

	private List<PackageInfo> mInfo;
	private LayoutInflater mInflater;
	Context mContext;
	private boolean mEnable;
	/**
	 * Holds only the listener made by the latest getView call. Each buy image keeps its own
	 * listener, which captures that row's position.
	 */
	private OnClickListener onClickListener;
	
	/**
	 * Scratch params used while wiring a new row. Each setLayoutParams call gets a newly built
	 * object, so reassigning this field does not change views that are already laid out.
	 */
	private LayoutParams rl_params = null;
	private LinearLayout.LayoutParams ll_params = null; 

	public RechargeAdapter(Context context, List<PackageInfo> info,
			boolean enable) {
		this.mContext = context;
		this.mInfo = info;
		this.mEnable = enable;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * A null list keeps the old one, but the enable flag and the refresh still apply.
	 */
	public void updateData(List<PackageInfo> info, boolean enable) {
		if (info != null) {
			mInfo = info;
		}
		mEnable = enable;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Requires a non-null list from the constructor.
		return mInfo.size();
	}

	@Override
	public Object getItem(int i) {
		return mInfo.get(i);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.recharge_list_item,
					parent, false);
			holder = new ViewHolder();
			holder.container_rl = (RelativeLayout) convertView.findViewById(R.id.container);
			
			holder.sizeTxV = (TextView) convertView.findViewById(R.id.flow_size);
			holder.priceTxV = (TextView) convertView.findViewById(R.id.price);
			holder.give_TxV = (TextView) convertView.findViewById(R.id.give_tv);
			holder.descriptionTxV = (TextView) convertView.findViewById(R.id.description);
			holder.buyImgV = (ImageView) convertView.findViewById(R.id.buy);
			
			
			// The row container height comes from Helper.getdpbypx(130, mContext).
			ll_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					Helper.getdpbypx(130, mContext));
			holder.container_rl.setLayoutParams(ll_params);
			
			// The size column is a fixed box at the left edge. The other texts chain off it by id:
			// price sits right of flow_size, give_tv right of price, and description right of
			// give_tv.
			rl_params = new LayoutParams(Helper.getdpbypx(97, mContext),Helper.getdpbypx(56, mContext));
			rl_params.addRule(RelativeLayout.ALIGN_LEFT);
			rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
			rl_params.leftMargin=Helper.getdpbypx(24, mContext);
			holder.sizeTxV.setLayoutParams(rl_params);
			
			rl_params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
			rl_params.addRule(RelativeLayout.RIGHT_OF,R.id.flow_size);
			rl_params.leftMargin=Helper.getdpbypx(26, mContext);
			holder.priceTxV.setLayoutParams(rl_params);
			
			rl_params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
			// The gift label is bottom-aligned with the price, and the description below is
			// bottom-aligned with the gift label, so all three share a baseline row.
			rl_params.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.price);
			rl_params.addRule(RelativeLayout.RIGHT_OF,R.id.price);
			rl_params.leftMargin=Helper.getdpbypx(19, mContext);
			holder.give_TxV.setLayoutParams(rl_params);
			
			rl_params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			rl_params.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.give_tv);
			rl_params.addRule(RelativeLayout.RIGHT_OF,R.id.give_tv);
			holder.descriptionTxV.setLayoutParams(rl_params);
			
			rl_params = new LayoutParams(Helper.getdpbypx(85, mContext), Helper.getdpbypx(46, mContext));
			// The buy image is pinned to the right edge, vertically centred, independent of the
			// text chain.
			rl_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
			rl_params.rightMargin=Helper.getdpbypx(23, mContext);
			holder.buyImgV.setLayoutParams(rl_params);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PackageInfo info = mInfo.get(position);
		holder.sizeTxV.setText(info.getSize());
		holder.priceTxV.setText(info.getPrice());
		String des = info.getDescription();
		// The description must be non-null. An empty one hides the gift label and blanks the text;
		// "50" becomes "50M".
		holder.descriptionTxV.setText(des.isEmpty() ? "" : des+"M");
		holder.give_TxV.setVisibility(des.isEmpty() ? View.GONE : View.VISIBLE);
		
		// A new listener is made on every bind, so a recycled row orders the package at its
		// current position rather than the one it was first inflated for.
		onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				((FlowRechargeActivity) mContext).generateOrderInfo(position);
			}
		};
		holder.buyImgV.setOnClickListener(onClickListener);

		return convertView;
	}

	class ViewHolder {
		RelativeLayout container_rl;
		TextView sizeTxV;
		TextView priceTxV;
	    TextView give_TxV;
	    TextView descriptionTxV;
		ImageView buyImgV;
	}
}
