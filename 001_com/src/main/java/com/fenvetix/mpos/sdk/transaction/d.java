package com.fenvetix.mpos.sdk.transaction;

/**
 * An older name of PosTransactionManager.
 */
public class d extends PosTransactionManager {
    d() {
    }

    public static d getInstance() {
        return (d) PosTransactionManager.getInstance();
    }
}
