/*
 * Shows installed video apps as a list of labeled icons and launches the one that is tapped. Each
 * PInfo supplies a package name, label and icon. getView uses a bundled icon when the package name
 * matches one of a fixed set and otherwise uses the PInfo's own icon. onDataChanged replaces the
 * list reference and rebinds, ignoring null. Tapping a row passes its package name to openVideo,
 * which asks the package manager for a launch intent.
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

public class VideoAdapter extends BaseAdapter{
	Context mContext;
	/**
	 * Holds the caller's list reference; rows are read from it by position on every bind and every
	 * click.
	 */
	List<PInfo> mPinfos;
	
	public VideoAdapter(Context context ,List<PInfo> pinfos){
		mContext=context;
		mPinfos=pinfos;
	}

	@Override
	public int getCount() {
		return mPinfos.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers that need a row's data must read the PInfo
		// list directly.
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
	
	/**
	 * Keeps the row's TextView in the view tag so recycled rows skip findViewById.
	 */
	class ViewHolder{
		TextView appnameview;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 View view = null;
		 ViewHolder holder;
		 if (convertView == null) {
			 // Inflated with a null parent, so the list view supplies the row's layout params.
			 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.markinfo_list_item, null);
			 
			 holder = new ViewHolder();
			 holder.appnameview  = (TextView)view.findViewById(R.id.markinfo_item_appname);
			 
			 view.setTag(holder);
		 } else {
			 view = convertView;
			 holder = (ViewHolder) view.getTag();
		 }
		 
		 Drawable drawable=null;
		 // Package names are compared in order, the first match wins, and three branches each
		 // accept two package names for one icon; any name that matches none falls through to the
		 // PInfo's own icon.
		 if (mPinfos.get(position).getPname().equals("com.Android56")) {
			 drawable = mContext.getResources().getDrawable(R.drawable._56video_icon);
		} else if (mPinfos.get(position).getPname().equals("tv.pps.mobile")) {
			drawable = mContext.getResources().getDrawable(R.drawable.aiqiyipps_icon);
		} else if (mPinfos.get(position).getPname().equals("com.qiyi.video")) {
			drawable = mContext.getResources().getDrawable(R.drawable.aiqiyivideo_icon);
		} else if (mPinfos.get(position).getPname().equals("com.baidu.video")) {
			drawable = mContext.getResources().getDrawable(R.drawable.baiduvido_icon);
		} else if (mPinfos.get(position).getPname().equals("com.storm.smart")) {
			drawable = mContext.getResources().getDrawable(R.drawable.baofengvideo_icon);
		} else if (mPinfos.get(position).getPname().equals("com.com.baomihuawang.androidclient")) {
			drawable = mContext.getResources().getDrawable(R.drawable.baomihuavideo_icon);
		} else if (mPinfos.get(position).getPname().equals("com.ifeng.newvideo")) {
			drawable = mContext.getResources().getDrawable(R.drawable.fenghuangvideo_icon);
		} else if (mPinfos.get(position).getPname().equals("com.funshion.video.mobile")) {
			drawable = mContext.getResources().getDrawable(R.drawable.fengxingvideo_icon);
		} else if (mPinfos.get(position).getPname().equals("com.letv.android.client.pad")
				|| mPinfos.get(position).getPname().equals("com.letv.android.client")) {
			drawable = mContext.getResources().getDrawable(R.drawable.leshivideo_icon);
		} else if (mPinfos.get(position).getPname().equals("com.hunantv.imgo.activity")) {
			drawable = mContext.getResources().getDrawable(R.drawable.mangguovideo_icon);
		} else if (mPinfos.get(position).getPname().equals("com.pplive.androidpad")
				|| mPinfos.get(position).getPname().equals("com.pplive.androidphone")) {
			drawable = mContext.getResources().getDrawable(R.drawable.pptvvideo_icon);
		} else if (mPinfos.get(position).getPname().equals("com.tencent.research.drop")) {
			drawable = mContext.getResources().getDrawable(R.drawable.qqyvideo_icon);
		} else if (mPinfos.get(position).getPname().equals("com.sohu.sohuvideo")) {
			drawable = mContext.getResources().getDrawable(R.drawable.souhuvideo_icon);
		} else if (mPinfos.get(position).getPname().equals("com.tencent.qqlivehd")
				|| mPinfos.get(position).getPname().equals("com.tencent.qqlive")) {
			drawable = mContext.getResources().getDrawable(R.drawable.tengxunvideo_icon);
		} else if (mPinfos.get(position).getPname().equals("com.tudou.android")) {
			drawable = mContext.getResources().getDrawable(R.drawable.tudouvideo_icon);
		} else if (mPinfos.get(position).getPname().equals("com.xunlei.kankan")) {
			drawable = mContext.getResources().getDrawable(R.drawable.xunleivideo_icon);
		} else if (mPinfos.get(position).getPname().equals("com.youku.phone")) {
			drawable = mContext.getResources().getDrawable(R.drawable.youkuvideo_icon);
		} else{
			drawable=mPinfos.get(position).getIcon();
		}
		 
		 // setCompoundDrawables draws the drawable with its bounds as they stand, so they are set
		 // first to a square of Helper.getdpbypx(100, mContext) on each side.
		 drawable.setBounds(0, 0, Helper.getdpbypx(100, mContext), Helper.getdpbypx(100, mContext));
		 // The icon is placed as the TextView's top drawable, above the label text.
		 holder.appnameview.setCompoundDrawables(null,drawable,null,null);
		 String app_name = mPinfos.get(position).getAppname();
		 holder.appnameview.setText(app_name);
		 holder.appnameview.setTextColor(mContext.getResources().getColor(R.color.rate_txt_gray));
		 
		 // A new listener on each bind captures the current position, so a recycled row opens its
		 // current app; mPinfos is read at click time, so a list swapped in by onDataChanged is
		 // the one used.
		 view.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 openVideo(mPinfos.get(position).getPname(), mContext);
			 }
		 });
		 return view;
	}
	
    /**
     * getLaunchIntentForPackage returns null for a package that is not installed or has no
     * launcher activity; in that case nothing starts and no message is shown.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start the activity. Only an exception,
     * for example from startActivity, is logged and reported through the "open failed, try opening
     * it manually" message.
     */
    public static void openVideo(String pnames, Context mContext) {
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
