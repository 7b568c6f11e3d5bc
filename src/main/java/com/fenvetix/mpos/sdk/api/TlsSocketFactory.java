/*
 * Socket factory that lets Apache HttpClient open TLS connections through one lazily built
 * SSLContext, whose trust decisions are left to TlsTrustManager. Every socket it connects or
 * layers completes its handshake and is checked with PlatformHostnameVerifier before it is
 * returned, and it is closed with SSLPeerUnverifiedException when the host does not match.
 */
package com.fenvetix.mpos.sdk.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
class TlsSocketFactory implements LayeredSocketFactory, SocketFactory {

	private SSLContext sslContext = null;

	/**
	 * Any failure while getting or initialising the context is rethrown as IOException carrying
	 * only the message.
	 */
	private static SSLContext createTlsContext() throws IOException {
		SSLContext context;
		try {
			context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new TlsTrustManager(null) }, null);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
		return context;
	}

	/**
	 * Built on first use and then reused for every socket this instance creates.
	 */
	private SSLContext getSslContext() throws IOException {
		if (sslContext == null)
			sslContext = createTlsContext();
		return sslContext;
	}

	/**
	 * The handshake must finish before the check, because the verifier reads the peer from the
	 * session.
	 */
	private static void verifyHostname(SSLSocket socket, String host) throws IOException {
		socket.startHandshake();
		if (!new PlatformHostnameVerifier().verify(host, socket.getSession())) {
			socket.close();
			throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
		}
	}

	public TlsSocketFactory() {
	};

	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);
		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		if (socket == null) {
			socket = createSocket();
		}
		// A socket passed in must be an SSLSocket, such as one from createSocket(), or the cast
		// throws.
		SSLSocket sslSocket = (SSLSocket) socket;
		// Binds locally only when an address or a positive port is given; a negative port then
		// becomes 0, which lets the system choose the port.
		if ((localAddress != null) || (localPort > 0)) {
			if (localPort < 0)
				localPort = 0;
			sslSocket.bind(new InetSocketAddress(localAddress, localPort));
		}
		sslSocket.connect(remoteAddress, connTimeout);
		sslSocket.setSoTimeout(soTimeout);
		verifyHostname(sslSocket, host);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		SSLSocketFactory fac = getSslContext().getSocketFactory();
		return fac.createSocket();
	}

	@Override
	public boolean isSecure(Socket socket) {
		return true;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocketFactory ssf = getSslContext().getSocketFactory();
		Socket newSocket = ssf.createSocket(socket, host, port, autoClose);
		verifyHostname((SSLSocket) newSocket, host);
		return newSocket;
	}

	/**
	 * Every instance equals every other and all share one hash code, so any two instances are
	 * treated as the same factory.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj.getClass().equals(TlsSocketFactory.class))
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		return TlsSocketFactory.class.hashCode();
	}
}
