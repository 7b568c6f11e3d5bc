/*
 * Joins seven request fields in a fixed order, passes the text to PasswordUtil.calculateMac,
 * decodes the returned hex into bytes and logs them.
 */
package com.fenvetix.mpos.sdk.util;

import android.util.Log;

public class MacBuilder {
	public static byte[] buildMacBytes(String requestCode, String serialNo, String terminalId, String termSn, String merchantId, String operatorNo, String currency) {
		byte[] macBytes = null;
		// The order of the appends defines the MAC input, so reordering them or leaving one out
		// produces different bytes.
		StringBuffer macInput = new StringBuffer();
		macInput.append(requestCode);
		macInput.append(serialNo);
		macInput.append(terminalId);
		macInput.append(termSn);
		macInput.append(merchantId);
		macInput.append(operatorNo);
		macInput.append(currency);
		macBytes = HexUtil.hexToBytes(PasswordUtil.calculateMac(macInput.toString()));
		Log.e("macBytes", HexUtil.bytesToHex(macBytes, macBytes.length));
		return macBytes;
	}
}
