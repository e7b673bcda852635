/*
 * Shows a success screen, marks root mode when a flag file exists, and lets the user start a
 * one-shot collection of log lines tagged "ads" that is posted to a server. onCreate writes start
 * markers to a log file, starts a helper binary through a root shell when root mode is on, and
 * builds a main-thread Handler. Tapping the collect button disables it and starts a PostData
 * thread. That thread, or its Timeout timer, posts the collected text and sends message 110 or 111
 * so the Handler can re-enable the button. run checks the timedOut flag set by the timer, so once
 * the timer has fired the thread does not post again.
 */
package com.elrolix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.trinea.android.common.util.FileUtils;
import cn.trinea.android.common.util.ShellUtils;
import cn.trinea.android.common.util.TimeUtils;

import com.syrarex.R;
import com.extdata.AdsPuc;
import com.extdata.PubFun;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class CollectActivity extends RoomActivity implements View.OnClickListener{
	// Set in onCreate and used as the analytics context; it keeps pointing at the last created
	// instance.
	public static CollectActivity collectActivity;
	private Handler m_hThStartSer = null;
	private Button collect_Btn;
	private Button m_menuBtn = null;
	private TextView succ_tTextView = null;
	private TextView version = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect_activity);
		collectActivity = this;
		collect_Btn = (Button)findViewById(R.id.start_collect);
		m_menuBtn = (Button)findViewById(R.id.succ_menu_btn);
        succ_tTextView = (TextView)findViewById(R.id.succ_text);
        version = (TextView)findViewById(R.id.main_tv_version_succ);
        succ_tTextView.setText("ADSafe开启成功");
        version.setText(getVersion());
        collect_Btn.setOnClickListener(this);
        m_menuBtn.setOnClickListener(this);
		
		// The flag is only ever set to true here, never cleared, so root mode stays on for the
		// rest of the process.
		if(FileUtils.isFileExist(m_strDataPath + "/custom/rcheck.ads")){
			AdsPuc.appInfo.s_isRoot = true;
		}
		MobclickAgent.onEvent(collectActivity, "1000");

		// The three writes append, giving a time line, "maincreate" and a second time line on each
		// launch.
		FileUtils.writeFile(m_strDataPath + "/log/log.txt", "\n==>" + PubFun.getTime() + "<==\n", true);
		FileUtils.writeFile(m_strDataPath + "/log/log.txt", "maincreate", true);
		FileUtils.writeFile(m_strDataPath + "/log/log.txt", "\n==>" + PubFun.getTime() + "<==\n", true);
		MobclickAgent.onEvent(collectActivity, "1005");
		MobclickAgent.onEvent(collectActivity, "2102");
  
		if (AdsPuc.appInfo.s_isRoot) {
			Thread spiReqThedad = new Thread(new Runnable() {
				@Override
				public void run() {			
					
					// The chmod runs before the launch and leaves the binary writable by its owner
					// only. The trailing & backgrounds the process so the root shell returns at
					// once. This runs on its own thread to keep it off the main thread.
					String[] command = {	"chmod 755 " + m_strDataPath + "/custom/single_proc_instance",
							m_strDataPath + "/custom/single_proc_instance &"};
					ShellUtils.execCommand(command, true, true);
				}

			});
			spiReqThedad.start();
		}
		// Built on the main thread in onCreate, so handleMessage runs where the button may be
		// changed. PostData and the timer can send to it safely because a click can only come
		// after onCreate.
		m_hThStartSer = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Collection and upload finished: restore the button
				case 110:
					MobclickAgent.onEvent(collectActivity, "2020");
					collect_Btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.kaishixiezhu));
					collect_Btn.setClickable(true);
					collect_Btn.invalidate();
					break;
				// Collection timed out and data was uploaded: restore the button
				case 111:
					MobclickAgent.onEvent(collectActivity, "2021");
					collect_Btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.kaishixiezhu));
					collect_Btn.setClickable(true);
					collect_Btn.invalidate();// Refresh interface
					break;
				default:
					break;
				}
			}
		};
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.succ_menu_btn:
			MobclickAgent.onEvent(collectActivity, "2015");
			startActivity(new Intent(CollectActivity.this, MenuPopActivity.class));
			break;
		case R.id.start_collect:
			MobclickAgent.onEvent(collectActivity, "2104");
			// Disabling the button stops a second PostData thread from starting; only messages 110
			// or 111 make it clickable again.
			collect_Btn.setClickable(false);
		    collect_Btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.zhengzaishouji));
			PostData postData = new PostData();
			postData.start();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// return button
			// report to umeng, then move to background
			Map<String, String> evGro = new HashMap<String, String>();
			evGro.put("主界面隐藏", "1");
			MobclickAgent.onEvent(MainActivity.mainActivity, "1009",evGro);
			moveTaskToBack(false);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Get the version number
	 * @return String version number
	 */
	public String getVersion() {

		// Same lookup as the about screen, but the label here gets no "V " prefix.
		String version = "";
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			version = packInfo.versionName;
			
		} catch (PackageManager.NameNotFoundException e) { 
			e.printStackTrace();
			showMsg("获取版本号失败");
		}
		return version;
	}
	
	class PostData extends Thread {
		private String URL_Server = "http://collect.example/g.ashx";
		/**
		 * Volatile because the timer thread reads these to kill logcat and unblock the collecting
		 * thread.
		 */
		public volatile BufferedReader bufferedReader = null;
		public volatile Process process = null;
		/**
		 * StringBuffer is synchronized, which matters because the timer thread may upload while
		 * the collecting thread is still appending.
		 */
		public StringBuffer log = new StringBuffer();
		public volatile boolean timedOut = false;

		@Override
		public void run() {
			
			// The timer starts before collectData so it can destroy logcat and close the reader if
			// readLine blocks. On expiry it uploads and tells, so this thread then does neither.
			Timeout timeout = new Timeout(3);
			timeout.start();
			collectData();
			timeout.timeouTimer.cancel();
			if (timedOut) {
				return;
			}
			httpPostdata(URL_Server);
			
			//Notify that collection finished
			Message msgshoujiwancheng = new Message();
			msgshoujiwancheng.what = 110;
			m_hThStartSer.sendMessage(msgshoujiwancheng);
		}

		protected void collectData() {
			//get logcat
			try {
				// The header has four lines, each ending in CRLF: current time, device model,
				// Android release and app version.
				log.append(TimeUtils.getCurrentTimeInString() + "\r\n");
				log.append(Build.MODEL + "\r\n");
				log.append(Build.VERSION.RELEASE + "\r\n");
				log.append(getVersion() + "\r\n");
				Log.i("syrarex begin", log.toString());
				// -s silences every tag except "ads", which is shown at all priorities.
				process = Runtime.getRuntime().exec("logcat -s ads");
				bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = "";
				long ms = TimeUtils.getCurrentTimeInLong();
				long ms_current = 0;
				// readLine blocks until logcat prints, so the time check below only runs when a
				// line arrives. A quiet log is ended by the timer closing the reader, which makes
				// readLine return null or throw.
				while ((line = bufferedReader.readLine()) != null) {
					log.append(line);
					log.append("\r\n");
					ms_current = TimeUtils.getCurrentTimeInLong();
					Log.i("syrarex collecting", line);
					// 180000 ms is just under the timer's 180010 ms, so a busy log usually ends
					// here first. run then cancels the timer and posts itself.
					if((ms_current - ms) >= 180000){//180s
						process.destroy();
						bufferedReader.close();
						break;
					}
				}
				// If logcat ends within 10 s, the 240000 ms sleep outlasts the 3-minute timer. The
				// timer then posts and sends 111, and run posts nothing more.
				if(line == null && (ms_current - ms) < 10000){//10000 = 10s
					try {
						Thread.sleep(240000);//4 minutes
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				Log.i("syrarex IOException", log.toString());
				e.printStackTrace();
				// This is also the path when the timer closes the reader mid-read. The note is
				// appended, and run then sees timedOut and skips its own post.
				log.append("excute \"logcat -s ads\" command failed! \r\n");
			}
			Log.i("syrarex end", log.toString());			
		}

		public boolean httpPostdata(String PostURL) {
			HttpURLConnection httpURLConnection = null;
			DataOutputStream outputStream = null;
			try {
				URL url = new URL(PostURL);
				
				boolean posting = false;
				if (url != null) {
					httpURLConnection = (HttpURLConnection) url
							.openConnection();// 使用URL连接对象
					httpURLConnection.setConnectTimeout(3000);
					httpURLConnection.setDoInput(true);
					httpURLConnection.setDoOutput(true);
					httpURLConnection.setUseCaches(false);
					httpURLConnection.setRequestProperty("connection",
							"keep-alive");
					httpURLConnection.setRequestProperty("Charsert", "UTF-8");
					httpURLConnection
							.setRequestProperty("Content-Type", "utf-8");
					httpURLConnection.setRequestProperty("Accept-Charset",
							"utf-8");
					httpURLConnection.setRequestMethod("POST");

					outputStream = new DataOutputStream(
							httpURLConnection.getOutputStream());

					// The byte count comes from the same default-charset conversion as the write,
					// so len matches the array even for multi-byte characters.
					int len = log.toString().getBytes().length;
					outputStream.write(log.toString().getBytes(), 0, len);
					outputStream.flush();
					// getResponseCode sends the request and waits for the status; only 200 counts
					// as success.
					if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						posting = true;						
					}
				}
				return posting;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// A failed write or reply gives the stream and the socket back too.
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}
			// Reached only after an exception, because the try block returns on every other path.
			return false;
		}

		//Timer that ends the collection after the given minutes
		public class Timeout {
			private final Timer timeouTimer = new Timer();
			private final int minutes;

			public Timeout(int minutes) {
				this.minutes = minutes;
			}

			//Schedule the timeout
			public void start() {
				timeouTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						TimesUp();
						// Cancelling after the single run lets the Timer's background thread end.
						timeouTimer.cancel();
					}

					//Timeout
					private void TimesUp() {
						try {
							// These fields are set in collectData; they stay null if logcat did
							// not start.
							timedOut = true;
							if (process != null) {
								process.destroy();
							}
							if (bufferedReader != null) {
								bufferedReader.close();
							}
							httpPostdata(URL_Server);
							Message msgshoujiwancheng = new Message();
							msgshoujiwancheng.what = 111;
							m_hThStartSer.sendMessage(msgshoujiwancheng);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}, (minutes * 60) * 1000 + 10);
			}
		}
	}
	
}
