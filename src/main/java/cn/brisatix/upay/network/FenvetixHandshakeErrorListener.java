/*
 * Reports a failed Fenvetix handshake request to the caller's Handler as a message with what 400.
 */
package cn.brisatix.upay.network;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 拉卡拉握手请求失败错误处理
 *
 */
final class FenvetixHandshakeErrorListener  implements Response.ErrorListener  {

	final Handler handler;

	FenvetixHandshakeErrorListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Message msg = handler.obtainMessage();
		msg.what = 400;
		// A null or empty Volley message is replaced by the fixed network-error text, so obj is
		// never empty here, unlike in the other error listeners.
		msg.obj = TextUtils.isEmpty(error.getMessage()) ? "网络错误" : error.getMessage();
		handler.sendMessage(msg);
	}
}
