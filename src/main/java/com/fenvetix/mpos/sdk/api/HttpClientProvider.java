/*
 * Builds one Apache HttpClient lazily and hands the same instance to every caller. Plain HTTP goes
 * to port 80 through the platform socket factory, and HTTPS goes to port 443 through
 * TlsSocketFactory. Both schemes share one thread-safe connection manager.
 */
package com.fenvetix.mpos.sdk.api;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * The one HttpClient every request shares. HTTPS goes through TlsSocketFactory, which checks the
 * server certificate and host name.
 */
@SuppressWarnings("deprecation")
public class HttpClientProvider {
	/**
	 * Null until the first getHttpClient call, and read or written only inside that synchronized
	 * method.
	 */
	private static HttpClient httpClient;

	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", new TlsSocketFactory(), 443));
			// ThreadSafeClientConnManager lets several threads send requests through this single
			// client at the same time.
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		}
		return httpClient;
	}
}
