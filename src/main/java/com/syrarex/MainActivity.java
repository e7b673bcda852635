/*
 * Runs the main screen of the ad-filtering VPN. The screen has a master switch, a counter of
 * blocked requests, a status line fed by block reports, and two sliding side menus. A switch tap
 * goes through updateSwitch, which posts code 3 (start) or 4 (filter off) to
 * SwitchVpnThreadHandler on its own looper thread; that handler calls startVpnService or
 * changeFilter on the IAdsVpnService binder. Starting asks for VPN consent, and onActivityResult
 * then starts and binds VpnRouterService; RemoteServiceConnection registers mCallback, so state
 * changes and block logs return as codes to the UI handler. A sampler thread polls per-uid traffic
 * every ten seconds, EventBus events from other screens are passed to the service in onEventAsync,
 * and the static fields mainActivity, menu and vpnService expose the live instance to other
 * classes.
 */
package com.syrarex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.trinea.android.common.util.FileUtils;
import cn.trinea.android.common.util.PackageUtils;
import cn.trinea.android.common.util.ShellUtils;

import com.adapter.ShareAdapter;
import com.syrarex.customview.GuidePop;
import com.syrarex.customview.TeacherPopu;
import com.syrarex.customview.TeacherPopu1;
import com.syrarex.event.CustomEvent;
import com.syrarex.event.TrafficCheckEvent;
import com.syrarex.event.UpdateAllSwitchEvent;
import com.syrarex.event.UpdateMainEvent;
import com.syrarex.event.UpdateMainEvent.EventType;
import com.syrarex.slidingmenu.SlidingFragmentActivity;
import com.syrarex.slidingmenu.SlidingMenu;
import com.syrarex.slidingmenu.SlidingMenu.CanvasTransformer;
import com.syrarex.slidingmenu.SlidingMenu.OnDragingListener;
import com.syrarex.ui.TrafficManagerActivity;
import com.syrarex.ui.activity.FlowRecharge;
import com.aidl.IAdsVpnService;
import com.aidl.IVpnStateCallback;
import com.baidu.mobile.appmon.ActiveManager;
import com.baidu.mobstat.StatService;
import com.entity.AdsNotification;
import com.entity.ColumnHelper;
import com.entity.DatabaseHelper;
import com.entity.LogItemInfo;
import com.entity.PInfo;
import com.extdata.AdsApplication;
import com.extdata.Helper;
import com.extdata.UMeng;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.receiver.MyPushIntentService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.update.UmengUpdateAgent;
import com.utils.AdsNetworkInfo;
import com.utils.AppInfoCoordinatorUtil;
import com.utils.DownloadUtils;
import com.utils.MiuiOsUtils;
import com.utils.MulUtil;
import com.utils.ScaleUtils;
import com.utils.ScreenUtils;
import com.utils.StorageUtils;
import com.utils.TrafficCheckUtils;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * MainActivity 是主界面，由两个框架组成，一个主框架和一个菜单框架
 */
@SuppressLint("InflateParams")
public class MainActivity extends SlidingFragmentActivity implements
		OnClickListener, OnTouchListener {

	/**
	 * Assigned only by onMenuUpdate with the "B" callbacks; initYouMeng builds its own local
	 * instance with the "A" callbacks, so this static reflects only the menu-started update setup.
	 */
	public static UMeng mSetUm = null;

    /**
     * Count of valid entries in uid and realtimeflow from the last getstruct call; the sampler
     * thread and clearArray write it, and GetInfoByUid copies it before its lookup.
     */
    private int index;
    /**
     * onClick drops any click arriving less than this many milliseconds after the previous
     * accepted click.
     */
    private static final int CLICK_DELAY = 1000;
    private final static String FRAGMENT_CONTENT = "fragment_content";
	private final static String FRAGMENT_LEFT_MENU = "fragment_left_menu";
	private RelativeLayout main_title_rl = null;
	private RelativeLayout main_bottom_rl = null;
	private RelativeLayout main_view = null;
	RelativeLayout roundel = null;
	private RelativeLayout filterlayout = null;
	ImageView main_open_iv = null;
	private ImageView  back_btn = null;
	private ImageView fragment_menu = null;
	ImageView main_close_iv = null;
	private ImageView main_iv;
	private Bitmap iv_red_wait_flag_bitmap = null;
	public TextView noticecount = null;
	public ImageView ring_notice = null;
	/**
	 * Created on demand when checkAction shows its promotion popup; onClick dismisses it on every
	 * accepted click so it never stays over another screen.
	 */
	private AdsShareBoard shareBoard = null;
	private View parentview = null;
	Button NoadsButton;
	
	private Bitmap open_ratemanager_btn_bitmap;
	private Bitmap open_share_btn_bitmap;
	private Bitmap open_webandvideo_btn_bitmap;
	private Bitmap open_marking_btn_bitmap;
	/**
	 * Set in onCreate before initpage reads bitmaps through it; startVpnService, stopVpnService
	 * and several handler codes reach the activity through this static rather than through this.
	 */
	public static MainActivity mainActivity = null;
	/**
	 * Assigned in initLeftMenu; onClick toggles it for the title and the rate-manager button, and
	 * onKeyDown closes it on back.
	 */
	public static SlidingMenu menu = null;

	private AnimationSet set;
	private TranslateAnimation filterfling;
	TranslateAnimation textfling;
	private TranslateAnimation filterfling_reverse;
	private TranslateAnimation textfling_reverse;
	private Animation toGone;
	Animation toShow;
	Animation halfLeftAni;
	Animation halfRightAni;
	private Animation main_togone;
	private Animation main_toshow;
	/**
	 * Set to 1 by standbyzero and to 2 by standbybase just before MenuLeftFragment.showtime runs,
	 * so that call sees which path was taken.
	 */
	public static int ring_flag = 1;
	private ImageView open_ratemanager_btn;
	private RelativeLayout open_ratemanager_btn_rl;
	private RelativeLayout open_webandvideo_btn_rl;
	private RelativeLayout open_share_btn_rl;
	private RelativeLayout flow_buy_rl;
	private ImageView open_webandvideo_btn;
	private ImageView open_share_btn;

	private int main_title2top_height;
	TextView rate_saved_iv_split;
	View rateview;
	/**
	 * Days since the first recorded resume, counting the first day as 1; recomputed in onResume
	 * and shown in the status title texts.
	 */
	public static int standbyme_day = 1;

	/**
	 * Replaced as a whole by queryAppInfo's worker thread; volatile so readers on other threads
	 * see the new list as soon as it is assigned.
	 */
	public static volatile List<AppInfo> appInfoList = new ArrayList<AppInfo>();

	private PopupWindow waringPopupWindow = null;
	Button help_btn = null;
	Button complete_btn = null;
	private ImageView waringDiscription = null;
	private ImageView waringCheckBox = null;
	private ImageView close_btn = null;
	/**
	 * Rebuilt on every getMarketAppInfo call, so a caller gets a fresh list each time.
	 */
	private List<PInfo> pinfos = null;
	private List<PInfo> webpinfos = new ArrayList<PInfo>();
	private RelativeLayout dis_rl = null;
	/**
	 * True from onCreate until the first onWindowFocusChanged flips it, so the first-focus setup
	 * runs once for each creation.
	 */
	private volatile boolean bCreate = false;
	/**
	 * Looper thread started once by startSwitchVpnThread; mSwitchVpnState guards against a second
	 * start.
	 */
	private Thread mSwitchVpnThread = null;
	private boolean mSwitchVpnState = false;
	/**
	 * Created on the switch thread after it calls Looper.prepare, so it stays null until that
	 * thread has run.
	 */
	SwitchVpnThreadHandler mSwitchVpnThreadHandler = null;
	/**
	 * Binding made in onActivityResult; stopVpnService only stops and unbinds while both this and
	 * vpnService are set.
	 */
	private RemoteServiceConnection conn = null;
	/**
	 * Interrupted in onDestroy, which makes its sleep throw so ThreadShow.run returns.
	 */
	private Thread samplerThread;
	/**
	 * Five decimal digits of today's count, ten-thousands first, filled by spliteInt2Array.
	 */
	int[] filterNums = new int[5];
	/**
	 * When true, the first window focus posts code 125 after one second to turn filtering on;
	 * cleared on first install so a new install starts with filtering off.
	 */
	private boolean bNeedOpen = true;
	private ImageView flow_buy_btn;
	boolean bMainIsShowing = true;
	AlertDialog dialog = null;
	/**
	 * Not read or written elsewhere in this class.
	 */
	boolean bClearFinished = true;
	/**
	 * UDP socket read by the listenSilentInstall thread; closing it in onDestroy makes the blocked
	 * receive throw, which ends that thread.
	 */
	DatagramSocket mListenSocket = null;
	/**
	 * Not window focus: set while a VPN start is under way and cleared in onActivityResult;
	 * onPause, showTeacher1 and the behind-menu transformer read it.
	 */
	private boolean hasFocus = false;
	private ImageView newMenu = null;
	private ImageView ring_information_btn = null;
	private RelativeLayout insflag = null;
	private RelativeLayout status_title = null;
	ImageView typeAction = null;
	private ImageView withMe_icon = null;
	private ImageView withMe_real = null;
	ImageView half_left = null;
	ImageView half_right = null;
	TextView withMe = null;
	TextView flowtMonitor = null;
	private TextView userGuide = null;
	private TextView filtertitle = null;
	/**
	 * UI view of the switch where true means filtering is off; updateSwitch flips it, sending 3
	 * when it becomes false and 4 when it becomes true.
	 */
	boolean toggleSwith = true;
	Bitmap bitmap_typeAction = null;
	/**
	 * Last state reported by mCallback.vpnStateChanged; volatile because a binder thread writes it
	 * while the UI and sampler threads read it.
	 */
	public volatile boolean mVpnStatus = false;
	boolean lookGuide = false;

	/**
	 * Buffers that vpnService.getstruct fills in place with up to 1000 uids and their current
	 * rates; only the first index entries are valid.
	 */
	private int[] uid = new int[1000];
	int[] realtimeflow = new int[1000];
	/**
	 * True while the screen is in front with filtering on; the sampler polls only when this and
	 * mVpnStatus are both true.
	 */
	private boolean flag_main = true;
	
	/**
	 * Fields of the latest block log, set from an UpdateMainEvent on a background thread and shown
	 * when code 145 reaches the handler.
	 */
	String filterlog = null;
	String filtercontent = null;
	String filtertime = null;
	/**
	 * Top-consumer text built by GetInfoByUid, such as a name followed by "3 KB/s"; used as the
	 * third argument of the status title for codes 146 and 151.
	 */
	String flowmonitor = "";
	/**
	 * Set when the traffic button is tapped while the VPN is down, so that the next running report
	 * opens TrafficManagerActivity once.
	 */
	boolean needOpenTM = false;

	/**
	 * Not read or written elsewhere in this class; the do-not-show state lives in the
	 * need_show_waring_dialog setting.
	 */
	private boolean needShowWaringDialog = true;
	private boolean showTeacher = false;
	private boolean showTeacher1 = true;
	private RelativeLayout.LayoutParams rl_params = null;
	
	ImageView filterOne;
	ImageView filterTwo;
	ImageView filterThree;
	ImageView filterFour;
	ImageView filterFive;
	private TextView filtertimes;
	private RelativeLayout filternumber_rl;
	/**
	 * Digit drawables for 0 to 9, indexed by the digit value.
	 */
	static final int[] filterNumberRes = {R.drawable.filter_num0,R.drawable.filter_num01,R.drawable.filter_num02,R.drawable.filter_num03,R.drawable.filter_num04,
											R.drawable.filter_num05,R.drawable.filter_num06,R.drawable.filter_num07,R.drawable.filter_num08,R.drawable.filter_num09};
	static {
		// Loads the native VpnRouter library once when the class is first initialized; if loading
		// fails the class cannot be used at all.
		System.loadLibrary("VpnRouter");
	}

	/**
	 * Static binder to the VPN service, set in RemoteServiceConnection.onServiceConnected and
	 * cleared by showFailedDialog; getVpnService hands it to other classes.
	 */
	private static IAdsVpnService vpnService = null;
	/**
	 * Called on a binder thread, so it only stores state and posts codes to handler; all view and
	 * settings work happens on the main thread.
	 */
	public final IVpnStateCallback mCallback = new IVpnStateCallback.Stub() {
		// vpn回调函数，回调方法定义
		@Override
		public void vpnStateChanged(boolean vpnRunning) throws RemoteException {
			mVpnStatus = vpnRunning;
			if (vpnRunning) {
				// Code 128 records the running state to the database through
				// AppInfoCoordinatorUtil.
				handler.sendMessage(handler.obtainMessage(128, 0, 0));
				try {							
					// Cleared before starting the activity, so only the first running report after
					// the tap opens the traffic screen.
					if(needOpenTM)
					{
						needOpenTM = false;
						startActivity(new Intent(MainActivity.this,TrafficManagerActivity.class));
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);	
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Code 131 marks the service off in config and then stops and unbinds it on the
				// main thread.
				handler.sendEmptyMessage(131);
			}
		}

		@Override
		public void getLogTitle(int logType, String logTitle, String link, String ads, long pTimestamp)
				throws RemoteException {
			// The log type becomes msg.what, so type 0 is stored as a block log by case 0, and any
			// other type is handled by whichever handler case has that code.
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("title", logTitle);
			data.putString("link", link);
			data.putString("ads", ads);
			data.putLong("Timestamp", pTimestamp);
			msg.setData(data);
			msg.what = logType;
			handler.sendMessage(msg);
		}
	};

	private long lastClickTime = 0;

	public static float mScale;
	public static float getScale(){
		return mScale;
	}

	private static boolean bexception = false;
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				// 保存拦截日志
				Bundle data = msg.getData();
				String title, link, ads;
				long pTimestamp;
				title = data.getString("title");
				link = data.getString("link");
				// Falls back to the default label when the service sent no ads value or sent null.
				ads = data.getString("ads", "未知广告");
				pTimestamp = data.getLong("Timestamp");
				Log.d("testlog", title + "    " + link + "     " + pTimestamp);
				// StoreLogInfoToSQLite is an AsyncTask, so the database write happens off the main
				// thread.
				new StoreLogInfoToSQLite(link, title, pTimestamp, ads).execute();
				break;
			case 1:
				refreshTimes();
				break;
			case 9:
				// ring_count is kept as a string; both "0" and the "None" default hide the badge,
				// and any other value is shown as the count.
				String ringCount = Helper.ReadConfigStringData(
						getApplicationContext(), "ring_count", "None");
				if (!ringCount.equals("0") && !ringCount.equals("None")) {
					noticecount.setVisibility(View.VISIBLE);
					ring_notice.setVisibility(View.VISIBLE);
					noticecount.setText(ringCount);
				} else {
					noticecount.setVisibility(View.GONE);
					ring_notice.setVisibility(View.GONE);
				}
				break;
			case 125:
				// 自动打开净网开关
				if (toggleSwith) {
					updateSwitch();
				}
				break;
			case 128: {
				// Notification vpn connection successful
				AppInfoCoordinatorUtil.updateToDB(true);
				break;
			}
			case 130: {
				// this status is vpn connection failed
				Helper.WriteConfigData(mainActivity, "vpnService", "false");
				break;
			}
			case 131: {
				// this is vpn connection out
				Helper.WriteConfigData(mainActivity, "vpnService",
						"false");
				stopVpnService();
				break;
			}
			case 133: {
				try {
					if (vpnService != null) {
						// Config index 3 is the same one doAfterOpenSucc fills from the
						// traffic_manager setting; here it is turned off.
						vpnService.updateConfig(3, false);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			}
			case 139:
				try{
					if(complete_btn!=null && help_btn!=null)
					{
						// arg1 is the seconds left in the countdown that showWaringPopupWindow
						// schedules: 2, then 1, then 0, which reveals the complete button and, on
						// some systems, the close button.
						int second = msg.arg1;
						if(second>0){
							String teaching = getString(R.string.please_look_help);
							help_btn.setText(teaching + " "+second);
						}else{
							help_btn.setText(R.string.please_look_help);
							complete_btn.setVisibility(View.VISIBLE);
							if(!MiuiOsUtils.isMiuiSystem())//如果不是小米系统，就显示回到主程序按钮
							{
								close_btn.setVisibility(View.VISIBLE);
								close_btn.setOnClickListener(MainActivity.this);
							}
						}
					}
				}catch(Exception e){
					
				}
				break;
			case 141:
				// The new-version label inside insflag starts hidden and is shown when code 141
				// arrives.
				TextView versioninsert = (TextView) insflag
						.findViewById(R.id.newversion_bcg);
				versioninsert.setVisibility(View.VISIBLE);
				break;
			case 143: {
				AdsNotification.showAdsNotification(getApplicationContext(),
						flag_main);
				break;
			}
			case 145:
				updataStatuTitle(filterlog, filtercontent, filtertime);
				break;
			case 146:
				updataStatuTitle("广告屏蔽", "反广告流氓软件", flowmonitor);
				break;
			case 147:
				refreshTimes();
				break;
			case 149:
				int wifitime = Helper.ReadConfigIntData(getApplicationContext(), "wifiLimitTime", 0);
				// Congratulates only when the stored value is a non-zero multiple of 5120,
				// printing the value divided by 1024, so 10240 is shown as 10 M.
				if(wifitime != 0 && wifitime % 5120 == 0){
					AdsApplication.getInstance().showMsg("恭喜，您的免流量流量已经突破"+(wifitime / 1024)+" M，您真了不起");
				}
				break;
			case 151:
				// The listener's "name size" text arrives as msg.obj and is passed as both title
				// and link; updataStatuTitle compares the title with its three category strings.
				updataStatuTitle(msg.obj.toString(), msg.obj.toString(), flowmonitor);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Slides flowtMonitor down 80 px from its place over 500 ms; when it ends the text is made
	 * visible only if filtering is on at that moment.
	 */
	public void flowAnimation(){
		flowtMonitor.clearAnimation();
		flowtMonitor.setAnimation(textfling_reverse);
		textfling_reverse.startNow();
		textfling_reverse.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				if (toggleSwith == false) {
					flowtMonitor.setVisibility(View.VISIBLE);
				}	
			}
		});
		
	}
	/**
	 * Relies on the views built by initWaringPopuWindow, which runs on the first window focus; any
	 * exception, such as those views still being null, is caught and the popup is skipped.
	 */
	final void showWaringPopupWindow(){
		try {
			MobclickAgent.onEvent(MainActivity.this,"20008");
			int style = getWaringDialogStyle();
			if(-1 != style){
				// Styles 1 and 2 swap in their own image, and style 2 also relabels the complete
				// button; style 0 keeps the image and label from the layout.
				if(1 == style){
					waringDiscription.setImageBitmap(Helper.readBitMap(MainActivity.this,R.drawable.xiaomi_waring_new));
				}else if(2 == style){
					waringDiscription.setImageBitmap(Helper.readBitMap(MainActivity.this,R.drawable.pop_tip_new));
					complete_btn.setText("知道了");
				}
				
				String teaching = getString(R.string.please_look_help);
				// Shows the help label with "3", then three delayed 139 messages count it down at
				// 1, 2 and 3 seconds.
				waringPopupWindow.showAtLocation(parentview,Gravity.CENTER, 0, 0);
				help_btn.setText(teaching + " 3");
				
				Message msg1 = handler.obtainMessage();
				msg1.what = 139;
				msg1.arg1 = 2;
				handler.sendMessageDelayed(msg1,1000);
				
				Message msg2 = handler.obtainMessage();
				msg2.what = 139;
				msg2.arg1 = 1;
				handler.sendMessageDelayed(msg2,2000);
				
				Message msg3 = handler.obtainMessage();
				msg3.what = 139;
				msg3.arg1 = 0;
				handler.sendMessageDelayed(msg3,3000);
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Guide for when filtering is already on; both the popup body and its start button only warn
	 * when the VPN is not running, then dismiss.
	 */
	public void showTeacher() {
		final TeacherPopu guidpopu12 = new TeacherPopu(MainActivity.this);
		guidpopu12.showAtLocation((View) findViewById(R.id.parent_view),
				Gravity.CENTER, 0, 0);
		View conentView12 = guidpopu12.getConentView();
		conentView12.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(false == mVpnStatus)
				{
					AdsApplication.getInstance().showMsg("请打开净网开关，否则无法看到精彩内容");
				}
				guidpopu12.dismiss();	
			}
		});
		conentView12.findViewById(R.id.btn_start_test1).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						if(false == mVpnStatus)
						{
							AdsApplication.getInstance().showMsg("请打开净网开关，否则无法看到精彩内容");
						}
						guidpopu12.dismiss();	
					}
				});

	}
	/**
	 * Guide whose start button turns the switch through updateSwitch; the jieshu button only
	 * dismisses.
	 */
	public void showTeacher1() {
		final TeacherPopu1 guidpopu12 = new TeacherPopu1(MainActivity.this);
		guidpopu12.showAtLocation((View) findViewById(R.id.parent_view),
				Gravity.CENTER, 0, 0);
		View conentView12 = guidpopu12.getConentView();
		conentView12.findViewById(R.id.btn_start_test).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {

						// Both branches flip the switch; the first tap also sets hasFocus, which
						// lets the behind-menu transformer rotate the menu icon from then on.
						if(!hasFocus)
						{
							hasFocus = true;
							updateSwitch();
						}else{
							updateSwitch();
						}
						guidpopu12.dismiss();		
					}
				});
		conentView12.findViewById(R.id.jieshu).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						guidpopu12.dismiss();		
					}
				});

	}
	/**
	 * Order matters: mainActivity must be set before initpage reads bitmaps through it, and the
	 * switch thread starts before anything can post 3 or 4. The steps from startSwitchVpnThread
	 * through the first-install check share one try, so an exception skips the rest of that block
	 * but not initProWhite, the loopback listener, checkAction or the EventBus registration, which
	 * onDestroy undoes.
	 */
	@Override
	@SuppressLint("SdCardPath")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity);

		// Cached statically so other screens can scale text through getScale without a context.
		mScale = ScreenUtils.getRealScale(this);

		ActiveManager.sendActive(getApplicationContext());
		Helper.initSystemBar(this);
		PushAgent mPushAgent = PushAgent.getInstance(getApplicationContext());
		mPushAgent.enable();
		PushAgent.getInstance(getApplicationContext()).onAppStart();
		mPushAgent.setPushIntentServiceClass(MyPushIntentService.class);
		
		// open_state is reset to false on every creation of this screen.
		Helper.WriteConfigBooleanData(MainActivity.this, "open_state", false);
		mainActivity = this;
		// Polls the VPN service every ten seconds until onDestroy interrupts it.
		samplerThread = new Thread(new ThreadShow());
		samplerThread.start();
		try {
			startSwitchVpnThread();
			initpage();
			initLeftMenu();
			createFloatView();
			
			try {
				// Logs and counters live under the parent of the files directory; refreshTimes
				// reads them from there, and if this step throws, a fixed default path is used
				// instead.
				Helper.m_strDataPath = getFilesDir().getParentFile().getPath();
				FileUtils.writeFile(Helper.m_strDataPath
						+ "/log/log.txt", "\n==>" + Helper.getTime()
						+ "< onCreate ==\n", true);
			} catch (Exception e) {
				e.printStackTrace();
				Helper.m_strDataPath = "/data/data/com.syrarex";
			}

			bCreate = true;
			Helper.s_Main_start = true;
			MobclickAgent.onEvent(mainActivity, "1000");
			
			initYouMeng();
			
			
			// The shortcut is rebuilt only once per install: the old one is removed by label, a
			// new one added, and the flag stored so later launches skip both.
			boolean bShortcutCreated = Helper.ReadConfigBooleanData(this, "shortcutCreated",false);
			if(false == bShortcutCreated){
				deleteShortcut();
				addShortcut();
				Helper.WriteConfigBooleanData(this, "shortcutCreated", true);				
			}

			// On first run the key is missing and the default true applies, so bNeedOpen is
			// cleared and the key is stored as false for later runs.
			if(Helper.get(this, "isfirstinstall1224",true)){
				bNeedOpen = false;
				Helper.set(this, "isfirstinstall1224",false);
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {
				}
			}).start();									
		} catch (Exception e) {

		}
		initProWhite();
		
		listenSilentInstall();
		
		checkAction();

		// Registered last; onDestroy unregisters it.
		EventBus.getDefault().register(this);
	}
	/**
	 * Runs only while simLocationIsShanghai is still unset (-1). Sends the subscriber id in a GET
	 * request and stores 1 or 0 by whether a two-field comma-separated reply contains 上海市; an
	 * empty reply, any other field count or a failure leaves it unset, so the lookup is tried
	 * again next time.
	 */
	private void getLocationByIMSI(){
		
		if(-1 == Helper.ReadConfigIntData(getApplicationContext(), "simLocationIsShanghai", -1)){
			TelephonyManager teleManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			
			if(null != teleManager){
				String str = teleManager.getSubscriberId();//获取IMSI
				Helper.PrintLog("str = " + str);
				if(null != str){
					HttpUtils httpUtils = new HttpUtils();
					httpUtils.send(HttpRequest.HttpMethod.GET ,"http://www.soimsi.com/imsi.html?phone="+str, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> obj) {
							String result = obj.result;
							if(result == null || result.equals("")) {
								return ;
							}
							String array[] = result.split(",");	
							if(2 == array.length){
								boolean bSimLocationIsShanghai = result.contains("上海市");
								Helper.WriteConfigData(getApplicationContext(), "simLocationIsShanghai", bSimLocationIsShanghai ? 1 : 0);			
							}
						}

						@Override
						public void onFailure(HttpException arg0, String arg1) {

						}

					});
				}
			}	
		}
	}

	/**
	 * Note the swap: the right-menu fragment is placed in the left frame and the left-menu
	 * fragment in the right frame.
	 */
	private void initLeftMenu() {
		
		// Source bitmap that rotateView copies and rotates for the menu icon on each transform.
		bitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.slidingmenu);
		MenuLeftFragment leftMenuFragment = new MenuLeftFragment();
		MenuRightFragment rightMenuFragment = new MenuRightFragment();
		// 设置左侧菜单界面
		setBehindContentView(R.layout.leftmenu);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.leftmenu_frame,rightMenuFragment).commit();
		// 设置滑动菜单的属性值
		menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		// 右侧菜单框的布局文件
		menu.setSecondaryMenu(R.layout.rightmenu);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.rightmenu_frame,leftMenuFragment)
				.commit();
		// 设置触摸模式
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setFadeEnabled(true);
		// 设置滑动菜单视图的宽度
		int widthMenu = Helper.getScWidth(this) - Helper.getdpbypx(540, this);        
		menu.setBehindOffset(widthMenu);   
		// 设置渐入渐出效果
		menu.setFadeDegree(1.0f);
		menu.setBehindScrollScale(0.25f);
		// 设置滑动菜单的背景颜色：
		menu.setBackgroundColor(getResources().getColor(R.color.menu_bg));
		

		menu.setBehindCanvasTransformer(new CanvasTransformer() {
			public void transformCanvas(Canvas canvas, float percentOpen) {
				
				// While hasFocus is false this clears any leftover touch highlight and returns
				// before rotating, because initpage has already set newMenu; the icon turns only
				// while hasFocus is true.
				if(false == hasFocus)
				{
					resumeView();
					if(null == newMenu)
					{
						newMenu = (ImageView) findViewById(R.id.newmenu);
					}else{
						return;
					}
				}
				
				if(null != canvas)
				{
					// Maps the open fraction to a 0 to 1 to 0 triangle: 0.25 becomes 0.5 at scale
					// 0.6, and 0.75 becomes 0.5 at full scale, so the icon turns 45 degrees at
					// both points and is back at 0 degrees when fully open.
					if (percentOpen < 0.5) {
						percentOpen = 2 * percentOpen;
						rotateView(percentOpen,0.6f);
					}else{
						percentOpen = 1 - percentOpen;
						percentOpen = 2 * percentOpen;
						rotateView(percentOpen,1f);
					}
				}			

			}
		});

		menu.setAboveCanvasTransformer(new CanvasTransformer() {
			public void transformCanvas(Canvas canvas, float percentOpen) {
			}
		});

		menu.setOnDragingListener(new OnDragingListener(){

			@Override
			public void onDraging(int mode) {
				if (mode == 0) {
					newMenu.setImageBitmap(Helper.readBitMap(MainActivity.this,R.drawable.newudisk_btn_selector));
				}else{
					newMenu.setImageBitmap(Helper.readBitMap(MainActivity.this,R.drawable.newudisk_btn_selector));
				}
				
			}
			
		});
	}
	Bitmap bitmap = null;
	/**
	 * Clears the pressed highlight onTouch left on a row whose ACTION_UP never came, and frees
	 * firstId so the next touch is accepted.
	 */
	final void resumeView()
	{
		if(-1 != firstId)
		{
			View view = findViewById(firstId);
			if(null != view)
			{
				RelativeLayout rl = (RelativeLayout) view.getParent();
				if(null != rl)
				{
					rl.getBackground().setAlpha(0);
				}
			}
			firstId = -1;
		}
	}
	/**
	 * Builds a new rotated copy of bitmap on each call, turned by 90 degrees times the fraction
	 * about its bottom-right corner; the scale is applied to the view, not the bitmap.
	 */
	final void rotateView(float percentOpen,final float scale){
		Matrix matrix = new Matrix();
		matrix.postRotate(90.0f * percentOpen, bitmap.getWidth(), bitmap.getHeight());
		Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(),
				matrix, true);
		BitmapDrawable bd = new BitmapDrawable(bitmap2);
		newMenu.setScaleX(scale);
		newMenu.setScaleY(scale);
		newMenu.setAdjustViewBounds(true);
		newMenu.setImageDrawable(bd);
	}
	public void showLeftMenu(View v){
		
		SlidingMenu slidingMenu = getSlidingMenu();
		slidingMenu.showMenu();
	}
	/**
	 * Fetches a JSON flag with caching off. The promotion popup is shown only when code is "0",
	 * result is "1", today's date number is below stime, and the stored version for json.str is
	 * below json.ver. Storing ver afterwards makes each version appear only once.
	 */
	private void checkAction(){
		HttpUtils httpUtils = new HttpUtils();
		// 不使用缓存
		httpUtils.configDefaultHttpCacheExpiry(0);
		// 设置请求头，防止服务器过滤
		httpUtils.configUserAgent("Mozilla/5.0");
		httpUtils.send(HttpRequest.HttpMethod.GET, "http://phone-cdn.vendor.example/cdn/activity.ashx", new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> result) {
				try
				{
					if(null != result)
					{
						JsonFromMiBao json = new Gson().fromJson(result.result,JsonFromMiBao.class);
						if(null == json){
							return ;
						}else if(json.code.equals("0") == false){
							return;
						}else if(json.result.equals("1") == false){
							return;
						}
						String date = Helper.formatDate(System.currentTimeMillis());
						String isdate = Helper.insertAfter6(date);
						// The formatted date must be all digits to be parsed; any other form skips
						// the popup without an error.
						boolean isNum = isdate.matches("[0-9]+");
						if(isNum)
						{
							int today = Integer.parseInt(isdate);
							if(today < json.stime)
							{
								if(Helper.get(MainActivity.this, json.str,-1) < json.ver)
								{
									// The popup is built on the UI thread; shareBoard is created
									// only if missing and then reused.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if(null == shareBoard)
											{
												shareBoard = new AdsShareBoard(MainActivity.this);
											}											
											View aView = LayoutInflater.from(MainActivity.this).inflate(
													R.layout.guide_dialog, null);
											ImageView imageView = (ImageView) aView.findViewById(R.id.dis);
											Bitmap bitmap = Helper.readBitMap(MainActivity.this, R.drawable.buy_tip);
											imageView.setImageBitmap(bitmap);
											ImageView imageView2 = (ImageView) aView.findViewById(R.id.close);
											imageView2.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													shareBoard.mPopupWindow.dismiss();
												}
											});
											imageView.setOnClickListener(new OnClickListener() {
												
												@SuppressWarnings("static-access")
												@Override
												public void onClick(View v) {
													// Tapping the image closes this popup and opens the
													// share board in its place.
													shareBoard.mPopupWindow.dismiss();
													shareBoard.initDataBoard(MainActivity.this);
													shareBoard.shareButtonClicked(getCurrentFocus());
												}
											});
											shareBoard.setContentView(aView);
											shareBoard.mPopupWindow.showAtLocation(
													(View) findViewById(R.id.parent_view),
													Gravity.CENTER, 0, 0);
										}
									});
									// Stored as soon as the popup is queued, so the version counts
									// as seen even if the popup never appears.
									Helper.set(MainActivity.this, json.str, json.ver);
								}								
							}
						}
					}						
				}catch(Exception e)
				{
						
				}
	
			}
			
	
			@Override
			public void onFailure(HttpException error, String msg) 
			{
				
			}
		});
	}
	@SuppressWarnings("deprecation")
	private static void sendToSamsumg(Context context, int number) {
		String launcherClassName = getLauncherClassName(context);
		if (launcherClassName == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", number);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		context.sendBroadcast(intent);
	}
	/**
	 * Reads datagrams on local port 14240 in an endless loop. Each accepted payload must be "name
	 * bytes" separated by a space; the name and the formatted size go to code 151. A payload
	 * without a second field or with a non-numeric size throws out of the loop and ends the
	 * thread, and so does closing the socket.
	 */
	private void listenSilentInstall(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
						mListenSocket =new DatagramSocket(14240);
						// Used only for its loopback address, which each sender's address is
						// compared with.
						DatagramPacket loopbackPacket = new DatagramPacket(new byte[1], 1,InetAddress.getByName("127.0.0.1"), mListenSocket.getLocalPort());
						while (true) {
							byte[] buffer = new byte[1024];
							DatagramPacket recvPacket = new DatagramPacket(buffer,buffer.length);
							mListenSocket.receive(recvPacket);
							// Only datagrams from this device (127.0.0.1); the sender's port is not compared.
							if (loopbackPacket.getAddress().equals(recvPacket.getAddress())) {
								String[] str = new String(recvPacket.getData(),
										0, recvPacket.getLength()).split(" ");
					
									handler.sendMessage(
											handler.obtainMessage(151, 0, 0, str[0]+"    "+MulUtil.formatFileSize(Long.parseLong(str[1]))));
								continue;
							}
							// Datagrams from other addresses are dropped after a short pause.
							Thread.sleep(10L);
						}
					} catch (Exception e) {
							
				 }
				
			}
		}).start();
	}
	/**
	 * Seeds PROTECTED only when it is empty: each listed conflicting app found in APPINFOS gets
	 * P_ENABLE 0, and every package name containing com.android gets 2. The row id is the first
	 * column of the APPINFOS match, and the shared DatabaseHelper instance is released afterwards.
	 */
	private void initProWhite() {
		DatabaseHelper dbInstance = DatabaseHelper.getInstance(MainActivity.this);
		if (dbInstance.getCount("PROTECTED") == 0) {
			for (int i = 0; i < Helper.conflictApp.length; i++) {
				String[] backUID = dbInstance.exeScalarsT(1,
						"select * from APPINFOS where APPPACAGENAME=?",
						Helper.conflictApp[i]);
				if (backUID != null) {
					ContentValues insertVal = new ContentValues();
					insertVal.put("_id", Integer.parseInt(backUID[0]));
					insertVal.put("P_ENABLE", 0);
					dbInstance.insert("PROTECTED", insertVal);
				}
			}
			List<String[]> uid_sys = dbInstance
					.exeScalars(1,
							"select * from APPINFOS where APPPACAGENAME Like '%com.android%'");
			if (uid_sys != null) {
				for (int i = 0; i < uid_sys.size(); i++) {
					ContentValues insertVal = new ContentValues();
					insertVal
							.put("_id", Integer.parseInt(uid_sys.get(i)[0]));
					insertVal.put("P_ENABLE", 2);
					dbInstance.insert("PROTECTED", insertVal);
				}
			}
		}
		DatabaseHelper.destoryInstance();
		AdsApplication.getInstance().onNewVersion();
	}

	// 更新管家
	void initYouMeng(){
		UMeng mUm = new UMeng();
		mUm.setUpdateDlgBtnCallBack("A");
		mUm.setDownloadCallBack("A");
		UmengUpdateAgent.update(MainActivity.this);
	}

	// 清除文件
	public void clearfile() {
		Log.d("syrarex", "delete");
		if (StorageUtils.isSdCardWrittenable()) {

			File file = new File("/data/data/ad/com.rumtel.mobiletv/");
			StorageUtils.delete(file);
			file = new File("/data/data/Adview/ad/");
			StorageUtils.delete(file);
			file = new File("/data/data/adwo/");
			StorageUtils.delete(file);
			file = new File("/data/data/ad/com.kandian.vodapp/");
			StorageUtils.delete(file);
			file = new File(StorageUtils.FILE_QIYIVideo);
			StorageUtils.delete(file);
			file = new File(StorageUtils.FILE_tudou);
			StorageUtils.delete(file);
			file = new File(StorageUtils.FILE_youku);
			StorageUtils.delete(file);
			file = new File(StorageUtils.FILE_BaoFengVideo);
			StorageUtils.delete(file);
			file = new File(StorageUtils.FILE_pptv);
			StorageUtils.delete(file);
			file = new File(StorageUtils.FILE_MOJI);
			StorageUtils.delete(file);
			file = new File(StorageUtils.FILE_souhu_online);
			StorageUtils.delete(file);
			file = new File(StorageUtils.FILE_souhu_loca);
			StorageUtils.delete(file);
			ShellUtils.execCommand("rm -rf /data/data/com.youdao.dict/cache/",
					true);
			ShellUtils.execCommand(
					"rm -rf /data/data/com.UCMobile/cache/httpCache/", true);
			ShellUtils.execCommand(
					"rm -rf /data/data/com.sankuai.movie/shared_prefs/advert.xml",true);
			ShellUtils
					.execCommand(
							"rm -rf /data/data/com.cat.paravhrll_worldsa/shared_prefs/data.xml",
							true);
			ShellUtils.execCommand("rm -rf /data/data/com.ajian.kanjjzw/cache/",
					true);
			ShellUtils
					.execCommand(
							"rm -rf /data/data/cn.china.superfruitlink.trump/file/addata",
							true);
			ShellUtils
					.execCommand(
							"rm -rf /data/data/com.icloudzone.DeathMoto2/ads_cache/",
							true);
			StorageUtils.delete(StorageUtils.FILE_MOMO);
			Log.d("syrarex", "delete Finished");
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		// Statistics resume is reported first; super.onResume runs last, after the badge and
		// counters are refreshed.
		StatService.onResume(this);
		if (toggleSwith == false) {
			flag_main = true;
		}
		// sday holds the first resume time in milliseconds. Elapsed days come from integer
		// division by a day in milliseconds, so 36 hours gives 1 and standbyme_day 2, while under
		// a day gives 0 and standbyme_day 1.
		if(Helper.ReadConfigStringData(this, "sday", "None").equals("None")){
			Helper.WriteConfigData(this, "sday", System.currentTimeMillis()+"");
		}else{
		    long nowtime = System.currentTimeMillis();
		    float days = (nowtime - Long.parseLong(Helper.ReadConfigStringData(this, "sday", "None")))
		    / (24 * 60 * 60 * 1000L);
		    if(Math.ceil(days) != 0){
		    	standbyme_day = (int) Math.ceil(days) + 1;
		    }else if((Math.ceil(days)) == 0){
		    	standbyme_day = 1;
		    }
			@SuppressWarnings("unused")
			String str = "已经陪伴您"+standbyme_day+"天啦";
		}
        //实现某些三星手机的小数字功能
        if(Build.MANUFACTURER.equalsIgnoreCase("samsung")){
    		// Sending 0 clears the badge each time the screen comes to the front.
    		sendToSamsumg(getApplicationContext(), 0);	
    		Helper.WriteConfigData(getApplicationContext(), "judgeClear", "1");
        }

        //显示小红点
		String ringcount = Helper.ReadConfigStringData(getApplicationContext(), "ring_count", "None");
		if (!ringcount.equals("0") && !ringcount.equals("None")) {
			ring_notice.setVisibility(View.VISIBLE);
			noticecount.setVisibility(View.VISIBLE);
			noticecount.setText(ringcount);
		} else {
			noticecount.setVisibility(View.GONE);
			ring_notice.setVisibility(View.GONE);
		}
		bMainIsShowing = true;
		
		// OPENENABLE set to YES requests the switch be turned on; it is reset first so the request
		// fires only once, through code 125 after 500 ms.
		if (Helper.ReadConfigStringData(MainActivity.this,"OPENENABLE", "not").equals("YES")) {
			Helper.WriteConfigData(MainActivity.this, "OPENENABLE", "not");
			handler.sendEmptyMessageDelayed(125, 500);
		}
		
		handler.sendEmptyMessage(1);
		// Posting CustomEvent makes onEventAsync run the periodic traffic check on a background
		// thread.
		EventBus.getDefault().post(new CustomEvent());
		MobclickAgent.onResume(this);// 友盟统计计数器
		
		// Reloads the app list from the database in the background on every resume.
		queryAppInfo();
		super.onResume();
	}

	// 主要用于友盟统计的功能
	@Override
	protected void onPause() {
		// Clearing flag_main pauses the sampler while the screen is not in front; the two branches
		// differ only in the extra System.gc when no VPN start is pending.
		flag_main = false;
		StatService.onPause(this);
		if(hasFocus)
		{
			bMainIsShowing = false;
			MobclickAgent.onPause(this);
			super.onPause();
		}
		else{
			bMainIsShowing = false;
			MobclickAgent.onPause(this);
			System.gc();
			super.onPause();
		}
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onDestroy() {
		Helper.s_Main_start = false;
		Helper.PrintLog("main ondestory");
		DatabaseHelper.destoryInstance();
		if (null != mListenSocket) {
			mListenSocket.close();
		}
		// Interrupting the sleep makes ThreadShow return, and closing the socket above ends the
		// listener thread.
		samplerThread.interrupt();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * EventBus calls methods named onEventAsync on a background thread, so binder calls and
	 * settings reads can block here; view changes are handed to handler as codes. Calls on
	 * vpnService throw into their catch while it is null.
	 */
	public <T> void onEventAsync(T event) {
		if (event instanceof TrafficCheckEvent) {
			TrafficCheckUtils.startChecking(this, ((TrafficCheckEvent) event).mPhoneNum);
		} else if (event instanceof UpdateMainEvent) {
			EventType type = ((UpdateMainEvent) event).mType;
			if (type == EventType.UPDATEEVENT) {
				LogItemInfo mItemInfo = ((UpdateMainEvent) event).mInfo;
				filterlog = mItemInfo.getLogTitle();
				filtercontent = mItemInfo.getLogContent();
				filtertime = mItemInfo.getOccurTime();
				
				// Code 145 shows the saved log fields in the status title on the main thread.
				handler.sendEmptyMessage(145);
			} else if (type == EventType.NONEVENT) {
				handler.sendEmptyMessage(146);
			} else if (type == EventType.CLOSESINGLE) {
				try {
					vpnService.updateLockedSwitch(
							((UpdateMainEvent) event).mUid, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (type == EventType.OPENSINGLE) {
				try {
					vpnService.updateLockedSwitch(
							((UpdateMainEvent) event).mUid, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (type == EventType.CLOSEALLLOCKED) {
				try {
					vpnService.closeAllLockedSwitch(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (type == EventType.OPENALLLOCKED) {
				try {
					vpnService.closeAllLockedSwitch(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (event instanceof UpdateAllSwitchEvent) {
			int type = ((UpdateAllSwitchEvent) event).netType;
			boolean openAllSwitch = ((UpdateAllSwitchEvent) event).enable;
			try {
				vpnService.openSwitchs(openAllSwitch, type);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (event instanceof CustomEvent) {
			// Runs the traffic query only for known SIM types and at the configured interval:
			// frequencies 1, 2 and 3 mean every 1, 3 and 7 days, and any other value, including
			// the default 0, turns it off.
			int simtype = TrafficCheckUtils.getSimType(MainActivity.this);
			if ( 0 == simtype || -1 == simtype) {
				return;
			}
			
			int check_feq = Helper.get(MainActivity.this, "CHECK_FREQUENCY", 0);
			int valid_day = 0;
			if (check_feq == 1) {
				valid_day = 1;
			} else if (check_feq == 2) {
				valid_day = 3;
			} else if (check_feq == 3) {
				valid_day = 7;
			} else {
				return;
			}
			
			boolean needSend = false;
			
			Calendar now = Calendar.getInstance();
			now.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			int cur_year = now.get(Calendar.YEAR);
			int cur_day = now.get(Calendar.DAY_OF_YEAR);
			
			// In the same year the day-of-year gap is compared, with a missing stored day
			// defaulting to today so it never fires. For example, with a 3-day interval and a
			// stored day of 100, day 103 sends but day 102 does not; a later year always sends.
			if (cur_year == Helper.get(MainActivity.this, "LAST_TIME_YEAR", 0)) {
				int last_day = Helper.get(MainActivity.this, "LAST_TIME_DAYS", cur_day);
				if ((cur_day - last_day) >= valid_day) {
					needSend= true;
				}
			} else if (cur_year > Helper.get(MainActivity.this, "LAST_TIME_YEAR", cur_year)) {
				needSend = true;
			}
			
			if (needSend) {
				Helper.set(MainActivity.this, "LAST_TIME_YEAR", cur_year);
				Helper.set(MainActivity.this, "LAST_TIME_DAYS", cur_day);
				TrafficCheckUtils.sendMessage(MainActivity.this, simtype, null);
				
				// Each SIM type maps to a fixed service number that the check is started against;
				// other types skip the check.
				String phoneNumber = null;
				if (1 == simtype) {
					phoneNumber = "10086";
				} else if (2 == simtype) {
					phoneNumber = "10010";
				} else if (3 == simtype) {
					phoneNumber = "10001";
				}
				if (null != phoneNumber) {
					TrafficCheckUtils.startChecking(MainActivity.this, phoneNumber);
				}
			}
		}
	}

	/**
	 * Sizes every view in code through getdpbypx, sets listeners, shows the ring badge, starts the
	 * spinning half rings, and builds the fade and slide animations used by updateSwitch,
	 * halfAnimation and flowAnimation. It must run before any handler code touches these views.
	 */
	@SuppressWarnings("deprecation")
	private void initpage() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			main_title2top_height = Helper.getdpbypx(75, this);
		}else{
			main_title2top_height = Helper.getdpbypx(75, this);
		}
		
		main_view = (RelativeLayout) findViewById(R.id.main_view);
		main_open_iv = (ImageView) findViewById(R.id.main_open_iv);
		main_close_iv = (ImageView) findViewById(R.id.main_close_iv);
		main_close_iv.setVisibility(View.INVISIBLE);

		// 标题
		main_title_rl = (RelativeLayout) findViewById(R.id.main_title_rl); // 大标题
		RelativeLayout.LayoutParams main_title_rl_lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				Helper.getdpbypx(68, this));
		main_title_rl_lp.topMargin = main_title2top_height;
		main_title_rl.setLayoutParams(main_title_rl_lp);

		// 三道横
		newMenu = (ImageView)findViewById(R.id.newmenu);
		newMenu.setOnClickListener(this);
		
		ring_information_btn = (ImageView)findViewById(R.id.ring_information_btn);
		ring_information_btn.setOnClickListener(this);
		// 标题栏
		ring_notice = (ImageView) findViewById(R.id.ring_notice);

		// 中间圆球
		roundel = (RelativeLayout) findViewById(R.id.roundel);
		RelativeLayout.LayoutParams roundel_rl = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(424, this), Helper.getdpbypx(424, this));
		roundel_rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		roundel_rl.topMargin = Helper.getdpbypx(73, this);
		roundel.setLayoutParams(roundel_rl);

		// 大按钮
		NoadsButton = (Button) findViewById(R.id.btn_master_switch);
		RelativeLayout.LayoutParams NoadsButton_rl = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(300, this), Helper.getdpbypx(70, this));
		NoadsButton_rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		NoadsButton_rl.addRule(RelativeLayout.BELOW, R.id.roundel);
		NoadsButton_rl.topMargin = Helper.getdpbypx(78, this);
		NoadsButton.setLayoutParams(NoadsButton_rl);
		ScaleUtils.scaleTextSize(NoadsButton, mScale);
		// 底部栏
		main_bottom_rl = (RelativeLayout) findViewById(R.id.main_bottom_rl);
		RelativeLayout.LayoutParams main_bottom_rl_lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				Helper.getdpbypx(380, this));
		main_bottom_rl_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		main_bottom_rl.setLayoutParams(main_bottom_rl_lp);

		//四个按钮所在RelativeLayout
		open_ratemanager_btn_rl = (RelativeLayout) findViewById(R.id.open_ratemanager_btn_rl);
		open_webandvideo_btn_rl = (RelativeLayout) findViewById(R.id.open_webandvideo_btn_rl);
		open_share_btn_rl = (RelativeLayout) findViewById(R.id.open_share_btn_rl);
		flow_buy_rl = (RelativeLayout) findViewById(R.id.flow_buy_rl);

		open_ratemanager_btn = (ImageView) findViewById(R.id.open_ratemanager_btn);
		RelativeLayout.LayoutParams open_ratemanager_btn_lp = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(290, this), Helper.getdpbypx(150, this));
		open_ratemanager_btn_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		open_ratemanager_btn.setLayoutParams(open_ratemanager_btn_lp);
		open_ratemanager_btn_bitmap = Helper.readBitMap(mainActivity,
				R.drawable.cleardiary_btn);
		open_ratemanager_btn.setImageBitmap(open_ratemanager_btn_bitmap);
		open_ratemanager_btn.setOnClickListener(this);
		open_ratemanager_btn.setOnTouchListener(this);

		open_webandvideo_btn = (ImageView) findViewById(R.id.open_webandvideo_btn);
		RelativeLayout.LayoutParams open_webandvideo_btn_rl_p = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(290, this), Helper.getdpbypx(150, this));
		open_webandvideo_btn_rl_p.addRule(RelativeLayout.CENTER_IN_PARENT);
		open_webandvideo_btn.setLayoutParams(open_webandvideo_btn_rl_p);
		open_webandvideo_btn_bitmap = Helper.readBitMap(mainActivity,
				R.drawable.flowlistener_btn);
		open_webandvideo_btn.setImageBitmap(open_webandvideo_btn_bitmap);
		open_webandvideo_btn.setOnClickListener(this);
		open_webandvideo_btn.setOnTouchListener(this);

		open_share_btn = (ImageView) findViewById(R.id.open_share_btn);
		RelativeLayout.LayoutParams open_share_btn_lp = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(290, this), Helper.getdpbypx(150, this));
		open_share_btn_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		open_share_btn.setLayoutParams(open_share_btn_lp);
		open_share_btn_bitmap = Helper.readBitMap(mainActivity,
				R.drawable.flowrecharge_btn);
		open_share_btn.setImageBitmap(open_share_btn_bitmap);
		open_share_btn.setOnClickListener(this);
		open_share_btn.setOnTouchListener(this);

		flow_buy_btn = (ImageView) findViewById(R.id.flow_buy_btn);
		RelativeLayout.LayoutParams open_marking_btn_rl = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(290, this), Helper.getdpbypx(150, this));
		open_marking_btn_rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		flow_buy_btn.setLayoutParams(open_marking_btn_rl);
		open_marking_btn_bitmap = Helper.readBitMap(mainActivity,
				R.drawable.experience);
		flow_buy_btn.setImageBitmap(open_marking_btn_bitmap);
		flow_buy_btn.setOnClickListener(this);
		flow_buy_btn.setOnTouchListener(this);

		insflag = (RelativeLayout) findViewById(R.id.insflag);
		noticecount =(TextView)findViewById(R.id.noticecount); 
		ring_notice = (ImageView) findViewById(R.id.ring_notice);
		
		
		RelativeLayout.LayoutParams fragment_menu_lp = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(60, this), Helper.getdpbypx(60, this));
		fragment_menu_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		fragment_menu_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		fragment_menu_lp.rightMargin =  Helper.getdpbypx(29, this);
		newMenu.setLayoutParams(fragment_menu_lp);
		
		
		
		RelativeLayout.LayoutParams ins_lp = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(60, this), Helper.getdpbypx(60, this));
		ins_lp.addRule(RelativeLayout.LEFT_OF,R.id.newmenu );
		ins_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		ins_lp.rightMargin =  Helper.getdpbypx(13, this);
		ring_information_btn.setLayoutParams(ins_lp);
		
		RelativeLayout.LayoutParams insflag_lp = new RelativeLayout.LayoutParams(
				   RelativeLayout.LayoutParams.WRAP_CONTENT, 
				   RelativeLayout.LayoutParams.WRAP_CONTENT);
		insflag_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		insflag_lp.rightMargin = Helper.getdpbypx(98, this);
		insflag_lp.topMargin = Helper.getdpbypx(2, this);
		insflag.setLayoutParams(insflag_lp);
		insflag.setVisibility(View.VISIBLE);
		
		RelativeLayout.LayoutParams ins_ring_lp = new RelativeLayout.LayoutParams(
				   Helper.getdpbypx(25, this), 
				   Helper.getdpbypx(25, this));
		ins_ring_lp.addRule(RelativeLayout.CENTER_IN_PARENT,R.id.insflag);
		ring_notice.setLayoutParams(ins_ring_lp);
		
		RelativeLayout.LayoutParams ins_noticecount_lp = new RelativeLayout.LayoutParams(
				   RelativeLayout.LayoutParams.WRAP_CONTENT, 
				   RelativeLayout.LayoutParams.WRAP_CONTENT);
		ins_noticecount_lp.addRule(RelativeLayout.CENTER_IN_PARENT,R.id.insflag );
		noticecount.setLayoutParams(ins_noticecount_lp);
		
		status_title = (RelativeLayout)findViewById(R.id.status_title);
		RelativeLayout.LayoutParams ins_title_lp = new RelativeLayout.LayoutParams(
				   RelativeLayout.LayoutParams.WRAP_CONTENT, 
				   RelativeLayout.LayoutParams.WRAP_CONTENT);
		ins_title_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ins_title_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		ins_title_lp.leftMargin = Helper.getdpbypx(24, this);
		ins_title_lp.topMargin = Helper.getdpbypx(8,this);
		status_title.setLayoutParams(ins_title_lp);
		status_title.setOnClickListener(this);
		
		typeAction = (ImageView)findViewById(R.id.typeAction);
		RelativeLayout.LayoutParams ins_title_type_lp = new RelativeLayout.LayoutParams(
				   Helper.getdpbypx(48, this), 
				   Helper.getdpbypx(48, this));
		ins_title_type_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ins_title_type_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		typeAction.setLayoutParams(ins_title_type_lp);
		bitmap_typeAction = Helper.readBitMap(this, R.drawable.type_logo);
		typeAction.setImageBitmap(bitmap_typeAction);
		
		withMe = (TextView)findViewById(R.id.with_me);
		RelativeLayout.LayoutParams withmelp = new RelativeLayout.LayoutParams(
				   RelativeLayout.LayoutParams.WRAP_CONTENT, Helper.getdpbypx(40, this));
		withmelp.leftMargin = Helper.getdpbypx(20, this);
		withmelp.topMargin = Helper.getdpbypx(3, this);
		withmelp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		withmelp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		withMe.setLayoutParams(withmelp);
		// The day count is read once here; updataStatuTitle replaces this text when block reports
		// arrive.
		withMe.setText("      "+ "净网大师守护您的手机"+MainActivity.standbyme_day+"天"+"     ");
		
		withMe_icon = (ImageView)findViewById(R.id.with_me_icon);
		RelativeLayout.LayoutParams withmeiconlp = new RelativeLayout.LayoutParams(
				   Helper.getdpbypx(8, this), 
				   Helper.getdpbypx(14, this));
		withmeiconlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		withmeiconlp.addRule(RelativeLayout.RIGHT_OF, R.id.with_me);
		withmeiconlp.topMargin = Helper.getdpbypx(16, this);
		withmeiconlp.rightMargin = Helper.getdpbypx(35, this);
		withMe_icon.setLayoutParams(withmeiconlp);
		
		withMe_real = (ImageView)findViewById(R.id.with_me_real);
		RelativeLayout.LayoutParams withmerelp = new RelativeLayout.LayoutParams(
				   Helper.getdpbypx(8, this), 
				   Helper.getdpbypx(14, this));
		withmerelp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		withmerelp.addRule(RelativeLayout.LEFT_OF, R.id.with_me_icon);
		withmerelp.topMargin = Helper.getdpbypx(16, this);
		withmerelp.rightMargin = Helper.getdpbypx(10, this);
		withMe_real.setLayoutParams(withmerelp);
		
		 half_left = (ImageView)this.findViewById(R.id.half_left);
			RelativeLayout.LayoutParams halfleflp = new RelativeLayout.LayoutParams(
					   Helper.getdpbypx(424, this), 
					   Helper.getdpbypx(424, this));
			halfleflp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			half_left.setLayoutParams(halfleflp);
			
		half_right = (ImageView)this.findViewById(R.id.half_right);
		RelativeLayout.LayoutParams halfrlp = new RelativeLayout.LayoutParams(
				   Helper.getdpbypx(424, this), 
				   Helper.getdpbypx(424, this));
		halfrlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		half_right.setLayoutParams(halfrlp);
			
		flowtMonitor = (TextView)findViewById(R.id.flow_monitor);
		RelativeLayout.LayoutParams flowmlp = new RelativeLayout.LayoutParams(
				   Helper.getdpbypx(300, this), 
				   RelativeLayout.LayoutParams.WRAP_CONTENT);
		flowmlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		flowmlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		flowmlp.leftMargin = Helper.getdpbypx(24, this);
		flowmlp.bottomMargin = Helper.getdpbypx(24, this);
		flowtMonitor.setLayoutParams(flowmlp);
		// Hidden until updateSwitch turns filtering on.
		flowtMonitor.setVisibility(View.INVISIBLE);
		
		userGuide = (TextView)findViewById(R.id.user_guide);
		RelativeLayout.LayoutParams usrgdelp = new RelativeLayout.LayoutParams(
				   RelativeLayout.LayoutParams.WRAP_CONTENT, 
				   RelativeLayout.LayoutParams.WRAP_CONTENT);
		usrgdelp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		usrgdelp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		userGuide.setLayoutParams(usrgdelp);		
		// The large left and top padding enlarges the tap area of the guide link toward the screen
		// centre.
		userGuide.setPadding(Helper.getdpbypx(50, this), Helper.getdpbypx(50, this), Helper.getdpbypx(24, this),Helper.getdpbypx(24, this));
		userGuide.setOnClickListener(this);
		
		filterlayout = (RelativeLayout)findViewById(R.id.filterlayout);
		RelativeLayout.LayoutParams fillp = new RelativeLayout.LayoutParams(
				   RelativeLayout.LayoutParams.WRAP_CONTENT, 
				   RelativeLayout.LayoutParams.WRAP_CONTENT);
		fillp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		filterlayout.setLayoutParams(fillp);
		

		filtertitle = (TextView) findViewById(R.id.filter_title);
		RelativeLayout.LayoutParams titlelp = new RelativeLayout.LayoutParams(
				   RelativeLayout.LayoutParams.WRAP_CONTENT, 
				   RelativeLayout.LayoutParams.WRAP_CONTENT);
		fillp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titlelp.topMargin = Helper.getdpbypx(118, this);
		titlelp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		filtertitle.setLayoutParams(titlelp);
		
		filternumber_rl = (RelativeLayout) findViewById(R.id.filter_number_rl);
		RelativeLayout.LayoutParams filternlp = new RelativeLayout.LayoutParams(
				   RelativeLayout.LayoutParams.WRAP_CONTENT, 
				   RelativeLayout.LayoutParams.WRAP_CONTENT);
		filternumber_rl.setLayoutParams(filternlp);
		
		filterOne = (ImageView) findViewById(R.id.filter_one);
		RelativeLayout.LayoutParams onelp = new RelativeLayout.LayoutParams(
				   Helper.getdpbypx(103, this), 
				   Helper.getdpbypx(158, this));
		onelp.topMargin = Helper.getdpbypx(208, this);
		filterOne.setLayoutParams(onelp);
		
		filterTwo = (ImageView) findViewById(R.id.filter_two);
		RelativeLayout.LayoutParams twolp = new RelativeLayout.LayoutParams(
				   Helper.getdpbypx(103, this), 
				   Helper.getdpbypx(158, this));
		twolp.topMargin = Helper.getdpbypx(208, this);
		twolp.addRule(RelativeLayout.RIGHT_OF, R.id.filter_one);
		twolp.leftMargin = Helper.getdpbypx(5, this);
		filterTwo.setLayoutParams(twolp);
		
		filterThree = (ImageView) findViewById(R.id.filter_three);
		RelativeLayout.LayoutParams threelp = new RelativeLayout.LayoutParams(
				   Helper.getdpbypx(103, this), 
				   Helper.getdpbypx(158, this));
		threelp.topMargin = Helper.getdpbypx(208, this);
		threelp.addRule(RelativeLayout.RIGHT_OF, R.id.filter_two);
		threelp.leftMargin = Helper.getdpbypx(5, this);
		filterThree.setLayoutParams(threelp);
		
		filterFour = (ImageView) findViewById(R.id.filter_four);
		RelativeLayout.LayoutParams fourlp = new RelativeLayout.LayoutParams(
				   Helper.getdpbypx(103, this), 
				   Helper.getdpbypx(158, this));
		fourlp.topMargin = Helper.getdpbypx(208, this);
		fourlp.addRule(RelativeLayout.RIGHT_OF, R.id.filter_three);
		fourlp.leftMargin = Helper.getdpbypx(5, this);
		filterFour.setLayoutParams(fourlp);
		
		filterFive = (ImageView) findViewById(R.id.filter_five);
		RelativeLayout.LayoutParams fivelp = new RelativeLayout.LayoutParams(
				   Helper.getdpbypx(103, this), 
				   Helper.getdpbypx(158, this));
		fivelp.topMargin = Helper.getdpbypx(208, this);
		fivelp.addRule(RelativeLayout.RIGHT_OF, R.id.filter_four);
		fivelp.leftMargin = Helper.getdpbypx(5, this);
		filterFive.setLayoutParams(fivelp);
		
		
		
		filtertimes = (TextView) findViewById(R.id.filter_times);
		RelativeLayout.LayoutParams timelp = new RelativeLayout.LayoutParams(
				   RelativeLayout.LayoutParams.WRAP_CONTENT, 
				   RelativeLayout.LayoutParams.WRAP_CONTENT);
		timelp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		timelp.addRule(RelativeLayout.BELOW, R.id.filter_number_rl);
		timelp.topMargin = Helper.getdpbypx(47, this);
		filtertimes.setLayoutParams(timelp);

		String ringcount = Helper.ReadConfigStringData(
				getApplicationContext(), "ring_count", "None");

		// Same badge rule as handler code 9 and onResume: "0" and "None" hide it.
		if (!ringcount.equals("0") && !ringcount.equals("None")) {
			ring_notice.setVisibility(View.VISIBLE);
			noticecount.setVisibility(View.VISIBLE);
			noticecount.setText(ringcount);
		} else {
			noticecount.setVisibility(View.GONE);
			ring_notice.setVisibility(View.GONE);
		}
		
		halfLeftAni = AnimationUtils.loadAnimation(this, R.anim.half_left);
		halfRightAni = AnimationUtils.loadAnimation(this, R.anim.half_right);
		LinearInterpolator lin = new LinearInterpolator();
		// A linear interpolator keeps the half rings spinning at a constant speed.
		halfLeftAni.setInterpolator(lin);
		halfRightAni.setInterpolator(lin);
		if(halfLeftAni!=null && halfRightAni!=null){
			half_left.startAnimation(halfLeftAni);
			half_right.startAnimation(halfRightAni);
		}
		// Cross-fades of 1125 ms for the open and close images, and 500 ms fades and slides of 120
		// and 80 px for the counter block and the monitor text.
		main_togone  = new AlphaAnimation(1, 0);
		main_togone.setDuration(1125);
		main_toshow = new AlphaAnimation(0, 1);
		main_toshow.setDuration(1125);
		
		toGone  = new AlphaAnimation(1, 0);
		toGone.setDuration(500);
		
		toShow = new AlphaAnimation(0, 1);
		toShow.setDuration(500);
		
		filterfling = new TranslateAnimation(0, 0, 
        		120, 0);
        filterfling.setDuration(500);
        filterfling_reverse = new TranslateAnimation(0, 0, 
        		0,120);
       filterfling_reverse.setDuration(500);
        
        textfling = new 
        		TranslateAnimation(0, 0, 
        		80, 0);
        textfling.setDuration(500);
        textfling_reverse = new TranslateAnimation(0, 0, 
        		0,80);
       textfling_reverse.setDuration(500);
	}

	/**
	 * Builds the full-screen transparent popup that showWaringPopupWindow displays. The image is
	 * 724 scaled units tall, or 818 for style 2, and its frame adds 72 for the buttons;
	 * complete_btn starts hidden until the countdown reaches 0.
	 */
	private void initWaringPopuWindow(){
		int height = 724;
		int complete_btn_top_margin = 72;
		int style = getWaringDialogStyle();
		if(2 == style){
			height += 94;
		}
		waringPopupWindow = new PopupWindow(this);
		LayoutInflater layoutInflater = getLayoutInflater();
		View waringPopuView = layoutInflater.inflate(R.layout.waring_dialog, null);
		
		dis_rl = (RelativeLayout) waringPopuView.findViewById(R.id.dis_rl);
		rl_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(631,MainActivity.this), Helper.getdpbypx(height+complete_btn_top_margin,MainActivity.this));
		rl_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		dis_rl.setLayoutParams(rl_params);
		
		rl_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(560,MainActivity.this), Helper.getdpbypx(height,MainActivity.this));
		rl_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		waringDiscription = (ImageView) waringPopuView.findViewById(R.id.dis);
		waringDiscription.setLayoutParams(rl_params);
		
		close_btn = (ImageView)waringPopuView.findViewById(R.id.close);
		rl_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(100,MainActivity.this), Helper.getdpbypx(100,MainActivity.this));
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rl_params.topMargin = Helper.getdpbypx(110, MainActivity.this);
		rl_params.rightMargin = Helper.getdpbypx(25, MainActivity.this);
		close_btn.setLayoutParams(rl_params);
		close_btn.setOnClickListener(MainActivity.this);
		
		rl_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(440,this), Helper.getdpbypx(80,this));
		rl_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl_params.bottomMargin = Helper.getdpbypx(80, this);
		help_btn = (Button) waringPopuView.findViewById(R.id.look_help);
		help_btn.setLayoutParams(rl_params);
		
		rl_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(440,this), Helper.getdpbypx(80,this));
		rl_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl_params.bottomMargin = Helper.getdpbypx(80, this);
		complete_btn = (Button) waringPopuView.findViewById(R.id.complete);
		complete_btn.setLayoutParams(rl_params);
		complete_btn.setOnClickListener(this);
		complete_btn.setVisibility(View.GONE);

		waringCheckBox = (ImageView) waringPopuView.findViewById(R.id.check);
		rl_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(320,MainActivity.this), Helper.getdpbypx(68,MainActivity.this));
		rl_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl_params.bottomMargin = Helper.getdpbypx(175, MainActivity.this);
		waringCheckBox.setLayoutParams(rl_params);
		waringCheckBox.setOnClickListener(MainActivity.this);

		waringPopupWindow.setContentView(waringPopuView);
		waringPopupWindow.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
		waringPopupWindow.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
		
		//背景透明
		waringPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
	}
	
	/**
	 * Opens this app's store page in the given store package; startActivity throws
	 * ActivityNotFoundException when that package cannot handle the link.
	 */
	public static void openmarket(String packageName, Context context) {
		Intent mIntent = new Intent(Intent.ACTION_VIEW);
		mIntent.setData(Uri.parse("market://details?id=com.syrarex"));
		mIntent.setPackage(packageName);
		context.startActivity(mIntent);
	}
	
	/**
	 * Only replaces mSetUm with the "B" callbacks; it does not start an update check itself.
	 */
	public static void onMenuUpdate() {
		mSetUm = new UMeng();
		mSetUm.setUpdateDlgBtnCallBack("B");
		mSetUm.setDownloadCallBack("B");
		mSetUm.setUpdateCallBack("B");
	}
	
	/**
	 * Starts one looper thread whose handler runs start and stop requests off the main thread, one
	 * at a time, in the order they were sent.
	 */
	private void startSwitchVpnThread(){
		if(false == mSwitchVpnState){
			mSwitchVpnState = true;
			mSwitchVpnThread = new Thread(new Runnable(){

				@Override
				public void run() {
					Looper.prepare();
					mSwitchVpnThreadHandler = MainActivity.this.new SwitchVpnThreadHandler();
					Looper.loop();
				}
				
			});
			mSwitchVpnThread.start();
		}
	}
	
	private VedioPopuWindow mVedioPopuWindow = null;
	/**
	 * Built on first use and reused, shown centred over the decor view.
	 */
	private void showVedioPopuWindow() {
		if (null == mVedioPopuWindow) {
			mVedioPopuWindow = new VedioPopuWindow(this);
		}
		
		mVedioPopuWindow.showAtLocation(MainActivity.this.getWindow().getDecorView(), 
				Gravity.CENTER ,0, 0);
	}

	@Override
	public void onClick(View v)
	{		
		// Debounce: with the last accepted click at 5000 ms, a click at 5600 is dropped and one at
		// 6000 is accepted. If the clock moves backwards the gap test is skipped and the click is
		// accepted.
		long clickTime = System.currentTimeMillis();
		if (clickTime > lastClickTime) {
			if ((clickTime - lastClickTime) < CLICK_DELAY) {
				// 被认为是连续不正常点击
				return;
			}
		}
		lastClickTime = clickTime;
		// Any accepted click first closes an open share board.
		if(shareBoard!=null && shareBoard.isShowing())
			shareBoard.dismiss();
		
		switch(v.getId())
		{
		case R.id.btn_master_switch:
			updateSwitch();
			break;
		case R.id.close:
			waringPopupWindow.dismiss();
			break;
		// The checkbox toggles need_show_waring_dialog and its image; for styles 0 and 1 the
		// button label tells whether complete will open the white-list screen.
		case R.id.check:
			int style = getWaringDialogStyle();
			if(Helper.get(MainActivity.this, "need_show_waring_dialog", true))
			{
				waringCheckBox.setImageBitmap(Helper.readBitMap(this, R.drawable.not_tip_press));
				if(0 == style || 1 == style){
					complete_btn.setText("知道了");
				}
				Helper.set(MainActivity.this, "need_show_waring_dialog", false);
			}else{
				waringCheckBox.setImageBitmap(Helper.readBitMap(this, R.drawable.not_tip_nor));
				if(0 == style || 1 == style){
					complete_btn.setText("去设置");
				}
				Helper.set(MainActivity.this, "need_show_waring_dialog", true);
			}
			break;
		case R.id.ring_information_btn:
			MobclickAgent.onEvent(getApplicationContext(),"9002");
			Intent intent_ = new Intent();
			intent_.setClass(MainActivity.this, InformationCenter.class);
			MainActivity.this.startActivity(intent_);
			break;

		case R.id.newmenu:
			showSecondaryMenu();
			break;
		case R.id.status_title:
			menu.toggle();
			break;
		case R.id.open_ratemanager_btn:
			MobclickAgent.onEvent(getApplicationContext(),"9001");
			menu.toggle();
			break;
		case R.id.flow_buy_btn:
			showVedioPopuWindow();
			break;
		case R.id.open_webandvideo_btn:
			// With the VPN down, the tap starts filtering and sets needOpenTM, so the traffic
			// screen opens once vpnStateChanged reports running.
			if(mVpnStatus)
			{
				Intent intent = new Intent(this, TrafficManagerActivity.class);
				startActivity(intent);		
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);	
			}else{
			   updateSwitch();
			   needOpenTM = true;
			}
			break;
		case R.id.open_share_btn:
			// AdsNetworkInfo must be initialized with a context before isNetworkConnected is
			// asked.
			AdsNetworkInfo.init(MainActivity.this);
			boolean networkConnected = AdsNetworkInfo.isNetworkConnected();
			if(networkConnected){
				Intent intent = new Intent(MainActivity.this, FlowRecharge.class);
				intent.putExtra("Activity", "MainActivity");
				
				intent.putExtra("url", "https://flow.vendor.example/h5/");
				startActivity(intent);
				Helper.WriteConfigBooleanData(MainActivity.this, "buy_new_flag_need_show", false);
			}else{
				AdsApplication.getInstance().showMsg("无网络连接，请检查网络后重试");
			}
			
			break;
		case R.id.user_guide:
			Helper.WriteConfigData(MainActivity.this, "isFirstCenter", "true");
			Helper.WriteConfigData(MainActivity.this, "isFirstMenu", "true");
			// Chooses the guide for filtering on or off; both keys are reset so the centre and
			// menu guides show again.
			if(mVpnStatus && toggleSwith == false )
			{
				showTeacher();
			}else{
				showTeacher1();
			}
			
			break;
		case R.id.open_rate_combo_btn:
			MobclickAgent.onEvent(this,"4002");
			Intent flowset = new Intent(this,RateFlowSet.class);
			flowset.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(flowset);
			break;
		case R.id.open_rate_optimize_btn:
			MobclickAgent.onEvent(this,"4003");
			Intent rateoptimize = new Intent(this,RateOptimizeActivity.class);
			startActivity(rateoptimize);
			break;
		// Opens the white-list screen only for styles 0 and 1, and only while the do-not-show box
		// is unchecked.
		case R.id.complete:
			waringPopupWindow.dismiss();
			style = getWaringDialogStyle();
			if(0 == style || 1 == style)
			{
				if(Helper.get(MainActivity.this, "need_show_waring_dialog", true))
				{
					jumpToWhiteListActivity();
				}
			}		
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	final void updateSwitch(){ 
		toggleSwith = !toggleSwith;
		
		if (toggleSwith == true) {
			NoadsButton.setText(getResources().getString(R.string.txt_close));
			mSwitchVpnThreadHandler.sendEmptyMessage(4);
			AdsNotification.showAdsNotification(this, false);
			Helper.WriteConfigData(this, "STATE", "off");
			flag_main = false;
			flowtMonitor.setVisibility(View.INVISIBLE);
			main_open_iv.clearAnimation();
			main_close_iv.clearAnimation();
			
			main_open_iv.setAnimation(main_toshow);
			main_close_iv.setAnimation(main_togone);
			main_togone.startNow();
			main_toshow.startNow();
			main_toshow.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					if(true == toggleSwith){
						main_open_iv.setVisibility(View.VISIBLE);
						main_close_iv.setVisibility(View.INVISIBLE);
					}					
					
				}
			});
		}else {
			NoadsButton.setText(getResources().getString(R.string.txt_open));
			mSwitchVpnThreadHandler.sendEmptyMessage(3);
			AdsNotification.showAdsNotification(this, true);
			Helper.WriteConfigData(this, "STATE", "on");
			flag_main = true;
			flowtMonitor.setVisibility(View.VISIBLE);
			flowtMonitor.setText("");
			
			main_open_iv.clearAnimation();
			main_close_iv.clearAnimation();
			
			main_open_iv.setAnimation(main_togone);
			main_close_iv.setAnimation(main_toshow);
			main_togone.startNow();
			main_toshow.startNow();
			main_toshow.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					if(false == toggleSwith){
						main_open_iv.setVisibility(View.INVISIBLE);
						main_close_iv.setVisibility(View.VISIBLE);
					}	
				}
			});
		}
		halfAnimation(toggleSwith);
	}
	
	/**
	 * true (off) slides the counter block down 120 px while fading it; false hides the roundel and
	 * slides the block up into view. NoadsButton stays unclickable until the set ends, so taps
	 * during the animation are ignored.
	 */
	public void halfAnimation(boolean type){
		if (type) {
			NoadsButton.setClickable(false);
			set = new AnimationSet(true);
			set.addAnimation(filterfling_reverse);
			set.addAnimation(toGone);
			filterlayout.setAnimation(set);
			set.startNow();
			NoadsButton.setClickable(false);
			set.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					NoadsButton.setClickable(true);
				}
			});
			
				
				// Visibility is set right away; the running animation still draws the fade-out on
				// top of that.
				filterlayout.setVisibility(View.INVISIBLE);	
		}else {
			half_left.clearAnimation();
			half_right.clearAnimation();
			roundel.clearAnimation();
			NoadsButton.setClickable(false);
			roundel.setVisibility(View.INVISIBLE);
			set = new AnimationSet(true);
			set.addAnimation(filterfling);
			set.addAnimation(toShow);
			filterlayout.setAnimation(set);
			set.startNow();
			set.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					NoadsButton.setClickable(true);
				}
			});
			
			filterlayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Lists store apps that can open this app's market link and whose package is in
	 * Helper.MARKETPNAME; on an error it returns what was collected so far.
	 */
	private List<PInfo> getMarketAppInfo() {
		try {
			pinfos = new ArrayList<PInfo>();
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PackageManager pm = getPackageManager();
			List<ResolveInfo> al = pm.queryIntentActivities(intent, 0);
			int appSize = al.size();
			for (int i = 0; i < appSize; i++) {
				PInfo newInfo = new PInfo();
				newInfo.setPname(al.get(i).activityInfo.packageName);
				newInfo.setAppname(al.get(i).loadLabel(pm).toString());
				newInfo.setIcon(al.get(i).loadIcon(pm));
				if (Arrays.asList(Helper.MARKETPNAME).contains(
						al.get(i).activityInfo.packageName)) {
					pinfos.add(newInfo);
				}
			}
		} catch (Exception e) {

		}
		return pinfos;
	}

	/**
	 * Splits a count into five decimal digits: 12345 gives 1,2,3,4,5 and 42 gives 0,0,0,4,2. From
	 * 100000 upward the first slot holds more than one digit, so 123456 gives 12,3,4,5,6.
	 */
	private void spliteInt2Array(int times){
		filterNums[0] = times / 10000;
		times = times%10000;
		filterNums[1] = times / 1000;
		times = times%1000 ;
		filterNums[2] = times / 100 ;
		times = times%100 ;
		filterNums[3] = times / 10;
		filterNums[4] = times%10;
	}
	
	/**
	 * Reads the first line of TodayCount.txt as an integer; a missing or unreadable file gives all
	 * zeros, and an unparsable line keeps the previous digits.
	 */
	private void refreshTotalTimes(){
		File file = new File(
				Helper.m_strDataPath + "/log/TodayCount.txt");
		if(null == file || false == file.exists() || false == file.canRead())
		{
			spliteInt2Array(0);
			return;
		}
		
		InputStreamReader read;
		try {
			read = new InputStreamReader(new FileInputStream(file), "UTF-8");
			BufferedReader bufferedReader = new BufferedReader(read);
			String line = bufferedReader.readLine();
			bufferedReader.close();
			int intVal = Integer.parseInt(line);
			spliteInt2Array(intVal);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (NumberFormatException e) {
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Shows the contents of blockCount.txt as they are, text included, inside the total label; a
	 * missing file shows 0.
	 */
	final synchronized void refreshTimes(){
		refreshTotalTimes();
		File file = new File(Helper.m_strDataPath + "/log/blockCount.txt");
		if (null == file || false == file.exists() || false == file.canRead()) {
			filtertimes.setText("总计阻止" + "0" + "次");
			return;
		}

		StringBuilder blockCount = FileUtils.readFile(Helper.m_strDataPath + "/log/blockCount.txt",
				"UTF-8");
		if(blockCount != null){
			filtertimes.setText("总计阻止" + blockCount.toString() + "次");
		}
	}
	/**
	 * The parameter hides the field hasFocus, which this method does not touch. Runs once per
	 * creation: the first-ever guide, the automatic switch-on after one second unless it is a
	 * first install, and building the warning popup.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		try {
			if (bCreate) {
				// isFirstGuide moves from None to true to false, so the guide shows only on the
				// very first focus.
				if(Helper.ReadConfigStringData(this, "isFirstGuide", "None").equals("None"))
				{
					Helper.WriteConfigData(this, "isFirstGuide", "true");
				}
				if(Helper.ReadConfigStringData(this, "isFirstGuide", "false").equals("true"))
				{
					showTeacher1();
					Helper.WriteConfigData(this, "isFirstGuide", "false");
				}
				
				
				bCreate = !bCreate;
				if (bNeedOpen) {
					handler.sendEmptyMessageDelayed(125,1000);
				} else {
					AdsNotification.showAdsNotification(this, false);
				}
				initWaringPopuWindow();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * FLOAT_STATE chooses between the floating window service and the notification; without the
	 * float, the notification follows the saved STATE.
	 */
	public void createFloatView() {
		if (Helper.ReadConfigBooleanData(MainActivity.this, "FLOAT_STATE",
				false)) {
			Intent waring_service = new Intent(MainActivity.this,
					FloatingWindowService.class);
			waring_service.putExtra("operation", FloatingWindowService.OPERATION_SHOW);
			startService(waring_service);
		} else {
			AdsNotification
					.showAdsNotification(
							this,
							Helper.ReadConfigStringData(this, "STATE", "off")
									.equals("on") ? true : false);
			stopService(new Intent(getApplicationContext(),
					FloatingWindowService.class));
		}
	}

	/**
	 * Replaces any visible dialog. With needDownLoadVpnDialog the ensure button starts
	 * InstallApkTask; otherwise both buttons only dismiss. vpnService is cleared after showing, so
	 * later calls treat the service as unbound until it connects again.
	 */
	final void showFailedDialog(final boolean needDownLoadVpnDialog) {
		try {
			if(null != dialog && dialog.isShowing())
			{
				dialog.dismiss();
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.this);
			LayoutInflater _inflater = LayoutInflater.from(this);
			if (null != _inflater) {
				LinearLayout layout = null;
				if(needDownLoadVpnDialog)
				{
					layout = (LinearLayout) _inflater.inflate(
							R.layout.dialog_failed_novpn_tip, null);
				}else{
					layout = (LinearLayout) _inflater.inflate(
							R.layout.dialog_failedopen_tip, null);
				}
				builder.setView(layout);
				dialog = builder.create();
				if (null != dialog) {
					Button ensure = (Button) layout.findViewById(R.id.ensure);
					Button cancle = null;
					if(!needDownLoadVpnDialog)
					{
						cancle = (Button) layout.findViewById(R.id.cancle);
					}
					OnClickListener listener = new OnClickListener() {
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.ensure:
								if (needDownLoadVpnDialog)
								{
									new InstallApkTask().execute();
								}
								break;
							}
							dialog.dismiss();
						}
					};
					// dialog 事件监听
					ensure.setOnClickListener(listener);
					if(!needDownLoadVpnDialog && null != cancle)
					{
						cancle.setOnClickListener(listener);
					}
					Window dialogWindow = dialog.getWindow();
					WindowManager.LayoutParams layoutParams = dialogWindow
							.getAttributes();
					layoutParams.alpha = 0.9f;
					dialogWindow.setAttributes(layoutParams);
					dialog.show();

					vpnService = null;
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * If the service thread is already running, this only turns filtering back on and reapplies
	 * the settings. Otherwise it drops any old binding and asks VpnRouterService.prepare for
	 * consent: a returned intent is launched and onActivityResult continues, while null means
	 * consent already exists, so onActivityResult is called directly with RESULT_OK.
	 */
	public void startVpnService() {
		try {
			if (vpnService != null && vpnService.vpnThreadIsRunning() == true) {
				handler.sendMessage(handler.obtainMessage(130, 1, 0));
				try {
					vpnService.changeFilter(true);
					doAfterOpenSucc(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			
			stopVpnService();
		} catch (RemoteException e) {
			e.printStackTrace();
		}			
		
		Helper.PrintLog("startVpnService");
		// Marks a start as under way until onActivityResult clears it.
		hasFocus = true;
		
		try {
			Intent intent = VpnRouterService.prepare(mainActivity
					.getApplicationContext());
			if (intent != null) {
				mainActivity.startActivityForResult(intent, 0); // 用户没有授权赶紧让用户授权先
			} else {
				mainActivity.onActivityResult(0, RESULT_OK, null);
			}
		} catch (ActivityNotFoundException e) {
			MobclickAgent.onEvent(mainActivity.getApplicationContext(), "2034");
			bexception = true;
			showFailedDialog(true);
			new InstallApkTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Does nothing unless both the binding and the binder are set; each step has its own catch, so
	 * a dead service is still unbound and stopped.
	 */
	public void stopVpnService() {
		Helper.PrintLog("stopVpnService");

		if (null != conn && null != vpnService) {
			try {
				vpnService.stopVpn();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
			try {
				mainActivity.getApplicationContext().unbindService(conn);
			} catch (Exception e) {
			}
			stopService(new Intent(mainActivity.getApplicationContext(),
					VpnRouterService.class));
		}
	}
	
	/**
	 * Pushes the three saved settings to the service as config indexes 1, 2 and 3, each true when
	 * unset, marks STATE on and posts 128 after a second. updateConfig skips the calls while
	 * vpnService is null.
	 */
	private void doAfterOpenSucc(Context context){
		try {
			Helper.WriteConfigBooleanData(context, "ensureclose", false);
			MobclickAgent.onEvent(context, "2022");
			updateConfig(
					1,
					Helper.ReadConfigBooleanData(context, "NOTAION_STATE",
							true));
			updateConfig(
					2,
					Helper.ReadConfigBooleanData(context, "FLOAT_STATE",
							true));
			updateConfig(
					3,
					Helper.ReadConfigBooleanData(context, "traffic_manager",
							true));
			Helper.WriteConfigData(MainActivity.this, "STATE", "on");

			AdsNotification.showAdsNotification(context, true);

			handler.sendEmptyMessageDelayed(128, 1000);
		} catch (Exception e) {

		}
	}

	/**
	 * Passes share sign-in results to the share SDK first. For RESULT_OK it starts and binds
	 * VpnRouterService, and the binder arrives later in RemoteServiceConnection. A canceled
	 * request 0 is counted as the user declining, unless bexception marks that the cancel followed
	 * a failed consent launch, in which case the flag is only reset.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		hasFocus = false;

		try {
			if (null != ShareAdapter.mController) {
				UMSsoHandler ssoHandler = ShareAdapter.mController
						.getConfig().getSsoHandler(requestCode);
				if (null != ssoHandler) {
					ssoHandler.authorizeCallBack(requestCode, resultCode,
							intent);
				}
			}
		} catch (Exception e) {

		}

		Context context = getApplicationContext();
		if (context == null) {
			return;
		}
		
		if (resultCode == RESULT_OK) {
			Intent serviceIntent = null;
			try {
				serviceIntent = new Intent(context, VpnRouterService.class);
				startService(serviceIntent);
			} catch (Exception e) {
				showFailedDialog(false);
			}
			try {
				conn = new RemoteServiceConnection();
				// BIND_WAIVE_PRIORITY keeps this binding from raising the service process's
				// scheduling and memory priority.
				context.bindService(serviceIntent, conn, Context.BIND_WAIVE_PRIORITY);
			} catch (Exception e) {
				showFailedDialog(false);
				return;
			}
			doAfterOpenSucc(context);
		} else if (resultCode == RESULT_CANCELED && requestCode == 0) {
			handler.sendEmptyMessage(130);
			if(!bexception)
			{
				MobclickAgent.onEvent(context, "2035");//用户拒绝打开 VPN 服务
			}else{
				bexception = false;
			}
			
		}
	}
	private int firstId = -1;
	/**
	 * Lets only one button be pressed at a time: firstId holds the view of the first ACTION_DOWN,
	 * and other views' DOWN and UP events are consumed. The pressed row is painted at alpha 38 of
	 * 255 and cleared on UP; returning false lets onClick still run.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (-1 == firstId) {
				firstId = v.getId();
			} else {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (firstId == v.getId()) {
				firstId = -1;
			} else {
				return true;
			}
			break;
		}
		try {
			switch (v.getId()) {
			case R.id.open_ratemanager_btn:
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					open_ratemanager_btn_rl.setBackgroundColor(getResources()
							.getColor(R.color.main_bottom_item_color));
					open_ratemanager_btn_rl.getBackground().setAlpha(38);
					break;
				case MotionEvent.ACTION_UP:
					open_ratemanager_btn_rl.getBackground().setAlpha(0);
					break;
				}
				break;
				//更多按钮（流量购买按钮）
			case R.id.flow_buy_btn:
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					flow_buy_rl.setBackgroundColor(getResources()
							.getColor(R.color.main_bottom_item_color));
					flow_buy_rl.getBackground().setAlpha(38);
					break;
				case MotionEvent.ACTION_UP:
					flow_buy_rl.getBackground().setAlpha(0);
					break;
				}
				break;
			case R.id.open_webandvideo_btn:
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					open_webandvideo_btn_rl.setBackgroundColor(getResources()
							.getColor(R.color.main_bottom_item_color));
					open_webandvideo_btn_rl.getBackground().setAlpha(38);
					break;
				case MotionEvent.ACTION_UP:
					open_webandvideo_btn_rl.getBackground().setAlpha(0);
					break;
				}
				break;
			case R.id.open_share_btn:
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					open_share_btn_rl.setBackgroundColor(getResources().getColor(
							R.color.main_bottom_item_color));
					open_share_btn_rl.getBackground().setAlpha(38);
					break;
				case MotionEvent.ACTION_UP:
					open_share_btn_rl.getBackground().setAlpha(0);
					break;
				}
				break;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Back closes an open menu; otherwise it finishes and kills this process, which ends every
	 * thread in it. Home is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (menu.isMenuShowing()) {
				menu.toggle();
			} else {
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			return true;
		case KeyEvent.KEYCODE_HOME:
			return true;
		default:
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Looks up the names of sampled uids in APPINFOS and turns the first uid's rate into
	 * flowmonitor text, so 512 gives "512 B/s" and 3072 gives "3 KB/s". The lookup stops at the
	 * first uid missing from the table, leaving the later slots null.
	 */
	public class GetInfoByUid extends AsyncTask<String, Integer, List<String[]>>{
		private int count;
		private int[] uids;
		private int[] speeds;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// execute() runs this on the sampler's thread, so the copy holds one whole sample
			count = index;
			uids = uid.clone();
			speeds = realtimeflow.clone();
		}
		
		@Override
		protected List<String[]> doInBackground(String...params) {
			DatabaseHelper dbInstance = DatabaseHelper.getInstance(MainActivity.this);
			List<String[]> datalist = new ArrayList<String[]>();
			String[] Pname =  new String[count];
			String[] Name = new String[count];
			for(int i = 0;i < count;i++){
				List<String[]> back = dbInstance.exeScalars(16,
						"SELECT * FROM APPINFOS where APPINFOS._id=?",
						uids[i] + "");
				if(back.size() == 0) break;
				Pname[i] = back.get(0)[ColumnHelper.APPINFOS_APPPACGENAME];
				Name[i] = back.get(0)[ColumnHelper.APPINFOS_APPNAME];
			}
			datalist.add(Name);
			datalist.add(Pname);
			DatabaseHelper.destoryInstance();
			return datalist;
			}

		@Override
		protected void onPostExecute(List<String[]> result) {
			super.onPostExecute(result);
			if(null != result.get(0))
			{
				String[] second = result.get(1);
				try
				{
					if(null != second)
					{
						String firstname = result.get(0)[0];
						String flowtime = (speeds[0] / 1024) < 1 ?speeds[0]+" B/s":speeds[0] / 1024+" KB/s";
						flowmonitor = firstname+"    "+flowtime;
					}
				}catch (Exception e)
				{
					
				}
			}
			
		}
		 
	 }
	 
	 /**
	  * Acts only with root and on two device brands: it downloads a VPN dialog package to /apps/
	  * and installs it silently. Success retries startVpnService; any other result, including -1
	  * for the skipped cases, marks the VPN off and shows the download dialog again.
	  */
	 class InstallApkTask extends AsyncTask<Void, Integer, Integer> {

			@Override
			protected void onPostExecute(Integer result) {
				if (result == PackageUtils.INSTALL_SUCCEEDED) {
					startVpnService();
				} else {
					handler.sendEmptyMessage(130);
					showFailedDialog(true);
				}
				super.onPostExecute(result);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				int result=-1;

				if(!ShellUtils.checkRootPermission()){
					return result;
				}
				if (!(Build.BRAND.equalsIgnoreCase("xiaomi") || Build.BRAND
						.equalsIgnoreCase("meizu"))) {
					return result;
				}
				
				try
				{
					File file = DownloadUtils
							.downLoadFile(
									"https://dl.vendor.example/m/soft/VpnDialogs.apk",
									"VpnDialogs.apk", "/apps/", true);
					if (file != null) {
						result = PackageUtils.installSilent(
								MainActivity.this, file.getPath());
					}
				}catch(Exception e){
					
				}

				return result;
			}

		}
	/**
	 * Stores the binder in the static vpnService and registers mCallback, so state and log reports
	 * start arriving; a disconnect leaves vpnService as it was.
	 */
	class RemoteServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			vpnService = IAdsVpnService.Stub.asInterface(service);
			try {
				if (null != vpnService && null != mCallback) {
					vpnService.registerCallback(mCallback);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}
	/**
	 * Every send path ends in sendMessageAtTime, so removing pending messages with the same code
	 * first keeps at most one queued request per code; rapid repeats of a start or a stop collapse
	 * into the latest one.
	 */
	@SuppressLint("HandlerLeak")
	public class SwitchVpnThreadHandler extends Handler {

		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			removeMessages(msg.what);
			return super.sendMessageAtTime(msg, uptimeMillis);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				startVpnService();
				break;
			case 4:
				try {
					if (null != vpnService) {
						vpnService.changeFilter(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Does nothing while unbound; a remote failure is only printed.
	 */
	public void updateConfig(int index, boolean closeOrOpen) {
		if (vpnService != null) {
			try {
				vpnService.updateConfig(index, closeOrOpen);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a string meta-data entry from this app's manifest, or null for a null context, an
	 * empty key, a missing entry or a failed lookup.
	 */
	public static String getAppMetaData(Context ctx, String key) {
		if (ctx == null || TextUtils.isEmpty(key)) {
			return null;
		}
		String resultData = null;
		try {
			PackageManager packageManager = ctx.getPackageManager();

			if (packageManager != null) {
				ApplicationInfo applicationInfo = packageManager
						.getApplicationInfo(ctx.getPackageName(),
								PackageManager.GET_META_DATA);
				if (applicationInfo != null) {
					if (applicationInfo.metaData != null) {
						resultData = applicationInfo.metaData.getString(key);
					}
				}

			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return resultData;
	}
	
	/**
	 * Asks the launcher through its install broadcast for a shortcut to WelcomeActivity under the
	 * app name; duplicate false asks it not to add a second copy.
	 */
	private void addShortcut(){
	    Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  
	              
	    //快捷方式名称  
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getString(R.string.app_name));  
		  
		shortcut.putExtra("duplicate", false);     
	    Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);  
	              
	    shortcutIntent.setClassName(this, WelcomeActivity.class.getName());    
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);  
	              
	    //快捷方式的图标  
	    Parcelable icon=Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);  
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);  
	    sendBroadcast(shortcut);  
	} 
	/**
	 * Removes a shortcut by the fixed label SyraRex, so a shortcut under any other label stays.
	 */
	private void deleteShortcut(){
	    Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");  
	              
	    //快捷方式名称  
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, "SyraRex");  
		  
		shortcut.putExtra("duplicate", false);     
	    Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);  
	              
	    shortcutIntent.setClassName(this, WelcomeActivity.class.getName());    
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);  
	              
	    //快捷方式的图标  
	    Parcelable icon=Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);  
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);  
	    sendBroadcast(shortcut);  
	} 
	/**
	 * Every ten seconds, while filtering is on and the VPN runs, refreshes the counters through
	 * code 147 and fetches up to 1000 uid and rate pairs; this app's own uid is removed before the
	 * names are looked up.
	 */
	class ThreadShow implements Runnable{

		@Override
		public void run() {
			while(true){
				try {
					Thread.sleep(10000);
				} catch (Exception e) {
				   return; // interrupted at onDestroy
				}
				if(flag_main && mVpnStatus){
			    	handler.sendEmptyMessage(147);
			    	try {
						// getstruct fills uid and realtimeflow in place and returns the count;
						// after a failed call the old index stays.
						index = vpnService.getstruct(uid,realtimeflow,1000);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
			     
			    	if(index > 0){
			    		clearArray();
			    	    if(index > 0){
			                new GetInfoByUid().execute();
			    	    }
			    	
			    	}
				}
			}
		}
		
	}

	
	/**
	 * Lists the apps that handle an https view intent, leaving out two fixed packages; on an error
	 * it returns null.
	 */
	private List<PInfo> getwebviewAppInfo() 
	{
		try {
			webpinfos.clear();
			Intent intent = new Intent();

			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse("https://XX"); 
			intent.setData(content_url);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			PackageManager pm = getPackageManager();
			List<ResolveInfo> al = pm.queryIntentActivities(intent, 0);

			for (int i = 0; i < al.size(); i++) {
				PInfo newInfo = new PInfo();
				newInfo.setPname(al.get(i).activityInfo.packageName);
				newInfo.setAppname(al.get(i).loadLabel(pm).toString());
				newInfo.setIcon(al.get(i).loadIcon(pm));
				if(al.get(i).activityInfo.packageName.equals("com.taobao.taobao") || al.get(i).activityInfo.packageName.equals("com.ttyongche")){
					
				}else{
					   webpinfos.add(newInfo);
				}
						
			}

			return webpinfos;
		} catch (Exception e) {

		}
		return null;
	}
	/**
	 * Removes this app's uid from the sampled arrays by shifting later entries left one place and
	 * decrementing index, so [A, me, B] with index 3 becomes [A, B] with index 2. If the package
	 * lookup fails, myUid stays 0 and an entry of 0 is removed instead.
	 */
	public void clearArray(){
		int position = 0;
		boolean flag = true;
		int myUid = 0;
        try {
        	myUid = getPackageManager().getApplicationInfo("com.syrarex", PackageManager.GET_ACTIVITIES).uid;
        } catch (PackageManager.NameNotFoundException e) {
             e.printStackTrace();
        }
		for(int i = 0;i < index;i++){
             if(uid[i] == myUid){
            	position = i;
            	flag = false;
            	break;
             }
		}
		if(!flag){
			for(int i = position;i < index;i++){
				uid[i] = uid[i+1];
			}
			for(int i = position;i < index;i++){
				realtimeflow[i] = realtimeflow[i+1];
			}
			index--;
		}
	}

	/**
	 * Shows GuidePop; tapping the popup anywhere or its menu button dismisses it.
	 */
	public void userguide() {
		final GuidePop guidpopu = new GuidePop(MainActivity.this);
		guidpopu.showAtLocation((View) findViewById(R.id.parent_view),
				Gravity.CENTER, 0, 0);
		View conentView = guidpopu.getConentView();
		conentView.findViewById(R.id.userguide_menu).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						guidpopu.dismiss();
					}
				});
		conentView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				guidpopu.dismiss();
			}
		});
	}

	/**
	 * Case-insensitive scan of the installed packages; any error also gives false.
	 */
	private boolean checkSecurityApk(String pkg){
		try {
			boolean found = false;
			List<PackageInfo> appList;
			PackageManager pm = getPackageManager();
			appList = pm.getInstalledPackages(0);
			for (PackageInfo packeInfo : appList)
			{
				if (packeInfo.applicationInfo.packageName.equalsIgnoreCase(pkg)) 
				{
					found = true;
					break;
				}
			}
			return found;
		}catch(Exception e) {
			
		}
		return false;
	}
	// 1：小米且有省电管理；0：其它厂商且有对应安全中心；2：其余情况
	private int getWaringDialogStyle(){
		try {
			String MANUFACTURER = Build.MANUFACTURER;
			if (null == MANUFACTURER || MANUFACTURER.isEmpty()) {
				return 2;
			}
							
			//小米
			if (MANUFACTURER.equalsIgnoreCase("xiaomi") && checkSecurityApk("com.miui.powerkeeper")) {
				return 1;
			}
			
			//vivo
			if (MANUFACTURER.equalsIgnoreCase("vivo") && checkSecurityApk("com.iqoo.secure")) {
				return 0;
			}
			
			//华为
			if (MANUFACTURER.equalsIgnoreCase("Huawei") && checkSecurityApk("com.huawei.systemmanager")) {
				return 0;
			}
			
			//中兴
			if (MANUFACTURER.equalsIgnoreCase("ZTE") && checkSecurityApk("com.zte.heartyservice")) {
				return 0;
			}
			
			//oppo
			if (MANUFACTURER.equalsIgnoreCase("OPPO") && checkSecurityApk("com.oppo.safe")) {
				return 0;
			}
			
			//魅族
			if (MANUFACTURER.equalsIgnoreCase("meizu")
					&& (checkSecurityApk("com.aliyun.SecurityCenter") || checkSecurityApk("com.meizu.safe"))) {
				return 0;
			}
			
			//联想
			if (MANUFACTURER.equalsIgnoreCase("Lenovo") && checkSecurityApk("com.lenovo.safecenter")) {
				return 0;
			}
			
			return 2;
		}catch(Exception e) {
			return 2;
		}
	}
	/**
	 * Targets each manufacturer's settings screen by explicit class name; an unknown manufacturer
	 * leaves the intent with no target, and a missing screen is only logged.
	 */
	private void jumpToWhiteListActivity(){
		try {
			String MANUFACTURER = Build.MANUFACTURER;
			if (null == MANUFACTURER || MANUFACTURER.isEmpty()) {
				return;
			}
			
			Intent intent = new Intent();
			//小米
			if (MANUFACTURER.equalsIgnoreCase("xiaomi")) {
				intent.setClassName("com.miui.powerkeeper", "com.miui.poweroptimize.hidemode.PowerHideModeActivity");
			}
			//vivo
			if (MANUFACTURER.equalsIgnoreCase("vivo")) {
				intent.setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
			}
			
			//华为
			if (MANUFACTURER.equalsIgnoreCase("Huawei")) {
				intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
			}
			
			//中兴
			if (MANUFACTURER.equalsIgnoreCase("ZTE")) {
				intent.setClassName("com.zte.heartyservice", "com.zte.heartyservice.setting.ClearAppSettingsActivity");
			}
			
			//oppo
			if (MANUFACTURER.equalsIgnoreCase("OPPO")) {
				intent.setClassName("com.android.settings", "com.android.settings.applications.ManageApplications");
			}
			
			//魅族
			if (MANUFACTURER.equalsIgnoreCase("meizu")) {
				if(checkSecurityApk("com.aliyun.SecurityCenter")) {
					intent.setClassName("com.aliyun.SecurityCenter", "com.aliyun.SecurityCenter.ui.SecurityCenterActivity");
				}else if(checkSecurityApk("com.meizu.safe")){
					intent.setClassName("com.meizu.safe", "com.meizu.safe.cleaner.RubbishCleanMainActivity");
				}
			}
			
			//联想
			if (MANUFACTURER.equalsIgnoreCase("Lenovo")) {
					intent.setClassName("com.lenovo.safecenter", "com.lenovo.performancecenter.performance.PerfWhitelistActivity");
			}
			startActivity(intent);
		}catch (ActivityNotFoundException e) {
			Helper.PrintLog("ActivityNotFoundException : "+e.getMessage());
		}catch(Exception e) {
			
		}
	}

	/**
	 * Prefers a default-only match for the launcher entry and falls back to any match.
	 */
	private static String getLauncherClassName(Context context) {
		PackageManager pm = context.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setPackage(context.getPackageName());
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		ResolveInfo resolveInfo = pm.resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo == null) {
			resolveInfo = pm.resolveActivity(intent, 0);
		}
		return resolveInfo.activityInfo.name;
	}
	/**
	 * Shows a badge of 1 and asks for a cache clear, with ring_flag 1 passed to
	 * MenuLeftFragment.showtime.
	 */
	public void standbyzero() {
		try{
			 noticecount.setVisibility(View.VISIBLE);
			 ring_notice.setVisibility(View.VISIBLE);
			 noticecount.setText("1");
		 }catch (Exception e) {
			 
		 }				
		ring_flag=1;
		MenuLeftFragment.showtime();
		Helper.WriteConfigBooleanData(this,"clear_cache", true);
	}
	
	/**
	 * Shows the stored ring_count as the badge, including "None" when it is unset, and sets
	 * ring_flag 2 before showtime.
	 */
	public void standbybase(){
		String ringCount = Helper.ReadConfigStringData(mainActivity, "ring_count", "None");
		noticecount.setVisibility(View.VISIBLE);
		ring_notice.setVisibility(View.VISIBLE);
		noticecount.setText(ringCount);
		ring_flag=2;
		MenuLeftFragment.showtime();
		Helper.WriteConfigBooleanData(this,"clear_cache", true);
	}
		
	public static IAdsVpnService getVpnService(){
		return vpnService;
	}
	
	/**
	 * Picks an icon and a sentence by the title's category; a title outside the three categories
	 * leaves the views unchanged. ads leads the sentence, and link follows for the last two
	 * categories.
	 */
	final void updataStatuTitle(String title,String link,String ads){
		String standbyme = "净网大师守护你"+MainActivity.standbyme_day+"天";
		if(title.equals("恶意安装")){
			bitmap_typeAction = Helper.readBitMap(this, R.drawable.install_nopermission);
			typeAction.setImageBitmap(bitmap_typeAction);
			withMe.setText("      " + ads + " "+ "阻止了应用的恶意安装" + "      ");
		}else if(title.equals("偷跑流量")){
			bitmap_typeAction = Helper.readBitMap(this, R.drawable.steal_flow);
			typeAction.setImageBitmap(bitmap_typeAction);
			withMe.setText("      " + ads + " "+ link + "      ");
		}else if(title.equals("广告屏蔽")){
			bitmap_typeAction = Helper.readBitMap(this, R.drawable.filter_video);
			typeAction.setImageBitmap(bitmap_typeAction);
			withMe.setText("      " + ads + " "+ link + "      ");
			withMe.setText("      " + ads + " "+ link + "      ");
		}
	}
	
	/**
	 * Clears the shared list at once, then loads APPINFOS rows of TYPE 3 or 0, newest first, on a
	 * new thread. Bit 0x04 of the switch status is set for packages still installed and cleared
	 * otherwise, so 3 becomes 7 when installed and 7 becomes 3 when not; the mask also keeps only
	 * the low byte.
	 */
	public void queryAppInfo() {
		
		appInfoList.clear();
		new Thread() {

			@Override
			public void run() {
				Cursor c = null;
				try {
					DatabaseHelper dbInstance = DatabaseHelper
							.getInstance(MainActivity.this);
					c = dbInstance
							.Query2(
									16,
									"select * from APPINFOS where TYPE=3 OR TYPE=0 order by _id desc");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Filled here and then put in place whole, so a query still running from an
				// earlier resume never adds to the list another one has cleared.
				List<AppInfo> list = new ArrayList<AppInfo>();
				if (c != null) {
					while (c.moveToNext()) {
						AppInfo mAppInfo = new AppInfo();
						try {
							mAppInfo.setPkgName(c.getString(ColumnHelper.APPINFOS_APPPACGENAME));
							mAppInfo.setAppName(c.getString(ColumnHelper.APPINFOS_APPNAME));
							mAppInfo.setIcon(c.getBlob(ColumnHelper.APPINFOS_APPICON));
							mAppInfo.setUid(c.getInt(ColumnHelper.APPINFOS_ID));
							mAppInfo.setNet_up(c.getLong(ColumnHelper.APPINFOS_UID_TX));
							mAppInfo.setNet_down(c.getLong(ColumnHelper.APPINFOS_UID_RX));
							int switch_status = c.getInt(ColumnHelper.APPINFOS_SWITCH_STATUS);
			
							// Scans every installed application once per row, so the cost grows
							// with rows times installed apps.
							if (applicationInfoInReject(mAppInfo.getPkgName()) != null) {
								mAppInfo.setSwitchUnSavedStatus(switch_status|0x04);
							} else {
								mAppInfo.setSwitchUnSavedStatus(switch_status&0xFB);
							}

							list.add(mAppInfo);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					c.close();
				}
				appInfoList = list;
				DatabaseHelper.destoryInstance();
			}

			// 查找已安装应用中包名相同的应用
			private ApplicationInfo applicationInfoInReject(String strpkgname) {
				// Linear search by exact package name; null means the package is not installed.
				List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(0);
				Iterator<ApplicationInfo> it = apps.iterator();

				while (it.hasNext()) {
					ApplicationInfo app = it.next();
					if (strpkgname.equals(app.packageName)) {
						return app;
					}
				}
				return null;
			}
		}.start();
	}
}
