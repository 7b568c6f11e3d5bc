/*
 * Holds the development-environment endpoint addresses that NetworkManager passes to Backend. All
 * of them share one base path and differ only in the operation suffix.
 */
package cn.brisatix.upay.network;

public class Env {

	// ------------------------------------开发环境-----------------------------------
	public static final String SERVER_URL = "https://api.dev.payment.example/Upay/";
	public static final String URL_REVOKE = "https://api.dev.payment.example/Upay/refundOrder";
	public static final String URL_CHECK = "https://api.dev.payment.example/Upay/login";

	public static final String URL_UP_TO_SERVER_PAY = "https://api.dev.payment.example/Upay/fenvetixPay";
	/**
	 * Shared by the reverse and refund report paths, which the server tells apart by an extra type
	 * parameter.
	 */
	public static final String URL_UP_TO_SERVER_REVOKE = "https://api.dev.payment.example/Upay/fenvetixRefund";

	public static final String URL_FENVETIX_HAND_SHAKE = "https://api.dev.payment.example/Upay/fenvetixHandShake";

	public static final String URL_ALIPAY = "https://api.dev.payment.example/Upay/alipay";
	public static final String URL_ALIPAY_REVOKE = "https://api.dev.payment.example/Upay/alipayRefund";

	public static final String URL_WECHAT_PAY = "https://api.dev.payment.example/Upay/weixinMircoPay";
	public static final String URL_WECHAT_REVOKE = "https://api.dev.payment.example/Upay/weixinRefund";

	/**
	 * Both order-query calls use this address, whatever the payment channel.
	 */
	public static final String URL_ALIPAY_QUERY = "https://api.dev.payment.example/Upay/queryOrder";

	/**
	 * Offline QR code requests, one endpoint for each channel.
	 */
	public static final String URL_ALIPAY_QRCODE = "https://api.dev.payment.example/Upay/alipayQrCodeOffline";
	public static final String URL_WECHAT_QRCODE = "https://api.dev.payment.example/Upay/weixinQrCodeOffline";

}
