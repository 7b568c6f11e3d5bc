package com.fenvetix.mpos.sdk.transaction;

/**
 * The name the app gives PosTransactionManager. The one instance is a TransactionManager, so
 * getInstance here and on PosTransactionManager hand out the same manager.
 */
public class TransactionManager extends PosTransactionManager {
    TransactionManager() {
    }

    public static TransactionManager getInstance() {
        return (TransactionManager) PosTransactionManager.getInstance();
    }
}
