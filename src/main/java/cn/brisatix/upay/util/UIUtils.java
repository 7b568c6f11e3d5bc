/*
 * Static helpers for screen class and size, dp conversion, money formatting, connectivity and the
 * device fields added to backend requests.
 */
package cn.brisatix.upay.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class UIUtils {

	/**
	 * Both the large and the xlarge size classes count as a pad, since the test is >=.
	 */
	public static boolean isPad(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int dpToPx(int dp, Context context) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// plus 0.5 gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getWindowWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getWindowHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Cents to yuan with two decimals: 1234 gives "12.34", 5 gives "0.05".
	 */
	public static String centToString(long cent) {
		// valueOf with scale 2 moves the point two places without floating-point error: 1234
		// becomes 12.34, -5 becomes "-0.05"; toPlainString avoids exponent notation.
		return BigDecimal.valueOf(cent, 2).toPlainString();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which counts as not
		// connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Sent and signed with every backend request. Values go into the URL unencoded, so they hold
	 * no spaces.
	 */
	public static Map<String, String> getDeviceInfo() {
		Map<String, String> info = new HashMap<String, String>();
		// Build.DEVICE with each space turned into an underscore.
		info.put("device_info", Build.DEVICE.replace(' ', '_'));
		return info;
	}
}
