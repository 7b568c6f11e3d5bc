/*
 * Returns the telephony device identifier that the system TelephonyManager reports for the given
 * context.
 */
package com.fenvetix.mpos.sdk.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceIdHelper {
	public static String getDeviceId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}
}
