/*
 * A share popup with two faces chosen by tag. Tag 1 shows a grid of share targets at wrap height;
 * tag 2 shows a full-screen QR code view whose cancel button dismisses the popup. Both views are
 * inflated on every construction, and ShareAdapter receives the target list, this popup and the QR
 * view. shareButtonClicked puts the grid back and shows it at the bottom. initDataBoard prepares
 * the social controller that ShareAdapter holds statically.
 */
package com.syrarex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.adapter.ShareAdapter;
import com.entity.ShareInfo;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class AdsShareBoard extends PopupWindow {
	public GridView mContainer;
	public List<ShareInfo> mList = null;
	public Activity mActivity;
	/**
	 * 1 selects the grid and 2 the QR view. Any other value leaves no content view set until
	 * shareButtonClicked runs.
	 */
	public int mtag;
	public TextView btn_cancle;
	/** The board's own window, under the name MainActivity uses for it. */
	public PopupWindow mPopupWindow;
	private View mShareView;
	public AdsShareBoard(Activity activity) {
		this(activity, 1);
	}
	@SuppressWarnings("deprecation")
	public AdsShareBoard(Activity activity,int tag) {
		super(activity);
		mPopupWindow = this;
		mActivity = activity;
		mtag=tag;
		// The target list must exist before initView, because the adapter is built from mList.
		initShareList();
		initView(mActivity);
	}

	private void initView(Activity activity) {
		View contentView = LayoutInflater.from(activity).inflate(R.layout.share_view,
				null);
		View code_view = LayoutInflater.from(activity).inflate(R.layout.yt_popup_qrcode,
				null);
		// Cancel dismisses the whole popup, not just the QR view.
		btn_cancle=(TextView)code_view.findViewById(R.id.popup_qrcode_cancel_bt);
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});
		mShareView = contentView;
		mContainer = (GridView) contentView.findViewById(R.id.gv_share);
		ShareAdapter adapter = new ShareAdapter(activity, mList,this,code_view);
		mContainer.setAdapter(adapter);
		if(mtag==1){
			setContentView(contentView);
			setAnimationStyle(R.style.YtSharePopupAnimFast);
			this.setWidth(LayoutParams.MATCH_PARENT);
			this.setHeight(LayoutParams.WRAP_CONTENT);
		}else if(mtag==2){
			setContentView(code_view);
			setAnimationStyle(R.style.YtSharePopupAnim);
			this.setWidth(LayoutParams.MATCH_PARENT);
			this.setHeight(LayoutParams.MATCH_PARENT);
		}
		// The board is focusable and touchable with a background drawable, whichever face was
		// chosen.
		setFocusable(true);
		setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_popupwindow));
		setTouchable(true);
		
	}

	/** Prepares the social service and the content every target shares. */
	public static void initDataBoard(Activity activity) {
		// The controller is created once and shared through ShareAdapter's static field; the share
		// text is reset on every call.
		if (null == ShareAdapter.mController) {
			ShareAdapter.mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		}
		ShareAdapter.mController.setShareContent(activity.getString(R.string.share_content));
	}

	/** Shows the share grid at the bottom of the screen, whichever view asked for it. */
	public void shareButtonClicked(View v) {
		// Content, animation and height are reset so that a board built with tag 2 also shows the
		// grid at wrap height.
		setContentView(mShareView);
		setAnimationStyle(R.style.YtSharePopupAnimFast);
		setHeight(LayoutParams.WRAP_CONTENT);
		showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	private void initShareList() {
		mList = new ArrayList<ShareInfo>();
		mList.add(new ShareInfo(R.drawable.weixin_selector,"微信",SHARE_MEDIA.WEIXIN));
		mList.add(new ShareInfo(R.drawable.weixin_circle_selector,"朋友圈",SHARE_MEDIA.WEIXIN_CIRCLE));
		mList.add(new ShareInfo(R.drawable.qq_selector,"QQ",SHARE_MEDIA.QQ));
		mList.add(new ShareInfo(R.drawable.qqzone_selector,"QQ空间",SHARE_MEDIA.QZONE));
		mList.add(new ShareInfo(R.drawable.sina_selector,"新浪微博",SHARE_MEDIA.SINA));
		mList.add(new ShareInfo(R.drawable.tencent_selector,"腾讯微博",SHARE_MEDIA.TENCENT));
		mList.add(new ShareInfo(R.drawable.renren_selector,"人人网",SHARE_MEDIA.RENREN));
		// The QR entry is added only on HONEYCOMB and newer, giving eight targets there and seven
		// before. It carries SHARE_MEDIA.QQ as its platform value.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		    mList.add(new ShareInfo(R.drawable.erweima_selector, "二维码",SHARE_MEDIA.QQ)); 
		}
	}

}
