/*
 * Static helpers check whether external storage is mounted, measure its free bytes against a 10
 * MiB floor, and recursively delete files or directory trees. The public path constants sit under
 * the app-data root or the external storage root, and callers pass them to the delete methods. No
 * mutable state is shared; the external root is read once when the class loads.
 */
package com.utils;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class StorageUtils {

	/**
	 * 1024 * 1024 * 10 = 10,485,760 bytes; checkAvailableStorage returns true only at or above
	 * this.
	 */
	private static final long LOW_STORAGE_THRESHOLD = 1024 * 1024 * 10L;

	private static final String SDCARD_ROOT = "/data/data/";

	/**
	 * Evaluated once at class initialization, and the trailing slash means constants below whose
	 * suffix starts with "/" get a double slash.
	 */
	private static final String SDCARD = Environment.getExternalStorageDirectory().getPath() + "/";

	public static final String FILE_Jjw = "/data/data/com.ajian.kanjjzw/cache/";

	public static final String FILE_adwo = "/data/data/adwo/";

	public static final String FILE_UCBrowser = "/data/data/com.UCMobile/cache/httpCache/";

	public static final String FILE_Adview = "/data/data/Adview/ad/";

	public static final String FILE_youdao = "/data/data/com.youdao.dict/cache/";

	public static final String FILE_llk = "/data/data/cn.china.superfruitlink.trump/file/addata";

	public static final String FILE_mobiletv = "/data/data/ad/com.rumtel.mobiletv/";

	public static final String FILE_kandian = "/data/data/ad/com.kandian.vodapp/";

	public static final String FILE_Baiceng = "/data/data/com.cat.paravhrll_worldsa/shared_prefs/data.xml";

	public static final String FILE_Maoyan = "/data/data/com.sankuai.movie/shared_prefs/advert.xml";

	public static final String File_Blmt = "/data/data/com.icloudzone.DeathMoto2/ads_cache/";

	public static final String FILE_QIYIVideo = SDCARD + "QIYIVideo/image_boot_cache/";

	public static final String FILE_youku = SDCARD + "Android/data/com.youku.phone/cache/";

	public static final String FILE_tudou = SDCARD + "Android/data/com.tudou.android/cache/";

	public static final String FILE_BaoFengVideo = SDCARD + "baofeng/download/ad/";

	public static final String FILE_pptv = SDCARD + "/pptv/vast_ad/";

	public static final String FILE_MOMO = SDCARD + "/immomo/cache/";

	public static final String FILE_MOJI = SDCARD + "/moji/ugclmgCache/";

	public static final String FILE_souhu_online = SDCARD + "/Android/data/com.sohu.sohuvideo/files/OADCACHE/";

	public static final String FILE_souhu_loca = SDCARD + "/Android/data/com.sohu.sohuvideo/files/LOCALCACHE/";

	/**
	 * 判断SD卡是否已挂载
	 */
	public static boolean isSdCardWrittenable() {
		// A null state or any state other than mounted, such as read-only, yields false;
		// isSDCardPresent has no null check.
		String state = Environment.getExternalStorageState();
		if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	public static long getAvailableStorage() {
		try {
			File storageDir = Environment.getExternalStorageDirectory();
			if (storageDir != null) {
				String storageDirectory = storageDir.toString();
				StatFs stat = new StatFs(storageDirectory);
				// The first factor is widened to long, so the product is long and large volumes do not
				// overflow int; 3,000,000 blocks of 4096 bytes gives 12,288,000,000 bytes.
				return (long) stat.getAvailableBlocks() * stat.getBlockSize();

			}
		} catch (RuntimeException ex) {
		}
		// Reached when the directory is null or StatFs throws, so 0 means unknown as well as full,
		// and checkAvailableStorage then reports false.
		return 0;
	}

	public static boolean checkAvailableStorage() {
		if (getAvailableStorage() >= LOW_STORAGE_THRESHOLD) {
			return true;
		}
		return false;
	}

	public static boolean isSDCardPresent() {
		return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Deletes depth first and returns true only if every descendant and the item itself were
	 * removed; a null or missing file, or any exception, gives false.
	 */
	public static boolean delete(File file) {
		boolean flag = false;
		try {
			if (file != null && file.exists()) {
				flag = true;

				if (file.isDirectory()) {
					boolean allDirFileDeleted = true;
					// A null listing from listFiles makes the loop throw, and the catch below
					// turns that into false.
					File[] files = file.listFiles();
					for (File item : files) {
						// The non-short-circuit &= means every child is still attempted after one
						// fails.
						allDirFileDeleted &= delete(item);
					}
					// Children go first because File.delete cannot remove a non-empty directory.
					flag = file.delete() & allDirFileDeleted;
				}

				if (file.isFile()) {
					flag = flag & file.delete();
				}

				if (flag) {
					Log.d("syrarex", "delete sucess");

				}

				else {
					Log.d("syrarex", "delete failed path = " + file.getPath());
				}

				return flag;

			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		return false;
	}

	/**
	 * Children whose names contain a dot are left in place.
	 */
	public static boolean delete(String pathname) {
		// Starting at true makes a plain file's result just its own delete; a missing path returns
		// false.
		boolean flag = true;
		try {
			File file = new File(pathname);

			if (file.exists()) {

				if (file.isDirectory()) {
					boolean allDirFileDeleted = true;
					File[] files = file.listFiles();
					for (File item : files) {
						// A kept child such as "a.png" leaves the directory non-empty, so its
						// delete fails and the result is false; dotless subdirectories go through
						// delete(File), which removes everything inside.
						if (!item.getName().contains(".")) {
							allDirFileDeleted &= delete(item);
						}
					}
					flag = file.delete() & allDirFileDeleted;
				}

				if (file.isFile()) {
					flag = flag & file.delete();
				}

			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}

		return flag;
	}
}
