/*
 * Holds the app and account credentials the caller supplies before login, as plain get/set pairs
 * with no checks, so any field not set stays null. AuthenticateThread passes the app id, app key,
 * user name and password, read through getters of these names on its owner's authParams, to
 * UserApi.login.
 */
package com.fenvetix.mpos.sdk.transaction;

public class MposAuthConfig {
    private String appFlag;
    private String appKey;
    private String appId;
    private String lklMposUserName;
    private String lklMposPwd;
    private String merchantNum;

    public MposAuthConfig() {}

    public String getAppFlag() {
        return this.appFlag;
    }

    public void setAppFlag(String appFlag) {
        this.appFlag = appFlag;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getLklMposUserName() {
        return this.lklMposUserName;
    }

    public void setLklMposUserName(String lklMposUserName) {
        this.lklMposUserName = lklMposUserName;
    }

    public String getLklMposPwd() {
        return this.lklMposPwd;
    }

    public void setLklMposPwd(String lklMposPwd) {
        this.lklMposPwd = lklMposPwd;
    }

    public String getMerchantNum() {
        return this.merchantNum;
    }

    public void setMerchantNum(String merchantNum) {
        this.merchantNum = merchantNum;
    }
}
