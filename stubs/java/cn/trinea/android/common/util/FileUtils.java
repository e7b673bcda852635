// Stand-in for the trinea common-utils file helper (cn.trinea.android.common.util.FileUtils): real file work
// with java.io. Members as the app calls them.
package cn.trinea.android.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtils {

	/** Whether path names an existing plain file. */
	public static boolean isFileExist(String filePath) {
		if (filePath == null || filePath.trim().length() == 0) {
			return false;
		}
		File file = new File(filePath);
		return file.exists() && file.isFile();
	}

	/** Deletes the file, or the folder with all it holds; true when nothing is left at path. */
	public static boolean deleteFile(String path) {
		if (path == null || path.trim().length() == 0) {
			return true;
		}
		return delete(new File(path));
	}

	private static boolean delete(File file) {
		if (!file.exists()) {
			return true;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		}
		return file.delete();
	}

	/** Writes content to the file (making its folders), appending or replacing; false on empty content or error. */
	public static boolean writeFile(String filePath, String content, boolean append) {
		if (filePath == null || content == null || content.length() == 0) {
			return false;
		}
		File file = new File(filePath);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			return false;
		}
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
			writer.write(content);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** The file's lines joined by "\r\n", or null when it is not a readable file. */
	public static StringBuilder readFile(String filePath, String charsetName) {
		File file = new File(filePath);
		if (!file.isFile()) {
			return null;
		}
		StringBuilder content = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));
			String line;
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				if (!first) {
					content.append("\r\n");
				}
				content.append(line);
				first = false;
			}
			return content;
		} catch (IOException e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
