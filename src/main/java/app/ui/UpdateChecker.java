/*
 * Starts an update check on a background thread and holds shared state for it: a flag that lets
 * silent checks be skipped once set, and a Handler bound to the main looper for posting work to
 * the UI thread.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class UpdateChecker {
	public static void startUpdateCheck(Activity activity, boolean silent) {
		// A silent request is skipped once updateChecked is set; a non-silent one always runs.
		if (silent && updateChecked) {
			return;
		}
		Thread thread = new Thread(new BackgroundRunnable(activity, silent, 2));
		// A daemon thread never keeps the process alive on its own.
		thread.setDaemon(true);
		thread.start();
	}

	public static String getVersionName(Activity activity) {
		String str;
		try {
			str = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			str = null;
		}
		// Falls back to "?" when the package lookup fails or gives no version name.
		return str == null ? "?" : str;
	}

	public static boolean updateChecked = false;

	public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
