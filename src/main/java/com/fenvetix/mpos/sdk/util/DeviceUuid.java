/*
 * Builds a 32-character hex device id from the telephony device id, the SIM serial and the Android
 * ID, all read through the static appContext.
 */
package com.fenvetix.mpos.sdk.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceUuid {
	
	/**
	 * Must be assigned before getDeviceUniqueId runs, because that method reads both services
	 * through it.
	 */
	public static Context appContext;
	/**
	 * 得到全局唯一UUID
	 */
	public static String getDeviceUniqueId() {
		TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

	    final String tmDevice, tmSerial, androidId;
	    // Prefixing "" turns a null result into the text "null", so the hashCode calls below
	    // always have a string to work on.
	    tmDevice = "" + tm.getDeviceId();
	    tmSerial = "" + tm.getSimSerialNumber();  
	    androidId = "" + Settings.Secure.getString(appContext.getContentResolver(), 
	                          Settings.Secure.ANDROID_ID);

	    // The Android ID hash fills the high 64 bits. The device id hash is shifted into the top
	    // 32 bits of the low half, and the SIM hash, masked as unsigned, fills the bottom 32 bits.
	    UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
	    return deviceUuid.toString().replace("-", "");
	}
}
