package cn.brisatix.upay;

/**
 * The no-UI payment task handles only UPAY_ALIPAY and UPAY_WEIXIN. UPAY_FENVETIX falls to its
 * default branch and sends no request.
 */
public enum PayMethod{
	UPAY_ALIPAY,//支付宝
	UPAY_FENVETIX,//拉卡拉
	UPAY_WEIXIN,//微信
}
