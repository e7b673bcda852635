/*
 * Lets the user turn sleep mode on or off, set its start and end times, and see the whitelisted
 * apps. initSleepTime reads the stored window and flag from the NETCTRL table into timeStrings and
 * the toggle. Edits go through a dialog with four checked fields and are saved with
 * AdsTrafficStatistics.openSleepModel as "HH:MM" strings. The whitelist loads in a background task
 * when the activity is created and again on each later resume. The activity is a Setting listener
 * from onCreate until onDestroy.
 */
package com.syrarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.adapter.WhiteListAdapter;
import com.baidu.mobstat.StatService;
import com.entity.AdsTrafficStatistics;
import com.entity.DatabaseHelper;
import com.extdata.AdsApplication;
import com.extdata.Helper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.utils.ViewParamsUtils;

import java.util.List;

/**
 * 睡眠时段设置及白名单
 * Sleep-time settings and whitelist screen; it listens to Setting and closes itself when
 * updateEnabled reports false.
 */
public class OptimizeOnTimeActivity extends Activity implements View.OnClickListener,Setting.Listener {
	private RelativeLayout rate_flow_set_titlebar;
	private RelativeLayout back_btn_rl,white_list_rl;
	private ImageView back_btn;
	private TextView top_txt;
	private RelativeLayout white_list_wait_rl;
	private ListView whiteListView = null;
	
	/**
	 * Its checked state comes from TIME_FLAG and decides whether the time text can be clicked.
	 */
	ToggleButton sleepToggle = null;
	//睡眠时间0 开始小时，1 开始分钟，2 结束小时，3 结束分钟
	String timeStrings[] = new String[]{"23","00","07","30"};
	
	/**
	 * bCreate lets the first onResume skip the whitelist load that onCreate has just started;
	 * isCreate makes the title bar resize happen once.
	 */
	private boolean bCreate = false;
	private boolean isCreate = false;
	/**
	 * Upper limits checked by the text watchers in setRegion; values above them are rejected as
	 * the user types.
	 */
	private final int MAX_HOUR = 23;//最大小时
	private final int MAX_MINUTE = 59;//最大分钟
	
	TextView set_time;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.optimize_on_timer);
        PushAgent.getInstance(getApplicationContext()).onAppStart();
        bCreate = true;
        isCreate = true;
        Helper.initSystemBar(this);
        initPage();
        
        new LoadWhiteListTask().execute();
        //注册监听器
        Setting.getInstance().regiesterListener(this);
        
    }
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		if (isCreate) {
			RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.timer_op_titlebar);
			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					Helper.getdpbypx(110, this));
			// The title bar gets a fixed height and a top margin equal to the status bar height.
			para.topMargin = Helper.getStatusBarHeight(this);
			relLayout.setLayoutParams(para);
			isCreate = false;
		}
	}

	private void initPage() {
		rate_flow_set_titlebar = (RelativeLayout) findViewById(R.id.timer_op_titlebar);
		rate_flow_set_titlebar.setLayoutParams(ViewParamsUtils.getTitleParams(this));

		back_btn_rl = (RelativeLayout) findViewById(R.id.timer_op_top_back_btn_rl);
		back_btn_rl.setLayoutParams(ViewParamsUtils.getBtnRlParams(this));
		back_btn_rl.setOnClickListener(this);

		back_btn = (ImageView) findViewById(R.id.timer_op_top_back_btn);
		back_btn.setLayoutParams(ViewParamsUtils.getBtnParams(this));

		top_txt = (TextView) findViewById(R.id.timer_top_txt);
		top_txt.setTextSize(20.0F);
		
		white_list_wait_rl = (RelativeLayout) findViewById(R.id.timer_wait_rl);
		whiteListView = (ListView) findViewById(R.id.white_lv);
		
		sleepToggle = (ToggleButton) findViewById(R.id.sleep_toggle);
		sleepToggle.setOnClickListener(this);
		set_time = (TextView) findViewById(R.id.set_time);
		set_time.setOnClickListener(this);
		
		initSleepTime();
		set_time.setText(timeStrings[0]+":"+timeStrings[1]+"-"+timeStrings[2]+":"+timeStrings[3]);
		
		// The time text can only be clicked and is green only while sleep mode is on; otherwise it
		// is gray. onClick repeats this on each toggle.
		set_time.setClickable(sleepToggle.isChecked());
		int color = sleepToggle.isChecked()?this.getResources().getColor(R.color.rate_txt_green):this.getResources().getColor(R.color.rate_txt_gray);
		
		set_time.setTextColor(color);
		
		
		white_list_rl = (RelativeLayout) findViewById(R.id.white_list_rl);
		white_list_rl.setOnClickListener(this);
	}
	
	

	/**
	 * Reads START_TIME, END_TIME and TIME_FLAG as single values; TIME_FLAG "0" turns the toggle
	 * off and any other value turns it on. Each result is used without a null check, so these
	 * queries must return a value.
	 */
	private void initSleepTime() {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(OptimizeOnTimeActivity.this);
		String start_time = dbHelper.exeScalar("select START_TIME from NETCTRL");
		String end_time = dbHelper.exeScalar("select END_TIME from NETCTRL");
		
		String timeFlag = dbHelper.exeScalar("select TIME_FLAG from NETCTRL");
		if(timeFlag.equals("0"))
			sleepToggle.setChecked(false);
		else 
			sleepToggle.setChecked(true);
		Helper.PrintLog(start_time+"--"+end_time);
		
		String start[] = start_time.split(":");
		String end[] = end_time.split(":");
		// Single-digit parts are zero-padded, so "7:5" becomes "07" and "05"; if neither value can
		// be split, the defaults in timeStrings stay.
		if(start.length==2||end.length==2){
			if (start[0].length()==1) {
				start[0] = 0+start[0];
			}
			if (start[1].length()==1) {
				start[1] = 0+start[1];
			}
			if (end[0].length()==1) {
				end[0] = 0+end[0];
			}
			if (end[1].length()==1) {
				end[1] = 0+end[1];
			}
			timeStrings[0] = start[0];
			timeStrings[1] = start[1];
			timeStrings[2] = end[0];
			timeStrings[3] = end[1];
			

		}
		// The helper is released right after reading; doInBackground follows the same get, query,
		// destroy pattern.
		DatabaseHelper.destoryInstance();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Only the first resume after onCreate is skipped; later resumes, such as returning from
		// WhiteListActivity, reload the list so its changes appear.
		if(!bCreate)
			new LoadWhiteListTask().execute();
		else
			bCreate = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        Setting.getInstance().removeListener(this);
    }

	@Override
	public void onClick(View v) {
		Intent intent = null;
		boolean sleepOn = false;
		switch (v.getId()) {
		case R.id.timer_op_top_back_btn_rl:
			finish();
			break;
		case R.id.white_list_rl:
			MobclickAgent.onEvent(this, "6004");
			intent = new Intent(OptimizeOnTimeActivity.this,WhiteListActivity.class);
			startActivity(intent);
			break;
		case R.id.sleep_toggle:
			// A ToggleButton has already flipped its checked state when the click listener runs,
			// so this is the new state.
			sleepOn = sleepToggle.isChecked();
			MobclickAgent.onEvent(this, sleepOn?"6001":"6002");
			AdsTrafficStatistics stat = AdsTrafficStatistics.singleTrafficStatistics();
			// Saves the new on or off state with the current window, for example "23:00" and
			// "07:30".
			stat.openSleepModel(sleepOn, timeStrings[0]+":"+timeStrings[1], timeStrings[2]+":"+timeStrings[3]);
			set_time.setClickable(sleepOn);
			int color = sleepOn?this.getResources().getColor(R.color.rate_txt_green):this.getResources().getColor(R.color.rate_txt_gray);
			
			set_time.setTextColor(color);
			break;
		case R.id.set_time:
			showSetTimeDialog();
			break;

		default:
			break;
		}
		
	}
	
	
	
	
	
	/**
	 * Pads each part to two characters: "" becomes "00" and "7" becomes "07"; longer values are
	 * left unchanged.
	 */
	final void timeFormat(){
		for (int i = 0; i < timeStrings.length; i++) {
			if (timeStrings[i].length()==0) {
				timeStrings[i] = "00";
			}else if (timeStrings[i].length()==1) {
				timeStrings[i] = 0+timeStrings[i];
			}
		}
	}
	
	private void showSetTimeDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.set_sleep_time_dialog, null);
		

		final EditText start_hour = (EditText) v.findViewById(R.id.start_hour);
		final EditText start_min = (EditText) v.findViewById(R.id.start_min);
		final EditText end_hour = (EditText) v.findViewById(R.id.end_hour);
		final EditText end_min = (EditText) v.findViewById(R.id.end_min);
		
		start_hour.setText(timeStrings[0]);
		// Puts the cursor after the existing text in each field.
		start_hour.setSelection(timeStrings[0].length());
		start_min.setText(timeStrings[1]);
		start_min.setSelection(timeStrings[1].length());
		end_hour.setText(timeStrings[2]);
		end_hour.setSelection(timeStrings[2].length());
		end_min.setText(timeStrings[3]);
		end_min.setSelection(timeStrings[3].length());
	
		
		setRegion(start_hour);setRegion(start_min);setRegion(end_hour);setRegion(end_min);
		
		
		dialog.setIcon(R.drawable.ic_launcher);
		dialog.setView(v);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// timeFormat runs after the raw texts are copied because the focus listener only
				// pads a field when it loses focus, so the field still being edited may hold "5"
				// or "".
				timeStrings[0] = start_hour.getText().toString();
				timeStrings[1] = start_min.getText().toString();
				timeStrings[2] = end_hour.getText().toString();
				timeStrings[3] = end_min.getText().toString();
				timeFormat();
				set_time.setText(timeStrings[0]+":"+timeStrings[1]+"-"+timeStrings[2]+":"+timeStrings[3]);
				Helper.PrintLog(timeStrings[0]+":"+timeStrings[1]+"-"+timeStrings[2]+":"+timeStrings[3]);
				AdsTrafficStatistics stat = AdsTrafficStatistics.singleTrafficStatistics();
				// Uses the toggle's current state, so saving new times does not change whether
				// sleep mode is on.
				stat.openSleepModel(sleepToggle.isChecked(), timeStrings[0]+":"+timeStrings[1], timeStrings[2]+":"+timeStrings[3]);
				MobclickAgent.onEvent(OptimizeOnTimeActivity.this, "6003");
			}
		});
		// Cancel leaves timeStrings and the stored window unchanged.
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.create().show();
	}

	private void setRegion(final EditText editText){
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if(!hasFocus){	//hasFocus 获得焦点  !hasFocus 失去焦点
					// On losing focus, an empty field becomes "00" and a single digit gets a
					// leading zero, as timeFormat does.
					if (editText.getText().toString().length()==0) {
						
						editText.setText("00");
					}else if (editText.getText().toString().length()==1) {
						editText.setText(0+editText.getText().toString());
					}
				}
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			// If a value is above its limit or cannot be parsed, the field is reset to its saved
			// timeStrings entry and a message is shown. For example, typing "5" after "2" in
			// start_hour gives 25, which is above 23, so the field falls back to timeStrings[0],
			// such as "23". Empty text is allowed through. The reset calls this watcher again, but
			// the saved value passes the check.
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				boolean bHint = false;
				try {
					// The view id selects both the limit (MAX_HOUR or MAX_MINUTE) and the
					// timeStrings index used for the reset.
					switch (editText.getId()) {
					case R.id.start_hour:
						if(s.length()!=0&&Integer.parseInt(s.toString())>MAX_HOUR){
							bHint = true;
							editText.setText(timeStrings[0]);
						}
						break;
					case R.id.start_min:
						if(s.length()!=0&&Integer.parseInt(s.toString())>MAX_MINUTE){
							bHint = true;
							editText.setText(timeStrings[1]);
						}
						break;
					case R.id.end_hour:
						if(s.length()!=0&&Integer.parseInt(s.toString())>MAX_HOUR){
							bHint = true;
							editText.setText(timeStrings[2]);
						}
						break;
					case R.id.end_min:
						if(s.length()!=0&&Integer.parseInt(s.toString())>MAX_MINUTE){
							bHint = true;
							editText.setText(timeStrings[3]);
						}
						break;
					default:
						break;
					}
				} catch (NumberFormatException e1) {
					// Text that is not a number, such as a lone sign character, ends up here and
					// is handled like an out-of-range value.
					bHint = true;
					switch (editText.getId()) {
					case R.id.start_hour:
						editText.setText(timeStrings[0]);
						break;
					case R.id.start_min:
						editText.setText(timeStrings[1]);
						break;
					case R.id.end_hour:
						editText.setText(timeStrings[2]);
						break;
					case R.id.end_min:
						editText.setText(timeStrings[3]);
						break;
					default:
						break;
					}
				}
				
				if(bHint){
					AdsApplication.getInstance().showMsg("请输入合法的时间");
				}
			}

			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
			}

			public void afterTextChanged(Editable e) {
			}
		});
	}
	
	

	@Override
	public void updateEnabled(boolean value) {
		// Only a false value closes the screen; true is ignored.
		if(!value){
			finish();
		}
	}
	
	
	/**
	 * onPreExecute shows the waiting view and hides the list, doInBackground queries the database
	 * off the UI thread, and onPostExecute swaps the two views back.
	 */
	public class LoadWhiteListTask extends AsyncTask<String, Integer, List<String[]>> {

		@Override
		protected void onPreExecute() {
			white_list_wait_rl.setVisibility(View.VISIBLE);
			whiteListView.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			white_list_wait_rl.setVisibility(View.GONE);
			whiteListView.setVisibility(View.VISIBLE);
			
			// On a null or empty result the list is still shown, but it keeps whatever adapter it
			// already had, which is none on the first load.
			if(result!=null && result.size()>0){
				WhiteListAdapter whiteListAdapter = new WhiteListAdapter(OptimizeOnTimeActivity.this,result, false, 0);
				whiteListView.setAdapter(whiteListAdapter);
			}
		}

		@Override
		protected List<String[]> doInBackground(String... params) {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(OptimizeOnTimeActivity.this);
			// Selects apps whose T_ENABLE is "1", newest WMONTH first (compared as a number after
			// the cast), with ties broken by descending _id.
			List<String[]> result = dbHelper.exeScalars(16, "select * from APPINFOS where T_ENABLE=? ORDER BY CAST(WMONTH AS Long) desc,_id desc", "1");
			DatabaseHelper.destoryInstance();
			
			return result;
		}
	}
	
	
	
}
