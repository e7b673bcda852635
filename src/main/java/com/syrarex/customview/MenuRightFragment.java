/*
 * Shows a side panel with four things: a list of intercepted events read from SQLite, a protection
 * total read from a text file, a day count, and an optional game-center banner fetched over HTTP.
 * The view is inflated once and kept in mView. Each onResume calls updateLogData to refill the
 * shared mLogList, then shows either the list panel or the default panel. When the newest entry's
 * time differs from the one stored through Helper, onResume posts an UpdateMainEvent on EventBus
 * and stores the new values. Touches on the root view and on the list both go to onTouch, where a
 * leftward drag toggles MainActivity.menu.
 */
package com.syrarex.customview;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.trinea.android.common.util.FileUtils;

import com.syrarex.R;
import com.syrarex.event.UpdateMainEvent;
import com.syrarex.ui.activity.InterruptInfoActivity;
import com.syrarex.ui.activity.MainActivity;
import com.syrarex.ui.activity.MaliciousInstallActivity;
import com.syrarex.ui.activity.WebCleanLogActivity;
import com.entity.DatabaseHelper;
import com.entity.LogItemInfo;
import com.extdata.Helper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.utils.ScaleUtils;
import com.utils.ScreenUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class MenuRightFragment extends Fragment implements View.OnTouchListener{
	ListView mLeftMenuList;
	TextView txv_title;
	LinearLayout ll_content;
	LinearLayout ll_default;
	TextView txv_default;
	private TextView tv_protect_total;

	View gameCenter;
	ImageView ivGame;

	/**
	 * Kept across onCreateView calls, so the inflated tree, its listeners and the footer survive
	 * when the fragment's view is requested again.
	 */
	private View mView;
	private MyAdapter logListAdapter = null;
	/**
	 * One list instance is reused for the fragment's life; updateLogData clears and refills it,
	 * and the adapter holds this same reference.
	 */
	private List<LogItemInfo> mLogList = null;
	private static final String logTableName = "INTERCEPTION";
	public static final String TIME_LAST_INTERCEPT = "TIME_LAST_INTERCEPT";
	public static final String TIME_LAST_TIP = "TIME_LAST_TIP";
	/**
	 * Milliseconds, compared with a difference of currentTimeMillis values: 1200000 ms is 20
	 * minutes.
	 */
	private static final int DURATION = 1200000;
	/**
	 * Set on ACTION_DOWN and read on the following ACTION_UP to measure the horizontal drag.
	 */
	float startX = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflation, the HTTP request and listener setup happen only the first time; later calls
		// return the cached view.
		if (mView == null) {
			initView(inflater, container);
		}

		return mView;
	}

	private void initView(LayoutInflater inflater, ViewGroup container) {

		mView = inflater.inflate(R.layout.rightmenu_fragment, container, false);

		// A failure while scaling is ignored and the panel is used unscaled.
		try {
			ScaleUtils.scaleViewAndChildren(mView.findViewById(R.id.rl_right_menu), MainActivity.getScale(), 0);
		} catch (Exception e) {
		}

		mLeftMenuList = (ListView) mView.findViewById(R.id.listv_left_menu);
		txv_title = (TextView) mView.findViewById(R.id.txv_title);
		ll_content = (LinearLayout) mView.findViewById(R.id.ll_content);
		ll_default = (LinearLayout) mView.findViewById(R.id.ll_default);
		txv_default = (TextView) mView.findViewById(R.id.txv_default);
		tv_protect_total = (TextView)mView.findViewById(R.id.tv_protect_total);
		gameCenter = mView.findViewById(R.id.ll_game_center);
		ivGame = (ImageView)mView.findViewById(R.id.iv_game);

		// Casts getActivity() to MainActivity, so the fragment only works when that activity hosts
		// it.
		setGameCenter();

		mView.setOnTouchListener(this);
		mLeftMenuList.setOnTouchListener(this);
	}

	/**
	 * 获取游戏中心图片
	 */
	private void setGameCenter(){
		HttpUtils httpUtils = new HttpUtils();
		// The request carries the host activity's channel index as ChannelNum.
		String url = "http://gamecenter.example:2002/gamecenter.ashx?ChannelNum=" + ((MainActivity)getActivity()).channelIdIndex;
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			// On failure nothing changes, so the banner keeps the visibility it has in the layout.
			@Override
			public void onFailure(HttpException error, String msg) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.d("GameCenter", "游戏中心" + responseInfo.result);
				String strInfo = responseInfo.result;
				if(!TextUtils.isEmpty(strInfo)) {
					// expected format: "<image url>,<target url>"
					final String[] ss = strInfo.split(",");
					// Only a response of exactly two comma-separated parts shows the banner: "a,b"
					// gives image a and target b, while a third comma anywhere leaves it
					// untouched.
					if (ss.length == 2) {
						gameCenter.setVisibility(View.VISIBLE);
						ImageLoader.getInstance().displayImage(ss[0], ivGame);
						ivGame.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(ss[1]));
								// Checking for a handler first avoids starting an intent that no
								// installed app can open; the toast is shown instead.
								if(intent.resolveActivity(getActivity().getPackageManager()) != null){
									startActivity(intent);
								}
								else{
									Toast.makeText(getActivity(), "暂未开通，敬请期待", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}
		});
	}

	@Override
	public void onResume()
	{
		MobclickAgent.onEvent(getActivity(), "202");
		// Must run before the size check below, since it creates mLogList on the first call.
		updateLogData();

		if(mLogList.size() > 0)
		{
			LogItemInfo item = mLogList.get(0);
			// TIME_LAST_TIP holds the time the last update event was posted; the default 0 means
			// no event has been posted yet.
			Long time = Helper.get(getActivity(), TIME_LAST_TIP, 0l);
			String lastTimeStr = Helper.get(getActivity(), TIME_LAST_INTERCEPT, "");
			Long curTime = System.currentTimeMillis();
			// Example: stored tip 1,000 and now 1,201,001 gives 1,200,001 > DURATION, so if the
			// newest entry is still the stored one a NONEVENT is posted. This check runs before
			// the stored values are overwritten below.
			if (time > 0 && (curTime - time) > DURATION && item.getOccurTime().equals(lastTimeStr)){
				EventBus.getDefault().post(new UpdateMainEvent(UpdateMainEvent.EventType.NONEVENT, null, 0));
			}
			// A newest entry whose time differs from the stored one triggers an update event
			// carrying that entry, and both stored values are replaced.
			if(!item.getOccurTime().equals(lastTimeStr)) {
				EventBus.getDefault().post(new UpdateMainEvent(UpdateMainEvent.EventType.UPDATEEVENT, item, 0));
				Helper.set(getActivity(), TIME_LAST_TIP, curTime);
				Helper.set(getActivity(), TIME_LAST_INTERCEPT, item.getOccurTime());
			}
			ll_default.setVisibility(View.GONE);
			ll_content.setVisibility(View.VISIBLE);
			// A missing or unreadable count file yields null, which is shown as zero.
			StringBuilder totalStr = FileUtils.readFile(Helper.m_strDataPath + "/log/blockCount.txt", "UTF-8");
			if(totalStr == null)
			{
				tv_protect_total.setText("累计保护次数：0次");
			}
			else
			{
				try{
					tv_protect_total.setText("累计保护次数：" + totalStr.toString() + "次");
				}catch (Exception e)
				{
					tv_protect_total.setText("累计保护次数：0次");
				}
			}
			txv_title.setText("净网大师守护您的手机" + MainActivity.standbyme_day + "天");
			// The adapter and footer are created once; adding the footer on every resume would
			// stack duplicate footers.
			if(logListAdapter == null) {
				logListAdapter = new MyAdapter(getActivity(), mLogList);
				mLeftMenuList.setAdapter(logListAdapter);
				View view_footer = View.inflate(getActivity(), R.layout.log_ad_foot, null);
				ScaleUtils.scaleViewAndChildren(view_footer.findViewById(R.id.rl_foot), ScreenUtils.getRealScale(getActivity()), 0);
				view_footer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), WebCleanLogActivity.class);
						i.putExtra("WEBCLEANHASDATA", true);
						startActivity(i);
						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
					}
				});
				mLeftMenuList.addFooterView(view_footer);
			}
			else{
				// Passes the same refilled list back so the adapter notifies the view and adjusts
				// the scroll position.
				logListAdapter.updataData(mLogList);
			}
		}
		else
		{
			// With no entries the list panel is hidden and only the day count is shown.
			ll_default.setVisibility(View.VISIBLE);
			ll_content.setVisibility(View.GONE);
			txv_default.setText("净网大师已经陪伴您" + MainActivity.standbyme_day + "天啦！");
		}
		super.onResume();
	} //end onResume
	
	@Override
	 public void onPause()
	 {
		 super.onPause();
	 } //end onPause
	
	/**
	 * Returns one String[] per row, filled from column 0 upward, or null when sqlite is null. If
	 * argCnt exceeds the real column count, the first row's array keeps the extra slots as null.
	 * Example: argCnt 5 with 3 columns gives a length-5 array for the first row and length-3
	 * arrays afterwards. A SQLException is logged and the rows read so far are returned.
	 */
	public List<String[]> exeScalars(SQLiteDatabase sqlite, int argCnt,
			String sql, String... whereArgs) {

		if (sqlite == null)
			return null;

		List<String[]> result = new ArrayList<String[]>();

		// Replaces null arguments with "" in the caller's own array before binding.
		filterWhereArgs(whereArgs);

		try {
			Cursor cur = sqlite.rawQuery(sql, whereArgs);

			if (cur != null) {
				while (cur.moveToNext()) {
					String[] objs = new String[argCnt];

					int realArgCnt = cur.getColumnCount();
					realArgCnt = argCnt > realArgCnt ? realArgCnt : argCnt;

					for (int i = 0; realArgCnt > i; i++) {
						objs[i] = cur.getString(i);
					}

					result.add(objs);
					// following rows use the narrowed column count
					argCnt = realArgCnt;
				}

				cur.close();
			}

		} catch (SQLException e) {
			Helper.PrintLog("exeScalars SQLException List<String[]> : "
					+ e.getMessage());
		}

		return result;
	}
	
	/**
	 * Mutates the array in place; an empty or null array is left as is.
	 */
	private void filterWhereArgs(String... whereArgs) {

		if (null == whereArgs || whereArgs.length <= 0) {
			return;
		}

		int len = whereArgs.length;
		for (int i = 0; i < len; i++) {
			if (null == whereArgs[i]) {
				whereArgs[i] = "";
			}
		}
	}

	//获取布局显示的内容
	private void updateLogData()
	{
		// Clearing instead of reallocating keeps the adapter's reference pointing at the live
		// data.
		if(mLogList == null)
		{
			mLogList = new ArrayList<LogItemInfo>();
		}
		else
		{
			mLogList.clear();
		}
		
		SQLiteDatabase interceptDb = null;
		try{
			// When the database file is absent, the list stays empty and onResume shows the
			// default panel.
			if(!FileUtils.isFileExist("/data/data/com.syrarex/databases/Intercept.db")){
				Helper.PrintLog("11");
			}else{
				// The helper supplies exeScalars and exeScalar for the other tables and is
				// released by destoryInstance once reading ends.
				DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
				interceptDb = SQLiteDatabase.openDatabase("/data/data/com.syrarex/databases/Intercept.db", null, SQLiteDatabase.OPEN_READWRITE);
				if (tableIsExist(interceptDb, logTableName)) {
					// Columns are used by position: 1 is the UID, 2 the time string, 3 the type
					// code and 4 a package name or path. Rows arrive newest first by TSTAMP, so
					// mLogList.get(0) is the latest entry.
					List<String[]> listResult = exeScalars(interceptDb,5,"select * from INTERCEPTION ORDER BY TSTAMP desc");
					
					if (null != listResult && !listResult.isEmpty()) {
						for(int i=0; i < listResult.size() ; i++){
							LogItemInfo li;
							boolean enableAdd;	
							li = new LogItemInfo(1);
							
							// Codes 1 to 7 pick a LogType; any other code leaves the title unset.
							if (listResult.get(i)[3].equals("1")) {
								li.setLogTitle(LogItemInfo.LogType.StealTraffic);
							} else if (listResult.get(i)[3].equals("2")) {
								li.setLogTitle(LogItemInfo.LogType.Adblock);
							} else if (listResult.get(i)[3].equals("3")) {
								li.setLogTitle(LogItemInfo.LogType.SilentInstall);
							} else if (listResult.get(i)[3].equals("4")) {
								li.setLogTitle(LogItemInfo.LogType.Explorer);
							} else if (listResult.get(i)[3].equals("5")) {
								li.setLogTitle(LogItemInfo.LogType.Games);
							} else if (listResult.get(i)[3].equals("6")) {
								li.setLogTitle(LogItemInfo.LogType.Novel);
							} else if (listResult.get(i)[3].equals("7")) {
								li.setLogTitle(LogItemInfo.LogType.Others);
							}
							
							String UID = listResult.get(i)[1];
							boolean getValue = true;
							// For codes 2 and 4 to 7, a row is dropped when ADSKIPINFO exists but
							// has no row for this UID; if that table is missing, the row is kept.
							if(listResult.get(i)[3].equals("2") || listResult.get(i)[3].equals("4") || listResult.get(i)[3].equals("5") || listResult.get(i)[3].equals("6") || listResult.get(i)[3].equals("7"))
							{
								// This database is opened and closed once per matching row.
								SQLiteDatabase adDb = SQLiteDatabase.openDatabase("/data/data/com.syrarex/databases/adIntercept.db", null, SQLiteDatabase.OPEN_READWRITE);
								if (DatabaseHelper.tableIsExist(adDb, "ADSKIPINFO")) {
									List<String[]> skipRows = dbHelper.exeScalars(adDb, 5, "select * from ADSKIPINFO where UID = ? ORDER BY COUNT desc", new String[]{UID});
									if(skipRows.size() == 0)
									{
										getValue = false;
									}								
								}
								adDb.close();
							}
							
							if(!getValue)
							{
								continue;
							}
							
							enableAdd = false;
					    	String strPackageName = listResult.get(i)[4];
							// A path is shortened to its last segment for the visible text. For
							// example, "x/y/app.apk" becomes "app.apk", while the full value is
							// kept as the list content.
							if(null != strPackageName && !strPackageName.isEmpty()){
								if(strPackageName.lastIndexOf("/") != -1){
									strPackageName = strPackageName.substring(
											strPackageName.lastIndexOf("/") + 1);								
								}
								li.setLogContent(strPackageName);
								li.setListViewLogContent(listResult.get(i)[4]);
								enableAdd = true;
							} else {
								// Without column 4, the app name is looked up by UID; two specific
								// names, compared case-insensitively, skip the row entirely.
								strPackageName = dbHelper.exeScalar("select APPNAME from APPINFOS where _id = ?", new String[]{UID});
								if(strPackageName != null && !strPackageName.isEmpty()){
									
									if (strPackageName.equalsIgnoreCase("QQ") || strPackageName.equalsIgnoreCase("微信")) {
										continue;
									}
									
									li.setLogContent(strPackageName);
									li.setListViewLogContent(strPackageName);
									enableAdd = true;
								}
							}
							
							li.setUidStr(listResult.get(i)[1]);

							if(enableAdd){									
								String occurTime = listResult.get(i)[2];
								if (null != occurTime && !occurTime.isEmpty()) {
									// The time is split on "-" into at most six parts, and parts 3
									// and 4 become the shown time. For example, "a-b-c-d-e-f"
									// gives "d:e". Fewer than five parts leaves the occur time
									// unset.
									String mDateTime[] = timeFormat(occurTime);
									if(mDateTime.length > 4 && !mDateTime[3].isEmpty() && !mDateTime[4].isEmpty())
									{
										occurTime = mDateTime[3] + ":" + mDateTime[4];
										li.setOccurTime(occurTime);
									}
								}	
								// Only code "2" rows reach the list; rows of other codes are
								// processed but not added.
								if (listResult.get(i)[3].equals("2")) {
									mLogList.add(li);
								}
							}
						}
						
					} 
				}
				interceptDb.close();
				DatabaseHelper.destoryInstance();	
			}		
		}catch (Exception e) {
			// Any exception stops reading; rows already added stay in mLogList.
			if (interceptDb != null)
				interceptDb.close();
		}		
	}

	/**
	 * Counts the sqlite_master entries of type table with this name; a null or empty name, a null
	 * database or a query error all give false.
	 */
	public boolean tableIsExist(SQLiteDatabase sqlite, String tableName) {

		if (sqlite == null || null == tableName || tableName.isEmpty()) {
			return false;
		}

		boolean result = false;

	    int tableCount = 0;

		try {

			String sql = "select count(*) from sqlite_master where type='table' and name=?";

			Cursor cur = sqlite.rawQuery(sql, new String[]{tableName});
			if (null != cur && cur.moveToFirst()) {
				tableCount = cur.getInt(0);
				cur.close();
			}
		} catch (SQLiteException e) {
			Helper.PrintLog("tableIsExist SQLException : " + e.getMessage());
		}

		if (0 < tableCount) {
			result = true;
		}

		return result;
	}
	
	/**
	 * The limit of 6 keeps any further dashes inside the sixth part. A string with fewer dashes
	 * gives a shorter array, so callers check the length before indexing.
	 */
	private String[] timeFormat(String time){
		String[] mDate = new String[6];
		try {
			mDate = time.split("-", 6);
		} catch(NullPointerException e){
		} catch (PatternSyntaxException ex){
		}		
		return mDate;
	}

	/**
	 * Opens the detail screen with the UID and app name as extras and a slide-in transition.
	 */
	public void LoadIntoInterruptInfoActivity(String uidStr, String appName) {

		Intent intent = new Intent(getActivity(),InterruptInfoActivity.class);

		intent.putExtra("uidStr", uidStr);
		intent.putExtra("appName", appName);

		startActivity(intent);

		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	protected void LoadMaliciousInstallActivity(String packageName) {
		
		Intent intent = new Intent(getActivity(), MaliciousInstallActivity.class);
		intent.putExtra("appName", packageName);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}


	class MyAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private List<LogItemInfo> mInfo;

		/**
		 * Keeps a reference to the list, not a copy, so changes to mLogList are seen after
		 * notifyDataSetChanged.
		 */
		public MyAdapter(Context context, List<LogItemInfo> info) {
			mContext = context;
			if (info != null) {
				mInfo = info;
			}
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * After notifying, a list longer than three scrolls so the last three entries start at the
		 * top. For example, 10 items select position 7.
		 */
		public void updataData(List<LogItemInfo> info) {
			if (info != null) {
				mInfo = info;
				notifyDataSetChanged();
				if(mInfo.size() > 3)
				{
					mLeftMenuList.setSelection(mInfo.size()-3);
				}
			}
		}

		@Override
		public int getCount() {
			return mInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return mInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, so ids follow the list's current order.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// New rows get a holder stored as the view's tag; recycled rows reuse theirs, so
			// binding and scaling run once per inflated row.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.item_list_left_menu,
						parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// If reading an entry throws, the row keeps whatever a recycled view last displayed.
			try{
				LogItemInfo info = mInfo.get(position);

				holder.imgv_logo.setImageResource(info.getIconResId());
				holder.rl_content
						.setBackgroundResource(info.getContentBgResId());
				holder.txv_title.setText(info.getLogTitle());
				holder.txv_time.setText(info.getOccurTime());
				holder.txv_content.setText(info.getLogContent());

				info.getUidStr();
				info.getAppName();
			}catch (Exception e){

			}

			return convertView;
		}

		/**
		 * Its fields are filled by ButterKnife.bind through the generated binder for this holder.
		 */
		class ViewHolder{
			@Bind(R.id.txv_title) TextView txv_title;
			@Bind(R.id.txv_content) TextView txv_content;
			@Bind(R.id.txv_time) TextView txv_time;
			@Bind(R.id.rl_content) RelativeLayout rl_content;
			@Bind(R.id.imgv_logo) ImageView imgv_logo;
			@Bind(R.id.imgv_arrows) ImageView imgv_arrows;

			public ViewHolder(View view){
				ButterKnife.bind(this, view);
				// Scaling happens here, once per newly inflated row, because the holder is built
				// only for new views.
				ScaleUtils.scaleViewAndChildren(view.findViewById(R.id.ll_item_left_menu), MainActivity.getScale(), 0);
			}
		}
	}

	/**
	 * The return value decides whether the touched view consumes the event. Only the list passes
	 * its touches on.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				startX = event.getX();
				// The list gets its own touches so that it scrolls and its footer can be tapped.
				return v != mLeftMenuList;
			case MotionEvent.ACTION_UP:
				float endX = event.getX();
				float distance = startX - endX;
				// The drag must exceed 10 pixels after truncation. For example, startX 200 and
				// endX 185 gives 15, which toggles the menu, while a rightward drag gives a
				// negative distance and does nothing.
				if((int)distance > 10){
					MainActivity.menu.toggle();
					return true;
				}
				return false;
		}
		return v != mLeftMenuList;
	}
}
