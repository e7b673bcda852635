/*
 * Shows an about screen with two bitmaps from drawable resources, one as a full background and one
 * as a centered image, plus a company name pinned near the bottom and a back button that finishes
 * the activity. A long press on the weixin text copies a fixed string to the clipboard and shows a
 * short message. onCreate also writes the UMENG_CHANNEL meta-data value to a text file at the
 * external storage root. The title bar is resized once, on the first window focus change.
 * onDestroy recycles both bitmaps.
 */
package com.syrarex;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.trinea.android.common.util.FileUtils;

import com.baidu.mobstat.StatService;
import com.extdata.AdsApplication;
import com.extdata.Helper;
import com.umeng.message.PushAgent;
import com.utils.ViewParamsUtils;

public class NewAboutUsActivity extends Activity implements View.OnClickListener{
	private Bitmap bitmap_bg;
	/**
	 * Set in onCreate and cleared after the first onWindowFocusChanged, so the title bar layout is
	 * applied once and not on every later focus change.
	 */
	private boolean isCreate = false;
	private RelativeLayout rback_btn = null;
	private ImageView aboutView = null;
	private ImageView new_about_bg = null;
	private TextView company_name_tx = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_about);
		Helper.initSystemBar(this);
		findViewById(R.id.aboutus_top_back_btn).setLayoutParams(ViewParamsUtils.getBtnParams(this));
		
		PushAgent.getInstance(getApplicationContext()).onAppStart();
        isCreate = true;
        new_about_bg = (ImageView) findViewById(R.id.new_about_bg);
        // Kept in a field rather than a local so onDestroy can recycle it.
        bitmap_bg = Helper.readBitMap(NewAboutUsActivity.this,R.drawable.aboutus);
        new_about_bg.setImageBitmap(bitmap_bg);
        
		rback_btn = (RelativeLayout) findViewById(R.id.aboutus_top_back_btn_rl);
		rback_btn.setLayoutParams(ViewParamsUtils.getBtnRlParams(this));
		rback_btn.setOnClickListener(this);
		
		aboutView = (ImageView) findViewById(R.id.about);
		// The 720 by 1280 size goes through Helper.getdpbypx before use, and the image is centered
		// in its RelativeLayout parent.
		RelativeLayout.LayoutParams lm = new RelativeLayout.LayoutParams(Helper.getdpbypx(720, this), Helper.getdpbypx(1280, this));
		lm.addRule(RelativeLayout.CENTER_IN_PARENT);
		about_bitmap = Helper.readBitMap(this, R.drawable.new_about_txt);
		aboutView.setImageBitmap(about_bitmap);
		aboutView.setLayoutParams(lm);
		
		company_name_tx = (TextView) findViewById(R.id.company_name_tx);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.bottomMargin = Helper.getdpbypx(80, this);
		company_name_tx.setLayoutParams(params);
		
		weixin = (TextView) findViewById(R.id.weixin);
		// Returns false, so the long press is reported as not consumed.
		weixin.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				try{
					ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
					// The message shows only when the clipboard service was found; any exception
					// while copying is swallowed without feedback.
					if(cmb!=null){
						cmb.setText("example_wechat");
						AdsApplication.getInstance().showMsg("复制完成");
					}
				}catch(Exception e){
					
				}
				return false;
			}
		});
		
		try{
			// The false argument to writeFile overwrites the file rather than appending; any
			// failure, such as missing storage access, is ignored.
			String root_path = Environment.getExternalStorageDirectory().getPath()+"/";
			String path = root_path+"CHANNEL916.txt";
			FileUtils.writeFile(path, Helper.getAppMetaData(NewAboutUsActivity.this, "UMENG_CHANNEL"), false);
				
		}catch(Exception ee){}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		if (isCreate) {
			RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.aboutus_titlebar);
			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					Helper.getdpbypx(110, this));
			// Pushes the title bar down by the status bar height, in step with
			// Helper.initSystemBar in onCreate.
			para.topMargin = Helper.getStatusBarHeight(this);
			relLayout.setLayoutParams(para);
			isCreate = false;
		}
	}
	
	/**
	 * Assigned in onCreate and recycled in onDestroy, together with bitmap_bg.
	 */
	private Bitmap about_bitmap = null;
	private TextView weixin;
	@Override
	protected void onResume() {
		super.onResume();

		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each bitmap is recycled and nulled; the null checks keep a second call from touching a
		// recycled bitmap.
		if (about_bitmap != null) {
			about_bitmap.recycle();
			about_bitmap = null;
		}
		
		if (bitmap_bg != null) {
			bitmap_bg.recycle();
			bitmap_bg = null;
		}
		
		System.gc();
	}

	@Override
	public void onClick(View v) {

		// Only the back button container is handled; any other view passed in does nothing.
		if(v.getId() == R.id.aboutus_top_back_btn_rl){
			finish();
		}
		
	}

}
