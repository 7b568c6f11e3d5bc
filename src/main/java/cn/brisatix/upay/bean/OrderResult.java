/*
 * Holds one order read from a JSON string and builds it in parse. parse first copies the flat
 * fields, then uses pay_way to pick where the QR code comes from. For "WEIXIN" it reads code_url
 * from the nested order_pay_detail object. For "ALIPAY" it unwraps order_pay_detail through
 * OrderPayDetail, Response and Alipay, each parsed from a string field of the one before. The two
 * image URLs are filled only on the "ALIPAY" path.
 */
package cn.brisatix.upay.bean;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单结果
 */
public class OrderResult {
	/**
	 * Stored as the JSON text of the nested value, and parse reads the same key again as an object
	 * or string for the QR code.
	 */
	private String order_pay_detail;
	private String order_detail;
	/**
	 * Stays 0 if parse fails before reaching the status key.
	 */
	private int status;
	/**
	 * Boxed Long, so it stays null rather than 0 when parse fails before total_fee.
	 */
	private Long total_fee;
	private String pay_way;
	private String order_sn;
	private String ctime;
	private String operator;
	private String brisatix_store_id;
	private String store_owner_order_sn;

	/**
	 * Set only on the "ALIPAY" path of parse, so it is null for every other pay_way.
	 */
	private String big_pic_url;
	/**
	 * For "WEIXIN" this is code_url from order_pay_detail; for "ALIPAY" it comes from the Alipay
	 * object; otherwise it stays null.
	 */
	private String qr_code;
	private String small_pic_url;

	public void setOrder_pay_detail(String order_pay_detail) {
		this.order_pay_detail = order_pay_detail;
	}

	public void setOrder_detail(String order_detail) {
		this.order_detail = order_detail;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTotal_fee(Long total_fee) {
		this.total_fee = total_fee;
	}

	public void setPay_way(String pay_way) {
		this.pay_way = pay_way;
	}

	public void setOrder_sn(String order_sn) {
		this.order_sn = order_sn;
	}

	public void setStore_owner_order_sn(String store_owner_order_sn) {
		this.store_owner_order_sn = store_owner_order_sn;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public void setBrisatix_store_id(String brisatix_store_id) {
		this.brisatix_store_id = brisatix_store_id;
	}

	public String getOrder_pay_detail() {
		return order_pay_detail;
	}

	public String getOrder_detail() {
		return order_detail;
	}

	public int getStatus() {
		return status;
	}

	public Long getTotal_fee() {
		return total_fee;
	}

	public String getPay_way() {
		return pay_way;
	}

	public String getOrder_sn() {
		return order_sn;
	}

	public String getStore_owner_order_sn() {
		return store_owner_order_sn;
	}

	public String getCtime() {
		return ctime;
	}

	public String getOperator() {
		return operator;
	}

	public String getBrisatix_store_id() {
		return brisatix_store_id;
	}

	public String getBig_pic_url() {
		return big_pic_url;
	}

	public void setBig_pic_url(String big_pic_url) {
		this.big_pic_url = big_pic_url;
	}

	public String getQr_code() {
		return qr_code;
	}

	public void setQr_code(String qr_code) {
		this.qr_code = qr_code;
	}

	public String getSmall_pic_url() {
		return small_pic_url;
	}

	public void setSmall_pic_url(String small_pic_url) {
		this.small_pic_url = small_pic_url;
	}

	/**
	 * Every key read with getString, getInt or getLong is required. A missing key or a wrong type
	 * throws JSONException, which is logged, and the object is still returned with only the fields
	 * set before that point. Callers get a non-null result even for bad input. For example, JSON
	 * lacking "operator" yields an order with order_sn and ctime set, but with operator,
	 * brisatix_store_id and qr_code still null.
	 */
	public static OrderResult parse(String result) {
		OrderResult orderResult = new OrderResult();
		try {
			JSONObject jsonResult = new JSONObject(result);
			orderResult.setOrder_pay_detail(jsonResult.getString("order_pay_detail"));
			orderResult.setOrder_detail(jsonResult.getString("order_detail"));
			orderResult.setStatus(jsonResult.getInt("status"));
			orderResult.setTotal_fee(jsonResult.getLong("total_fee"));
			orderResult.setPay_way(jsonResult.getString("pay_way"));
			orderResult.setOrder_sn(jsonResult.getString("order_sn"));
			orderResult.setCtime(jsonResult.getString("ctime"));
			orderResult.setOperator(jsonResult.getString("operator"));
			orderResult.setBrisatix_store_id(jsonResult.getString("brisatix_store_id"));
			//微信本地存储二维码字段到bean里面
			if ("WEIXIN".equals(orderResult.getPay_way())) {
				// Reads order_pay_detail as a nested JSON object, so here it must be an object in
				// the JSON. Otherwise JSONException ends the parse and qr_code stays null.
				orderResult.setQr_code(jsonResult.has("order_pay_detail") ? jsonResult.getJSONObject("order_pay_detail").getString("code_url") : "");
			}

			//支付宝网络图片URL
			if ("ALIPAY".equals(orderResult.getPay_way())) {
				// Re-parses the text stored from order_pay_detail. The chain stops at the first
				// null result, leaving qr_code and both URLs null.
				OrderPayDetail orderPayDetail = OrderPayDetail.parseStr(orderResult.getOrder_pay_detail());
				if (null != orderPayDetail) {
					Response response = Response.parseStr(orderPayDetail.getResponse());
					if (null != response) {
						Alipay alipay = Alipay.parseStr(response.getAlipay());
						if (alipay != null) {
							orderResult.setQr_code(alipay.getQr_code());
							orderResult.setSmall_pic_url(alipay.getSmall_pic_url());
							orderResult.setBig_pic_url(alipay.getBig_pic_url());
						}
					}
				}
			}

		} catch (JSONException e) {
			// Only JSONException is caught, and the message is logged under the tag "OrderResult".
			Log.e("OrderResult",e.getMessage() + "返回字符串不是标准JSON");
		}
		return orderResult;
	}

}
