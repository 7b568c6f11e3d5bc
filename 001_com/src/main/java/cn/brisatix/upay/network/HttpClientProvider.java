package cn.brisatix.upay.network;

/**
 * The 001 name of CustomHttpClient.
 */
public class HttpClientProvider extends CustomHttpClient {
}
