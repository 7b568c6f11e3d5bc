package com.fenvetix.mpos.sdk.util;

import java.security.MessageDigest;

public class PasswordUtil {
	/**
	 * MD5 of the UTF-8 text, as 32 uppercase hex digits.
	 */
	public static String encode(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return HexUtil.bytesToHex(digest, 0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The MAC of the text: the first 8 bytes of its MD5, as 16 hex digits.
	 */
	public static String calculateMac(String text) {
		return encode(text).substring(0, 16);
	}
}
