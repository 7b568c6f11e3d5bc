/*
 * Logs the merchant in on a background thread with the owner's auth parameters. It copies the
 * returned user, session and merchant identifiers into AppState and the update details into a
 * fresh TradeRecord on the owner, then reports through the owner's callback. Login is authorized
 * unless the server sends update flag "2". Network and JSON failures report code "06", and login
 * errors report "08".
 */
package com.fenvetix.mpos.sdk.transaction;

import com.dralero.mpos.util.LogUtil;
import com.fenvetix.mpos.error.MposException;
import com.fenvetix.mpos.model.TradeRecord;
import com.fenvetix.mpos.sdk.api.UserApi;
import com.fenvetix.mpos.sdk.util.AppState;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

class AuthenticateThread extends Thread {
    AuthenticateThread(PosTransactionManager owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            // Sets the value 2 that DeviceInfoThread and KeyDownloadThread test before they treat
            // server error U00010 as an expired session.
            AppState.errorCode = 2;
            // A new record for each attempt stops update details from an earlier login leaking
            // into this one, and authorized stays false until the flag check passes.
            this.owner.updateInfo = new TradeRecord();
            this.owner.authorized = false;
            JSONObject response = UserApi.login(this.owner.authParams.getAppId(), this.owner.authParams.getAppKey(), this.owner.authParams.getLklMposUserName(), this.owner.authParams.getLklMposPwd());
            // userid and sessionid are required: if either is absent, getString throws
            // JSONException, which is reported as a network error. The fields below are optional.
            AppState.merchantSession.userId = response.getString("userid");
            AppState.merchantSession.sessionId = response.getString("sessionid");
            if(response.has("appversion")) {
                this.owner.updateInfo.appVersion = response.getString("appversion");
            }

            if(response.has("appupdateflag")) {
                this.owner.updateInfo.updateFlag = response.getString("appupdateflag");
            }

            if(response.has("url")) {
                this.owner.updateInfo.downloadUrl = response.getString("url");
            }

            if(response.has("merchantid")) {
                AppState.merchantSession.merchantId = response.getString("merchantid");
            }

            if(response.has("merchantname")) {
                AppState.merchantSession.merchantName = response.getString("merchantname");
            }

            // Update flag "2" means this SDK version must be updated before use; with any other
            // flag (no update, or an optional one) the SDK is authorized
            if (!"2".equals(this.owner.updateInfo.updateFlag)) {
                this.owner.authorized = true;
                // 12 is the state code this thread reports for a successful login.
                this.owner.callback.stateChange(12);
            } else if (this.owner.updateInfo.updateFlag.equals("2")) {
                this.owner.callback.onError("08", "认证失败,当前sdk版本必须更新！");
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so it must be caught first;
            // both map to the same code.
            this.owner.callback.onError("06", "网络异常");
        } catch (IOException e) {
            this.owner.callback.onError("06", "网络异常");
        } catch (JSONException e) {
            LogUtil.info(this.getClass(), new StringBuilder(String.valueOf(e.getLocalizedMessage())).toString());
            this.owner.callback.onError("06", "网络异常");
        } catch (MposException e) {
            LogUtil.info(this.getClass(), new StringBuilder("认证").append(e.getErrorMessage()).toString());
            this.owner.callback.onError("08", "认证失败！");
        }

    }

    final PosTransactionManager owner;
}
