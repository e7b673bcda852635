/*
 * Shows the interception log in the right menu. Each onResume reloads rows from the INTERCEPTION
 * table of Intercept.db, newest first by TSTAMP. exeScalars reads the rows, timeFormat shortens
 * their times, and each usable row becomes a LogItemInfo in one shared list that MyAdapter
 * displays. When the list is empty, a default panel with the day count is shown instead. The
 * newest entry's time is compared with the stored TIME_LAST_INTERCEPT to decide which
 * UpdateMainEvent to post on EventBus.
 */
package com.syrarex;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.trinea.android.common.util.FileUtils;

import com.syrarex.event.UpdateMainEvent;
import com.entity.DatabaseHelper;
import com.entity.LogItemInfo;
import com.extdata.Helper;
import com.utils.ScaleUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class MenuRightFragment extends Fragment{
	private static final String logTableName = "INTERCEPTION";
	/**
	 * Twenty minutes in milliseconds: 20 × 60 × 1000 = 1,200,000.
	 */
	private static final int DURATION = 20 * 60 * 1000;
	/**
	 * Helper keys: the occur time of the newest item last reported, and the millisecond time of
	 * that report.
	 */
	public static final String TIME_LAST_INTERCEPT = "TIME_LAST_INTERCEPT";
	public static final String TIME_LAST_TIP = "TIME_LAST_TIP";
	private View mView;
	private MyAdapter logListAdapter = null;
	/**
	 * The same list object is cleared and refilled by updateLogData and handed to the adapter, so
	 * the adapter reads the refreshed contents.
	 */
	private List<LogItemInfo> mLogList = null;

	TextView txv_title;
	ListView mLeftMenuList;
	LinearLayout ll_default;
	LinearLayout ll_content;
	TextView txv_default;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mView == null) {
			initView(inflater, container);
		}
		return mView;
	}

	private void initView(LayoutInflater inflater, ViewGroup container) {
		mView = inflater.inflate(R.layout.rightmenu_fragment, container, false);
		try{
		    // If scaling throws, the exception is ignored and the view is left unscaled.
		    ScaleUtils.scaleViewAndChildren(mView.findViewById(R.id.rl_right_menu),MainActivity.getScale(), 0);
		}catch(Exception e){}
		mLeftMenuList = (ListView) mView.findViewById(R.id.listv_left_menu);
		txv_title = (TextView) mView.findViewById(R.id.txv_title);
		ll_content = (LinearLayout) mView.findViewById(R.id.ll_content);
		ll_default = (LinearLayout) mView.findViewById(R.id.ll_default);
		txv_default = (TextView) mView.findViewById(R.id.txv_default);
	}

	@Override
	public void onResume() {
		// Runs first; it guarantees mLogList is non-null, possibly empty, before the size check.
		updateLogData();
		if (mLogList.size() > 0) {
			LogItemInfo info = mLogList.get(0);
			Long mLastTipTime = Helper.get(getActivity(), TIME_LAST_TIP, 0l);
			String mLastInterceptTime = Helper.get(getActivity(),TIME_LAST_INTERCEPT, "");
			Long current = System.currentTimeMillis();

			// NONEVENT is posted only when a tip was stored before, over 20 minutes have passed,
			// and the newest item is unchanged. For example, a tip at T and now T + 25 min gives
			// 1,500,000 > 1,200,000.
			if (mLastTipTime > 0 && current - mLastTipTime > DURATION
					&& info.getOccurTime().equals(mLastInterceptTime)) {
				EventBus.getDefault().post(new UpdateMainEvent(UpdateMainEvent.EventType.NONEVENT, null, 0));
			}
			// A newest item with a different time posts UPDATEEVENT with that item and stores both
			// keys, so the next resume with the same item reaches only the check above.
			if (!info.getOccurTime().equals(mLastInterceptTime)) {
				EventBus.getDefault().post(new UpdateMainEvent(UpdateMainEvent.EventType.UPDATEEVENT, info, 0));
				Helper.set(getActivity(), TIME_LAST_TIP, current);
				Helper.set(getActivity(), TIME_LAST_INTERCEPT, info.getOccurTime());
			}

			ll_default.setVisibility(View.GONE);
			ll_content.setVisibility(View.VISIBLE);
			txv_title.setText("净网大师守护您的手机" + MainActivity.standbyme_day + "天");
			// The adapter is created on the first resume that has entries; afterwards updataData
			// triggers notifyDataSetChanged.
			if (logListAdapter == null) {
				logListAdapter = new MyAdapter(getActivity(), mLogList);
				mLeftMenuList.setAdapter(logListAdapter);
			} else {
				logListAdapter.updataData(mLogList);
			}
		} else {
			ll_default.setVisibility(View.VISIBLE);
			ll_content.setVisibility(View.GONE);
			txv_default.setText("净网大师已经陪伴您" + MainActivity.standbyme_day + "天啦！");
		}
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}

    /**
     * Returns null for a null database, otherwise one array of columnCount slots per row. If the
     * query has fewer columns, only those are filled and the remaining slots stay null. A
     * SQLException is logged and the rows read so far are returned.
     */
    public List<String[]> exeScalars(SQLiteDatabase database, int columnCount, String sql, String... whereArgs) {
        List<String[]> ret = null;

        if (null == database) {
            return  ret;
        }
        ret = new ArrayList<String[]> ();

        // Replaces null arguments with "" inside the caller's array; a call with no arguments
        // passes an empty array.
        filterWhereArgs(whereArgs);

        try {
            // noinspection ConstantConditions
            Cursor cursor = database.rawQuery(sql, whereArgs);

            if (null != cursor) {
                while (cursor.moveToNext()) {
                    String[] row = new String[columnCount];

                    // The first row shrinks columnCount, so only that row's array keeps the
                    // requested length; every later row is allocated at the shrunk size.
                    if (columnCount > cursor.getColumnCount()) {
                        columnCount = cursor.getColumnCount();
                    }

                    for (int i = 0; columnCount > i; i++) {
                        row[i] = cursor.getString(i);
                    }

                    ret.add(row);
                }

                cursor.close();
            }
        } catch (SQLException e) {
            Helper.PrintLog("exeScalars SQLException List<String[]> : " + e.getMessage());
        }

        return  ret;
    }

    private void filterWhereArgs(String... whereArgs) {
        if (null == whereArgs || 0 >= whereArgs.length) {
            return;
        }

        for (int i = 0, bound = whereArgs.length; bound > i; i++) {
            if (null == whereArgs[i]) {
                whereArgs[i] = "";
            }
        }
    }

	/**
	 * Any exception is swallowed, leaving whatever items were added before it.
	 */
	private void updateLogData() {
		if (mLogList == null) {
			mLogList = new ArrayList<LogItemInfo>();
		} else {
			mLogList.clear();
		}
		try{
			// When the file is absent, the list stays empty and onResume shows the default panel.
			if (!FileUtils.isFileExist("/data/data/com.syrarex/databases/Intercept.db")) {
				Helper.PrintLog("11");
			}else{
				// This instance is used only for the APPINFOS lookups and is destroyed again after
				// the loop.
				DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());

				SQLiteDatabase sqDatabase = SQLiteDatabase
						.openDatabase(
								"/data/data/com.syrarex/databases/Intercept.db",
								null, SQLiteDatabase.OPEN_READWRITE
								);
				if(tableIsExist(sqDatabase,logTableName)){
					// Column use: [1] is the app id looked up in APPINFOS, [2] the time, [3] the
					// type code, [4] the content. A type code other than "1", "2" or "3" keeps
					// the default title (Adblock).
					List<String[]> logs = exeScalars(sqDatabase,5,"select * from INTERCEPTION ORDER BY TSTAMP desc");

					if(logs!=null && !logs.isEmpty())
					for(int m=0;m<logs.size();m++){
						LogItemInfo item=new LogItemInfo(1);
						if(logs.get(m)[3].equals("1")){
							item.setLogTitle(LogItemInfo.LogType.StealTraffic);
						}else if(logs.get(m)[3].equals("2")){
							item.setLogTitle(LogItemInfo.LogType.Adblock);
						}else if(logs.get(m)[3].equals("3")){
							item.setLogTitle(LogItemInfo.LogType.SilentInstall);
						}

						// A row is kept only if it yields content: its own text at index 4, or
						// else the app name found for its id. The two app names excluded in the
						// condition, compared case-insensitively, drop the row.
						boolean contentFlag = false;
						String logContent = logs.get(m)[4];
						if (logContent != null
								&& !logContent.isEmpty()) {
							item.setLogContent(logContent);
							contentFlag = true;
						} else {
							String appName = dbHelper
									.exeScalar(
											"select APPNAME from APPINFOS where _id = ?",
											new String[]{logs.get(m)[1]});
							if (appName != null && !appName.isEmpty() &&
									!appName.equalsIgnoreCase("QQ")
									&& !appName.equalsIgnoreCase("微信")) {
								item.setLogContent(appName);
								contentFlag = true;
							}
						}

						if (contentFlag) {
							String time = logs.get(m)[2];
							if (time != null && !time.isEmpty()) {
								// For example, "y-m-d-14-30-05" splits into six parts and becomes
								// "14:30"; if either part is empty, the occur time is left unset.
								String times[] = timeFormat(time);
								if (!times[3].isEmpty() && !times[4].isEmpty())
									item.setOccurTime(times[3] + ":"
											+ times[4]);
							}
							mLogList.add(item);
						}
					}
				}

				// Closed after every load, whether or not the table exists.
				sqDatabase.close();
				DatabaseHelper.destoryInstance();
			}

		}catch(Exception e){
		}
	}
	/**
	 * Counts sqlite_master entries of type table with the given name, bound as a query parameter.
	 * It returns false for null or empty input, when no row comes back, or on SQLiteException.
	 */
	public boolean tableIsExist(SQLiteDatabase db, String tableName) {
		if (db == null || tableName == null || tableName.isEmpty())
			return false;

		try {

			Cursor c = db
					.rawQuery("select count(*) from sqlite_master where type='table' "
							+ "and name=?", new String[]{tableName});

			if (c == null || !c.moveToFirst())
				return false;

			int countNum = c.getInt(0);
			c.close();
			if (countNum > 0)
				return true;
		} catch (SQLiteException e) {
			Helper.PrintLog("tableIsExist SQLException : " + e.getMessage());
		}
		return false;
	}

	private String[] timeFormat(String timeStr) {
		// Splits on "-" into at most 6 parts; for null input the NullPointerException is caught
		// and this six-slot array of nulls is returned.
		String returnStr[] = new String[6];
		try {
			returnStr = timeStr.split("-", 6);
		} catch (NullPointerException | PatternSyntaxException e) {
		}
		return returnStr;
	}

	/**
	 * Serves rows straight from mInfo, and each item's id is its position.
	 */
	class MyAdapter extends BaseAdapter {
		class ViewHolder {
            @Bind(R.id.rl_content)
            RelativeLayout rl_content;
            @Bind(R.id.txv_title)
            TextView txv_title;
            @Bind(R.id.txv_time)
            TextView txv_time;
            @Bind(R.id.txv_content)
            TextView txv_content;
            @Bind(R.id.imgv_logo)
            ImageView imgv_logo;

			public ViewHolder(View view) {
                // ButterKnife fills the @Bind fields through the generated ViewBinder before the
                // row is scaled with the app-wide factor.
                ButterKnife.bind(this, view);
				ScaleUtils.scaleViewAndChildren(view.findViewById(R.id.ll_item_left_menu), MainActivity.getScale(), 0);
			}
		}

		private LayoutInflater mInflater;
		private Context mContext;
		private List<LogItemInfo> mInfo;

		public MyAdapter(Context context, List<LogItemInfo> _Info) {
			mContext = context;
			if (_Info != null)
				mInfo = _Info;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * A null list is ignored and the previous data is kept.
		 */
		public void updataData(List<LogItemInfo> _Info) {
			if (_Info != null) {
				mInfo = _Info;
				notifyDataSetChanged();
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
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder mHolder;
			// New rows are inflated with a holder stored as the tag; recycled rows reuse that
			// holder, so every field is reset for the new position.
			if (view == null) {
				view = mInflater.inflate(R.layout.item_list_left_menu,
						viewGroup, false);
				mHolder = new ViewHolder(view);
				view.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) view.getTag();
			}
			LogItemInfo info = mInfo.get(position);
			mHolder.imgv_logo.setImageResource(info.getIconResId());
			mHolder.rl_content.setBackgroundResource(info.getContentBgResId());
			mHolder.txv_title.setText(info.getLogTitle());
			mHolder.txv_time.setText(info.getOccurTime());
			mHolder.txv_content.setText(info.getLogContent());
			return view;
		}
	}
}
