package cn.brisatix.upay.network;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * One shared HttpClient for the backend requests. It takes the JVM's trust store and proxy
 * settings (javax.net.ssl.*, http.*).
 */
public class CustomHttpClient {
	private static HttpClient httpClient;

	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = HttpClients.createSystem();
		}
		return httpClient;
	}
}
