/*
 * Shows a panel offering three root tools and, when one is tapped, downloads its APK on a worker
 * thread and hands it to the system package installer. onClick checks connectivity with
 * NetworkIsAvailable and a per-tool busy flag, then starts a thread that calls downLoadFile.
 * downLoadFile asks getFileSize for the server length, resumes or restarts the transfer into
 * downloadpathString, and returns the file to openFile. The worker posts message 112 to
 * m_hThShowMsg so the start text is shown on the UI thread. The busy flags are shared with
 * onDestroy, which deletes the file of a transfer still running.
 */
package com.elrolix;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.trinea.android.common.util.FileUtils;
import cn.trinea.android.common.util.ShellUtils;

import com.syrarex.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The lint suppression covers the anonymous Handler subclass created in onCreate, which keeps a
 * reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends RoomActivity implements View.OnClickListener,
		View.OnTouchListener {
	private TextView m_versions = null;
	private TextView m_testResText = null;
	private Button m_menuBtn = null;

	/**
	 * Set in onCreate and holds the most recently created instance, so MenuPopActivity can log
	 * analytics against it and finish it.
	 */
	public static MainActivity mainActivity = null;
	public static BroadcastReceiver receiver = null;
	public static DownloadManager downloadManager = null;
	public static String path = "/data/data/com.android.providers.downloads/cache/";

	public static long rootTool_360 = 0;
	public static long rootTool_baidu = 0;
	public static long rootTool_rootElves = 0;
	/**
	 * Directory for downloaded APKs, built in onCreate from the inherited m_strDataPath.
	 * downLoadFile appends the file name directly, so the trailing slash is needed.
	 */
	public static String downloadpathString = "";

	private Handler m_hThShowMsg = null;

	private ImageButton m_btn_360 = null;
	private ImageButton m_btn_baidu = null;
	private ImageButton m_btn_elves = null;

	/**
	 * One busy flag per tool. It is set on the UI thread before the worker starts and cleared by
	 * the worker after openFile returns. onDestroy reads the flags to delete a file that is still
	 * being written.
	 */
	private boolean is_360RootDownloding = false;
	private boolean is_BaiduRootDownloading = false;
	private boolean is_RootElvesDownloading = false;
	
	boolean m_isClickRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		findViewById(R.id.root_tool_panel).setVisibility(View.VISIBLE); // the shared layout shows com.syrarex's main_view
		findViewById(R.id.main_view).setVisibility(View.GONE);

		mainActivity = this;

		downloadpathString = m_strDataPath + "/apps/";

		m_versions = (TextView) findViewById(R.id.main_tv_versions);
		m_testResText = (TextView) findViewById(R.id.main_bottom_testres_t);
		m_menuBtn = (Button) findViewById(R.id.menu_btn);

		// ImageButton
		m_btn_360 = (ImageButton) findViewById(R.id.btn_360);
		m_btn_baidu = (ImageButton) findViewById(R.id.btn_baidu);
		m_btn_elves = (ImageButton) findViewById(R.id.btn_elves);
		
		m_btn_baidu.setOnClickListener(this);
		m_btn_360.setOnClickListener(this);
		m_btn_elves.setOnClickListener(this);
		m_menuBtn.setOnClickListener(this);

		m_versions.setText(getVersion());

		MobclickAgent.onEvent(mainActivity, "1000");
		initMainUIState();
		MobclickAgent.onEvent(mainActivity, "1006");
		MobclickAgent.onEvent(mainActivity, "2103");

		// Created on the UI thread in onCreate, so messages sent from the download workers are
		// handled there. Only what == 112 shows text; any other code is ignored.
		m_hThShowMsg = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 112:
					mainActivity.showMsg("开始下载，请稍候...");
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flags are checked in the order 360, baidu, elves. If several transfers run at once,
		// only the first matching partial file is deleted.
		if (is_360RootDownloding) {
			String path = downloadpathString + "/PermRoot.apk";
			Log.i("PermRoot", String.valueOf(FileUtils.deleteFile(path)));

		} else if (is_BaiduRootDownloading) {
			String path = downloadpathString + "/baiduyijianroot.apk";
			Log.i("baiduyijianroot", String.valueOf(FileUtils.deleteFile(path)));
		} else if (is_RootElvesDownloading) {
			String path = downloadpathString + "/Rootjingling.apk";
			Log.i("Rootjingling", String.valueOf(FileUtils.deleteFile(path)));
		}
	}

	/**
	 * Downloads httpUrl into downloadpathString + appName, resuming from the bytes already on
	 * disk. It returns the file untouched when its length equals the server's Content-Length, null
	 * after an I/O error, and the file otherwise. It blocks on the network, so it runs only on the
	 * worker threads that onClick starts.
	 */
	protected File downLoadFile(String httpUrl, String appName) {

		File downloadDir = new File(downloadpathString);
		if (!downloadDir.exists()) {
			downloadDir.mkdir();
		}

		// Mode 705 lets other users enter and list the directory, so the installer started by
		// openFile can reach the APK. The command runs without root (second argument false).
		String[] cmd0 = { "chmod 705 " + downloadDir.getPath() };
		ShellUtils.execCommand(cmd0, false, true);

		final File file = new File(downloadpathString + appName);
		// length() is 0 for a file that does not exist yet, so a first download requests bytes=0-.
		long nPos = file.length();
		Log.i("npos", String.valueOf(nPos));
		try {
			URL url = new URL(httpUrl);
			try {
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				long fileSize = getFileSize(httpUrl);
				// Example: 1000 bytes on disk and a Content-Length of 1000 skip the transfer. A
				// size of -1 or -2 from getFileSize never equals a file length, so in that case
				// the download always proceeds.
				if (nPos == fileSize) {
					conn.disconnect();
					String[] cmd = { "chmod 604 " + file.getPath() };
					ShellUtils.execCommand(cmd, false, true);
					return file;
				}
				// Asks the UI thread to show the start message, and only when a transfer actually
				// begins.
				Message showMsg = new Message();
				showMsg.what = 112;
				m_hThShowMsg.sendMessage(showMsg);
				// resume from the bytes already on disk
				conn.setRequestProperty("RANGE", "bytes=" + nPos + "-");
				InputStream input = conn.getInputStream();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					nPos = 0; // the server ignored the range and sends the whole file
				}
				RandomAccessFile oSavedFile = new RandomAccessFile(
						file.getPath(), "rw");
				// Example: with 300 bytes already saved, a 206 reply writes the remaining bytes
				// from offset 300. A 200 reply reset nPos above, so the whole body is written from
				// offset 0.
				oSavedFile.seek(nPos);
				int nRead = 0;
				byte[] b = new byte[1024];
				while ((nRead = input.read(b, 0, 1024)) > 0) {
					Log.i("nRead", String.valueOf(nRead));
					oSavedFile.write(b, 0, nRead);
				}

				conn.disconnect();
				oSavedFile.close();
				input.close();
			} catch (IOException e) {
				Log.i("kaishksef", "IOException");
				e.printStackTrace();
				return null; // an incomplete file is not handed to the installer
			}
		} catch (MalformedURLException e) {
			Log.i("kaishksef", "MalformedURLException");
			e.printStackTrace();
		}

		// Mode 604 makes the finished file readable by other users, as the installer launched by
		// openFile requires.
		String[] cmd = { "chmod 604 " + file.getPath() };
		ShellUtils.execCommand(cmd, false, true);
		return file;
	}

	/**
	 * Starts the system installer through an ACTION_VIEW intent with the package-archive MIME
	 * type. A null file, which downLoadFile returns after an I/O error, is ignored.
	 */
	protected void openFile(File file) {
		if (file == null) {
			return;
		}
		Log.e("OpenFile", file.getPath());
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Makes its own request to sURL and returns the Content-Length. It returns -2 for a status of
	 * 400 or above. It returns -1 when the header is missing or any exception occurs, including a
	 * length that does not fit in an int.
	 */
	public static long getFileSize(String sURL) {
		URL url;
		int nFileLength = -1;
		try {
			url = new URL(sURL);
			HttpURLConnection httpConnection = (HttpURLConnection) url
					.openConnection();
			httpConnection.setRequestProperty("User-Agent",
					"Internet Explorer");

			int responseCode = httpConnection.getResponseCode();
			if (responseCode >= 400) {
				System.err.println("Error Code : " + responseCode);
				return -2;
			}
			String sHeader;
			// Header keys are read from index 1 upward until the first null key. The first key
			// that equals Content-Length exactly supplies the length.
			for (int i = 1;; i++) {
				sHeader = httpConnection.getHeaderFieldKey(i);
				if (sHeader != null) {
					if (sHeader.equals("Content-Length")) {
						nFileLength = Integer.parseInt(httpConnection
								.getHeaderField(sHeader));
						break;
					}
				} else
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(nFileLength);
		return nFileLength;
	}

	/**
	 * Always shows the failure text: ADSafe could not start because the device is not rooted or is
	 * not supported.
	 */
	private void initMainUIState() {// 主界面各种状态
		String sShowRes = "ADSafe开启失败\r\n";
		sShowRes += "原因：设备没有ROOT或暂不支持";
		m_testResText.setText(sShowRes);

	}

	/**
	 * Menu opens MenuPopActivity. Back logs the hide event and moves the task to the background.
	 * Both cases still fall through to the default key handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			MobclickAgent.onEvent(mainActivity, "2203");
			Intent intent = new Intent(MainActivity.this, MenuPopActivity.class);
			startActivity(intent);
			break;

		case KeyEvent.KEYCODE_BACK:
			Map<String, String> evGro = new HashMap<String, String>();
			evGro.put("主界面隐藏", "1");
			MobclickAgent.onEvent(mainActivity, "1009", evGro);
			moveTaskToBack(false);
			break;

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns the installed versionName. If the package lookup fails, it shows an error message
	 * and returns an empty string.
	 */
	public String getVersion() {
		PackageManager manager = this.getPackageManager();
		String version = "";
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			showMsg("获取版本号失败");
		}
		return version;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * True only when an active network exists and reports both isConnected and state CONNECTED. A
	 * missing ConnectivityManager counts as offline.
	 */
	public boolean NetworkIsAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity
					.getActiveNetworkInfo();
			if ((info != null)
					&& (info.isConnected())
					&& (info.getState() == NetworkInfo.State.CONNECTED)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_btn:
			Intent intent = new Intent(MainActivity.this, MenuPopActivity.class);
			startActivity(intent);
			
			break;
		case R.id.btn_360:
			// Each tool button follows the same steps: refuse when offline, refuse while that
			// tool's own transfer runs, then set its busy flag and start a worker. The three tools
			// have separate flags, so different tools can download at the same time.
			if (!(NetworkIsAvailable(this))) {
				mainActivity.showMsg("下载失败，请检查网络连接");
				MobclickAgent.onEvent(mainActivity, "2019");
				return;
			}
			if (is_360RootDownloding) {
				mainActivity.showMsg("正在下载，请稍候...");
				return;
			}

			// The flag is set before the thread starts, so a second tap that arrives before the
			// worker runs already sees the transfer as busy.
			is_360RootDownloding = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					MainActivity.this
							.openFile(MainActivity
									.this
									.downLoadFile(
											"https://downloads.example/softfile/PermRoot.apk",
											"PermRoot.apk"));
					// Cleared after openFile returns, whether the download produced a file or
					// null.
					is_360RootDownloding = false;
				}
			}).start();
			break;

		case R.id.btn_baidu:
			if (!(NetworkIsAvailable(this))) {
				mainActivity.showMsg("下载失败，请检查网络连接");
				MobclickAgent.onEvent(mainActivity, "2019");
				return;
			}
			if (is_BaiduRootDownloading) {
				mainActivity.showMsg("正在下载，请稍候...");
				return;
			}
			is_BaiduRootDownloading = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					MainActivity.this
							.openFile(MainActivity
									.this
									.downLoadFile(
											"https://downloads.example/softfile/baiduyijianroot.apk",
											"baiduyijianroot.apk"));
					is_BaiduRootDownloading = false;
				}
			}).start();
			break;
		case R.id.btn_elves:
			if (!(NetworkIsAvailable(this))) {
				mainActivity.showMsg("下载失败，请检查网络连接");
				MobclickAgent.onEvent(mainActivity, "2019");
				return;
			}
			if (is_RootElvesDownloading) {
				mainActivity.showMsg("正在下载，请稍候...");
				return;
			}
			is_RootElvesDownloading = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					MainActivity.this
							.openFile(MainActivity
									.this
									.downLoadFile(
											"https://downloads.example/softfile/Rootjingling.apk",
											"Rootjingling.apk"));
					is_RootElvesDownloading = false;
				}
			}).start();
			break;
		}
	}
}
