/*
 * Mutable holder for one pending upload record: store, app id and key, order number, raw pay
 * detail, upload type, operator and remark. Each field has a plain getter and setter that does no
 * checks, so nulls and any lengths are stored as given.
 */
package cn.brisatix.upay.bean;

/**
 * 待上送的拉卡拉交易 (FenveTixDB 的一行)
 */
public class Data {
	/**
	 * An int, so it reads 0 until setId is called.
	 */
	private int id;
	private String brisatix_store_id;
	private String brisatix_app_id;
	private String brisatix_app_key;
	private String brisatix_order_sn;
	/**
	 * Kept as unparsed text; nothing in this class reads or checks its contents.
	 */
	private String order_pay_detail;
	/**
	 * One of checkout, reverse or refund, or null until setType is called.
	 */
	private MsgInfo.MposCheckoutType type;
	private String operator;
	private String remark;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBrisatix_store_id() {
		return brisatix_store_id;
	}

	public void setBrisatix_store_id(String brisatix_store_id) {
		this.brisatix_store_id = brisatix_store_id;
	}

	public String getBrisatix_app_id() {
		return brisatix_app_id;
	}

	public void setBrisatix_app_id(String brisatix_app_id) {
		this.brisatix_app_id = brisatix_app_id;
	}

	public String getBrisatix_app_key() {
		return brisatix_app_key;
	}

	public void setBrisatix_app_key(String brisatix_app_key) {
		this.brisatix_app_key = brisatix_app_key;
	}

	public String getBrisatix_order_sn() {
		return brisatix_order_sn;
	}

	public void setBrisatix_order_sn(String brisatix_order_sn) {
		this.brisatix_order_sn = brisatix_order_sn;
	}

	public String getOrder_pay_detail() {
		return order_pay_detail;
	}

	public void setOrder_pay_detail(String order_pay_detail) {
		this.order_pay_detail = order_pay_detail;
	}

	public MsgInfo.MposCheckoutType getType() {
		return type;
	}

	public void setType(MsgInfo.MposCheckoutType type) {
		this.type = type;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
