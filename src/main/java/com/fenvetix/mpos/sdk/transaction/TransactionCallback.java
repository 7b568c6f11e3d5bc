/*
 * Base callback for the transaction manager with an empty body for every event, so a subclass
 * overrides only the events it needs. The worker threads in this package call these methods from
 * their own run methods, so the calls arrive off the main thread.
 */
package com.fenvetix.mpos.sdk.transaction;

import com.dralero.mpos.bluetooth.BluetoothDeviceInfo;

import java.util.Map;

public abstract class TransactionCallback {
    public TransactionCallback() {
    }

    public void onDeviceDiscovered(BluetoothDeviceInfo device) {
    }

    public void onActiveResult(Map<String, String> content) {
    }

    public void stateChange(int state) {
    }

    public void onConsumeSuccess(Trade transData) {
    }

    public void onBalanceInquirySuccess(String phiscAcc, String phiscAmount, String transTime, String termSn) {
    }

    public void onError(String errorCode, String errorMsg) {
    }
}
