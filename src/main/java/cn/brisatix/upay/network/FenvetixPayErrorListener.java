/*
 * Reports a failed Fenvetix result-sync request to the caller's Handler with what 400 and the
 * Volley error text as obj, which may be null.
 */
package cn.brisatix.upay.network;

import android.os.Handler;
import android.os.Message;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class FenvetixPayErrorListener implements Response.ErrorListener {

	final Handler handler;

	FenvetixPayErrorListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Message msg = handler.obtainMessage();
		msg.what = 400;
		msg.obj = error.getMessage();
		handler.sendMessage(msg);
	}
}
