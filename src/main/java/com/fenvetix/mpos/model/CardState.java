/*
 * Public mutable fields describing one card trade and the reader that runs it, shared across
 * threads. DeviceDeactivationThread and TradeWorkerThread write device, location and region values
 * here. ReceiptPrintThread reads tradeData, terminalModel and softwareVersion to build the
 * receipt. Every String starts as an empty string except settleDate, so checks for "nothing set"
 * differ between the two cases.
 */
package com.fenvetix.mpos.model;

import com.fenvetix.mpos.sdk.transaction.TransactionData;

/**
 * The card reader, the card and the trade in progress, held in AppState.cardState.
 */
public class CardState {
	public String amount = "";
	public String orderNo = "";
	public String extraInfo = "";
	public String cardMode = "";
	public String cardType = "";
	public String cardSeq = "";
	public String cardDateOut = "";
	public String track = "";
	public String pin = "";
	public String icData = "";
	public String icDataExtra = "";
	public String arpc = "";
	public String addData = "";
	public String tradeEigenvalue = "";
	public String posEntryMode = "";
	/**
	 * Unlike the other String fields this one starts null, so code reading it must check for null
	 * before calling methods on it.
	 */
	public String settleDate;
	public String paramVersion = "";
	public String managerPassword = "";
	public String title = "";
	public String tradeLabel = "";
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
	/**
	 * Each CardState gets its own TransactionData, and the receipt fields are read from it.
	 */
	public TransactionData tradeData = new TransactionData();
}
