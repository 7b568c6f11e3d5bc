/*
 * Error-level logging under the fixed "UpaySDK" tag or a caller-given tag.
 */
package cn.brisatix.upay.util;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "UpaySDK";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
