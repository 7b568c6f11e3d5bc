/*
 * Wraps the openid read from WeChat payment detail JSON. parseStr returns null for empty input or
 * text that does not parse as JSON.
 */
package cn.brisatix.upay.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付详情 (order_pay_detail)
 */
public class WeChatPayDetail {
    private String openid;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    /**
     * Returns null for null, empty or non-JSON text.
     */
    public static WeChatPayDetail parseStr(String result) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        WeChatPayDetail detail = new WeChatPayDetail();
        try {
            // optString gives an empty string for a missing key instead of throwing, so valid JSON
            // without openid yields openid "".
            detail.setOpenid(new JSONObject(result).optString("openid"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return detail;
    }
}
