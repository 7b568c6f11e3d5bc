package cn.brisatix.upay.bean;

/**
 * The names are sent and stored as text (intent extras, FenveTixDB), so they stay lowercase.
 */
public class MsgInfo {

	/** 业务类别 */
	public enum Category {
		checkout, revoke, query
	}

	/** 拉卡拉交易上送类型 */
	public enum MposCheckoutType {
		checkout, reverse, refund
	}
}
