/*
 * Provides one lazily built, process-wide Apache HttpClient whose sockets come from
 * TlsSocketFactory. For each connection httpclient asks the factory for a socket; connectSocket
 * binds and connects it with the given timeout, then createLayeredSocket wraps it in a platform
 * SSLSocket and finishes the handshake before returning. Because the handshake happens inside
 * connectSocket, certificate or host name failures surface there as IOException.
 */
package cn.brisatix.upay.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * One shared HttpClient for the backend requests. Android carries old org.apache.http.conn.ssl
 * classes that httpclient 4.5's own TLS factory can't use, so TLS goes through the platform's
 * default SSLSocketFactory (its trust store), which also checks the host name.
 */
public class CustomHttpClient {
	/**
	 * Built on the first getHttpClient call and reused afterwards; the synchronized getter keeps
	 * concurrent first calls from building two.
	 */
	private static HttpClient httpClient;

	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = HttpClients.custom().setSSLSocketFactory(new TlsSocketFactory()).build();
		}
		return httpClient;
	}

	static class TlsSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			// httpclient may pass in the socket it got from createSocket, or null, in which case a
			// fresh one is made.
			Socket sock = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			sock.connect(remoteAddress, connectTimeout);
			// The host name, not the resolved address, is handed on, so the certificate is checked
			// against the name the request used.
			return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			// autoClose true means closing the returned SSLSocket also closes the plain socket
			// under it.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target,
					port, true);
			SSLParameters params = ssl.getSSLParameters();
			// With "HTTPS" identification the handshake fails when the certificate does not match
			// target.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			ssl.startHandshake();
			return ssl;
		}
	}
}
