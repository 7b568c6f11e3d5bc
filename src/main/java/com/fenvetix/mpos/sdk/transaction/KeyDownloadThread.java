/*
 * Completes activation: it sends the outlet name, device address and hardware version saved by
 * DeviceInfoThread to ActivationApi.activate, loads the three returned keys into the device, and
 * has the owner refresh keys and AIDs. A non-zero transType leaves the owner active and authValid;
 * a zero transType reports activation, returns to idle and stops Bluetooth. Failures clear
 * authValid and are reported the same way as in DeviceInfoThread.
 */
package com.fenvetix.mpos.sdk.transaction;

import com.dralero.mpos.bluetooth.BluetoothManager;
import com.dralero.mpos.util.HexUtil;
import com.fenvetix.mpos.error.MposException;
import com.fenvetix.mpos.sdk.api.ActivationApi;
import com.fenvetix.mpos.sdk.util.AppState;

import org.json.JSONObject;

class KeyDownloadThread extends Thread {
    KeyDownloadThread(PosTransactionManager owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            JSONObject response = ActivationApi.activate(AppState.cardState.outletName, AppState.cardState.deviceAddress, AppState.hardwareVersion);
            String pinKey = response.getString("mpospik");
            String macKey = response.getString("mposmak");
            String trackKey = response.getString("mpostdk");
            // Each key string is split into its first 32 hex digits and the remainder
            byte[] trackKeyHead = HexUtil.hexToBytes(trackKey.substring(0, 32));
            byte[] trackKeyTail = HexUtil.hexToBytes(trackKey.substring(32, trackKey.length()));
            byte[] macKeyHead = HexUtil.hexToBytes(macKey.substring(0, 32));
            byte[] macKeyTail = HexUtil.hexToBytes(macKey.substring(32, macKey.length()));
            byte[] pinKeyHead = HexUtil.hexToBytes(pinKey.substring(0, 32));
            byte[] pinKeyTail = HexUtil.hexToBytes(pinKey.substring(32, pinKey.length()));
            PosTransactionManager.device.loadKeys((byte)1, 0, 0, trackKeyHead.length, trackKeyHead, trackKeyTail, 0, macKeyHead.length, macKeyHead, macKeyTail, 0, pinKeyHead.length, pinKeyHead, pinKeyTail);
            // Skipped when loadKeys throws, since the exception goes straight to the catch block.
            this.owner.updateKeys();
            this.owner.updateAids();
            if(this.owner.transType != 0) {
                this.owner.authValid = true;
                this.owner.state = PosTransactionManager.STATE_ACTIVE_SUCCESS;
                this.owner.callback.stateChange(PosTransactionManager.STATE_ACTIVE_SUCCESS);
            }

            // A transType of 0 is treated as activation only: after the success notice the
            // connection is closed instead of leaving the owner active.
            if(this.owner.transType == 0) {
                this.owner.callback.stateChange(PosTransactionManager.STATE_ACTIVE_SUCCESS);
                this.owner.state = PosTransactionManager.STATE_IDLE;
                BluetoothManager.getInstance().stop();
            }
        } catch (Exception e) {
            this.owner.authValid = false;
            if(e instanceof MposException) {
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
                this.owner.callback.onError(PosTransactionManager.ERROR_ACTIVEREQUEST_FAIL, "设备激活请求失败！");
            }
        }

    }

    final PosTransactionManager owner;
}
