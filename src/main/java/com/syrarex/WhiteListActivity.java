/*
 * Lists the apps whose APPINFOS row has T_ENABLE "0", loading them on an AsyncTask while a waiting
 * layout is shown. initPage binds the views and sets the title bar height. On the first
 * window-focus change, the title bar is pushed below the status bar. The activity registers with
 * the Setting singleton in onCreate and removes itself in onDestroy, and it closes itself when
 * Setting reports that the feature is disabled.
 */
package com.syrarex;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.WhiteListAdapter;
import com.baidu.mobstat.StatService;
import com.entity.DatabaseHelper;
import com.extdata.Helper;
import com.umeng.message.PushAgent;

import java.util.List;

public class WhiteListActivity extends Activity implements View.OnClickListener, Setting.Listener{
	private ListView whiteListView = null;
	private ImageView back_btn;
	private RelativeLayout back_btn_rl;
	private RelativeLayout white_list_wait_rl;
	private TextView top_txt;
	private RelativeLayout rate_flow_set_titlebar;
	/**
	 * True from onCreate until the first focus change has applied the status-bar margin, so that
	 * adjustment runs once.
	 */
	private boolean isCreate = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_white_list_activity);
        PushAgent.getInstance(getApplicationContext()).onAppStart();
        isCreate=true;
        Helper.initSystemBar(this);
        
        initPage();
        
        new LoadWhiteListTask().execute();
        // Paired with removeListener in onDestroy so the singleton does not keep calling a
        // destroyed activity.
        Setting.getInstance().regiesterListener(this);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	if(isCreate)
    	{
	    	RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.white_list_titlebar);
		 	LinearLayout.LayoutParams titlebarp = new LinearLayout.LayoutParams(
		 			LinearLayout.LayoutParams.FILL_PARENT, 	
		 			Helper.getdpbypx(110, this));		 
		 	// Replaces the parameters set in initPage with the same height plus a top margin equal
		 	// to the status bar height.
		 	titlebarp.topMargin = Helper.getStatusBarHeight(this);
		 	titlebar.setLayoutParams(titlebarp);
		 	isCreate=false;
    	}
    }
    
    private void initPage()
    {
    	rate_flow_set_titlebar = (RelativeLayout) findViewById(R.id.white_list_titlebar);
    	// The initial parameters carry no top margin; onWindowFocusChanged later swaps them for
    	// ones that include it.
    	LinearLayout.LayoutParams rate_flow_set_titlebarp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, 	
			Helper.getdpbypx(110, this));		 
    	rate_flow_set_titlebar.setLayoutParams(rate_flow_set_titlebarp);
    	
    	back_btn_rl = (RelativeLayout) findViewById(R.id.white_list_top_back_btn_rl);
    	RelativeLayout.LayoutParams back_btn_rl_p = new RelativeLayout.LayoutParams(
    			Helper.getdpbypx(150, this),
    			Helper.getdpbypx(110, this));
    	back_btn_rl.setLayoutParams(back_btn_rl_p);
    	// The wider container around the back arrow takes the click, giving a larger touch area
    	// than the 22x39 arrow.
    	back_btn_rl.setOnClickListener(this);
    	
    	back_btn = (ImageView) findViewById(R.id.white_list_top_back_btn);
    	RelativeLayout.LayoutParams back_btn_p = new RelativeLayout.LayoutParams(
    			Helper.getdpbypx(22, this),
    			Helper.getdpbypx(39, this));
    	back_btn_p.leftMargin = Helper.getdpbypx(33, this);
    	back_btn_p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	back_btn_p.addRule(RelativeLayout.CENTER_VERTICAL);
    	back_btn.setLayoutParams(back_btn_p);
    	
    	top_txt = (TextView) findViewById(R.id.white_list_top_txt);
    	top_txt.setTextSize(20);
    	
		whiteListView = (ListView) findViewById(R.id.all_app_lv);
		white_list_wait_rl = (RelativeLayout) findViewById(R.id.white_list_wait_rl);
    }
    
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
    protected void onDestroy(){
    	super.onDestroy();
    	Setting.getInstance().removeListener(this);
    }	
    
    /**
     * Runs the database query off the main thread, switching the waiting layout and the list in
     * onPreExecute and onPostExecute.
     */
    public class LoadWhiteListTask extends  AsyncTask<String, Integer, List<String[]>>{

		@Override
		protected void onPreExecute() {
			white_list_wait_rl.setVisibility(View.VISIBLE);
			whiteListView.setVisibility(View.GONE);
			return;
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			white_list_wait_rl.setVisibility(View.GONE);
			whiteListView.setVisibility(View.VISIBLE);
			// A null or empty result leaves the list visible but with no adapter, so it shows
			// nothing.
			if(null != result && result.size()>0)
	    	{
				WhiteListAdapter listAdapter = new WhiteListAdapter(WhiteListActivity.this, result, true, 0);
		    	whiteListView.setAdapter(listAdapter);
	    	}
			return;
		}

		@Override
		protected List<String[]> doInBackground(String... params) {
			DatabaseHelper helper = DatabaseHelper.getInstance(WhiteListActivity.this);
	    	// The cast sorts WMONTH numerically rather than as text. For example, "1200" comes
	    	// before "900" in descending order, which a text comparison would reverse. Ties fall
	    	// back to _id, descending.
	    	List<String[]> result = helper.exeScalars(16,"select * from APPINFOS where T_ENABLE=? ORDER BY CAST(WMONTH AS Long) desc,_id desc", "0");
	    	// The shared helper is released once the rows are read.
	    	DatabaseHelper.destoryInstance();
			return result;
		}
    }

	@Override
	public void onClick(View v) {
		
		switch(v.getId())
		{
		         				    	
    		case R.id.white_list_top_back_btn_rl:
    			finish();
    			break;
    	}
		
	}
	
	@Override
	public void updateEnabled(boolean enabled) {
		// Setting reports false when the feature is turned off, and this screen then closes
		// itself.
		if(!enabled)
		{
			finish();
		}
	}
}
