/*
 * Lists installed browsers as labeled icons and launches the one that is tapped. getView binds a
 * recycled row and uses a bundled icon for a fixed set of package names, otherwise the PInfo's own
 * icon. Labels are shortened by dropping the word 浏览器 ("browser"), and a missing label gets a
 * default. onDataChanged swaps in a new non-null list and rebinds, and openWeb starts the
 * package's launch intent.
 */
package com.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrarex.R;
import com.entity.PInfo;
import com.extdata.AdsApplication;
import com.extdata.Helper;

import java.util.List;

public class WebViewAdapter extends BaseAdapter{
	Context mContext;
	/**
	 * Holds the caller's list reference; each bind and each click read rows from it by position.
	 */
	List<PInfo> mPinfos;
	
	public WebViewAdapter(Context context,List<PInfo> pinfos){
		mContext=context;
		mPinfos = pinfos;
	}


	@Override
	public int getCount() {
		return mPinfos.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so row data must be read from mPinfos directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A null argument keeps the current list and skips the rebind.
	 */
	public void onDataChanged(List<PInfo> mPinfos){
		if(mPinfos!=null){
			this.mPinfos = mPinfos;
			notifyDataSetChanged();
		}
	}
	
	class ViewHolder{
		TextView appnameview;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder;
		 if (convertView == null) {
			 // Inflated with a null parent, so the list view supplies the row's layout params; the
			 // holder caches the label view for reuse.
			 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.markinfo_list_item, null);
			 holder = new ViewHolder();
			 holder.appnameview  = (TextView)view.findViewById(R.id.markinfo_item_appname);
			 view.setTag(holder);
		 } else {
			 view = convertView;
			 holder = (ViewHolder) view.getTag();
		 }
		 
		 Drawable drawable = null;
		 // The first match wins, and one branch accepts two package names for the same icon; any
		 // name not listed uses the PInfo's own icon.
		 if (mPinfos.get(position).getPname().equals("com.mx.browser.gphone")
					|| mPinfos.get(position).getPname().equals("com.mx.browser")) {
			drawable = mContext.getResources().getDrawable(R.drawable.aoyouweb_icon);
		} else if (mPinfos.get(position).getPname().equals("com.baidu.browser.apps")) {
			drawable = mContext.getResources().getDrawable(R.drawable.baiduweb_icon);
		} else if (mPinfos.get(position).getPname().equals("com.android.chrome")) {
			drawable = mContext.getResources().getDrawable(R.drawable.chromeweb_icon);
		} else if (mPinfos.get(position).getPname().equals("com.huohoubrowser")) {
			drawable = mContext.getResources().getDrawable(R.drawable.huohouweb_icon);
		} else if (mPinfos.get(position).getPname().equals("org.mozilla.firefox")) {
			drawable = mContext.getResources().getDrawable(R.drawable.huohuweb_icon);
		} else if (mPinfos.get(position).getPname().equals("com.kk.jd.browser")) {
			drawable = mContext.getResources().getDrawable(R.drawable.kkweb_icon);
		} else if (mPinfos.get(position).getPname().equals("com.ijinshan.browser_fast")) {
			drawable = mContext.getResources().getDrawable(R.drawable.liebaoweb_icon);
		} else if (mPinfos.get(position).getPname().equals("com.oupeng.mini.android")) {
			drawable = mContext.getResources().getDrawable(R.drawable.opengweb_icon);
		} else if (mPinfos.get(position).getPname().equals("com.tencent.mtt")) {
			drawable = mContext.getResources().getDrawable(R.drawable.qqweb_icon);
		} else if (mPinfos.get(position).getPname().equals("sougou.mobile.explorer")) {
			drawable = mContext.getResources().getDrawable(R.drawable.sougouweb_icon);
		} else if (mPinfos.get(position).getPname().equals("com.baidu.searchbox")) {
			drawable = mContext.getResources().getDrawable(R.drawable.sjbaiduweb_icon);
		} else if (mPinfos.get(position).getPname().equals("com.UCMobile")) {
			drawable = mContext.getResources().getDrawable(R.drawable.ucweb_icon);
		} else{
			drawable = mPinfos.get(position).getIcon();
		}
		 
		 // Bounds must be set before setCompoundDrawables, which draws the drawable at its current
		 // bounds, here a square of Helper.getdpbypx(100, mContext).
		 drawable.setBounds(0, 0, Helper.getdpbypx(100, mContext), Helper.getdpbypx(100, mContext));
		 holder.appnameview.setCompoundDrawables(null,drawable,null,null);
		String app_name = mPinfos.get(position).getAppname();
		// Only names longer than the three-character word lose it, and every occurrence is
		// removed: a five-character name "XX浏览器" becomes "XX", while a name that is exactly 浏览器 is
		// kept. A null or empty name becomes 浏览器.
		if (app_name != null && app_name.endsWith("浏览器") && app_name.length() > 3) {
			app_name = app_name.replaceAll("浏览器", "");
		} else if(app_name==null||app_name.equals("")){
			app_name = "浏览器";
		}
			
		// Runs after the trimming, so this package always shows this fixed label whatever its
		// PInfo name is.
		if (mPinfos.get(position).getPname().equals("com.baidu.searchbox")) {
			app_name = "手机百度";
		} 
		holder.appnameview.setText(app_name);
		holder.appnameview.setTextColor(mContext.getResources().getColor(R.color.rate_txt_gray));
		
		// Captures the current position on each bind and reads mPinfos at click time, so a
		// recycled row opens the app it currently shows.
		view.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 openWeb(mPinfos.get(position).getPname(), mContext);
			 }
		 });
		 
    	 return view;
	}
	
    /**
     * A null launch intent, for a package that is missing or has no launcher activity, does
     * nothing and shows no message. Exceptions are logged and reported through the "open failed,
     * try opening it manually" message.
     */
    public static void openWeb(String pnames, Context mContext) {
    	try {
    		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(pnames);
    		if (intent != null) {
    			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			mContext.startActivity(intent);
    		}
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    		AdsApplication.getInstance().showMsg("打开失败！请尝试手动打开!");
    	}
    }
}
