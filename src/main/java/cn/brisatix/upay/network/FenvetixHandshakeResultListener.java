/*
 * Builds an HttpResult from the code, data and msg fields of a Fenvetix handshake reply and posts
 * it to the caller's Handler with what 200; a reply that cannot be read posts what 400 with the
 * JSON error text instead.
 */
package cn.brisatix.upay.network;

import android.os.Handler;
import android.os.Message;

import cn.brisatix.upay.bean.HttpResult;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉卡拉握手请求回调
 *
 */
final class FenvetixHandshakeResultListener implements Response.Listener<JSONObject> {

	final Handler handler;

	FenvetixHandshakeResultListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onResponse(JSONObject response) {
		parseJsonResponse(response);
	}

	public void parseJsonResponse(JSONObject response) {
		try {
			JSONObject json = new JSONObject(response.toString());
			HttpResult result = new HttpResult();
			// getInt and getString throw JSONException when a key is absent, so a 200 message
			// needs all three fields to be present.
			result.setCode(json.getInt("code"));
			result.setData(json.getString("data"));
			result.setMsg(json.getString("msg"));
			Message msg=handler.obtainMessage();
			msg.what = 200;
			msg.obj = result;
			handler.sendMessage(msg);
		} catch (JSONException e) {
			Message msg=handler.obtainMessage();
			msg.what = 400;
			msg.obj = e.getMessage();
			handler.sendMessage(msg);
		}
	}

}
