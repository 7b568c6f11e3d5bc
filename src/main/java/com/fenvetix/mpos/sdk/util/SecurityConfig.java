package com.fenvetix.mpos.sdk.util;

public class SecurityConfig {
	/**
	 * true: the card reader link uses an authenticated (secure) RFCOMM socket.
	 */
	public static boolean isSecurityInf() {
		return true;
	}
}
