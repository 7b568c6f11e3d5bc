package cn.brisatix.upay.util;

import java.math.BigInteger;
import java.security.MessageDigest;

public class StringUtil {

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes, 32 chars.
	 */
	public static String md5(String text) {
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			BigInteger i = new BigInteger(1, m.digest(text.getBytes("UTF-8")));
			return String.format("%032x", i);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * True for a non-empty text of digits only.
	 */
	public static boolean isNumeric(String text) {
		return text != null && text.matches("[0-9]+");
	}
}
