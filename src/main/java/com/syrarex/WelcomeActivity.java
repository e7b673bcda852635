/*
 * Shows a splash screen with a logo, a background and, when configured, a downloaded event image,
 * then opens MainActivity. While the splash is visible, a worker thread copies the installed apps
 * into the APPINFOS table and seeds PROTECTED rows for packages on two lists from Helper. The
 * thread and the main thread share three fields: delay, set by setWelcomeBg before the thread
 * starts; initFinished, set by the thread; and isActive, set by window-focus changes. The launch
 * always goes through handler message 8, which is posted either by the thread or by onResume once
 * initialisation has finished.
 */
package com.syrarex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.entity.DatabaseHelper;
import com.entity.PInfo;
import com.extdata.Helper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;
import com.utils.AdsNetworkInfo;

import java.io.File;
import java.util.List;

/**
 * Implements Handler.Callback so that messages posted from the worker thread reach handleMessage
 * on the main thread.
 */
public class WelcomeActivity extends Activity implements Handler.Callback{

	private Intent mainIntent = null;
	private Bitmap bitmap = null;
	private Bitmap bitmapWelcomebg = null;
	private ImageView logImageView = null;
	private ImageView welcomgbg;
	private ImageView firsticon = null;
	private ImageView activitys_imv = null;
	private RelativeLayout activitys_rl = null;
	/**
	 * Tracks window focus; the worker posts the launch message only while this is true, and
	 * onResume covers the case where focus was lost.
	 */
	boolean isActive = true;
	/**
	 * Volatile because the worker thread writes it and onResume reads it on the main thread.
	 */
	volatile boolean initFinished = false;
	/**
	 * Milliseconds the worker waits after the sync before it posts the launch; setWelcomeBg raises
	 * it to 2000 when an event image is shown.
	 */
	int delay = 600;

    /**
     * Created in onCreate on the main thread, so its callback runs there.
     */
    Handler mHandler = null;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        PushAgent.getInstance(getApplicationContext()).onAppStart();
        
        Helper.initSystemBar(this);
        
        mHandler = new Handler(this);
        
        try
        {
        	// REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
        	// stacking a new one.
        	mainIntent = new Intent(this,MainActivity.class);
        	mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	
        	// Must run before the worker thread starts, because it may change delay, which the
        	// thread reads after its sync.
        	setWelcomeBg();
        	
        	bitmap = Helper.readBitMap(this, R.drawable.lead_logo_new);
            logImageView = (ImageView) findViewById(R.id.step_log);
            // The logo is sized from 720x1280 through Helper.getdpbypx, centred horizontally and
            // placed 160 converted units below the top.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					Helper.getdpbypx(720, this), 	
					Helper.getdpbypx(1280, this));	
			  
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.topMargin = Helper.getdpbypx(160, this);
			logImageView.setLayoutParams(params);
			logImageView.setImageBitmap(bitmap);
			
			welcomgbg = (ImageView) findViewById(R.id.welcomgbg);
			bitmapWelcomebg = Helper.readBitMap(this, R.drawable.step_bg);
			welcomgbg.setImageBitmap(bitmapWelcomebg);
			

			firsticon = (ImageView) findViewById(R.id.firsticon);			
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					Helper.getdpbypx(275, this), 	
			        Helper.getdpbypx(54, this));	
			
			params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params1.bottomMargin = Helper.getdpbypx(140, this);
			
			firsticon.setLayoutParams(params1);
			// The bottom icon is laid out but kept hidden.
			firsticon.setVisibility(View.GONE);
        }
        catch (Exception e){}
        try
        {
        	UmengUpdateAgent.setDefault();
        	MobclickAgent.setDebugMode(true);
        }catch(Exception er){}
        
    	new Thread(){
    		@SuppressLint("SimpleDateFormat")
    		public void run(){
    			try
    			{
	    		    List<PInfo> infos = Helper.getInternetAppInfos(WelcomeActivity.this);
	    		    DatabaseHelper helper = DatabaseHelper.getInstance(WelcomeActivity.this);
	    		    for(int i=0; i<infos.size(); i++){
	    		    	String appPacageName = infos.get(i).getPname();
	    		    	int uId = infos.get(i).getUid();
	    		    	// Android assigns application uids from 10000 upward, so this skips system
	    		    	// uids, uid 10000 itself and this app's own package.
	    		    	if(uId<=10000 || appPacageName.equals("com.syrarex")) continue;
	    		    	
	    		    	// keep the stored uid in sync with the installed package
	    		    	String _id_temp = helper.exeScalar("select _id from APPINFOS where APPPACAGENAME = ?", new String[]{appPacageName});
	    		    	// If the package already has a row under a different _id, that row is
	    		    	// moved to the current uid; for example, a stored "10052" for a package
	    		    	// now running as 10088 becomes 10088.
	    		    	if(!_id_temp.isEmpty() && !_id_temp.equals(String.valueOf(uId)))
	    		    	{
	    		    		ContentValues values = new ContentValues();
	    		    		values.put("_id", uId);
	    		    		helper.update("APPINFOS", values, "APPPACAGENAME=?", appPacageName);
	    		    	}
	    		    	
	    		    	String existAppPacageName = helper.exeScalar("select APPPACAGENAME from APPINFOS where APPPACAGENAME = ?", new String[]{appPacageName});
	    		    	// Packages that already have a row stop here, so only newly seen packages
	    		    	// are inserted and seeded into PROTECTED.
	    		    	if(existAppPacageName.equals(appPacageName)) continue;
		    		    
		    		    ContentValues values = new ContentValues();
		    		    values.put("APPNAME", infos.get(i).getAppname());
		    		    values.put("APPPACAGENAME", appPacageName);
		    		    values.put("_id", uId);
		    		    
		    		    // Any row already holding this uid is removed first, so the insert does
		    		    // not collide with a row left by a package that used the same uid before.
		    		    helper.delete("APPINFOS", "_id=?", String.valueOf(uId));
		    			helper.insert("APPINFOS", values);
		    			
		    			// Conflicting packages are seeded with protection off (0) and
		    			// default-protected packages with protection on (1); each loop stops at
		    			// its first match.
		    			for(int j=0; j<Helper.conflictApp.length; j++)
		    			{
		    				if(appPacageName.equals(Helper.conflictApp[j]))
		    				{
		    					ContentValues values_protected = new ContentValues();
		    					values_protected.put("_id", uId);
		    					values_protected.put("P_ENABLE", 0); 
		    					helper.insert("PROTECTED", values_protected);
		    					break;
		    				}
		    			}
		    			
		    			for(int j=0; j<Helper.defaultProtectApp.length; j++)
		    			{
		    				if(appPacageName.equals(Helper.defaultProtectApp[j]))
		    				{
		    					ContentValues values_protected = new ContentValues();
		    					values_protected.put("_id", uId);
		    					values_protected.put("P_ENABLE", 1); 
		    					helper.insert("PROTECTED", values_protected);
		    					break;
		    				}
		    			}
	    		    }
	    		    
	    		    DatabaseHelper.destoryInstance();
	    		    
	    		    initFinished = true;
	    		    
	    		    // The wait keeps the splash visible for at least delay milliseconds; if the
	    		    // window has lost focus, onResume posts the launch instead.
	    		    Thread.sleep(delay);
	    		    if(isActive) mHandler.sendEmptyMessageDelayed(8, 100);
    			}
    			catch(Exception er)
    			{
    				// On any failure the same wait and handoff run, so the splash still moves on
    				// to MainActivity.
    				try {
    					Thread.sleep(delay);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    				
    				initFinished = true;
    				
    				if(isActive) mHandler.sendEmptyMessageDelayed(8, 100);
    			}
    		}
    	}.start();
    }
    
    /**
     * The event image appears only if the "has_active" flag is set, the network is connected, the
     * "active_bg_download_finished" flag is set and the stored file decodes. Only then does the
     * splash lengthen and become clickable.
     */
    private void setWelcomeBg()
    {
    	activitys_rl = (RelativeLayout) findViewById(R.id.activitys_rl);
    	activitys_imv = (ImageView) findViewById(R.id.activitys_imv);
    	
    	boolean hasActive = Helper.ReadConfigBooleanData(this, "has_active", false);
    	
    	if(null != activitys_imv && hasActive)
    	{
    		AdsNetworkInfo.init(this);
			if(AdsNetworkInfo.isNetworkConnected())
	    	{
		    	String strImagePath = Helper.m_strDataPath+"/image/";
		        File imageFile = new File(strImagePath);
		        // mkdir creates only the final "image" directory, so the data path itself must
		        // already exist.
		        if(!imageFile.exists()) imageFile.mkdir();
		        
		        strImagePath = strImagePath + "active_bg";
		    	
		        imageFile = new File(strImagePath);
		        
		        boolean downLoadFinished = Helper.ReadConfigBooleanData(this, "active_bg_download_finished", false);
		        
		        
		        if(null != imageFile && downLoadFinished)
		        {
		        	// decodeFile gives null for a missing or unreadable file, so the null check
		        	// below also covers an absent download.
		        	Bitmap activityBpmap = BitmapFactory.decodeFile(imageFile.getPath());
		        	
			        if(activityBpmap!=null)
			        {
			        	activitys_imv.setImageBitmap(activityBpmap);
			        	delay = 2000;
			        	activitys_imv.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								// An empty configured URL makes the tap do nothing.
								String url = Helper.ReadConfigStringData(WelcomeActivity.this, "active_jmp_url", "");
								if(!url.isEmpty()){
									Uri uri = Uri.parse(url);  
						    		Intent it = new Intent(Intent.ACTION_VIEW, uri);
						    		startActivity(it);   // 浏览器浏览页面
								}
							}
						});
			        	activitys_rl.setVisibility(View.VISIBLE);
			        }
		        }
	    	}
    	}	
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	if(!hasFocus)
    	{
    		isActive = false;
    	}
    	else
    	{
    		isActive = true;
    	}
    }

	@Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
        MobclickAgent.onPause(this);
    }
	@Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        MobclickAgent.onResume(this);
        // If the sync finished while the activity was in the background, resuming posts the launch
        // that the worker skipped.
        if(initFinished) mHandler.sendEmptyMessageDelayed(8, 100);
    }
	
   @Override
   protected void onDestroy(){
	   super.onDestroy();
	   if(null!=bitmap)
	   {
		   bitmap.recycle();
		   bitmap=null;
	   }
	   
	   if(null!=bitmapWelcomebg)
	   {
		   bitmapWelcomebg.recycle();
		   bitmapWelcomebg=null;
	   }
	   
	   // Runs after the two decoded bitmaps are recycled and their references dropped.
	   System.gc();
   }	
   
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false; 
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// back is swallowed on the splash screen
			result = true;
			break;  
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}		
		return result;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what)
		{
							
		// Message 8 is the only one handled: it starts MainActivity and closes the splash so it is
		// not left on the back stack.
		case 8:	
			startActivity(mainIntent);
			finish();
			break;
		}
		return false;
	}
}
