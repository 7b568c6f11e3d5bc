package com.fenvetix.mpos.sdk.transaction;

/**
 * An older name of TransactionCallback, whose results take the older type names.
 */
public abstract class c extends TransactionCallback {
    public void onConsumeSuccess(b transData) {
    }

    @Override
    public void onConsumeSuccess(Trade transData) {
        onConsumeSuccess((b) transData);
    }
}
