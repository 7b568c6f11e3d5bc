package com.fenvetix.mpos.sdk.transaction;

/**
 * An older name of TransactionData.
 */
public class b extends TransactionData {
}
