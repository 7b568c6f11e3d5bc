/*
 * Runs device deactivation for PosTransactionManager on a background thread. It reads the reader's
 * version data into AppState, then asks ActivationApi to reverse the activation using the contact
 * phone, merchant name and outlet name held on the owner. The outcome goes to the owner's callback
 * as a state change or an error. Every path, success, refusal or exception, leaves the owner's
 * state at STATE_IDLE.
 */
package com.fenvetix.mpos.sdk.transaction;

import com.dralero.device.DeviceVersionInfo;
import com.dralero.mpos.bluetooth.BluetoothManager;
import com.fenvetix.mpos.error.MposException;
import com.fenvetix.mpos.sdk.api.ActivationApi;
import com.fenvetix.mpos.sdk.util.AppState;

class DeviceDeactivationThread extends Thread {
    DeviceDeactivationThread(PosTransactionManager owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            DeviceVersionInfo info = PosTransactionManager.device.getVersionInfo();
            // The version fields are stored before the network call, so they stay in AppState even
            // when the call fails.
            AppState.cardState.manufacturerId = new StringBuilder(String.valueOf(info.getManufacturerId())).toString();
            AppState.cardState.productId = new String(info.getProductId());
            AppState.cardState.softwareVersion = info.getSoftwareVersion();
            AppState.cardState.serialNumber = info.getSerialNumber();
            AppState.hardwareVersion = info.getHardwareVersion();
            if(ActivationApi.reverseActivate(this.owner.deactiveContactPhone, this.owner.deactiveMerchantName, this.owner.deactiveOutletName)) {
                this.owner.callback.stateChange(PosTransactionManager.STATE_DEACTIVE_SUCCESS);
            } else {
                this.owner.callback.onError(PosTransactionManager.ERROR_DEACTIVE_FAIL, "设备反激活失败！");
            }

            this.owner.state = PosTransactionManager.STATE_IDLE;
            BluetoothManager.getInstance().stop();
        } catch (Exception e) {
            // authValid is cleared on any failure, including a failure while reading the device,
            // before the error is routed.
            this.owner.authValid = false;
            this.owner.state = PosTransactionManager.STATE_IDLE;
            e.printStackTrace();
            if(e instanceof MposException) {
                // Only an MposException with AppState.errorCode equal to 2 and error code U00010
                // takes the special branch. That branch drops authorized, clears merchantSession
                // and reports ERROR_AUTH_FAIL. Every other MposException passes its own code and
                // message through unchanged.
                if(AppState.errorCode == 2) {
                    if("U00010".equals(((MposException)e).getErrorCode())) {
                        this.owner.authorized = false;
                        AppState.merchantSession.clear();
                        this.owner.callback.onError(PosTransactionManager.ERROR_AUTH_FAIL, "认证超时，请重新认证!");
                    } else {
                        this.owner.callback.onError(((MposException)e).getErrorCode(), ((MposException)e).getErrorMessage());
                    }
                } else {
                    this.owner.callback.onError(((MposException)e).getErrorCode(), ((MposException)e).getErrorMessage());
                }
            } else {
                // An exception of any other type is reported with ERROR_DEACTIVE_FAIL, the same
                // code as a refused deactivation.
                this.owner.callback.onError(PosTransactionManager.ERROR_DEACTIVE_FAIL, "设备反激活失败！");
            }
        }

    }

    /**
     * Set once in the constructor. run reads the deactivation inputs from it when the thread runs,
     * not when the thread is created.
     */
    final PosTransactionManager owner;
}
