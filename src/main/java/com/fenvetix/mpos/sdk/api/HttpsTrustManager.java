package com.fenvetix.mpos.sdk.api;

import javax.net.ssl.X509TrustManager;

/**
 * The trust managers HttpUtil keeps; TlsTrustManager is the one in use.
 */
interface HttpsTrustManager extends X509TrustManager {
}
