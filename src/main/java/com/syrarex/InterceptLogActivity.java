/*
 * Shows the interception log as an animated list, read from the INTERCEPTION table of the app's
 * SQLite database, with an empty-state panel when no entries qualify. onCreate creates the handler
 * and calls initViews, which lays out every view and posts message 10000 with a 200 ms delay.
 * handleMessage turns that message into updateLogListView, which reloads rows through
 * updateLogData and switches between the list and the empty panel. isCreate stays true from
 * onCreate until the first focus change, so the first onResume posts nothing and relies on the
 * post from initViews, while every later resume posts the message again to refresh the list.
 * onClick handles the back and help buttons.
 */
package com.syrarex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.trinea.android.common.util.ShellUtils;

import com.adapter.LogListAdapter;
import com.syrarex.listviewanimation.AnimationAdapter;
import com.syrarex.listviewanimation.ScaleInAnimationAdapter;
import com.baidu.mobstat.StatService;
import com.entity.DatabaseHelper;
import com.entity.LogItemInfo;
import com.extdata.Helper;
import com.umeng.message.PushAgent;
import com.utils.ViewParamsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class InterceptLogActivity extends Activity implements
		android.os.Handler.Callback, View.OnClickListener {

	private boolean isCreate = false;
	/**
	 * External storage root with a trailing slash; getApkName builds its move destination from it.
	 */
	private static final String SDCARD = new StringBuilder(Environment
			.getExternalStorageDirectory().getPath()).append("/").toString();
	private LinearLayout.LayoutParams ll_params = null;
	private RelativeLayout.LayoutParams rl_params = null;

	private RelativeLayout title_bar_rl = null;
	private RelativeLayout help_rl = null;

	private ImageView help_imv = null;
	private ImageView log_head_icon_imv = null;
	private ImageView nologtip_imv = null;

	private TextView title_txv = null;
	private TextView title_dis_txv = null;

	private TextView nolog_dis_txv = null;
	private ListView log_listv = null;
	private LogListAdapter logListAdapter = null;
	private List<LogItemInfo> mLogList = null;

	/**
	 * Passed to tableIsExist before querying; the select statement itself names the table
	 * directly.
	 */
	private final String logTableName = "INTERCEPTION";

	/**
	 * Created in onCreate on the main thread, so queued refreshes run on the UI thread and may
	 * touch views.
	 */
	private Handler mHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intercept_log_activity);
		PushAgent.getInstance(this.getApplicationContext()).onAppStart();
		Helper.initSystemBar(this);
		isCreate = true;
		if (mHandler == null) {
			mHandler = new Handler(this);
		}
		initViews();
	}

	private void initViews() {
		findViewById(R.id.top_back_btn).setLayoutParams(
				ViewParamsUtils.getBtnParams(this));

		title_bar_rl = (RelativeLayout) findViewById(R.id.top_back_btn_rl);
		title_bar_rl.setLayoutParams(ViewParamsUtils.getBtnRlParams(this));
		title_bar_rl.setOnClickListener(this);

		help_rl = (RelativeLayout) findViewById(R.id.help_rl);

		// 64 goes through getdpbypx to make a square help touch area pinned to the bottom-right
		// corner.
		rl_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(64, this),
				Helper.getdpbypx(64, this));
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		help_rl.setLayoutParams(rl_params);
		help_rl.setOnClickListener(this);

		help_imv = (ImageView) findViewById(R.id.help_imv);

		// A new params object is assigned to rl_params each time, so views configured earlier keep
		// their own params.
		rl_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(40, this),
				Helper.getdpbypx(40, this));
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl_params.bottomMargin = Helper.getdpbypx(24, this);
		rl_params.rightMargin = Helper.getdpbypx(24, this);
		help_imv.setLayoutParams(rl_params);

		log_head_icon_imv = (ImageView) findViewById(R.id.log_head_icon_imv);
		ll_params = new LinearLayout.LayoutParams(
				Helper.getdpbypx(120, this), Helper.getdpbypx(120, this));
		ll_params.leftMargin = Helper.getdpbypx(44, this);
		ll_params.topMargin = Helper.getdpbypx(48, this);
		log_head_icon_imv.setLayoutParams(ll_params);

		title_txv = (TextView) findViewById(R.id.title_txv);
		ll_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll_params.topMargin = Helper.getdpbypx(65, this);
		ll_params.leftMargin = Helper.getdpbypx(20, this);
		title_txv.setLayoutParams(ll_params);

		title_dis_txv = (TextView) findViewById(R.id.title_dis_txv);
		ll_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll_params.leftMargin = Helper.getdpbypx(20, this);
		title_dis_txv.setLayoutParams(ll_params);
		// The day count is read from MainActivity once, during layout; list reloads do not refresh
		// this text.
		title_dis_txv.setText("已经陪伴您" + MainActivity.standbyme_day + "天啦！");

		View line_vertical = findViewById(R.id.line_vertical);
		rl_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(2, this),
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rl_params.leftMargin = Helper.getdpbypx(104, this);
		line_vertical.setLayoutParams(rl_params);

		log_listv = (ListView) findViewById(R.id.log_listv);
		rl_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl_params.topMargin = Helper.getdpbypx(70, this);
		log_listv.setLayoutParams(rl_params);

		// The list starts empty; the scale-in wrapper is given the ListView before it becomes the
		// adapter.
		mLogList = new ArrayList<LogItemInfo>();
		logListAdapter = new LogListAdapter(this, mLogList);
		AnimationAdapter animAdapter = new ScaleInAnimationAdapter(
				logListAdapter);
		animAdapter.setAbsListView(log_listv);
		log_listv.setAdapter(animAdapter);

		nologtip_imv = (ImageView) findViewById(R.id.nologtip_imv);
		ll_params = new LinearLayout.LayoutParams(
				Helper.getdpbypx(177, this), Helper.getdpbypx(300, this));
		nologtip_imv.setLayoutParams(ll_params);

		nolog_dis_txv = (TextView) findViewById(R.id.nolog_dis_txv);
		nolog_dis_txv.setText("净网大师已经陪伴您" + MainActivity.standbyme_day + "天啦！");

		// The code 10000 must match the case in handleMessage; the 200 ms delay defers the first
		// database read past layout.
		mHandler.sendEmptyMessageDelayed(10000, 200);
	}

	private void updateLogListView() {
		updateLogData();
		// Checked after the reload, so the header and list are hidden and the tip is shown
		// whenever no row qualified.
		if (mLogList.isEmpty()) {
			findViewById(R.id.log_head_ll).setVisibility(View.GONE);
			findViewById(R.id.loglist_rl).setVisibility(View.GONE);
			findViewById(R.id.nologtip_ll).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.log_head_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.loglist_rl).setVisibility(View.VISIBLE);
			findViewById(R.id.nologtip_ll).setVisibility(View.GONE);
			// initViews always assigns logListAdapter, so after onCreate the else branch is the
			// one that runs and hands over the refreshed list.
			if (logListAdapter == null) {

				logListAdapter = new LogListAdapter(this, mLogList);
				AnimationAdapter animAdapter = new ScaleInAnimationAdapter(
						logListAdapter);
				animAdapter.setAbsListView(log_listv);
				log_listv.setAdapter(animAdapter);

			} else {
				logListAdapter.updataData(mLogList);
			}
		}
	}

	/**
	 * Rebuilds mLogList from the INTERCEPTION table, newest first. Columns used: 1 = APPINFOS id,
	 * 2 = time, 3 = type code, 4 = content. Any exception ends loading silently and keeps the rows
	 * added so far; the database is closed and the helper released either way.
	 */
	private void updateLogData() {
		if (mLogList == null) {
			mLogList = new ArrayList<LogItemInfo>();
		} else {
			mLogList.clear();
		}

		SQLiteDatabase db = null;
		try {
			DatabaseHelper databaseHelper = DatabaseHelper
					.getInstance(InterceptLogActivity.this);
			// The log table is read through this directly opened handle, while the helper is used
			// only for the APPINFOS name lookup.
			db = SQLiteDatabase.openDatabase(
					"/data/data/com.syrarex/databases/Intercept.db", null,
					SQLiteDatabase.OPEN_READWRITE);
			if (tableIsExist(db, logTableName)) {
				String sql = "select * from INTERCEPTION ORDER BY TSTAMP desc";
				// Five columns give indexes 0 to 4; this loop reads 1 to 4.
				List<String[]> list = exeScalars(db, 5, sql);
				if (list != null && !list.isEmpty()) {
					for (int i = 0; i < list.size(); i++) {
						LogItemInfo logItemInfo = new LogItemInfo(0);
						// Codes "1", "2" and "3" map to the three log types. Any other code keeps
						// the default title (Adblock).
						if (list.get(i)[3].equals("1")) {
							logItemInfo
									.setLogTitle(LogItemInfo.LogType.StealTraffic);
						} else if (list.get(i)[3].equals("2")) {
							logItemInfo
									.setLogTitle(LogItemInfo.LogType.Adblock);
						} else if (list.get(i)[3].equals("3")) {
							logItemInfo
									.setLogTitle(LogItemInfo.LogType.SilentInstall);
						}

						// A row is kept only if it has content or a resolvable app name; rows with
						// neither are dropped.
						boolean flag = false;
						String logcontent = list.get(i)[4];
						if (logcontent != null && !logcontent.isEmpty()) {
							logItemInfo.setLogContent(logcontent);
							flag = true;
						} else {
							sql = "select APPNAME from APPINFOS where _id = ?";
							String appname = databaseHelper.exeScalar(sql,
									new String[]{list.get(i)[1]});
							if (appname != null && !appname.isEmpty()) {
								// A name equal to either of these two, ignoring case, makes
								// continue skip the whole row, so it never reaches the list.
								if (appname.equalsIgnoreCase("QQ")
										|| appname.equalsIgnoreCase("微信")) {
									continue;
								}
								logItemInfo.setLogContent(appname);
								flag = true;
							}
						}

						if (flag) {
							String timestr = list.get(i)[2];
							if (timestr != null && !timestr.isEmpty()) {
								String[] ds = timeFormat(timestr);
								// Parts 3 and 4 of the dash-split time become "HH:MM", for example
								// "a-b-c-14-30-05" gives "14:30"; fewer than five parts throws,
								// and the catch below ends loading.
								if (!ds[3].isEmpty() && !ds[4].isEmpty()) {
									logItemInfo.setOccurTime(new StringBuilder(
											ds[3]).append(":").append(ds[4])
											.toString());
								}
							}
							mLogList.add(logItemInfo);
						}
					}
				}
			}
			db.close();
			DatabaseHelper.destoryInstance();
		} catch (Exception e) {
			if (db != null) {
				db.close();
			}
			DatabaseHelper.destoryInstance();
		}
	}

	/**
	 * Moves the archive by a root shell mv into the storage root and then reads its label. For
	 * example, "/x/y/a.apk" keeps "/a.apk" from the last slash and moves to SDCARD plus "/a.apk".
	 * Returns null if the moved file cannot be parsed as a package.
	 */
	private String getApkName(String apkPath) {
		String movedApkPath = new StringBuilder(SDCARD).append(
				apkPath.substring(apkPath.lastIndexOf("/"))).toString();
		String cmd = "mv " + apkPath + " " + movedApkPath;
		ShellUtils.execCommand(cmd, true);
		PackageManager pm = getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(movedApkPath,
				PackageManager.GET_ACTIVITIES);
		if (info != null) {
			return info.applicationInfo.loadLabel(pm).toString();
		}
		return null;
	}

	// 查询表是否存在
	public boolean tableIsExist(SQLiteDatabase db, String tableName) {
		boolean result = false;
		if (db == null || tableName == null || tableName.isEmpty()) {
			return false;
		}
		Cursor cursor = null;
		try {
			String sql = "select count(*) from sqlite_master where type='table' and name=?";
			cursor = db.rawQuery(sql, new String[]{tableName});
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
			Helper.PrintLog("tableIsExist SQLException : " + e.getMessage());
		}
		return result;
	}

	/**
	 * 按行查询数据库
	 */
	public List<String[]> exeScalars(SQLiteDatabase db, int columns,
			String sql, String... whereArgs) {
		// Returns null only for a null database; otherwise it returns a list, which is empty when
		// the query fails or matches nothing.
		if (db == null) {
			return null;
		}
		List<String[]> tmpList = new ArrayList<String[]>();
		// Null bind arguments are replaced with "" in place before the query.
		filterWhereArgs(whereArgs);
		try {
			Cursor cursor = db.rawQuery(sql, whereArgs);
			if (cursor != null) {
				String[] tmp;
				int count;
				while (cursor.moveToNext()) {
					tmp = new String[columns];
					count = cursor.getColumnCount();
					// Clamps to the cursor's real column count, while each array keeps the
					// requested length. For example, asking for 5 from a 3-column result leaves
					// indexes 3 and 4 null.
					columns = columns > count ? count : columns;

					for (int i = 0; i < columns; i++) {
						tmp[i] = cursor.getString(i);
					}
					tmpList.add(tmp);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			Helper.PrintLog("exeScalars SQLException List<String[]> : "
					+ e.getMessage());
		}
		return tmpList;
	}

	private void filterWhereArgs(String... args) {
		if (args != null && args.length > 0) {
			int i = 0;
			for (String str : args) {
				if (str == null) {
					args[i] = "";
				}
				i++;
			}
		}
	}

	/** 时间格式化 */
	private String[] timeFormat(String strTime) {
		// On null input the caller gets six null entries rather than null.
		String[] timeStrs = new String[6];
		if (strTime == null) {
			return timeStrs;
		}
		try {
			// A limit of 6 yields at most six parts, and the last part keeps any further dashes.
			timeStrs = strTime.split("-", 6);
		} catch (NullPointerException e) {
			return timeStrs;
		} catch (PatternSyntaxException e) {

		}
		return timeStrs;
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// False only after the first focus change, so this refresh covers returns to the screen
		// rather than its first display.
		if (!isCreate) {
			mHandler.sendEmptyMessageDelayed(10000, 200);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 10000:
			updateLogListView();
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isCreate) {
			// 因为沉浸式状态栏后可能状态栏会挡住titleBar，调整titleBar上边的margin
			title_bar_rl = (RelativeLayout) findViewById(R.id.titlebar);
			ll_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, Helper.getdpbypx(110, this));
			ll_params.topMargin = Helper.getStatusBarHeight(this);
			title_bar_rl.setLayoutParams(ll_params);
			isCreate = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back_btn_rl:
			finish();
			break;
		case R.id.help_rl:
			Intent intent = new Intent(InterceptLogActivity.this,
					AdsHelpActivity.class);
			// The help screen receives its page address under the "vpnpath" extra.
			intent.putExtra("vpnpath", "http://m.vendor.example/help/faqlog.html");
			startActivity(intent);
			break;
		}

	}
}
