/*
 * Turns an Alipay revoke reply into a Handler message: the JSON is written back to text,
 * URL-decoded and parsed by JsonUtil, then sent with what 200, or with what 400 and the exception
 * text if parsing throws.
 */
package cn.brisatix.upay.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import cn.brisatix.upay.util.JsonUtil;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理支付宝撤单结果
 *
 */
final class AlipayRevokeResultListener implements Response.Listener<JSONObject> {

	final Handler handler;

	AlipayRevokeResultListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onResponse(JSONObject response) {
		parseJsonResponse(response);
	}

	public void parseJsonResponse(JSONObject response) {
		try {
			Message msg=handler.obtainMessage();
			msg.what = 200;
			msg.obj = JsonUtil.parseHttpResult(Uri.decode(response.toString()));
			handler.sendMessage(msg);
		} catch (JSONException e) {
			// The message obtained before parsing is never sent; a fresh one carries the error.
			Message msg=handler.obtainMessage();
			msg.what = 400;
			msg.obj = e.getMessage();
			handler.sendMessage(msg);
		}
	}

}
