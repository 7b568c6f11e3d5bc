/*
 * Wraps the single "alipay" string from a JSON object, the middle step of OrderResult.parse's
 * "ALIPAY" chain.
 */
package cn.brisatix.upay.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
    private String alipay;

    public String getAlipay() {
        return alipay;
    }

    public void setAlipay(String alipay) {
        this.alipay = alipay;
    }

    /**
     * Returns null for null or empty input. For text that is not JSON or lacks "alipay", it prints
     * the stack trace and returns a Response whose alipay is null.
     */
    public static Response parseStr(String result) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        Response response = new Response();
        try {
            JSONObject jsonResult = new JSONObject(result);
            response.setAlipay(jsonResult.getString("alipay"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }
}
