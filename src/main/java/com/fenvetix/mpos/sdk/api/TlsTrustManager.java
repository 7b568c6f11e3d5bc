/*
 * Wraps the platform X509 trust manager built from a given key store. It forwards all three trust
 * checks to that manager unchanged, so what this class accepts is exactly what that key store
 * allows.
 */
package com.fenvetix.mpos.sdk.api;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the given key store trusts; null means the platform's default trust store.
 */
class TlsTrustManager implements HttpsTrustManager {
	private X509TrustManager standardTrustManager;

	TlsTrustManager(KeyStore keyStore) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		// Takes the first manager the factory returns and casts it. If the first entry is not an
		// X509TrustManager, the constructor throws ClassCastException; if the array is empty, it
		// throws an index exception.
		standardTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		standardTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		standardTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return standardTrustManager.getAcceptedIssuers();
	}
}
