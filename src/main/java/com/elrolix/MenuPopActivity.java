/*
 * Runs the popup menu opened from MainActivity's menu key or button, with update, exit, feedback
 * and about entries. Every action logs an analytics event against CollectActivity.collectActivity
 * when AdsPuc.appInfo.s_isRoot is set, and against MainActivity.mainActivity otherwise, then
 * closes the menu. Exit asks for confirmation in a MyDialog. On confirmation it kills the process
 * whose id was saved in pid.txt through a root shell, finishes the open screens and ends the app
 * process.
 */
package com.elrolix;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.trinea.android.common.util.FileUtils;
import cn.trinea.android.common.util.ShellUtils;

import com.syrarex.FeedbackActivity;
import com.syrarex.R;
import com.extdata.AdsPuc;
import com.extdata.UMeng;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.view.MyDialog;

import java.util.HashMap;
import java.util.Map;

public class MenuPopActivity extends RoomActivity implements View.OnClickListener {
	private Button m_Update;
	private Button m_Exit;
	private Button m_feedback;
	private Button m_aboutus;
	private LinearLayout m_Layout;
	private UMeng mSetUm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_window);
		m_Update = (Button) findViewById(R.id.pop_update);
		m_Exit = (Button) findViewById(R.id.pop_exit);
		m_feedback = (Button)findViewById(R.id.pop_feedback);
		m_aboutus = (Button)findViewById(R.id.pop_aboutus);
		m_Layout = (LinearLayout)findViewById(R.id.pop_layout);
		m_Update.setOnClickListener(this);
		m_Exit.setOnClickListener(this);
		m_feedback.setOnClickListener(this);
		m_aboutus.setOnClickListener(this);
		mSetUm = new UMeng();
		mSetUm.setUpdateDlgBtnCallBack("B");
		mSetUm.setDownloadCallBack("B");
		mSetUm.setUpdateCallBack("B");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Any touch that reaches the activity rather than a button counts as a tap outside the menu.
	 * It logs the event and closes the menu.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(AdsPuc.appInfo.s_isRoot)
		{
			MobclickAgent.onEvent(CollectActivity.collectActivity, "2205");
		}
		else
		{
			MobclickAgent.onEvent(MainActivity.mainActivity, "2205");
		}
		this.finish();
		return true;
	}

	/**
	 * Starts the update check through UmengUpdateAgent.forceUpdate and closes the menu right away.
	 */
	private void onMenuUpdate()
	{
		if(AdsPuc.appInfo.s_isRoot)
		{
			MobclickAgent.onEvent(CollectActivity.collectActivity, "2200");
		}
		else
		{
			MobclickAgent.onEvent(MainActivity.mainActivity, "2200");
		}
        UmengUpdateAgent.forceUpdate(this);
        finish();
	}

	private void onMenuExit() 
	{	
		if(AdsPuc.appInfo.s_isRoot)
		{
			MobclickAgent.onEvent(CollectActivity.collectActivity, "2201");
		}
		else
		{
			MobclickAgent.onEvent(MainActivity.mainActivity, "2201");
		}
		// Hides the menu buttons so only the confirmation dialog remains on screen.
		m_Layout.setVisibility(View.GONE);
		MyDialog.Builder bu = new MyDialog.Builder(this);
        bu.setPositiveButton(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The task moves to the background first. The remaining steps run on a worker
            	// thread because they wait on shell commands.
            	MenuPopActivity.this.moveTaskToBack(true);
            	new Thread(new Runnable(){
            		@Override
            		public void run() 
            		{
            			if(AdsPuc.appInfo.s_isRoot)
            			{
            				MobclickAgent.onEvent(CollectActivity.collectActivity, "2303");
            			}
            			else
            			{
            				MobclickAgent.onEvent(MainActivity.mainActivity, "2303");
            			}
            			// Runs as root (second argument true) and always precedes this process's
            			// read of pid.txt.
            			ShellUtils.execCommand("chmod 755 " + m_strDataPath + "/custom/*", true, true);
            			// kill the background process recorded in pid.txt
            			StringBuilder buf = FileUtils.readFile(m_strDataPath + "/custom/pid.txt", "UTF-8");
            			if(buf != null)
            			{
            				String strPid = buf.toString();
            				if(strPid.matches("\\d+")) // a pid, nothing else goes into the root shell
            				{
            					ShellUtils.execCommand("kill -s 9 " + strPid, true, true);
            					// pid.txt is deleted only after a kill has been sent, so a missing
            					// or non-numeric file is left as it is.
            					FileUtils.deleteFile(m_strDataPath + "/custom/pid.txt");
            				}
            			}
            			finish();
            			if(AdsPuc.appInfo.s_isRoot)
            			{
            				CollectActivity.collectActivity.finish();
            			}
            			else
            			{
            				// onDestroy is called directly so MainActivity removes any partial
            				// download before System.exit ends the process, because no later
            				// lifecycle callback would run.
            				MainActivity.mainActivity.finish();
            				MainActivity.mainActivity.onDestroy();
            			}
            			System.exit(0);
            		}}).start();
            }
        }).setNegativeButton(new DialogInterface.OnClickListener(){
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		if(AdsPuc.appInfo.s_isRoot)
    			{
    				MobclickAgent.onEvent(CollectActivity.collectActivity, "2302");
    			}
    			else
    			{
    				MobclickAgent.onEvent(MainActivity.mainActivity, "2302");
    			}
        		// Cancel logs its event and closes the menu without touching the background
        		// process.
        		finish();
        	}
        }).create().show();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.pop_update:
			onMenuUpdate();
			break;
		case R.id.pop_exit:
			onMenuExit();
			break;
		case R.id.pop_feedback:
			if(AdsPuc.appInfo.s_isRoot)
			{
				MobclickAgent.onEvent(CollectActivity.collectActivity, "2206");
			}
			else
			{
				MobclickAgent.onEvent(MainActivity.mainActivity, "2206");
			}
			Intent intent = new Intent();
		    intent.setClass(MenuPopActivity.this, FeedbackActivity.class);

		    // The default conversation id from FeedbackAgent is passed to FeedbackActivity as the
		    // conversation_id extra.
		    FeedbackAgent feedbackAgent = new FeedbackAgent(this);
		    String fbid = feedbackAgent.getDefaultConversation().getId();
		    intent.putExtra("conversation_id", fbid);
		    
		    MenuPopActivity.this.startActivity(intent);
		    this.finish();
		    break;
		case R.id.pop_aboutus:
			if(AdsPuc.appInfo.s_isRoot)
			{
				MobclickAgent.onEvent(CollectActivity.collectActivity, "2207");
			}
			else
			{
				MobclickAgent.onEvent(MainActivity.mainActivity, "2207");
			}
			Intent intent1 = new Intent(this, AboutUsActivity.class);
			startActivity(intent1);
			this.finish();
			break;
		}
	}

	/**
	 * Menu closes the popup, so pressing it again dismisses what it opened. Back logs the close
	 * event with its map, then closes the popup. Unlike the other handlers, these two always log
	 * against MainActivity.mainActivity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			MobclickAgent.onEvent(MainActivity.mainActivity, "2204");
	        finish();
			break;
		case KeyEvent.KEYCODE_BACK:
			Map<String, String> evGro = new HashMap<String, String>();
			evGro.put("菜单界面关闭", "1");
			MobclickAgent.onEvent(MainActivity.mainActivity, "1009", evGro);
	        finish();  
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
