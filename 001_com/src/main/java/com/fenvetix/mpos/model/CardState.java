package com.fenvetix.mpos.model;

import com.fenvetix.mpos.sdk.transaction.TransactionData;

/**
 * The card reader, the card and the trade in progress, held in AppState.cardState.
 */
public class CardState {
	public String amount = "";
	public String orderNo = "";
	public String orderId = "";
	public String extraInfo = "";
	public String cardMode = "";
	public String cardType = "";
	public String cardSeq = "";
	public String cardDateOut = "";
	public String track = "";
	public String track2 = "";
	public String pin = "";
	public String pinBlock = "";
	public String icData = "";
	public String icDataExtra = "";
	public String arpc = "";
	public String addData = "";
	public String tradeEigenvalue = "";
	public String responseCode = "";
	public String posEntryMode = "";
	public String settleDate;
	public String paramVersion = "";
	public String managerPassword = "";
	public String title = "";
	public String tradeLabel = "";
	public String ksnId = "";
	public String serialNumber = "";
	public String softwareVersion = "";
	public String manufacturerId = "";
	public String productId = "";
	public String factoryCode = "";
	public String modelName = "";
	public String terminalModel = "";
	public String deviceAddress = "";
	public String outletName = "";
	public String outletAddress = "";
	public String contactPhone = "";
	public String regionCode = "";
	public String latitude = "";
	public String longitude = "";
	public TransactionData tradeData = new TransactionData();
	public TransactionData transInfo = new TransactionData();
	public TransactionData transaction = new TransactionData();
	public TransactionData transactionData = new TransactionData();
}
