/*
 * Shows a per-app list of traffic use with a Wi-Fi switch and a mobile-data switch for each app,
 * and sends every change to the VPN service. initData schedules MSG_UPDATE 200 ms later.
 * handleMessage then reads the APPINFOS rows from the database and wraps them in a MyAdapter,
 * whose rows show icon, name, monthly traffic and a share-of-total bar. Tapping a row switch flips
 * the "1"/"0" flag in that row's shared String[] and calls notifyUpdateItem. The btn_wifi and
 * btn_mobile clicks open a popup whose allow-all or forbid-all button posts an
 * UpdateAllSwitchEvent and rewrites the same flags through MyAdapter.update.
 */
package com.syrarex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.syrarex.MainActivity;
import com.syrarex.R;
import com.syrarex.event.UpdateAllSwitchEvent;
import com.entity.ColumnHelper;
import com.entity.DatabaseHelper;
import com.extdata.Helper;
import com.utils.ScaleUtils;
import com.utils.ScreenUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the Handler.Callback for MSG_UPDATE and as the click listener for the title buttons
 * and the popup's two buttons, telling them apart by view id.
 */
public class TrafficFirewallActivity extends BaseActivity implements Handler.Callback, OnClickListener {
	@Bind(R.id.listv_firewall)
	ListView listv_firewall;

	private MyAdapter mAdapter;
	private Handler mHandler;
	/**
	 * -1 means the status bar height has not been read yet; once onWindowFocusChanged stores any
	 * other value, later focus changes skip the adjustment.
	 */
	private int mStatusBarHeight = -1;
	/**
	 * Set in initView and also applied by every ViewHolder, so it must hold its value before the
	 * adapter inflates rows.
	 */
	public float mScale;
	/**
	 * Holds the most recently shown tip popup; the allow-all and forbid-all branches of onClick
	 * dismiss this one.
	 */
	PopupWindow popupWindow = null;
	/**
	 * Total used traffic as converted by Helper.bytesToMb. It stays 0 when reading it fails, and a
	 * value of 0 or less makes every row's progress 0.
	 */
	public int mUsedTraffic = 0;
	

	@Override
	public void setView() {
		setContentView(R.layout.activity_firewal_trafficl);
		Helper.initSystemBar(this);
		// Messages on this Handler reach this activity's handleMessage; initData posts to it, so
		// setView has to run first.
		mHandler = new Handler(this);
	}

	@Override
	public void initView() {
		mScale = ScreenUtils.getRealScale(this);
		View container = findViewById(R.id.rl_firewall);
		ScaleUtils.scaleViewAndChildren(container, mScale, 0);
	}

	@Override
	public void setListener() {

	}

	/**
	 * The only message handled here; it triggers the database load in handleMessage.
	 */
	private final int MSG_UPDATE = 1;

	@Override
	public void initData() {
		// The list is built later on the handler, not inside this call.
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 200);

		try {
			// Any exception from the service call or from Long.valueOf is printed and leaves
			// mUsedTraffic unchanged.
			mUsedTraffic = Helper.bytesToMb(Long.valueOf(MainActivity.getVpnService().getUsedTraffic()));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The adjustment runs once; it repeats only if the helper itself returned -1.
		if (-1 != mStatusBarHeight) {
			return;
		}
		mStatusBarHeight = Helper.getStatusBarHeight(this);
		// A height of 0 or less is stored as well, so it skips the margin and is not read again.
		if (mStatusBarHeight > 0) {
			RelativeLayout title = (RelativeLayout) findViewById(R.id.rl_title);
			LayoutParams lp = title.getLayoutParams();
			if (null != lp) {
				// Only margin-capable params can carry the offset; other param types leave the
				// title where it is.
				if (lp instanceof MarginLayoutParams) {
					((MarginLayoutParams) lp).topMargin = mStatusBarHeight;
					// Setting the params again applies the new top margin, which pushes the title
					// below the status bar.
					title.setLayoutParams(lp);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.btn_wifi:
			// Type 1 selects Wi-Fi and type 2 selects mobile data; showTipDialog passes the type
			// to the popup buttons as their tag.
			showTipDialog(1);
			break;
		case R.id.btn_mobile:
			showTipDialog(2);
			break;
		case R.id.btn_allow_all: 
			int type = (Integer)v.getTag(); //1通过WIFI，2 通过移动数据
			// The event carries the type and the permission to other subscribers, while
			// mAdapter.update changes the rows shown here.
			UpdateAllSwitchEvent event = new UpdateAllSwitchEvent(type, true);
			EventBus.getDefault().post(event);
			mAdapter.update(type, true);
			popupWindow.dismiss();
			break;
		case R.id.btn_forbid_all: 
			int type1 = (Integer)v.getTag(); //1通过WIFI，2 通过移动数据
			UpdateAllSwitchEvent event1 = new UpdateAllSwitchEvent(type1, false);
			EventBus.getDefault().post(event1);
			mAdapter.update(type1, false);
			popupWindow.dismiss();
			break;
		default:
			break;
		}
	}
	

	/**
	 * Builds and shows a full-window tip popup for the given type; any type other than 1 or 2
	 * leaves the title text as inflated.
	 */
	private void showTipDialog(int type){
		final  View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_tip_firewall, null);
		final View view = contentView.findViewById(R.id.ll_dialog);
		ScaleUtils.scaleViewAndChildren(view, mScale, 0);
		TextView title = (TextView)contentView.findViewById(R.id.title);
		Button btn_allow_all = (Button)contentView.findViewById(R.id.btn_allow_all);
		Button btn_forbid_all = (Button)contentView.findViewById(R.id.btn_forbid_all);
		btn_allow_all.setTag(type);  //设置Type
		btn_forbid_all.setTag(type);
		btn_allow_all.setOnClickListener(this);
		btn_forbid_all.setOnClickListener(this);
		if (1 == type) {
			title.setText("通过WIFI" + "网络联网");
		}else if(2 ==type){
			title.setText("通过移动" + "网络联网");
		}
		
		// Width and height match the parent and the popup is focusable, so it covers the whole
		// window and its interceptor sees taps outside ll_dialog.
		popupWindow = new PopupWindow(contentView, android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.MATCH_PARENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
		// Touches outside the dialog area close the popup
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean rc = false;
				float touchX = event.getX();
				float touchY = event.getY();
				// Touches are compared with ll_dialog's rectangle. With x 100 and width 400, a tap
				// at x 50 or x 520 dismisses the popup and is consumed. Taps inside return false
				// and reach the buttons.
				float startX = view.getX();
				float startY = view.getY();
				if (touchX < startX || touchY < startY || touchY > (startY + view.getHeight())
						|| touchX > (startX + view.getWidth())) {
					popupWindow.dismiss();
					rc = true;
				}
				return rc;
			}
		});
		popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Loads every APPINFOS row, largest monthly traffic first and ties broken by higher _id.
		// The CAST makes SQLite sort MMONTH as a number, not as text.
		if (msg.what == MSG_UPDATE) {
			DatabaseHelper database = DatabaseHelper.getInstance(this);
			String sql = "select * from APPINFOS ORDER BY CAST(MMONTH AS Long) desc,_id desc";
			List<String[]> dataSource = database.exeScalars(15, sql);
			// The helper instance is released as soon as the rows are read.
			DatabaseHelper.destoryInstance();
			// A new adapter replaces any earlier one, which reloads all icons and resets its toast
			// flags.
			mAdapter = new MyAdapter(this, dataSource);
			listv_firewall.setAdapter(mAdapter);
		}
		// Returning false lets the Handler also run its own handleMessage.
		return false;
	}

	/**
	 * Each String[] in mInfos is indexed by ColumnHelper constants. Its W_ENABLE and M_ENABLE
	 * slots hold "1" or "0" and are changed in place by update and onClick.
	 */
	class MyAdapter extends BaseAdapter implements OnClickListener {
		private Context mContext;
		private List<String[]> mInfos;
		private LayoutInflater mInflater;
		private List<Drawable> mDrawables = null;
		/**
		 * Bit flags for toasts already shown by this adapter: 0x01 Wi-Fi off, 0x02 Wi-Fi on, 0x04
		 * mobile off, 0x08 mobile on. Each toast appears at most once per adapter instance.
		 */
		private int shownTips = 0x00;

		public MyAdapter(Context context, List<String[]> dataSource) {
			mContext = context;
			mInfos = dataSource;
			// Icons line up with mInfos by index; a null entry means no icon, and getView clears
			// the row's image.
			mDrawables = new ArrayList<Drawable>(mInfos.size());
			Drawable d = null;
			for (String[] one : mInfos) {
				try {
					d = Helper.getApplicationInfoByPname(one[ColumnHelper.APPINFOS_APPPACGENAME], (Activity) mContext)
						.loadIcon(mContext.getPackageManager());
				} catch (NameNotFoundException e) {
					// The row is deleted by its _id and the id is sent to the service. The array
					// stays in mInfos, so it is still listed, without an icon, until the next
					// load. Any exception here is ignored.
					try {
						// 没有找到的可能是已经被卸载了。
						// 1.需要删除本地记录
						// 2.通知守护进程删除记录
						String pkgname = one[ColumnHelper.APPINFOS_APPPACGENAME];
						DatabaseHelper mDatabaseHelper = DatabaseHelper.getInstance(mContext);
						String sql = "select _id from APPINFOS where APPPACAGENAME = ?";
						String id = mDatabaseHelper.exeScalar(sql, new String[] { pkgname });
						mDatabaseHelper.delete("appinfos", "_id=?", id);
						MainActivity.getVpnService().notifyDeleteItem(Integer.parseInt(id));
						DatabaseHelper.destoryInstance();
					} catch (Exception e1) {
					}
				}
				mDrawables.add(d);
				// Reset so that a failed lookup on the next row adds null, not this row's icon.
				d = null;
			}
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		//如果type = 1 表示 WIFI，如果type=2 表示移动网络
		public void update(int type,boolean permission){
			// Sets the chosen flag to "1" or "0" on every row and then redraws; any other type
			// changes nothing but still calls notifyDataSetChanged.
			if (type == 1) {
				for(int i = 0; i <mInfos.size();i++){
					mInfos.get(i)[ColumnHelper.APPINFOS_W_ENABLE] = permission ? "1": "0";
				}
			}else if (type == 2) {
				for(int i = 0; i <mInfos.size();i++){
					mInfos.get(i)[ColumnHelper.APPINFOS_M_ENABLE] = permission ? "1": "0";
				}
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder as its tag, so only new rows are
			// inflated, bound and scaled.
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.item_list_firewall, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String[] item = mInfos.get(position);
			// 封装LV数据
			if (null != mDrawables.get(position)) {
				holder.imgv_app_logo.setImageDrawable(mDrawables.get(position));
			} else {
				holder.imgv_app_logo.setImageDrawable(null);
			}
			holder.txv_app_name.setText(item[ColumnHelper.APPINFOS_APPNAME]);
			holder.txv_value_item.setText(Helper.bytes2kbDouble(Long.valueOf(item[ColumnHelper.APPINFOS_MMONTH])));
			int prog = Helper.bytesToMb(Long.valueOf(item[ColumnHelper.APPINFOS_MMONTH]));
			
			// With a positive total, prog is the row's percentage by integer division: 50 of 200
			// gives 50*100/200 = 25. When the row converts to 0 MB it is measured in KB against
			// total*1024: 512 KB of 2 gives 51200/2048 = 25.
			if (mUsedTraffic > 0) {
				if(prog == 0){
					prog = (Helper.bytesToKB(Long.valueOf(item[ColumnHelper.APPINFOS_MMONTH])) *100)/(mUsedTraffic*1024);
				}else{
					prog = (prog * 100) / mUsedTraffic;
				}
			}else{
				prog = 0;
			}
			holder.progress_item.setProgress(prog);
			// "1" means the app may connect.
			boolean allowGprs = item[ColumnHelper.APPINFOS_M_ENABLE].equals("1"); // 1为通过
			boolean allowWifi = item[ColumnHelper.APPINFOS_W_ENABLE].equals("1");
			holder.btn_mobile_item.setBackgroundResource(allowGprs ? R.drawable.true_switch : R.drawable.false_switch);
			// The position tag lets onClick find the row in mInfos.
			holder.btn_mobile_item.setTag(position); // 设置位置标签
			holder.btn_wifi_item.setBackgroundResource(allowWifi ? R.drawable.true_switch : R.drawable.false_switch);
			holder.btn_wifi_item.setTag(position);
			// The listeners are set on every bind because a recycled row may now stand for a
			// different position.
			holder.btn_mobile_item.setOnClickListener(this);
			holder.btn_wifi_item.setOnClickListener(this);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			switch (v.getId()) {
			case R.id.btn_wifi_item:
				// The old state is read first, the background shows the new state, and the service
				// gets the negated value for type 1.
				boolean allowWifi = mInfos.get(pos)[ColumnHelper.APPINFOS_W_ENABLE].equals("1");
				v.setBackgroundResource(allowWifi ? R.drawable.false_switch : R.drawable.true_switch);
				
				try {
					MainActivity.getVpnService().notifyUpdateItem(Integer.parseInt(mInfos.get(pos)[ColumnHelper.APPINFOS_ID]), 1,!allowWifi);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The array is updated even when the service call threw, so the row keeps the new
				// state either way.
				mInfos.get(pos)[ColumnHelper.APPINFOS_W_ENABLE] = !allowWifi ? "1" : "0";
				// allowWifi is the state before this tap, so true means the tap turned Wi-Fi off.
				if(allowWifi){
					if ((shownTips & 0x01) == 0) {
						shownTips = shownTips | 0x01;
						Toast.makeText(mContext, "点击关闭后，该应用将不能连接WIFI网络", Toast.LENGTH_SHORT).show();
					}
				}else{
					if ((shownTips & 0x02) == 0) {
						shownTips = shownTips | 0x02;
						Toast.makeText(mContext, "点击开启后，该应用将允许连接WIFI网络", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.btn_mobile_item:
				// Follows the same steps as the Wi-Fi case, with type 2 and the M_ENABLE slot;
				// here only NumberFormatException and RemoteException are caught.
				boolean allowGprs = mInfos.get(pos)[ColumnHelper.APPINFOS_M_ENABLE].equals("1");
				v.setBackgroundResource(allowGprs ? R.drawable.false_switch : R.drawable.true_switch);
				try {
					MainActivity.getVpnService().notifyUpdateItem(Integer.parseInt(mInfos.get(pos)[ColumnHelper.APPINFOS_ID]), 2,!allowGprs);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mInfos.get(pos)[ColumnHelper.APPINFOS_M_ENABLE] = !allowGprs ? "1" : "0";
				if(allowGprs){
					if ((shownTips & 0x04) == 0) {
						shownTips = shownTips | 0x04;
						Toast.makeText(mContext, "点击关闭后，该应用将不能连接移动网络", Toast.LENGTH_SHORT).show();
					}
				}else{
					if ((shownTips & 0x08) == 0) {
						shownTips = shownTips | 0x08;
						Toast.makeText(mContext, "点击开启后，该应用将允许连接移动网络", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
		}

		/**
		 * Holds one row's views; they are bound once when the row is inflated, and the row's
		 * rl_item_list_firewall subtree is scaled by the activity's mScale.
		 */
		class ViewHolder {
			@Bind(R.id.btn_wifi_item)
			Button btn_wifi_item;
			@Bind(R.id.txv_app_name)
			TextView txv_app_name;
			@Bind(R.id.btn_mobile_item)
			Button btn_mobile_item;
			@Bind(R.id.progress_item)
			ProgressBar progress_item;
			@Bind(R.id.imgv_app_logo)
			ImageView imgv_app_logo;
			@Bind(R.id.txv_value_item)
			TextView txv_value_item;

			public ViewHolder(View v) {
				ButterKnife.bind(this, v);
				ScaleUtils.scaleViewAndChildren(v.findViewById(R.id.rl_item_list_firewall), mScale, 0);
			}
		}
	}
}
