package cn.brisatix.upay.util;

import com.fenvetix.mpos.sdk.util.PasswordUtil;

public class StringUtil {

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes, 32 chars.
	 */
	public static String md5(String text) {
		return PasswordUtil.encode(text).toLowerCase();
	}

	/**
	 * True for a non-empty text of digits only.
	 */
	public static boolean isNumeric(String text) {
		return text != null && text.matches("[0-9]+");
	}
}
