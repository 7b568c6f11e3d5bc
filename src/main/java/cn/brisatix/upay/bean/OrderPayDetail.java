/*
 * Wraps the response string taken from a JSON reply. parseStr always returns an object for
 * non-empty input.
 */
package cn.brisatix.upay.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPayDetail {
    private String response;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    /**
     * Returns null only for null or empty input, like Response.parseStr.
     */
    public static OrderPayDetail parseStr(String result) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        OrderPayDetail detail = new OrderPayDetail();
        try {
            // When the text is not JSON or lacks a response key, the exception is only logged, and
            // the object is still returned with response null.
            detail.setResponse(new JSONObject(result).getString("response"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return detail;
    }
}
