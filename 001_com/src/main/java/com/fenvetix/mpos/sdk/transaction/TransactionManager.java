package com.fenvetix.mpos.sdk.transaction;

/**
 * The name the app gives PosTransactionManager. The one instance is a TransactionManager, so
 * every name hands out the same manager.
 */
public class TransactionManager extends d {
    TransactionManager() {
    }

    public static TransactionManager getInstance() {
        return (TransactionManager) PosTransactionManager.getInstance();
    }
}
