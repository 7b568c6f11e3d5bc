package cn.brisatix.upay.mobile;

public enum ScanType {
	WECHAT,/* 微信被扫 */
	ALIPAY,/* 支付宝被扫 */
}
