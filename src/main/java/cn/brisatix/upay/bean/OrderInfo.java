/*
 * Wraps the order_sn from a handshake reply. parseHttpResultData checks the code first and only
 * then parses the data text as JSON.
 */
package cn.brisatix.upay.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉卡拉握手返回的订单信息
 */
public class OrderInfo {
	private String order_sn;

	public String getOrder_sn() {
		return order_sn;
	}

	public void setOrder_sn(String order_sn) {
		this.order_sn = order_sn;
	}

	/**
	 * Returns null unless the code is 10000 and the data holds an order_sn.
	 */
	public static OrderInfo parseHttpResultData(HttpResult result) {
		if (null == result || result.getCode() != 10000) {
			return null;
		}
		try {
			OrderInfo info = new OrderInfo();
			info.setOrder_sn(new JSONObject(result.getData()).getString("order_sn"));
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
