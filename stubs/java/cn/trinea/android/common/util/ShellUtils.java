// Stand-in for the trinea common-utils shell helper (cn.trinea.android.common.util.ShellUtils): runs the commands
// for real through "sh", or "su" when root is asked for, and returns the exit code and output.
// Members as the app calls them.
package cn.trinea.android.common.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShellUtils {

	public static class CommandResult {
		public int result;
		public String successMsg;
		public String errorMsg;

		public CommandResult(int result, String successMsg, String errorMsg) {
			this.result = result;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}
	}

	/** Whether a command can be run as root. */
	public static boolean checkRootPermission() {
		return execCommand("echo root", true, false).result == 0;
	}

	public static CommandResult execCommand(String command, boolean isRoot) {
		return execCommand(new String[] { command }, isRoot, true);
	}

	public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
		return execCommand(new String[] { command }, isRoot, isNeedResultMsg);
	}

	public static CommandResult execCommand(String[] commands, boolean isRoot, boolean isNeedResultMsg) {
		if (commands == null || commands.length == 0) {
			return new CommandResult(-1, null, null);
		}
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final ByteArrayOutputStream err = new ByteArrayOutputStream();
			// drain both streams while the shell runs, so a chatty command cannot block
			Thread outReader = drain(process.getInputStream(), out);
			Thread errReader = drain(process.getErrorStream(), err);
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			try {
				for (String command : commands) {
					if (command == null) {
						continue;
					}
					os.write(command.getBytes("UTF-8"));
					os.writeBytes("\n");
					os.flush();
				}
				os.writeBytes("exit\n");
				os.flush();
			} catch (IOException e) {
				// the shell ended early (e.g. su refused): its exit code tells
			} finally {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			int result = process.waitFor();
			outReader.join();
			errReader.join();
			if (!isNeedResultMsg) {
				return new CommandResult(result, null, null);
			}
			return new CommandResult(result, out.toString("UTF-8").trim(), err.toString("UTF-8").trim());
		} catch (IOException e) {
			return new CommandResult(-1, null, e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new CommandResult(-1, null, e.getMessage());
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}

	private static Thread drain(final InputStream in, final ByteArrayOutputStream to) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[4096];
				int n;
				try {
					while ((n = in.read(buf)) != -1) {
						synchronized (to) {
							to.write(buf, 0, n);
						}
					}
				} catch (IOException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}
}
