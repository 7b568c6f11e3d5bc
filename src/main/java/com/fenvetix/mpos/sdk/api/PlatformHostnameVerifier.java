/*
 * Hostname verifier that passes each check to the platform's default HttpsURLConnection verifier;
 * TlsSocketFactory runs it after every handshake.
 */
package com.fenvetix.mpos.sdk.api;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class PlatformHostnameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String host, SSLSession session) {
		// 使用系统默认的主机名校验
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
	}
}
