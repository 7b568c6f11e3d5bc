/*
 * Holds the three strings of an Alipay QR code reply, which parseStr fills from one JSON object.
 * Either parseStr returns an object with all three fields set from the text, or it returns null.
 */
package cn.brisatix.upay.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝二维码
 */
public class Alipay {
    private String qr_code;
    private String small_pic_url;
    private String big_pic_url;

    public String getQr_code() {
        return qr_code;
    }

    public void setQr_code(String qr_code) {
        this.qr_code = qr_code;
    }

    public String getSmall_pic_url() {
        return small_pic_url;
    }

    public void setSmall_pic_url(String small_pic_url) {
        this.small_pic_url = small_pic_url;
    }

    public String getBig_pic_url() {
        return big_pic_url;
    }

    public void setBig_pic_url(String big_pic_url) {
        this.big_pic_url = big_pic_url;
    }

    /**
     * Returns null for null, empty or non-JSON text.
     */
    public static Alipay parseStr(String result) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        Alipay alipay = new Alipay();
        try {
            JSONObject jsonResult = new JSONObject(result);
            // getString throws JSONException for an absent key, so a reply that lacks any one of
            // the three keys also returns null.
            alipay.setQr_code(jsonResult.getString("qr_code"));
            alipay.setSmall_pic_url(jsonResult.getString("small_pic_url"));
            alipay.setBig_pic_url(jsonResult.getString("big_pic_url"));
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning null here drops the partly filled object, so callers never see only some
            // of the fields set.
            return null;
        }
        return alipay;
    }
}
