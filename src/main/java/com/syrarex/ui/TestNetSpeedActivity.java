/*
 * Runs a network speed test screen. A button press resets the readouts, spins the dial to zero
 * and, 500 ms later through the handler, starts a download thread and a polling thread. While the
 * shared NetWorkSpeedInfo still shows bytes left, the poller posts a speed update every 500 ms,
 * and the handler turns each sample into a peak and a running average, shows them and moves the
 * dial. When the counts meet, a done message calls cancel, which stops the download, shows the
 * interval time and opens a share popup chosen by peak speed and network type. A network-error
 * broadcast or leaving the screen also calls cancel.
 */
package com.syrarex.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;

import com.syrarex.R;
import com.syrarex.customview.DialView;
import com.syrarex.customview.MyPopuWindow;
import com.syrarex.customview.NetWorkSpeedInfo;
import com.syrarex.customview.ReadFile;
import com.extdata.CheckNetType;
import com.extdata.Helper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.utils.ScaleUtils;
import com.utils.ScreenUtils;
import com.utils.ShareUtils;

import java.util.ArrayList;
import java.util.List;

public class TestNetSpeedActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Only NETWORKTYPE_WIFI is compared in this class; any other result from CheckNetType is shown
	 * as mobile network.
	 */
	public static final int NETWORKTYPE_2G = 2;
	public static final int NETWORKTYPE_3G = 3;
	public static final int NETWORKTYPE_INVALID = 0;
	public static final int NETWORKTYPE_WAP = 1;
	public static final int NETWORKTYPE_WIFI = 4;

	private int mStatusBarHeight = -1;
	/**
	 * Start, UPDATE_SPEED and UPDATE_DNOE are the handler's message codes; Start is 8888, which
	 * keeps it distinct from the small values of the other two.
	 */
	private final int Start = 8888;
	private boolean isFirstStart = true;
	private String url = "http://dl.ad-safe.com/syrarex_m/soft/AdsRepair.apk";
	private final int UPDATE_SPEED = 1;
	private final int UPDATE_DNOE = 0;
	private final int UNONCLICK = 3;
	private long begin = 0;

	Button b;
	@Bind(R.id.maxspeed)
	TextView maxspeedresult;
	@Bind(R.id.midspeed)
	TextView midspeed;
	NetWorkSpeedInfo netWorkSpeedInfo = null;
	long tem = 0;
	long avgSpeed = 0;
	long numberTotal = 0;
	/**
	 * Holds every speed sample of the current run, each being speed divided by 1024; the handler
	 * averages over all of it, and realStart empties it.
	 */
	List<Long> list = new ArrayList<Long>();
	byte[] imageData = null;
	private MyPopuWindow myPopuWindow;

	@Bind(R.id.rl_test_net_speed)
	View rl_test_net_speed;

	@Bind(R.id.btn_cancel_test)
	Button btn_cancel_test;
	@Bind(R.id.wait_text)
	TextView wait_text;
	@Bind(R.id.btn_start_test)
	Button btn_start_test;
	@Bind(R.id.dialv_test_netspeed)
	DialView dialv_test_netspeed;
	@Bind(R.id.net_type)
	TextView net_type;

	@Override
	public void setView() {
		setContentView(R.layout.activity_test_net_speed);
		netWorkSpeedInfo = new NetWorkSpeedInfo();
		Helper.initSystemBar(this);
	}

	@Override
	public void initView() {
		// 重新设置view的width等参数，以控制相对位置
		float scale = ScreenUtils.getRealScale(this);
		ScaleUtils.scaleViewAndChildren(findViewById(R.id.rl_test_net_speed), scale, 0);
	}

	@Override
	public void setListener() {
		registerBoradcastReceiver();
	}

	@Override
	public void initData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.btn_start_test:
			start();
			break;
		}
	}

	// 用来监听第一次是否是开始
	private boolean isFirstTime = true;
	private long fTime = 0;
	private long tTime = 0;
	boolean isEnd = false;
	// 第一次运行
	boolean isFirstTest;

	/**
	 * Created during construction, so it handles messages on the main thread. Its own tem,
	 * avgSpeed and numberTotal fields hide the activity's fields of the same names, so the resets
	 * in realStart do not touch the values used here; list and max are the activity's.
	 */
	Handler handler = new Handler() {
		long tem = 0;
		long avgSpeed = 0;
		long numberTotal = 0;

		@Override
		public void handleMessage(Message msg) {
			// A message that a polling thread sent as the screen closed finds no views to update.
			if (isDestroyed()) {
				return;
			}
			switch (msg.what) {
			// 更新网速
			case UPDATE_SPEED:
				tem = netWorkSpeedInfo.speed/1024;
				// max keeps the highest sample of the run; it drives both the peak readout and the
				// dial after the first update.
				if (tem>max) {
					max=tem;
				}
				// 添加到集合中取平均值,实时得到网速
				list.add(tem);
				Log.i("a", "tem****" + tem);
				// Example: samples of 100 and 300 give numberTotal 400 and avgSpeed 200;
				// numberTotal is zeroed afterwards so that the next message sums the whole list
				// from scratch.
				for (long i : list) {
					numberTotal += i;
				}
				avgSpeed = numberTotal / list.size();
				numberTotal = 0;
				maxspeedresult.setText(ZSpeed(max));
				midspeed.setText(ZSpeed(avgSpeed));
				// 更新表盘
				if (isFirstTest) {
					// The first update of a run moves the dial to a value from 768 up to 868
					// rather than to the measured peak; for 768, getDuShu gives 768/256*40 = 120.
					startAnimation(Float.parseFloat(String.valueOf(128*6+ Math.random() * 100)), isEnd);
					isFirstTest=false;
				}else {
					startAnimation(Float.parseFloat(String.valueOf(max)), isEnd);
				}
				break;
				// 更新完成
			case UPDATE_DNOE:
				// isEnd must be set before cancel, which shows the result popup only when it is
				// true.
				isEnd = true;
				cancel();
				break;
			case Start:
				realStart();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Allows a new test only if more than 3000 ms have passed since the last accepted one; a
	 * faster press cancels and shows a toast instead. The first call always starts.
	 */
	public void checkStart() {
		if (isFirstTime) {
			start();
			tTime = System.currentTimeMillis();
			isFirstTime = false;
		} else {
			fTime = System.currentTimeMillis();
			if (fTime - tTime > 3000) {
				start();
				tTime = fTime;
			} else {
				cancel();
				Toast.makeText(this, "您的点击太快了！", Toast.LENGTH_SHORT).show();

			}
		}
	}

	private volatile MThread m;
	private boolean isWifi;

	public void realStart() {
		isFirstTest=true;
		// 根据网络类型改变文字
		if (CheckNetType.getNetWorkType(this)==NETWORKTYPE_WIFI) {
			net_type.setText("WIFI");
			isWifi=true;
		}else {
			net_type.setText("移动网络");
			isWifi=false;
		}
		list.removeAll(list);
		list.clear();
		// The activity's peak and counters are reset so that this run's peak and average start
		// fresh.
		max=0;
		tem = 0;
		avgSpeed = 0;
		numberTotal = 0;
		// The download thread is started only when none is held, with progress of its own, so
		// nothing a cancelled run leaves behind ends this one. cancel() interrupts it and sets m
		// back to null, which also ends this run's polling thread.
		if (m == null) {
			netWorkSpeedInfo = new NetWorkSpeedInfo();
			m = new MThread();
			m.start();
		}

		// The poller keeps the thread it was started for, so the m == download checks end it once
		// cancel clears m or a later run replaces it.
		final MThread download = m;
		new Thread() {
			public void run() {
				while (m == download && netWorkSpeedInfo.hadFinishedBytes < netWorkSpeedInfo.totalBytes) {
					handler.sendEmptyMessage(UPDATE_SPEED);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The done message is sent only when the run was not cancelled and the counts are
				// exactly equal. The extra 500 ms lets the last speed update land first.
				if (m == download && netWorkSpeedInfo.hadFinishedBytes == netWorkSpeedInfo.totalBytes) {
					handler.sendEmptyMessage(UPDATE_SPEED);
					try {
						Thread.sleep(500);
						handler.sendEmptyMessage(UPDATE_DNOE);
						// 重新赋值
						netWorkSpeedInfo.hadFinishedBytes = 0;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}

	/**
	 * Resets the readouts. With a connection it locks the start button and posts Start for 500 ms
	 * later, so the dial's return to zero shows before realStart runs; without one, cancel
	 * re-enables the button.
	 */
	public void start() {
		wait_text.setText("0ms");
		maxspeedresult.setText(ZSpeed(0));
		midspeed.setText(ZSpeed(0));

		if (Helper.checkConnection(this)) {
			btn_start_test.setEnabled(false);//设置测试按钮不可被点击
			//设置按钮文本显示
			btn_start_test.setText("正在测速...");
			Helper.PrintLog("isFirstStart = " + isFirstStart);
				// 将角度设置为0开始动画
				startAnimation(0, false);
			// 延迟500ms后开始真正的测试
			handler.sendEmptyMessageDelayed(Start, 500);

		} else {
			Toast.makeText(this, "当前无网络连接", Toast.LENGTH_SHORT).show();
			cancel();
		}
	}

	/**
	 * 转动表盘
	 */
	protected void startAnimation(float stopAngle, boolean isEnd) {
		dialv_test_netspeed.updateValue(getDuShu(stopAngle),isEnd);
	}

	/**
	 * Maps a speed to a dial angle in three linear pieces: 512 gives 80, 1024 gives 160, and 11264
	 * gives 11264/512*4+152 = 240. Anything above 11264 or below zero falls to the last branch and
	 * gets 240, and the result is truncated, so 600 gives 93.
	 */
	public int getDuShu(float number) {
		Helper.PrintLog("number ="+number);
		float value = 0;
		if (number >= 0&&number<=512) {
			// 0-512 对应 0-80
			value = number/128*20;
			Helper.PrintLog("number ="+value);
		} else if (number > 512&&number<=1024) {
			// 512-1024 对应 80-160
			value = number/256*40;
		}else if (number>1024&&number<=11264) {
			// 1024-11264 对应 160-240
			value=number/512*4+152;
		}
		else {
			value = 240;
		}
		return (int) value;
	}

	long max = 0;
	private ReadFile re=new ReadFile();

	/**
	 * Below 1000 the value is printed as KB/s; from 1000 up it is divided by 1024 and cut to two
	 * decimals, so 1536 gives 1.5MB/s and 1000 gives 0.97MB/s.
	 */
	public String ZSpeed(long speed) {
		return speed > 999 ? (int) (speed / 1024f * 100) / 100f + "MB/s" : speed
				+ "KB/s";
	}

	/**
	 * 终止测速线程
	 */
	public void cancel() {
		// Only a run that still holds a download thread is stopped here, and its result is shown
		// only if it ended normally; the button is reset in every case.
		if (m != null) {
			m.interrupt();
			m = null;
			View v = findViewById(R.id.btn_start_test);
			if (isEnd) {
				wait_text.setText(re.getIntervalTime()+"ms");
			// This blocks the calling thread for one second before the popup appears; when cancel
			// is reached from the handler, that thread is the main thread.
			SystemClock.sleep(1000);
				// 大于500KB/s
				if (max> 500) {
					showPopupWindow(v, NETWORK_KUAI);
				} else {
					showPopupWindow(v, NETWORK_MAN);
				}

			}
		}
		btn_start_test.setText("开始测速");
		btn_start_test.setEnabled(true);
		isEnd=false;
	}

	private static final int NETWORK_MAN = 0;
	private static final int NETWORK_KUAI = 1;

	/**
	 * Builds a new popup on each call and replaces mShareUtils. The flag picks the ShareUtils
	 * boolean argument (true for slow) and, together with isWifi, one of four backgrounds.
	 */
	public void showPopupWindow(View v, int flag) {
		myPopuWindow = new MyPopuWindow(this);
		myPopuWindow.showAtLocation(v, Gravity.CENTER_HORIZONTAL, 0, -100);
		if (flag == NETWORK_MAN) {
			mShareUtils = new ShareUtils(this,true,isWifi,ZSpeed(max));
		}else {
			mShareUtils = new ShareUtils(this,false,isWifi,ZSpeed(max));
		}
		View rl = myPopuWindow.getContentView();
		rl.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				close();
			}
		});
		
		if (isWifi) {
			if (flag == NETWORK_KUAI) {
				rl.findViewById(R.id.rl).setBackgroundResource(R.drawable.net_speed_wifi_kuai);
			} else {
				rl.findViewById(R.id.rl).setBackgroundResource(R.drawable.net_speed_wifi_man);
			}
		}else {
			if (flag == NETWORK_KUAI) {
				rl.findViewById(R.id.rl).setBackgroundResource(R.drawable.net_speed_kuai);
			} else {
				rl.findViewById(R.id.rl).setBackgroundResource(R.drawable.net_speed_man);
			}
		}
		// The empty listener makes rll clickable, so taps on it are consumed and do not fall
		// through to the content view's close listener.
		rl.findViewById(R.id.rll).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			}
			
		});
		rl.findViewById(R.id.net_speed_exit).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				close();
			}
		});
		// Each share button shares through the ShareUtils built above for this popup, then
		// dismisses the popup.
		rl.findViewById(R.id.pengyou).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mShareUtils.performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
				close();
			}
		});
		rl.findViewById(R.id.qq_zone).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mShareUtils.performShare(SHARE_MEDIA.QZONE);
				close();
			}
		});
		rl.findViewById(R.id.qq).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mShareUtils.performShare(SHARE_MEDIA.QQ);
				close();
			}
		});
		rl.findViewById(R.id.weibo).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mShareUtils.performShare(SHARE_MEDIA.SINA);
				close();
			}
		});
		rl.findViewById(R.id.weixin).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mShareUtils.performShare(SHARE_MEDIA.WEIXIN);
				close();
			}
		});
	}

	/**
	 * myPopuWindow is set only in showPopupWindow, and in this class close is called only from
	 * that popup's listeners.
	 */
	public void close() {
		myPopuWindow.dismiss();
	}

	// 下载测试文件的线程
	class MThread extends Thread {
		/**
		 * Downloads url into imageData, passing the same NetWorkSpeedInfo that the polling thread
		 * and handler read for progress and speed.
		 */
		@Override
		public void run() {
			// 将要下载的文件读取转变为byte[]存入内存
			imageData = ReadFile.getFileFromUrl(TestNetSpeedActivity.this,
					url, netWorkSpeedInfo);
		}
	}

	private UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");
	ShareUtils mShareUtils;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// -1 marks the height as not yet read, so the title bar's top margin is set on the first
		// focus change only; a height of 0 or less leaves the margin alone and is not read again.
		if (-1 == mStatusBarHeight) {
			mStatusBarHeight = Helper.getStatusBarHeight(this);
			if (mStatusBarHeight > 0) {
				RelativeLayout rl_home = (RelativeLayout) findViewById(R.id.rl_title);
				ViewGroup.LayoutParams params = rl_home.getLayoutParams();
				if (params != null && params instanceof ViewGroup.MarginLayoutParams) {
					((ViewGroup.MarginLayoutParams) params).topMargin = mStatusBarHeight;
					rl_home.setLayoutParams(params);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A run still going ends with the screen, and so does the network-error receiver.
		cancel();
		// Pairs with the registration made in setListener.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * 接收网络异常广播
	 */
	private void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ReadFile.ACTION_NETWORK_ERROR);
		// 注册广播 (from API 33 a receiver of the app's own broadcasts says it is not exported)
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, myIntentFilter);
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any network-error broadcast stops the current run through cancel, which also
			// re-enables the start button.
			if (action.equals(ReadFile.ACTION_NETWORK_ERROR)) {
				Toast.makeText(TestNetSpeedActivity.this, "当前网络异常，请重试！",
						Toast.LENGTH_SHORT).show();
				cancel();
			}
		}
	};
}
