package com.fenvetix.mpos.sdk.util;

import android.util.Log;

public class MacBuilder {
	/**
	 * Fields are joined with no separators, in this fixed order; changing the order changes the
	 * MAC. A null argument adds the text "null".
	 */
	public static byte[] buildMacBytes(String all_money, String tradeType, String date, String time, String lockCode, String cardNumber, String seqNum) {
		byte[] macBytes = null;
		StringBuffer byteBuffer = new StringBuffer();
		byteBuffer.append(all_money);
		byteBuffer.append(tradeType);
		byteBuffer.append(date);
		byteBuffer.append(time);
		byteBuffer.append(lockCode);
		byteBuffer.append(cardNumber);
		byteBuffer.append(seqNum);
		macBytes = HexUtil.hexToBytes(PasswordUtil.calculateMac(byteBuffer.toString()));
		Log.e("macBytes", HexUtil.bytesToHex(macBytes, macBytes.length));
		return macBytes;
	}
}
