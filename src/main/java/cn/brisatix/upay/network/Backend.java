/*
 * Sends GET requests with query parameters to the payment server and turns each reply into an
 * HttpResult. httpGet builds the query string with makeURL, fetches the body through http_get
 * (which repeats _get on failure), then URI-decodes and parses it in responseToResult. Apart from
 * an empty url, which throws, any failure along the way ends as a null result rather than an
 * exception.
 */
package cn.brisatix.upay.network;

import android.net.Uri;

import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.util.GsonUtils;
import cn.brisatix.upay.util.LogUtil;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class Backend {

	public static final String TAG = Backend.class.getSimpleName();
	/**
	 * Total number of attempts http_get makes, counting the first, not retries after it.
	 */
	private static final int RETRY_TIME = 3;

	/**
	 * 发送 GET 请求并解析结果
	 * 
	 * @param url 不能为空
	 * @param params
	 * @return
	 */
	public static HttpResult httpGet(String url,
			Map<String, String> params) {

		if (url == null || url.length() == 0) {
			throw new IllegalArgumentException("url is not invalid");
		}
		// Logs the query string under a fixed label in place of the real base address.
		String tagText = makeURL("---payserver---", params); // debug log
		LogUtil.e(TAG, "---DEBUG_URL:-----\n" + "\t" + tagText + "\n");

		String url_map = makeURL(url, params);
		String response = http_get(url_map);
		return responseToResult(response);
	}

	private static String _get(String url) throws Exception {
		try {
			HttpClient client = CustomHttpClient.getHttpClient();
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			// A non-200 reply yields an empty string, which still goes on to parsing instead of
			// counting as a failure.
			String strResult = "";
			// 若状态码为200 ok
			if (response.getStatusLine().getStatusCode() == 200) {
				strResult = EntityUtils.toString(response.getEntity());
			}
			return strResult;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Calls _get up to RETRY_TIME times, sleeping one second between attempts; three failures in a
	 * row mean two sleeps and a null return.
	 */
	public static String http_get(String url) {
		String response = null;
		int times = 0;
		while (true) {
			try {
				response = _get(url);
				break;
			} catch (HttpException e) {
				times++;
				if (times < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
					}
				} else {
					e.printStackTrace();
					break;
				}
			} catch (IOException e) {
				times++;
				if (times < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
					}
				} else {
					e.printStackTrace();
					break;
				}
			} catch (Exception e) {
				times++;
				if (times < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						e.printStackTrace();
					}
				} else {
					e.printStackTrace();
					break;
				}
			}
		}
		return response;
	}

	/**
	 * Appends each entry as &name=value with values taken as they are, so callers must encode them
	 * first, then drops the & right after ?. With base u and {a=1}, u?&a=1 becomes u?a=1; a null
	 * map returns the base unchanged, and HashMap order decides parameter order.
	 */
	private static String makeURL(String p_url,
			Map<String, String> params) {
		if (params == null) {
			return p_url;
		} else {
			StringBuilder url = new StringBuilder(p_url);
			if (p_url.contains("?") == false) {
				url.append('?');
			}
			for (String name : params.keySet()) {
				url.append('&');
				url.append(name);
				url.append('=');
				url.append(String.valueOf(params.get(name)));
			}
			return url.toString().replace("?&", "?");
		}
	}

	private static HttpResult responseToResult(String response) {
		HttpResult result = null;
		if (response != null) {
			try {
				// The whole body is URI-decoded before JSON parsing; a null body or a parse error
				// gives a null result.
				String decoded = Uri.decode(response);

				result = GsonUtils.parseHttpResult(decoded);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
