package com.syrarex;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.entity.ColumnHelper;
import com.entity.DatabaseHelper;
import com.entity.PInfo;
import com.extdata.Helper;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.util.ArrayList;
import java.util.List;

public class AppProcessService extends Service {

	private List<PInfo> internetAppInfos;

	private DatabaseHelper sqLiteHelper;

	/**
	 * Each run() rebuilds these three lists. They are shared by every runnable in this class;
	 * onStartCommand runs one ProcessTask at a time.
	 */
	private List<String[]> appInfos;

	private List<String> appPnameList;

	private List<String> storedPackageNames;

	private Thread processThread;

	public final static int MSGFOREGROUND = 0x0;

	private final static int MSGBACKGROUND = 0x1;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 获得所有已安装具有上网权限的App信息
		internetAppInfos = Helper.getInternetAppInfos(getApplicationContext());
		sqLiteHelper = DatabaseHelper.getInstance(getApplicationContext());
		// One ProcessTask thread at a time; onDestroy interrupts it, which ends it.
		if (processThread == null || !processThread.isAlive()) {
			processThread = new Thread(new ProcessTask());
			processThread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (processThread != null) {
			processThread.interrupt();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class ProcessTask implements Runnable {

		private String packageNameNew;

		@Override
		@SuppressLint("NewApi")
		public void run() {
			appPnameList = new ArrayList<>();
			storedPackageNames = new ArrayList<>();
			appInfos = sqLiteHelper.exeScalars(15, "select * from APPINFOS");
			for (int i = 0; i < internetAppInfos.size(); i++) {
				String pname = internetAppInfos.get(i).getPname();
				appPnameList.add(pname);
			}
			for (int i = 0; i < appInfos.size(); i++) {
				// Reads the package-name column of each APPINFOS row, so every row must reach that
				// column or this throws ArrayIndexOutOfBoundsException.
				storedPackageNames.add(appInfos.get(i)[ColumnHelper.APPINFOS_APPPACGENAME]);
			}
			Log.v("Myprocess", "子线程执行");
			// This loop ends only when the thread is interrupted (onDestroy).
			for (;;) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					return;
				}
				List<AndroidAppProcess> taskInfo = AndroidProcesses
						.getRunningForegroundApps(getApplicationContext());
				if (taskInfo != null && taskInfo.size() > 0) {
					for (AndroidAppProcess task : taskInfo) {
						try {
							// Each app adds 2 s, so one pass with 3 apps takes about 3 + 3 × 2 =
							// 9 s.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							return;
						}
						String packageName = task.getPackageName();
						Log.v("Myprocess", "监测到前台进程" + packageName);
						// This app's own package and a fixed set of messaging packages never start
						// a watch.
						if (packageName.equals("com.syrarex")
								|| packageName.equals("com.tencent.mobileqq")
								|| packageName.equals("com.tencent.mobileqqi")
								|| packageName.equals("com.tencent.qqlite")
								|| packageName.equals("com.tencent.minihd.qq")
								|| packageName.equals("com.tencent.eim")
								|| packageName.equals("com.tencent.qq.kddi")
								|| packageName.equals("com.tencent.mm")) {
							Log.v("Myprocess", "监测到qq与自己进程" + packageName);
							continue;
						}
						Log.v("Myprocess", "监测到需要前台进程" + packageName);
						// A package is watched only if it is in both lists: the
						// internet-permission apps and the package-name column of APPINFOS.
						if (appPnameList.contains(packageName)
								&& storedPackageNames.contains(packageName)) {
							Log.i("Myprocess", "前台进程" + packageName);

							sqLiteHelper.exeScalar(
									"select _id from APPINFOS where APPPACAGENAME=?",
									new String[]{packageName});
							SystemClock.sleep(2000);

							// Polls every 5 s, plus 2 s per app, until the foreground package
							// differs from packageName.
							for (;;) {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									return;
								}
								List<AndroidAppProcess> taskInfoNew = AndroidProcesses
										.getRunningForegroundApps(getApplicationContext());
								if (taskInfoNew != null
										&& taskInfoNew.size() > 0) {
									for (AndroidAppProcess taskNew : taskInfoNew) {
										try {
											Thread.sleep(2000);
										} catch (InterruptedException e) {
											return;
										}
										// packageNameNew is a field, so a pass that sees no apps
										// keeps the previous value. Before the first assignment it
										// is null, and equals(null) is false, so the loop exits.
										packageNameNew = taskNew.getPackageName();
										if (packageNameNew
												.equals("com.syrarex")
												|| packageNameNew
														.equals("com.tencent.mobileqq")
												|| packageNameNew
														.equals("com.tencent.mobileqqi")
												|| packageNameNew
														.equals("com.tencent.qqlite")
												|| packageNameNew
														.equals("com.tencent.minihd.qq")
												|| packageNameNew
														.equals("com.tencent.eim")
												|| packageNameNew
														.equals("com.tencent.qq.kddi")
												|| packageNameNew
														.equals("com.tencent.mm")) {
											continue;
										} else if (appPnameList
												.contains(packageName)
												&& storedPackageNames
														.contains(packageName)) {
											Log.i("Myprocess", "新的前台进程"
													+ packageNameNew + "旧的前台进程比较"
													+ packageName);
										}
									}
								}

								// 和旧的包名进行比较，不一样就退出
								if (!(packageName.equals(packageNameNew))) {
									break;
								}
							}
							Log.v("Myprocess", "不一致，跳出");
							// Leaves the task list, so the outer loop starts a fresh 3 s pass.
							break;
						} else {
							Log.v("Myprocess", "监测到不具有上网权限与系统的app了");
						}
					}
				}
			}
		}
	}

	/**
	 * Uses the running-process list instead of tasks. A secondary process is named with a ':'
	 * suffix after the package, so it never matches a plain package name in the lists.
	 */
	class processShow implements Runnable {

		private ApplicationInfo applicationInfo;

		@Override
		public void run() {
			appPnameList = new ArrayList<>();
			storedPackageNames = new ArrayList<>();
			appInfos = sqLiteHelper.exeScalars(15, "select * from APPINFOS");
			for (int i = 0; i < internetAppInfos.size(); i++) {
				String pname = internetAppInfos.get(i).getPname();
				appPnameList.add(pname);
			}
			for (int i = 0; i < appInfos.size(); i++) {
				storedPackageNames.add(appInfos.get(i)[ColumnHelper.APPINFOS_APPPACGENAME]);
			}
			for (;;) {
				try {
					Log.v("Myprocess", "子线程执行");
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				List<AndroidAppProcess> appProcesses = AndroidProcesses
						.getRunningAppProcesses();
				Log.v("Myprocess", "appProcesses长度" + appProcesses.size());
				for (AndroidAppProcess process : appProcesses) {
					if (process.name.equals("com.syrarex")) {
						Log.v("Myprocess", "监测到自己了");
						continue;
					}
					// 如果不具有上网权限，跳出
					else if (!appPnameList.contains(process.name)) {
						Log.v("Myprocess", "监测到不具有上午权限的app了");
						continue;
					} else if (!storedPackageNames.contains(process.name)) {
						Log.v("Myprocess", "监测到系统的app了");
						continue;
					} else if (process.name.startsWith("com.android")
							|| process.name.startsWith("com.miui")
							|| process.name.startsWith("com.xiaomi")) {
						continue;
					} else {
						try {
							// applicationInfo is a field. If the lookup fails, it keeps the value
							// from the previous process.
							applicationInfo = Helper
									.getApplicationInfoByPname(process.name,
											getApplicationContext());
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						// Only preinstalled system apps that have not been updated pass on. Other
						// apps and updated system apps are skipped.
						if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
								|| (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
							continue;
						}
					}
					boolean fore = process.foreground;
					Log.v("Myprocess", "前台进程前");
					if (fore) {
						Log.v("Myprocess", "前台进程" + process.name);
						boolean flag = true;
						Log.v("Myprocess", "开始监测是否退出");
						// Waits until some other process with a different name is reported as
						// foreground.
						while (flag) {
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Log.v("Myprocess", "即将退出前台" + process.name);
							List<AndroidAppProcess> appProcessesNew = AndroidProcesses
									.getRunningAppProcesses();
							Log.v("Myprocess", "appProcessesNew新的进程长度"
									+ appProcessesNew.size());
							for (AndroidAppProcess processNew : appProcessesNew) {
								Log.v("Myprocess", "第二次遍历" + processNew.name);
								if (process.name.equals("com.syrarex")) {
									continue;
								} else if (!appPnameList.contains(process.name)
										|| !storedPackageNames
												.contains(process.name)) {
									continue;
								} else if (process.name.startsWith("com.android")
										|| process.name.startsWith("com.miui")
										|| process.name.startsWith("com.xiaomi")) {
									continue;
								} else {
									// Uses the applicationInfo found for the outer process. No new
									// lookup is done here.
									if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
											|| (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
										continue;
									} else {
										if (processNew.foreground) {
											Log.v("Myprocess", "第三次遍历");
											if (processNew.name
													.equals(process.name)) {
												continue;
											}
											Log.v("Myprocess", "名称不一致"
													+ processNew.name);
											flag = false;
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	class processShowTop implements Runnable {

		@Override
		public void run() {
			appPnameList = new ArrayList<>();
			storedPackageNames = new ArrayList<>();
			appInfos = sqLiteHelper.exeScalars(15, "select * from APPINFOS");
			for (int i = 0; i < internetAppInfos.size(); i++) {
				String pname = internetAppInfos.get(i).getPname();
				appPnameList.add(pname);
			}
			for (int i = 0; i < appInfos.size(); i++) {
				storedPackageNames.add(appInfos.get(i)[ColumnHelper.APPINFOS_APPPACGENAME]);
			}
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			Log.v("Myprocess", "子线程执行");
			for (;;) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Assumes at least one running task. An empty list makes get(0) throw
				// IndexOutOfBoundsException.
				ActivityManager.RunningTaskInfo it = am.getRunningTasks(1).get(0);
				// 栈对应的包名
				String packageName = it.topActivity.getPackageName();
				if (packageName.equals("com.syrarex")
						|| packageName.equals("com.tencent.mobileqq")
						|| packageName.equals("com.tencent.mobileqqi")
						|| packageName.equals("com.tencent.qqlite")
						|| packageName.equals("com.tencent.minihd.qq")
						|| packageName.equals("com.tencent.eim")
						|| packageName.equals("com.tencent.qq.kddi")
						|| packageName.equals("com.tencent.mm")) {
					Log.v("Myprocess", "监测到" + packageName);
					continue;
				} else {
					Log.v("Myprocess", "监测到后" + packageName);
					if (appPnameList.contains(packageName)
							&& storedPackageNames.contains(packageName)) {
						Log.i("Myprocess", "前台进程" + packageName);

						// The _id query result is only written to the log.
						Log.i("Myprocess", "前台进程" + packageName
								+ sqLiteHelper.exeScalar(
										"select _id from APPINFOS where APPPACAGENAME=?",
										new String[]{packageName}));

						SystemClock.sleep(2000);
						// Checks the top package every 5 s and returns to the outer loop once it
						// changes.
						for (;;) {
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							ActivityManager.RunningTaskInfo itNew = am.getRunningTasks(1).get(0);

							// 栈对应的包名
							String packageNameNew = itNew.topActivity
									.getPackageName();
							Log.i("Myprocess", "新的前台进程" + packageNameNew
									+ "旧的前台进程比较" + packageName);
							// 和旧的包名进行比较，不一样就退出
							if (!(packageName.equals(packageNameNew))) {
								Log.v("Myprocess", "不一致，跳出");
								break;
							}
						}
					} else {
						Log.v("Myprocess", "监测到不具有上午权限与系统的app了");
						continue;
					}
				}
			}
		}
	}
}
