/*
 * Mutable set of merchant, terminal and trade numbering fields; the constructor sets every field
 * to an empty string except serialNo, which starts at 00000001.
 */
package com.fenvetix.mpos.model;

public class TransactionData {
	public String merchantId; // 商户编号
	public String merchantName; // 商户名称
	public String terminalSn;//终端机身号
	public String serialNo; // 交易流水号
	public String batchNo; // 交易批次号
	public String billNo; // 终端流水号
	public String remark;
	public String authCode;
	public String arpc;
	public String userId;
	public String sessionId;
	public String sessionLabel;
	public String terminalId;
	public String merchantRole;

	public TransactionData() {
		merchantId = "";
		merchantName = "";
		terminalSn = "";
		serialNo = "00000001";
		batchNo = "";
		billNo = "";
		authCode = "";
		arpc = "";
		remark = "";
		userId = "";
		sessionId = "";
		sessionLabel = "";
		terminalId = "";
		merchantRole = "";
	}

	/**
	 * clear blanks only the merchant, terminal, serial, batch, bill, authCode and arpc fields,
	 * leaving remark and the user and session fields as they are; serialNo becomes empty, not
	 * 00000001.
	 */
	public void clear() {
		this.merchantId = "";
		this.merchantName = "";
		this.terminalSn = "";
		this.serialNo = "";
		this.batchNo = "";
		this.billNo = "";
		this.authCode = "";
		this.arpc = "";
	}
}
