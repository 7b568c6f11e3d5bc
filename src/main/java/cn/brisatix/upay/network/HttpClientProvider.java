package cn.brisatix.upay.network;

/**
 * CustomHttpClient under the other name that some callers use.
 */
public class HttpClientProvider extends CustomHttpClient {
}
