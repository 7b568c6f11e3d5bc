/*
 * Submits a scanned payment code in the background for the owning BasePayActivity and hands the
 * outcome back on the UI thread. doInBackground reads the activity's scan type, store credentials,
 * amount, subject and link order id, and sends params[0], trimmed, as the payment code.
 * onPostExecute passes code 10000 to handleQueryResult and any other result to finishWithError.
 */
package cn.brisatix.upay.mobile;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.network.UpayApi;

class PayTask extends AsyncTask<String, Void, HttpResult> {
	private final BasePayActivity activity;
	PayTask(BasePayActivity activity) {
		this.activity = activity;
	}

	@Override
	protected HttpResult doInBackground(String... params) {
		HttpResult httpResult = null;
		// Only WECHAT and ALIPAY send a request; any other scan type returns null, which
		// onPostExecute reports as a network failure with code 60001.
		switch(activity.scanType) {
			case WECHAT: {/* 微信请求支付 */
				httpResult = UpayApi.weChatPay(activity.store.getBrisatix_store_id(), activity.store.getBrisatix_appid(), activity.store.getBrisatix_appkey(),
						activity.amount, params[0].trim(), TextUtils.isEmpty(activity.subject)? "默认商品" : activity.subject, activity.linkOrderId);
				break;
			}
			case ALIPAY: {/* 支付宝请求支付 */
				httpResult = UpayApi.alipay(activity.store.getBrisatix_store_id(), activity.store.getBrisatix_appid(), activity.store.getBrisatix_appkey(),
						activity.amount, params[0].trim(), TextUtils.isEmpty(activity.subject)? "默认商品" : activity.subject, activity.linkOrderId);
				break;
			}
		}
		return httpResult;
	}

	@Override
	protected void onPostExecute(HttpResult httpResult) {
		super.onPostExecute(httpResult);
		if(null != httpResult) {
			if(httpResult.getCode() == 10000) { /* 付款成功 */
				this.activity.handleQueryResult(httpResult);
			}else this.activity.finishWithError(httpResult.getMsg(), httpResult.getCode());
		} else this.activity.finishWithError("付款失败:\n网络错误", 60001);
	}
}
