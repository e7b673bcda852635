/*
 * Shows a per-app traffic ranking for mobile data (page 0, net code 2) and Wi-Fi (page 1, net code
 * 1) in a ViewPager that is kept in step with a two-button RadioGroup, with each page's ListView
 * filled by a ReteFlowAdapter. Every list load is sent through UpdateListHandler as message 134,
 * carrying the sort type in arg1 and the net code in arg2. handleMessage either starts a
 * GetAppInfosTask, which queries APPINFOS off the main thread and then creates or refills that
 * page's adapter, or re-posts the request while bBusy shows a task is running. The sort type (0
 * month, 1 week, 2 day) is kept under the "sortType" config key, and the master toggle mirrors a
 * per-network flag first read from the NETCTRL table.
 */
package com.syrarex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.adapter.LeadAdapter;
import com.adapter.ReteFlowAdapter;
import com.baidu.mobstat.StatService;
import com.entity.AdsTrafficStatistics;
import com.entity.DatabaseHelper;
import com.extdata.Helper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.utils.AdsNetworkInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with Setting in onCreate and unregisters in onDestroy; updateEnabled(false)
 * from Setting finishes the screen.
 */
public class RateOptimizeActivity extends Activity implements
		View.OnClickListener, Setting.Listener {
	ViewPager vaPager = null;// 页卡内容
	private LayoutInflater inflater = null;
	private List<View> viewpages = null;
	private LeadAdapter pageradapter = null;
	private LinearLayout tab_group_ll = null;
	private RadioGroup radioGroup;
	RadioButton rb_one;
	RadioButton rb_two;
	LinearLayout rate_type_ll;
	private TextView rate_top_txt;
	private LinearLayout wifi_network_view;
	private LinearLayout phone_network_view;
	private ListView wifi_lv;
	private ListView phone_lv;
	ToggleButton master_toggle = null;
	private ImageView rate_op_top_back_btn;
	private RelativeLayout back_btn_rl;
	private RelativeLayout rate_op_titlebar;
	private RelativeLayout rate_type_rl;
	private RelativeLayout phone_wait;
	private RelativeLayout wifi_wait;
	private TextView rate_type_txt;
	private ImageView rate_m_type_duigou;
	private TextView rate_m_type_txt;
	private ImageView rate_w_type_duigou;
	private TextView rate_w_type_txt;
	private ImageView rate_d_type_duigou;
	private TextView rate_d_type_txt;
	private TextView rate_swich_txt;

	/**
	 * Created in onCreate before initpage, because initpage reaches initSortType, which already
	 * posts through it.
	 */
	UpdateListHandler mHandler = null;
	/**
	 * Net code of the page on screen: 2 for page 0 (mobile), 1 for page 1 (Wi-Fi). It is set in
	 * onPageSelected and read by the toggle and sort clicks and by onResume.
	 */
	int mNetType = 2;
	/**
	 * Set in onPreExecute and cleared in onPostExecute after a non-null result; while it is true,
	 * handleMessage re-posts load requests 100 ms later instead of starting a second task.
	 */
	private boolean bBusy = false;
	/**
	 * Each adapter stays null until its page's first load finishes; the code treats null as "never
	 * loaded" to choose between a full first load and a plain redraw.
	 */
	ReteFlowAdapter mWifiAdapter = null;
	ReteFlowAdapter mPhoneAdapter = null;

	/**
	 * True only from onCreate until the first onResume, which uses it to skip a reload because
	 * initpage has already queued one.
	 */
	private boolean iscreate = false;
	/**
	 * Lets onWindowFocusChanged rework the title bar only on the first focus gain.
	 */
	private boolean needChangeTitle = false;

	/**
	 * 0, 1 or 2, used as arg1 of every load message and as the index that picks the month, week or
	 * day column in doInBackground.
	 */
	int mSortType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_optimize);
		PushAgent.getInstance(this.getApplicationContext()).onAppStart();
		iscreate = true;
		needChangeTitle = true;
		Helper.initSystemBar(this);
		mHandler = new UpdateListHandler(this);
		initpage();

		Setting.getInstance().regiesterListener(this);// 设置监听事件
	}

	/**
	 * Replaces the title bar params set in initpage with the same 110 height plus a top margin
	 * equal to Helper.getStatusBarHeight, then clears the flag so later focus changes leave the
	 * layout alone.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (needChangeTitle) {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.rate_op_titlebar);
			LayoutParams params = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					Helper.getdpbypx(110, this));
			params.topMargin = Helper.getStatusBarHeight(this);
			layout.setLayoutParams(params);
			needChangeTitle = false;
		}

	}

	/**
	 * Holds the activity only weakly, so pending delayed messages do not keep a finished activity
	 * reachable; messages that arrive after it has been collected are dropped.
	 */
	static class UpdateListHandler extends Handler {
		private final WeakReference<RateOptimizeActivity> mActicity;

		UpdateListHandler(RateOptimizeActivity activity) {
			mActicity = new WeakReference<RateOptimizeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RateOptimizeActivity activity = mActicity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}

		// 同类消息只保留最新的一条
		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			// sendMessage and sendMessageDelayed both end up here, so any pending message with the
			// same what, including a delayed retry, is removed first. For example, a queued 134
			// (sort, 2) is replaced by a later 134 (sort, 1), and the first request's arguments
			// are lost.
			this.removeMessages(msg.what);
			return super.sendMessageAtTime(msg, uptimeMillis);
		}

	}

	// 133: 收起排序选择栏；134: 按 arg1 排序方式、arg2 网络类型加载列表
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 133:
			if (rate_type_ll.getVisibility() == View.VISIBLE) {
				rate_type_ll.setVisibility(View.GONE);
			}

			break;
		case 134:
			// Retries with the same arguments; since the handler keeps only the newest 134,
			// repeated retries never pile up, and a newer request posted meanwhile replaces the
			// retry.
			if (bBusy) {
				mHandler.sendMessageDelayed(
						mHandler.obtainMessage(msg.what, msg.arg1, msg.arg2),
						100);
			} else {
				new GetAppInfosTask(msg.arg1, msg.arg2).execute();
			}
			break;
		}
	}

	/**
	 * Order matters here: all sort-panel views must be found before initSortType(-1) restyles
	 * them, and the page listener must be installed before initSelectItem so that its
	 * setCurrentItem(1) triggers onPageSelected.
	 */
	private void initpage() {
		rate_op_titlebar = (RelativeLayout) findViewById(R.id.rate_op_titlebar);
		LayoutParams pp = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				Helper.getdpbypx(110, RateOptimizeActivity.this));
		rate_op_titlebar.setLayoutParams(pp);
		rate_op_titlebar.setOnClickListener(this);
		back_btn_rl = (RelativeLayout) findViewById(R.id.rate_op_top_back_btn_rl);
		RelativeLayout.LayoutParams ttrllp = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(150, RateOptimizeActivity.this),
				Helper.getdpbypx(110, RateOptimizeActivity.this));
		back_btn_rl.setLayoutParams(ttrllp);
		back_btn_rl.setOnClickListener(this);
		rate_op_top_back_btn = (ImageView) findViewById(R.id.rate_op_top_back_btn);
		RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(22, RateOptimizeActivity.this),
				Helper.getdpbypx(39, RateOptimizeActivity.this));
		tlp.leftMargin = Helper.getdpbypx(33, RateOptimizeActivity.this);
		tlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tlp.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_op_top_back_btn.setLayoutParams(tlp);
		rate_top_txt = (TextView) findViewById(R.id.rate_top_txt);
		rate_top_txt.setTextSize(20.0f);

		tab_group_ll = (LinearLayout) findViewById(R.id.tab_group_ll);
		tab_group_ll.setOnClickListener(this);
		radioGroup = (RadioGroup) findViewById(R.id.tab_group);
		rb_one = (RadioButton) findViewById(R.id.tab_one);
		rb_two = (RadioButton) findViewById(R.id.tab_two);
		vaPager = (ViewPager) findViewById(R.id.mainviewpager);
		inflater = getLayoutInflater();
		viewpages = new ArrayList<View>();
		// Phone view is added first and Wi-Fi second; onPageSelected relies on this order to map
		// position 0 to net 2 and position 1 to net 1.
		phone_network_view = (LinearLayout) inflater.inflate(
				R.layout.phone_network, null);
		phone_network_view.setOnClickListener(this);
		wifi_network_view = (LinearLayout) inflater.inflate(
				R.layout.wifi_network, null);
		wifi_network_view.setOnClickListener(this);
		viewpages.add(phone_network_view);
		viewpages.add(wifi_network_view);

		wifi_lv = (ListView) wifi_network_view.findViewById(R.id.wifi_lv);
		// Returning false leaves the touch unconsumed, so the list still scrolls and handles taps;
		// the listener only collapses the sort panel.
		wifi_lv.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (rate_type_ll.getVisibility() == View.VISIBLE) {
					rate_type_ll.setVisibility(View.GONE);
				}
				return false;
			}
		});
		wifi_wait = (RelativeLayout) wifi_network_view
				.findViewById(R.id.wifi_wait_rl);
		phone_lv = (ListView) phone_network_view.findViewById(R.id.phone_lv);
		phone_lv.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (rate_type_ll.getVisibility() == View.VISIBLE) {
					rate_type_ll.setVisibility(View.GONE);
				}
				return false;
			}
		});
		phone_wait = (RelativeLayout) phone_network_view
				.findViewById(R.id.phone_wait_rl);

		pageradapter = new LeadAdapter(viewpages);
		vaPager.setAdapter(pageradapter);

		// The collapsible sort panel holding the month, week and day options; rate_type_txt
		// toggles it and most other taps hide it.
		rate_type_ll = (LinearLayout) findViewById(R.id.rate_type_ll);

		rate_type_rl = (RelativeLayout) findViewById(R.id.rate_type_rl);
		LayoutParams rltlp = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				Helper.getdpbypx(128, RateOptimizeActivity.this));
		rate_type_rl.setLayoutParams(rltlp);
		rate_type_txt = (TextView) findViewById(R.id.rate_type_txt);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(270, RateOptimizeActivity.this),
				Helper.getdpbypx(40, RateOptimizeActivity.this));
		lp.leftMargin = Helper.getdpbypx(46, RateOptimizeActivity.this);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rate_type_txt.setLayoutParams(lp);

		rate_type_txt.setOnClickListener(this);
		rate_swich_txt = (TextView) findViewById(R.id.rate_swich_txt);
		RelativeLayout.LayoutParams srltlp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		srltlp.rightMargin = Helper.getdpbypx(138, RateOptimizeActivity.this);
		srltlp.addRule(RelativeLayout.CENTER_VERTICAL);
		srltlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rate_swich_txt.setLayoutParams(srltlp);

		master_toggle = (ToggleButton) findViewById(R.id.master_toggle);
		RelativeLayout.LayoutParams m_lp = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(82, RateOptimizeActivity.this),
				Helper.getdpbypx(52, RateOptimizeActivity.this));
		m_lp.rightMargin = Helper.getdpbypx(40, RateOptimizeActivity.this);
		m_lp.topMargin = Helper.getdpbypx(42, RateOptimizeActivity.this);
		m_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		master_toggle.setLayoutParams(m_lp);
		master_toggle.setOnClickListener(this);

		rate_m_type_txt = (TextView) findViewById(R.id.rate_m_type_txt);
		RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(270, RateOptimizeActivity.this),
				Helper.getdpbypx(40, RateOptimizeActivity.this));
		mlp.leftMargin = Helper.getdpbypx(46, RateOptimizeActivity.this);
		mlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mlp.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_m_type_txt.setLayoutParams(mlp);
		rate_m_type_txt.setOnClickListener(this);

		rate_m_type_duigou = (ImageView) findViewById(R.id.rate_m_type_duigou);
		RelativeLayout.LayoutParams mdlp = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(34, RateOptimizeActivity.this),
				Helper.getdpbypx(24, RateOptimizeActivity.this));
		mdlp.leftMargin = Helper.getdpbypx(5, RateOptimizeActivity.this);
		mdlp.addRule(RelativeLayout.CENTER_VERTICAL);
		mdlp.addRule(RelativeLayout.RIGHT_OF, R.id.rate_m_type_txt);
		rate_m_type_duigou.setLayoutParams(mdlp);

		rate_w_type_txt = (TextView) findViewById(R.id.rate_w_type_txt);
		RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(270, RateOptimizeActivity.this),
				Helper.getdpbypx(40, RateOptimizeActivity.this));
		wlp.leftMargin = Helper.getdpbypx(46, RateOptimizeActivity.this);
		wlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		wlp.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_w_type_txt.setLayoutParams(wlp);
		rate_w_type_txt.setOnClickListener(this);

		rate_w_type_duigou = (ImageView) findViewById(R.id.rate_w_type_duigou);
		RelativeLayout.LayoutParams wdlp = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(34, RateOptimizeActivity.this),
				Helper.getdpbypx(24, RateOptimizeActivity.this));
		wdlp.leftMargin = Helper.getdpbypx(5, RateOptimizeActivity.this);
		wdlp.addRule(RelativeLayout.CENTER_VERTICAL);
		wdlp.addRule(RelativeLayout.RIGHT_OF, R.id.rate_w_type_txt);
		rate_w_type_duigou.setLayoutParams(wdlp);

		rate_d_type_txt = (TextView) findViewById(R.id.rate_d_type_txt);
		RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(270, RateOptimizeActivity.this),
				Helper.getdpbypx(40, RateOptimizeActivity.this));
		dlp.leftMargin = Helper.getdpbypx(46, RateOptimizeActivity.this);
		dlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		dlp.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_d_type_txt.setLayoutParams(dlp);
		rate_d_type_txt.setOnClickListener(this);

		rate_d_type_duigou = (ImageView) findViewById(R.id.rate_d_type_duigou);
		RelativeLayout.LayoutParams ddlp = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(34, RateOptimizeActivity.this),
				Helper.getdpbypx(24, RateOptimizeActivity.this));
		ddlp.leftMargin = Helper.getdpbypx(5, RateOptimizeActivity.this);
		ddlp.addRule(RelativeLayout.CENTER_VERTICAL);
		ddlp.addRule(RelativeLayout.RIGHT_OF, R.id.rate_d_type_txt);
		rate_d_type_duigou.setLayoutParams(ddlp);

		// -1 reads the saved sort type (default 0), styles the options, and queues the first
		// mobile-page load.
		initSortType(-1);

		vaPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Syncs the toggle and mNetType with the new page, then checks the matching radio
				// button. The getCurrentItem guards in the radio listener stop the two listeners
				// from calling each other in a loop. A page whose adapter is still null gets a
				// load with the current sort.
				switch (position) {
				case 0:
					master_toggle.setChecked(mobileMaster);
					mNetType = 2;
					rb_one.performClick();
					if (mPhoneAdapter == null) {
						mHandler.sendMessage(mHandler.obtainMessage(134,
								mSortType, 2));
					} else {
						// An existing adapter is only redrawn with the data it already holds; no
						// query runs.
						mPhoneAdapter.notifyDataSetChanged();
					}
					break;
				case 1:
					master_toggle.setChecked(wifiMaster);
					mNetType = 1;
					rb_two.performClick();
					if (mWifiAdapter == null) {
						mHandler.sendMessage(mHandler.obtainMessage(134,
								mSortType, 1));
					} else {
						mWifiAdapter.notifyDataSetChanged();
					}
					break;
				}
				if (rate_type_ll.getVisibility() == View.VISIBLE) {
					rate_type_ll.setVisibility(View.GONE);
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}
		});
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Tapping a tab moves the pager, which runs onPageSelected; the guard skips
				// setCurrentItem when the pager already shows that page.
				switch (checkedId) {
				case R.id.tab_one:
					if (vaPager.getCurrentItem() != 0) {
						vaPager.setCurrentItem(0);
					}
					break;
				case R.id.tab_two:
					if (vaPager.getCurrentItem() != 1) {
						vaPager.setCurrentItem(1);
					}

					break;
				}

			}
		});
		initSelectItem();
	}

	/**
	 * Both default to on until initMasterSwitchState overwrites them; the toggle click handler
	 * then edits the one for the current network.
	 */
	boolean wifiMaster = true;
	boolean mobileMaster = true;

	/**
	 * Only the exact string "1" counts as on; any other value turns that network's flag off. The
	 * helper is fetched and then released with destoryInstance, in the same way as in
	 * doInBackground.
	 */
	private void initMasterSwitchState() {
		DatabaseHelper mHelper = DatabaseHelper.getInstance(this);
		String wifi = mHelper.exeScalar("select WIFI_FLAG from NETCTRL");
		String mobile = mHelper.exeScalar("select MOBILE_FLAG from NETCTRL");
		wifiMaster = wifi.equals("1");
		mobileMaster = mobile.equals("1");
		DatabaseHelper.destoryInstance();
	}

	/**
	 * Starts on the Wi-Fi page only when a connection exists and its type is TYPE_WIFI. Otherwise
	 * the pager stays on page 0, where the mobile load queued by initSortType serves it.
	 */
	private void initSelectItem() {
		initMasterSwitchState();
		// Page 0 is already shown, so setCurrentItem(0) fires no onPageSelected to set this.
		master_toggle.setChecked(mobileMaster);
		AdsNetworkInfo.init(this);
		if (AdsNetworkInfo.isNetworkConnected()) {
			if (ConnectivityManager.TYPE_WIFI == AdsNetworkInfo.getNetworkType()) {
				vaPager.setCurrentItem(1);
			} else {
				vaPager.setCurrentItem(0);
			}
		}
	}

	/**
	 * StatService.onPause here and StatService.onResume in onResume are called as a pair on each
	 * pause and resume.
	 */
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Removes the listener added in onCreate.
	 */
	protected void onDestroy() {
		super.onDestroy();
		Setting.getInstance().removeListener(this);
	}

	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// On the first resume after onCreate the reload is skipped and the flag is cleared; each
		// later resume reloads the current page, e.g. 134 (1, 1) when the Wi-Fi page is shown with
		// week sort.
		if (mHandler != null && !iscreate) {
			mHandler.sendMessage(mHandler.obtainMessage(134, mSortType, mNetType));
		} else {
			iscreate = false;
		}
	}

	// 设置排序方式（-1 表示读取已保存的配置）并刷新对应控件
	private void initSortType(int sortType) {
		if (-1 == sortType) {
			sortType = Helper.ReadConfigIntData(RateOptimizeActivity.this,
					"sortType", 0);
		}
		mSortType = sortType;
		// Always asks for the mobile page (arg2 2). In the sort click handlers this message is
		// replaced at once by the one they send with mNetType, because the handler drops the older
		// pending 134.
		mHandler.sendMessage(mHandler.obtainMessage(134, mSortType, 2));
		// The chosen option is drawn green with its check mark shown and the other two gray with
		// check marks hidden, and the header text names the period. A value outside 0 to 2 sets
		// mSortType but leaves the views unchanged.
		switch (sortType) {
		case 0:
			rate_m_type_txt.setTextColor(getResources().getColor(
					R.color.rate_txt_green));
			rate_m_type_duigou.setVisibility(View.VISIBLE);
			rate_w_type_txt.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			rate_w_type_duigou.setVisibility(View.GONE);
			rate_d_type_txt.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			rate_d_type_duigou.setVisibility(View.GONE);
			rate_type_txt.setText("本月流量使用排行");
			break;
		case 1:
			rate_m_type_txt.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			rate_m_type_duigou.setVisibility(View.GONE);
			rate_w_type_txt.setTextColor(getResources().getColor(
					R.color.rate_txt_green));
			rate_w_type_duigou.setVisibility(View.VISIBLE);
			rate_d_type_txt.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			rate_d_type_duigou.setVisibility(View.GONE);
			rate_type_txt.setText("本周流量使用排行");
			break;
		case 2:
			rate_m_type_txt.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			rate_m_type_duigou.setVisibility(View.GONE);
			rate_w_type_txt.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			rate_w_type_duigou.setVisibility(View.GONE);
			rate_d_type_txt.setTextColor(getResources().getColor(
					R.color.rate_txt_green));
			rate_d_type_duigou.setVisibility(View.VISIBLE);
			rate_type_txt.setText("今日流量使用排行");
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back opens MainActivity with FLAG_ACTIVITY_BROUGHT_TO_FRONT and finishes this screen,
		// just as the title-bar back button does; returning true stops the default back handling
		// from also running.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(RateOptimizeActivity.this,
					MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Loads one ranking for a sort type and net code off the main thread and shows it on that
	 * net's page; as an inner class it reads and writes the activity's adapters, views and bBusy
	 * directly.
	 */
	public class GetAppInfosTask extends AsyncTask<String, Integer, List<String[]>> {
		private int mtype;
		private int mNet;
		private boolean update = true;

		/**
		 * update is false only when this net's adapter does not exist yet. That first run skips
		 * notifyUpdateDB and shows what is already in the database. onPostExecute then queues a
		 * second run 20 ms later (when no other load is queued), which has an adapter and so
		 * refreshes the statistics first.
		 */
		public GetAppInfosTask(int type, int net) {
			this.mtype = type;
			this.mNet = net;
			if ((mNet == 1 && mWifiAdapter == null)
					|| (mNet == 2 && mPhoneAdapter == null)) {
				update = false;
			}
		}

		/**
		 * Runs on the main thread before the query. A first load shows the wait view and hides the
		 * list; otherwise the existing adapter gets updateListContent with a null list and false
		 * while the list stays visible.
		 */
		protected void onPreExecute() {
			bBusy = true;
			if (mNet == 1) {
				if (mWifiAdapter == null) {
					wifi_wait.setVisibility(View.VISIBLE);
					wifi_lv.setVisibility(View.GONE);
				} else {
					mWifiAdapter.updateListContent(null, mtype, mNet, false);
				}
			} else if (mNet == 2) {
				if (mPhoneAdapter == null) {
					phone_wait.setVisibility(View.VISIBLE);
					phone_lv.setVisibility(View.GONE);
				} else {
					mPhoneAdapter.updateListContent(null, mtype, mNet, false);
				}
			}

		}

		/**
		 * Only a non-null result updates the page and clears bBusy.
		 */
		protected void onPostExecute(List<String[]> result) {
			if (result != null) {
				if (mNet == 1) {
					wifi_wait.setVisibility(View.GONE);
					wifi_lv.setVisibility(View.VISIBLE);
					if (mWifiAdapter == null) {
						// The first result builds the adapter with that net's master flag; later
						// results go to updateListContent with true.
						mWifiAdapter = new ReteFlowAdapter(
								RateOptimizeActivity.this, result, mtype, 1,
								false, wifiMaster);
						wifi_lv.setAdapter(mWifiAdapter);
					} else {
						mWifiAdapter.updateListContent(result, mtype, mNet,
								true);
					}
				} else if (mNet == 2) {
					phone_wait.setVisibility(View.GONE);
					phone_lv.setVisibility(View.VISIBLE);
					if (mPhoneAdapter == null) {
						mPhoneAdapter = new ReteFlowAdapter(
								RateOptimizeActivity.this, result, mtype, 2,
								false, mobileMaster);
						phone_lv.setAdapter(mPhoneAdapter);
					} else {
						mPhoneAdapter.updateListContent(result, mtype, mNet,
								true);
					}
				}
				bBusy = false;
				// First load done; queue the refreshing reload described in the constructor,
				// unless a load is already queued (say the other page's), which the dedupe would
				// drop.
				if (!update && !mHandler.hasMessages(134)) {
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(134, mtype, mNet), 20);
				}
			}
		}

		/**
		 * Refreshes statistics through notifyUpdateDB only when the "open_state" config flag is
		 * true and this is not a first load. It then picks the column by net and sort, with W for
		 * Wi-Fi and M for mobile plus MONTH, WEEK or DAY for 0, 1 or 2; e.g. net 2, sort 1 orders
		 * by MWEEK. Any other combination returns null.
		 */
		protected List<String[]> doInBackground(String... urls) {
			List<String[]> list = null;
			DatabaseHelper mHelper = DatabaseHelper
					.getInstance(RateOptimizeActivity.this);
			boolean openstate = Helper.ReadConfigBooleanData(
					RateOptimizeActivity.this, "open_state", false);
			if (openstate && update) {
				AdsTrafficStatistics.singleTrafficStatistics()
						.notifyUpdateDB();
			}
			if (mNet == 1) {
				switch (mtype) {
				case 0:
					list = mHelper
							.exeScalars(
									15,
									"select * from APPINFOS ORDER BY CAST(WMONTH AS Long) desc,_id desc");

					break;
				case 1:
					list = mHelper
							.exeScalars(
									15,
									"select * from APPINFOS ORDER BY CAST(WWEEK AS Long) desc,_id desc");
					break;
				case 2:
					list = mHelper
							.exeScalars(
									15,
									"select * from APPINFOS ORDER BY CAST(WDAY AS Long) desc,_id desc");
					break;
				}
			} else if (mNet == 2) {
				switch (mtype) {
				case 0:
					list = mHelper
							.exeScalars(
									15,
									"select * from APPINFOS ORDER BY CAST(MMONTH AS Long) desc,_id desc");

					break;
				case 1:
					list = mHelper
							.exeScalars(
									15,
									"select * from APPINFOS ORDER BY CAST(MWEEK AS Long) desc,_id desc");
					break;
				case 2:
					list = mHelper
							.exeScalars(
									15,
									"select * from APPINFOS ORDER BY CAST(MDAY AS Long) desc,_id desc");
					break;
				}
			}
			DatabaseHelper.destoryInstance();
			return list;
		}
	}

	@Override
	public void updateEnabled(boolean enabled) {
		if (!enabled) {
			this.finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.wifi_network_ll:
			if (rate_type_ll.getVisibility() == View.VISIBLE) {
				rate_type_ll.setVisibility(View.GONE);
			}
			break;
		case R.id.phone_network_ll:
			if (rate_type_ll.getVisibility() == View.VISIBLE) {
				rate_type_ll.setVisibility(View.GONE);
			}
			break;
		case R.id.rate_op_top_back_btn_rl:
			Intent intent = new Intent(RateOptimizeActivity.this,
					MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
			this.finish();
			break;
		case R.id.rate_op_titlebar:
			// Does not collapse the panel here; message 133 makes handleMessage hide it 10 ms
			// later.
			mHandler.sendEmptyMessageDelayed(133, 10);
			break;
		// Each tap flips the sort panel between shown and hidden.
		case R.id.rate_type_txt:
			if (rate_type_ll.getVisibility() == View.VISIBLE) {
				rate_type_ll.setVisibility(View.GONE);
			} else {
				rate_type_ll.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.master_toggle:
			// Applies to the network of the page on screen: stores the toggle state in that
			// network's flag, updates the adapter if it exists, and passes the state with net code
			// 1 or 2 to openSwitchs.
			if (mNetType == 1) {
				wifiMaster = master_toggle.isChecked();
				if (mWifiAdapter != null) {
					mWifiAdapter.updateState(wifiMaster);
				}
				AdsTrafficStatistics.singleTrafficStatistics().openSwitchs(
						wifiMaster, 1);
			} else if (mNetType == 2) {
				mobileMaster = master_toggle.isChecked();
				if (mPhoneAdapter != null) {
					mPhoneAdapter.updateState(mobileMaster);
				}
				AdsTrafficStatistics.singleTrafficStatistics().openSwitchs(
						mobileMaster, 2);
			}
			break;
		case R.id.rate_m_type_txt:
			// Each sort option sets mSortType, logs its event, restyles the panel, saves the
			// choice under "sortType", and reloads only the current page; the other page keeps its
			// rows until it is loaded again.
			mSortType = 0;
			MobclickAgent.onEvent(RateOptimizeActivity.this, "7001");
			initSortType(mSortType);
			Helper.WriteConfigData(RateOptimizeActivity.this, "sortType",
					mSortType);
			mHandler.sendMessage(mHandler.obtainMessage(134, mSortType, mNetType));
			break;
		case R.id.rate_w_type_txt:
			mSortType = 1;
			MobclickAgent.onEvent(RateOptimizeActivity.this, "7002");
			initSortType(mSortType);
			Helper.WriteConfigData(RateOptimizeActivity.this, "sortType",
					mSortType);
			mHandler.sendMessage(mHandler.obtainMessage(134, mSortType, mNetType));
			break;
		case R.id.rate_d_type_txt:
			mSortType = 2;
			MobclickAgent.onEvent(RateOptimizeActivity.this, "7003");
			initSortType(mSortType);
			Helper.WriteConfigData(RateOptimizeActivity.this, "sortType",
					mSortType);
			mHandler.sendMessage(mHandler.obtainMessage(134, mSortType, mNetType));
			break;
		// Taps on any other registered view (the tab bar, tab_group_ll) collapse the sort panel.
		default:
			if (rate_type_ll.getVisibility() == View.VISIBLE) {
				rate_type_ll.setVisibility(View.GONE);
			}
			break;
		}
	}
}
