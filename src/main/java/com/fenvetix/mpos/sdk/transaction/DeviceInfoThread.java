/*
 * Runs the pre-activation step: it reads the reader's version details when no serial number is
 * cached, then sends the requested phone, merchant and outlet names to ActivationApi.preActivate
 * and stores the returned details in AppState. On success the owner moves to state 8 and
 * onActiveResult gets the merchant and outlet fields. On failure authValid is cleared, the owner
 * goes idle and an error is reported. The outlet name and device address saved here are what
 * KeyDownloadThread later sends to activate.
 */
package com.fenvetix.mpos.sdk.transaction;

import android.text.TextUtils;

import com.fenvetix.mpos.error.MposException;
import com.fenvetix.mpos.sdk.api.ActivationApi;
import com.fenvetix.mpos.sdk.util.AppState;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

class DeviceInfoThread extends Thread {
    DeviceInfoThread(PosTransactionManager owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            // A non-empty serial number means the version details were already read, so the device
            // is not queried again.
            if(TextUtils.isEmpty(AppState.cardState.serialNumber)) {
                this.owner.versionInfo = PosTransactionManager.device.getVersionInfo();
                AppState.cardState.manufacturerId = new StringBuilder(String.valueOf(this.owner.versionInfo.getManufacturerId())).toString();
                AppState.cardState.productId = new String(this.owner.versionInfo.getProductId());
                AppState.cardState.softwareVersion = this.owner.versionInfo.getSoftwareVersion();
                AppState.cardState.serialNumber = this.owner.versionInfo.getSerialNumber();
                AppState.hardwareVersion = this.owner.versionInfo.getHardwareVersion();
            }

            JSONObject response = ActivationApi.preActivate(this.owner.reqContactPhone, this.owner.reqMerchantName, this.owner.reqOutletName);
            // termsn, merchantid, merchantname and outletsname are required; a missing one throws
            // JSONException and ends in ERROR_ACTIVEREQUEST_FAIL.
            AppState.cardState.tradeData.termSn = response.getString("termsn");
            AppState.merchantSession.merchantId = response.getString("merchantid");
            AppState.merchantSession.merchantName = response.getString("merchantname");
            AppState.cardState.outletName = response.getString("outletsname");
            // LinkedHashMap keeps insertion order, so the callback sees merchant name, outlet
            // name, then the optional phone and address; with neither optional field present it
            // gets two entries.
            Map<String, String> content = new LinkedHashMap<String, String>();
            content.put("商户名", AppState.merchantSession.merchantName);
            content.put("网点名称", AppState.cardState.outletName);
            if(response.has("outletsphone")) {
                AppState.cardState.contactPhone = response.getString("outletsphone");
                content.put("负责人手机号", response.getString("outletsphone"));
            }

            if(response.has("outletsaddress")) {
                AppState.cardState.outletAddress = response.getString("outletsaddress");
                content.put("网点地址", response.getString("outletsaddress"));
            }

            AppState.cardState.deviceAddress = this.owner.bluetoothAddr;
            this.owner.state = 8;
            this.owner.callback.onActiveResult(content);
        } catch (Exception e) {
            this.owner.authValid = false;
            this.owner.state = PosTransactionManager.STATE_IDLE;
            if(e instanceof MposException) {
                // Only when errorCode is 2, as set by AuthenticateThread, is U00010 handled as an
                // expired session: the session is cleared and authorization dropped, so the caller
                // must log in again. Any other server error passes its own code and message
                // through.
                if(AppState.errorCode == 2) {
                    // U00010: the login session has expired
                    if("U00010".equals(((MposException) e).getErrorCode())) {
                        this.owner.authorized = false;
                        AppState.merchantSession.clear();
                        this.owner.callback.onError(PosTransactionManager.ERROR_AUTH_FAIL, "认证超时，请重新认证!");
                    } else {
                        this.owner.callback.onError(((MposException) e).getErrorCode(), ((MposException) e).getErrorMessage());
                    }
                } else {
                    this.owner.callback.onError(((MposException) e).getErrorCode(), ((MposException) e).getErrorMessage());
                }
            } else {
                this.owner.callback.onError(PosTransactionManager.ERROR_ACTIVEREQUEST_FAIL, "设备激活请求失败！");
            }
        }

    }

    final PosTransactionManager owner;
}
