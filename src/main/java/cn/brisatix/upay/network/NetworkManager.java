/*
 * Builds the signed request for each payment-server operation and hands it to Backend.httpGet.
 * Every method fills a fresh HashMap, calls getSign, which also merges device info into that same
 * map, and then stores the signature under sign. Free-text fields are signed in raw form and only
 * afterwards replaced by URI-encoded copies, so the signature covers unencoded values while the
 * request carries encoded ones. Results come back as HttpResult, or null when the request or
 * parsing fails.
 */
package cn.brisatix.upay.network;

import android.net.Uri;

import cn.brisatix.upay.bean.Data;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.util.GsonUtils;
import cn.brisatix.upay.util.StringUtil;
import cn.brisatix.upay.util.UIUtils;

import com.fenvetix.mpos.sdk.transaction.Trade;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络管理类
 */
public class NetworkManager {
	private static final String TAG = NetworkManager.class.getSimpleName();

	/**
	 * 生成签名
	 * 
	 * @param params
	 * @param brisatix_app_key
	 * @return
	 */
	private static String getSign(Map<String, String> params, String brisatix_app_key) {
		// Merges device info into the caller's map, so those entries are both signed and sent with
		// the request; a device key equal to an existing one overwrites it.
		params.putAll(UIUtils.getDeviceInfo());
		ArrayList<String> postKeyList = new ArrayList<String>(params.keySet());
		// Keys are sorted so the signed text does not depend on HashMap iteration order.
		Collections.sort(postKeyList);

		StringBuilder sb = new StringBuilder();
		for (String key : postKeyList) {
			sb.append(key);
			sb.append("=");
			// A null value is appended as the text null.
			sb.append(params.get(key));
			sb.append("&");
		}

		// Signed text ends with the key, e.g. {b=2, a=1} with key K gives a=1&b=2&key=K.
		sb.append("key=");
		sb.append(brisatix_app_key);

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII values hash according to
			// it.
			byte[] data = sb.toString().getBytes();
			digest.update(data, 0, data.length);
			BigInteger hash = new BigInteger(1, digest.digest());
			// The digest is read as a positive BigInteger, printed as 32 zero-padded hex digits
			// and upper-cased, so leading zero bytes of the digest are kept.
			return String.format("%032x", hash).toUpperCase();
		} catch (Exception e) {
			// A failed MD5 lookup surfaces as an unchecked exception instead of a null result.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 根据appid 查询权限
	 * 
	 * @param brisatix_store_id
	 * @param brisatix_app_id
	 * @param brisatix_app_key
	 * @return
	 */
	public static HttpResult checkPermissions(String brisatix_store_id, String brisatix_app_id, String brisatix_app_key) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("brisatix_store_id", brisatix_store_id);
		params.put("brisatix_app_id", brisatix_app_id);
		// sign is computed before it is added, so it never covers itself; every method here keeps
		// this order.
		params.put("sign", getSign(params, brisatix_app_key));

		return Backend.httpGet(Env.URL_CHECK, params);
	}

	/**
	 * 从服务端获取兰卡拉握手信息
	 * 
	 * @param brisatix_store_id
	 * @param brisatix_app_id
	 * @param brisatix_app_key
	 * @param store_own_order_id
	 * @return
	 */
	public static HttpResult genFenvetixOrderInfo(String brisatix_store_id, String brisatix_app_id, String brisatix_app_key,
			String store_own_order_id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("brisatix_store_id", brisatix_store_id);
		params.put("brisatix_app_id", brisatix_app_id);
		params.put("store_own_order_id", store_own_order_id);
		params.put("sign", getSign(params, brisatix_app_key));

		return Backend.httpGet(Env.URL_FENVETIX_HAND_SHAKE, params);
	}

	/**
	 * 把交易结果 发送到 服务端
	 * 
	 * @param type
	 * @param store
	 * @param brisatix_order_sn
	 * @param trade
	 * @param operator
	 * @param remark
	 */
	public static HttpResult putResultToServer(MsgInfo.MposCheckoutType type, Store store, String brisatix_order_sn,
			Trade trade, String operator, String remark) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("brisatix_store_id", store.getBrisatix_store_id());
		params.put("brisatix_app_id", store.getBrisatix_appid());
		params.put("brisatix_order_sn", brisatix_order_sn);
		params.put("operator", operator);
		params.put("remark", remark);
		String url;
		// Reverse and refund both go to the revoke endpoint; reverse adds type=reverse before
		// signing, so that field is covered by the signature. Any other type goes to the pay
		// endpoint.
		switch (type) {
		case reverse:
			url = Env.URL_UP_TO_SERVER_REVOKE;
			params.put("type", "reverse");
			break;
		case refund:
			url = Env.URL_UP_TO_SERVER_REVOKE;
			break;
		default:
			url = Env.URL_UP_TO_SERVER_PAY;
			break;
		}

		// The trade is serialized to JSON and signed in raw form; it is serialized again and
		// encoded only after signing.
		params.put("order_pay_detail", GsonUtils.toJson(trade));

		// The signing key comes from Store.genSign applied to the store, not from an app key
		// argument.
		String sign = getSign(params, Store.genSign(store));
		params.put("sign", sign);
		// Overwrites the signed raw values with encoded ones; encoding before signing would change
		// the signed text.
		params.put("order_pay_detail", Uri.encode(GsonUtils.toJson(trade)));

		params.put("operator", Uri.encode(operator));
		params.put("remark", Uri.encode(remark));

		return Backend.httpGet(url, params);
	}

	/**
	 * 同步 结果
	 */
	public static HttpResult syncToServer(Data data) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("brisatix_store_id", data.getBrisatix_store_id());
		params.put("brisatix_app_id", data.getBrisatix_app_id());
		params.put("brisatix_order_sn", data.getBrisatix_order_sn());

		// Here order_pay_detail is already a string held by data, not a Trade to serialize.
		params.put("order_pay_detail", data.getOrder_pay_detail());
		params.put("operator", data.getOperator());
		params.put("remark", data.getRemark());

		String url;
		// Same endpoint choice as putResultToServer: reverse and refund share the revoke endpoint,
		// reverse adding type before signing.
		switch (data.getType()) {
		case reverse:
			url = Env.URL_UP_TO_SERVER_REVOKE;
			params.put("type", "reverse");
			break;
		case refund:
			url = Env.URL_UP_TO_SERVER_REVOKE;
			break;
		default:
			url = Env.URL_UP_TO_SERVER_PAY;
			break;
		}

		// The signing key is StringUtil.md5 of store id, app id and app key concatenated in that
		// order.
		String sign = getSign(params,
				StringUtil.md5(data.getBrisatix_store_id() + data.getBrisatix_app_id() + data.getBrisatix_app_key()));

		params.put("sign", sign);

		// Encoded copies replace the signed raw values only after the signature is fixed.
		params.put("order_pay_detail", Uri.encode(data.getOrder_pay_detail()));
		params.put("operator", Uri.encode(data.getOperator()));
		params.put("remark", Uri.encode(data.getRemark()));

		return Backend.httpGet(url, params);
	}

	/**
	 * 支付宝支付
	 * 
	 * @param brisatix_store_id
	 *            店铺id
	 * @param brisatix_app_id
	 *            父账号
	 * @param brisatix_app_key
	 * @param total_fee
	 *            金额
	 * @param dynamic_id
	 *            条码
	 * @param subject
	 *            商品名称
	 * @param store_own_order_id
	 *            订单号
	 * @param operator
	 *            收银员
	 * @param remark
	 *            备注
	 * @return
	 */
	public static HttpResult alipay(String brisatix_store_id, String brisatix_app_id, String brisatix_app_key, long total_fee,
			String dynamic_id, String subject, String store_own_order_id, String operator, String remark) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("brisatix_store_id", brisatix_store_id);
		params.put("brisatix_app_id", brisatix_app_id);
		// The amount goes as its decimal string, e.g. 1250 becomes "1250".
		params.put("total_fee", "" + total_fee);
		params.put("dynamic_id", dynamic_id);
		params.put("subject", subject);
		params.put("store_own_order_id", store_own_order_id);
		params.put("operator", operator);
		params.put("remark", remark);

		// 签名
		String sign = getSign(params, brisatix_app_key);
		params.put("sign", sign);

		// Only subject, operator and remark are encoded afterwards; barcode, amount and order id
		// are sent as signed.
		params.put("subject", Uri.encode(subject));
		params.put("operator", Uri.encode(operator));
		params.put("remark", Uri.encode(remark));

		return Backend.httpGet(Env.URL_ALIPAY, params);
	}

	/**
	 * 微信支付
	 * 
	 * @param brisatix_store_id
	 * @param brisatix_app_id
	 * @param brisatix_app_key
	 * @param total_fee
	 * @param dynamic_id
	 * @param subject
	 * @param store_own_order_id
	 * @param operator
	 * @param remark
	 * @return
	 */
	public static HttpResult weChatPay(String brisatix_store_id, String brisatix_app_id, String brisatix_app_key, long total_fee,
			String dynamic_id, String subject, String store_own_order_id, String operator, String remark) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("brisatix_store_id", brisatix_store_id);
		params.put("brisatix_app_id", brisatix_app_id);
		params.put("total_fee", "" + total_fee);
		params.put("dynamic_id", dynamic_id);
		params.put("subject", subject);
		// detail repeats subject and is signed and later encoded the same way.
		params.put("detail", subject); // 详细描述
		params.put("store_own_order_id", store_own_order_id);
		params.put("operator", operator);
		params.put("remark", remark);

		// 签名
		String sign = getSign(params, brisatix_app_key);
		params.put("sign", sign);

		params.put("subject", Uri.encode(subject));
		params.put("detail", Uri.encode(subject));
		params.put("operator", Uri.encode(operator));
		params.put("remark", Uri.encode(remark));

		return Backend.httpGet(Env.URL_WECHAT_PAY, params);
	}

	public static HttpResult queryOrder(String brisatix_store_id, String brisatix_app_id, String brisatix_app_key,
			String brisatix_order_sn) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("brisatix_store_id", brisatix_store_id);
		params.put("brisatix_app_id", brisatix_app_id);
		params.put("brisatix_order_sn", brisatix_order_sn);
		// Only identifiers are sent, so nothing needs encoding after signing.
		params.put("sign", getSign(params, brisatix_app_key));

		return Backend.httpGet(Env.URL_ALIPAY_QUERY, params);
	}

	
	/**
	 * Same as queryOrder and sent to the same endpoint, with store_owner_order_sn added to both
	 * the signed text and the request.
	 */
	public static HttpResult queryOrderById(String brisatix_store_id, String brisatix_app_id, String brisatix_app_key,
			String brisatix_order_sn,String store_owner_order_sn) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("brisatix_store_id", brisatix_store_id);
		params.put("brisatix_app_id", brisatix_app_id);
		params.put("brisatix_order_sn", brisatix_order_sn);
		params.put("store_owner_order_sn", store_owner_order_sn);
		params.put("sign", getSign(params, brisatix_app_key));

		return Backend.httpGet(Env.URL_ALIPAY_QUERY, params);
	}
	
	/**
	 * 支付宝撤销
	 * 
	 * @param brisatix_store_id
	 * @param brisatix_app_id
	 * @param brisatix_app_key
	 * @param brisatix_order_sn
	 * @param fee
	 * @return
	 */
	public static HttpResult alipayRevoke(String brisatix_store_id, String brisatix_app_id, String brisatix_app_key,
			String brisatix_order_sn, long fee) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("brisatix_store_id", brisatix_store_id);
		params.put("brisatix_app_id", brisatix_app_id);
		params.put("brisatix_order_sn", brisatix_order_sn); // 对应的商户订单号
		// No field here is URI-encoded, so every value goes into the URL as signed.
		params.put("refund_fee", "" + fee); // 退款金额

		// 签名
		String sign = getSign(params, brisatix_app_key);
		params.put("sign", sign);

		return Backend.httpGet(Env.URL_ALIPAY_REVOKE, params);
	}

	/**
	 * 微信撤销
	 * 
	 * @param brisatix_store_id
	 * @param brisatix_app_id
	 * @param brisatix_app_key
	 * @param brisatix_order_sn
	 * @param fee
	 * @return
	 */
	public static HttpResult weChatRevoke(String brisatix_store_id, String brisatix_app_id, String brisatix_app_key,
			String brisatix_order_sn, long fee) {
		// Builds the same fields and signature as alipayRevoke; only the endpoint differs.
		Map<String, String> params = new HashMap<String, String>();
		params.put("brisatix_store_id", brisatix_store_id);
		params.put("brisatix_app_id", brisatix_app_id);
		params.put("brisatix_order_sn", brisatix_order_sn);
		params.put("refund_fee", "" + fee);

		// 签名
		String sign = getSign(params, brisatix_app_key);
		params.put("sign", sign);

		return Backend.httpGet(Env.URL_WECHAT_REVOKE, params);
	}

	/**
	 * 获取支付宝二维码
	 * 
	 * @param brisatix_store_id
	 * @param brisatix_app_id
	 * @param brisatix_app_key
	 * @param store_own_order_id
	 * @param total_fee
	 * @param subject
	 * @param notify_url
	 * @return
	 */
	public static HttpResult getAlipayQrCode(String brisatix_store_id, String brisatix_app_id, String brisatix_app_key,
			String store_own_order_id, long total_fee, String subject, String notify_url) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("brisatix_store_id", brisatix_store_id);
		params.put("brisatix_app_id", brisatix_app_id);
		params.put("store_own_order_id", store_own_order_id);
		params.put("total_fee", "" + total_fee);
		params.put("subject", subject);
		// notify_url is signed and sent without encoding; only subject is encoded after signing.
		params.put("notify_url", notify_url);

		// 签名
		String sign = getSign(params, brisatix_app_key);
		params.put("sign", sign);

		params.put("subject", Uri.encode(subject));

		return Backend.httpGet(Env.URL_ALIPAY_QRCODE, params);
	}

	/**
	 * 获取微信二维码
	 * 
	 * @param brisatix_store_id
	 * @param brisatix_app_id
	 * @param brisatix_app_key
	 * @param store_own_order_id
	 * @param total_fee
	 * @param subject
	 * @param notify_url
	 * @return
	 */
	public static HttpResult getWeChatQrCode(String brisatix_store_id, String brisatix_app_id, String brisatix_app_key,
			String store_own_order_id, long total_fee, String subject, String notify_url) {
		// Same fields and signing steps as getAlipayQrCode, sent to the WeChat QR endpoint
		// instead.
		Map<String, String> params = new HashMap<String, String>();
		params.put("brisatix_store_id", brisatix_store_id);
		params.put("brisatix_app_id", brisatix_app_id);
		params.put("store_own_order_id", store_own_order_id);
		params.put("total_fee", "" + total_fee);
		params.put("subject", subject); // 商品名称
		params.put("notify_url", notify_url); // 异步回调地址

		// 签名
		String sign = getSign(params, brisatix_app_key);
		params.put("sign", sign);

		params.put("subject", Uri.encode(subject));
		return Backend.httpGet(Env.URL_WECHAT_QRCODE, params);
	}

}
