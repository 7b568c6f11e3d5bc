package com.fenvetix.mpos.sdk.transaction;

/**
 * The name the app gives TransactionData: the trade that onConsumeSuccess hands over.
 */
public class Trade extends TransactionData {
}
