/*
 * Public string fields for one trade and for app update details; none has a default, so each
 * starts null.
 */
package com.fenvetix.mpos.model;

public class TradeRecord {
	public String cardNo;
	public String amount;
	public String txnType;
	public String txnDate; // 交易日期
	public String txnTime; // 交易时间
	public String status; // 交易状态
	public String appVersion;
	public String updateFlag;
	public String downloadUrl;
}
