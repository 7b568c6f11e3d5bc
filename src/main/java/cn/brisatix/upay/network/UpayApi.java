/*
 * Builds GET requests to the payment server for login checks, Alipay and WeChat payments, order
 * queries, the Fenvetix handshake and result sync, and Alipay and WeChat refunds. The blocking
 * calls (checkPermissions, alipay, weChatPay, queryOrder, queryOrderById) go through http_get.
 * They return a parsed HttpResult, or null when http_get yields null or parsing throws, and they
 * hold the calling thread while they wait. The other calls add a Volley JsonObjectRequest to one
 * shared queue and return at once. Each of those calls reports to the caller's Handler through its
 * listener pair, with what 200 for a parsed reply and what 400 for an error text. Every URL is
 * assembled by buildUrl.
 */
package cn.brisatix.upay.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.Store;

import cn.brisatix.upay.util.JsonUtil;
import cn.brisatix.upay.util.Md5Util;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 *@描述 数据请求封装
 */
public class UpayApi {

	public static final String TAG = UpayApi.class.getSimpleName();

	/**
	 * Created on first use by getRequestQueue from the application context, so the queue keeps no
	 * Activity alive; every asynchronous call here shares it.
	 */
	private static RequestQueue requestQueue;

	/** The one queue of the calls below, started at the first of them. */
	private static synchronized RequestQueue getRequestQueue(Context ctx) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
		}
		return requestQueue;
	}

	/**
	 * Makes up to three attempts of executeGet, sleeping one second after the first and second
	 * failures. Trace: a failure moves retryTime to 1 and the thread sleeps, the next moves it to
	 * 2 and sleeps, and the third moves it to 3, prints the trace, ends the loop and returns null.
	 * A non-200 status throws nothing, so it returns an empty string after one attempt with no
	 * retry. An interrupted sleep is swallowed and the next attempt still runs.
	 */
	public static String http_get(String url) {
		int retryTime = 0;   
		do {   
			try {   
				return executeGet(url);   
			} catch (HttpException e) {   
				retryTime++;   
				if (retryTime < 3) {   
					// 休眠1秒重试   
					try {   
						Thread.sleep(1000);   
					} catch (InterruptedException e1) { }   
				} else {   
					// 仍然失败则打印异常   
					e.printStackTrace();   
				}    
			} catch (IOException e) {
				retryTime++;   
				if (retryTime < 3) {   
					// 休眠1秒重试   
					try {   
						Thread.sleep(1000);   
					} catch (InterruptedException e1) { }   
				} else {   
					// 仍然失败则打印异常   
					e.printStackTrace();
				}    
			} catch (Exception e) {   
				retryTime++;   
				if (retryTime < 3) {
					// 休眠1秒重试   
					try {
						Thread.sleep(1000);
						// Skips the stack trace print below; continue still tests the while
						// condition, so the attempt count is kept.
						continue;
					} catch (InterruptedException e1) { }
				}
				// 仍然失败或休眠被中断则打印异常
				e.printStackTrace(); 
			}   
		} while (retryTime < 3);    
		return null;   
	}

	/**
	 * Runs one GET through the HttpClientProvider client and reads the body only for status 200;
	 * any other status gives an empty string. Exceptions are rethrown as they are, so http_get
	 * counts them as failed attempts.
	 */
	private static String executeGet(String url) throws Exception {
		try {
			HttpResponse httpResponse = HttpClientProvider.getHttpClient().execute(new HttpGet(url));
			String resultStr = "";
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				resultStr = EntityUtils.toString(httpResponse.getEntity());
			}
			return resultStr;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 获取当前应用的使用权限
	 * @param brisatix_store_id 正式用户Id
	 * @param brisatix_appid 被授权终端id
	 * @param sign md5加密校验
	 * @return httpResult
	 */
	public static HttpResult checkPermissions(String brisatix_store_id, String brisatix_appid, String sign) {
		HttpResult result = null;
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("brisatix_store_id", brisatix_store_id);
		parameters.put("brisatix_app_id", brisatix_appid);
		// Unlike most calls here, sign is sent as given rather than hashed with Md5Util, so the
		// caller must pass the finished signature.
		parameters.put("sign", sign);
		String resultStr = http_get(buildUrl("http://api.payments.example/pay/login", parameters));
		if (resultStr != null) {
			try {
				// The body is URL-decoded before JSON parsing; a parse failure is only printed and
				// leaves result null.
				result = JsonUtil.parseHttpResult(Uri.decode(resultStr.toString()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 生成拉卡拉支付参数串
	 * @param ctx 上下文对象
	 * @param brisatix_store_id 正式商户id
	 * @param brisatix_appid 被授权用户id
	 * @param sign 应用密钥, 用于生成md5签名
	 * @param  store_own_order_id 自定义订单id
	 * @param handler 结果句柄
	 */
	public static void genFenvetixOrderInfo(Context ctx, String brisatix_store_id, String brisatix_appid, String sign, String store_own_order_id, Handler handler) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("brisatix_store_id", brisatix_store_id);
		parameters.put("brisatix_app_id", brisatix_appid);
		// The signature is the MD5 of store id, app id and key joined with no separator; for
		// example ids "S1" and "A2" with key "k" hash the string "S1A2k".
		parameters.put("sign", Md5Util.md5(brisatix_store_id + brisatix_appid + sign));
		parameters.put("store_own_order_id", store_own_order_id);
		String url = buildUrl("http://api.payments.example/pay/fenvetixHandShake", parameters);
		// The handshake listeners later post what 200 with an HttpResult or what 400 with a
		// message to handler.
		getRequestQueue(ctx).add(new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null,
				new FenvetixHandshakeResultListener(handler), new FenvetixHandshakeErrorListener(handler)));
	}


	/**
	 * 向服务器同步拉卡拉交易结果
	 * @param ctx 上下文对象
	 * @param checkout true 为收款, false 为退款
	 * @param store 授权用户
	 * @param order_sn 订单号
	 * @param tradeInfo 同步订单内容
	 * @param handler 处理返回内容
	 */
	public static void putResultToServer(Context ctx, boolean checkout, Store store, String order_sn, com.fenvetix.mpos.sdk.transaction.Trade tradeInfo, Handler handler) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("brisatix_store_id", store.getBrisatix_store_id());
		parameters.put("brisatix_app_id", store.getBrisatix_appid());
		parameters.put("brisatix_order_sn", order_sn);
		// Signed by Store.genSign instead of the local MD5 formula used by the other calls.
		parameters.put("sign", Store.genSign(store));
		// The trade is serialized to JSON and URL-encoded, because buildUrl appends values without
		// encoding them.
		parameters.put("order_pay_detail", Uri.encode(JsonUtil.toJson(tradeInfo)));
		// checkout picks the endpoint: true sends to fenvetixPay, false to fenvetixRefund; both
		// replies go to the same pay listeners.
		String url = buildUrl(checkout ? "https://api.payments.example/pay/fenvetixPay" : "https://api.payments.example/pay/fenvetixRefund", parameters);
		getRequestQueue(ctx).add(new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null,
				new FenvetixPayResultListener(handler), new FenvetixPayErrorListener(handler)));
	}

	/**
	 * 发起支付宝支付
	 * @param brisatix_store_id 正式商户id
	 * @param brisatix_appid 被授权用户id
	 * @param sign 应用密钥, 用于生成md5签名
	 * @param total_fee 交易总金额
	 * @param dynamic_id 条码
	 * @param subject 商品描述
	 * @param store_own_order_id 自定义订单id
	 * @return httpResult
	 */
	public static HttpResult alipay(String brisatix_store_id, String brisatix_appid, String sign, long total_fee, String dynamic_id, String subject, String store_own_order_id) {
		HttpResult result = null;
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("brisatix_store_id", brisatix_store_id);
		parameters.put("brisatix_app_id", brisatix_appid);
		parameters.put("sign", Md5Util.md5(brisatix_store_id + brisatix_appid + sign));
		// total_fee is sent as the decimal text of the long exactly as passed; no unit conversion
		// happens here.
		parameters.put("total_fee", String.valueOf(total_fee));
		parameters.put("dynamic_id", dynamic_id);
		// subject is free text, so it is encoded; the ids and the barcode are appended as they
		// are.
		parameters.put("subject", Uri.encode(subject));
		parameters.put("store_own_order_id", store_own_order_id);
		String resultStr = http_get(buildUrl("http://api.payments.example/pay/alipay", parameters));
		if (resultStr != null) {
			try {
				result = JsonUtil.parseHttpResult(Uri.decode(resultStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 发起微信支付
	 * @param brisatix_store_id 正式商户id
	 * @param brisatix_appid 被授权用户id
	 * @param sign 应用密钥, 用于生成md5签名
	 * @param total_fee 交易总金额
	 * @param dynamic_id 条码
	 * @param subject 商品描述
	 * @param store_own_order_id 自定义订单id
	 * @return httpResult
	 */
	public static HttpResult weChatPay(String brisatix_store_id, String brisatix_appid, String sign, long total_fee, String dynamic_id, String subject, String store_own_order_id) {
		HttpResult result = null;
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("brisatix_store_id", brisatix_store_id);
		parameters.put("brisatix_app_id", brisatix_appid);
		parameters.put("sign", Md5Util.md5(brisatix_store_id + brisatix_appid + sign));
		parameters.put("total_fee", String.valueOf(total_fee));
		parameters.put("dynamic_id", dynamic_id);
		parameters.put("subject", Uri.encode(subject));
		// detail repeats the encoded subject, and operator and device_info are sent empty, which
		// gives "operator=" in the query.
		parameters.put("detail", Uri.encode(subject));
		parameters.put("operator", "");
		parameters.put("device_info", "");
		parameters.put("store_own_order_id", store_own_order_id);
		String resultStr = http_get(buildUrl("http://api.payments.example/pay/weixinMircoPay", parameters));
		if (resultStr != null) {
			try {
				result = JsonUtil.parseHttpResult(Uri.decode(resultStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 查询交易结果
	 * @param brisatix_store_id 正式商户id
	 * @param brisatix_appid 被授权用户id
	 * @param sign 应用密钥, 用于生成md5签名
	 * @param order_sn 订单号
	 * @return httpResult
	 */
	public static HttpResult queryOrder(String brisatix_store_id, String brisatix_appid, String sign, String order_sn) {
		HttpResult result = null;
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("brisatix_store_id", brisatix_store_id);
		parameters.put("brisatix_app_id", brisatix_appid);
		parameters.put("sign", Md5Util.md5(brisatix_store_id + brisatix_appid + sign));
		parameters.put("brisatix_order_sn", order_sn);
		// Same endpoint as queryOrderById, but this call hashes the key and sends no
		// store_owner_order_sn.
		String resultStr = http_get(buildUrl("http://api.payments.example/pay/queryOrder", parameters));
		if (resultStr != null) {
			try {
				result = JsonUtil.parseHttpResult(Uri.decode(resultStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 查询交易结果
	 * @param brisatix_store_id 正式商户id
	 * @param brisatix_appid 被授权用户id
	 * @param sign md5加密校验
	 * @param order_sn 订单号
	 * @param order_id 用户自定义订单id
	 * @return httpResult
	 */
	public static HttpResult queryOrderById(String brisatix_store_id, String brisatix_appid, String sign, String order_sn, String order_id) {
		HttpResult result = null;
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("brisatix_store_id", brisatix_store_id);
		parameters.put("brisatix_app_id", brisatix_appid);
		// sign is passed through unhashed, as in checkPermissions.
		parameters.put("sign", sign);
		parameters.put("brisatix_order_sn", order_sn);
		// A null order_id becomes the text "null" in the URL, because buildUrl appends values
		// through StringBuilder.
		parameters.put("store_owner_order_sn", order_id);
		String resultStr = http_get(buildUrl("http://api.payments.example/pay/queryOrder", parameters));
		if (resultStr != null) {
			try {
				result = JsonUtil.parseHttpResult(Uri.decode(resultStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 撤消支付宝交易
	 * @param ctx 上下文对象
	 * @param brisatix_store_id 正式商户id
	 * @param brisatix_appid 被授权商户id
	 * @param sign 应用密钥, 用于生成md5签名
	 * @param order_sn 订单号
	 * @param handler 返回处理
	 */
	public static void alipayRevoke(Context ctx, String brisatix_store_id, String brisatix_appid, String sign, String order_sn, Handler handler) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("brisatix_store_id", brisatix_store_id);
		parameters.put("brisatix_app_id", brisatix_appid);
		parameters.put("sign", Md5Util.md5(brisatix_store_id + brisatix_appid + sign));
		parameters.put("brisatix_order_sn", order_sn);
		String url = buildUrl("http://api.payments.example/pay/alipayRefund", parameters);
		// The revoke listeners decode and parse the reply themselves, then post what 200 with the
		// parsed result or what 400 with the error text.
		getRequestQueue(ctx).add(new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null,
				new AlipayRevokeResultListener(handler), new AlipayRevokeErrorListener(handler)));
	}

	/**
	 * 微信撤消
	 * @param ctx 上下文对象
	 * @param brisatix_store_id 正式商户id
	 * @param brisatix_appid 被授权商户id
	 * @param sign 应用密钥, 用于生成md5签名
	 * @param order_sn 订单号
	 * @param fee 撤消总金额
	 * @param handler 返回处理
	 */
	public static void weChatRevoke(Context ctx, String brisatix_store_id, String brisatix_appid, String sign, String order_sn, long fee, Handler handler) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("brisatix_store_id", brisatix_store_id);
		parameters.put("brisatix_app_id", brisatix_appid);
		parameters.put("sign", Md5Util.md5(brisatix_store_id + brisatix_appid + sign));
		parameters.put("brisatix_order_sn", order_sn);
		// refund_fee is the decimal text of fee as passed, sent alongside the order number.
		parameters.put("refund_fee", String.valueOf(fee));
		String url = buildUrl("http://api.payments.example/pay/weixinRefund", parameters);
		getRequestQueue(ctx).add(new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null,
				new WeChatRevokeResultListener(handler), new WeChatRevokeErrorListener(handler)));
	}	

	/**
	 * Appends each entry as &key=value and then turns the leading "?&" into "?". For example, a
	 * base ending in /queryOrder with {a=1, b=2} first becomes /queryOrder?&a=1&b=2 and then
	 * /queryOrder?a=1&b=2, while a base that already holds "?" keeps its query and gains &a=1. The
	 * order of the entries follows HashMap iteration and is not fixed, and values are not encoded
	 * here.
	 */
	private static String buildUrl(String url, Map<String, String> parameters) {
		// With no map the base URL is returned unchanged; an empty map instead leaves a trailing
		// "?".
		if (parameters == null) {
			return url;
		}
		StringBuilder result = new StringBuilder(512);
		result.append(url);
		if (!url.contains("?")) {
			result.append('?');
		}
		for (String key : parameters.keySet()) {
			result.append('&');
			result.append(key);
			result.append('=');
			result.append(parameters.get(key));
		}
		return result.toString().replace("?&", "?");
	}

}
