/*
 * Polls the order status on a background thread, once every five seconds, using the activity's
 * store credentials and orderSn. Each outcome goes to the activity's handler: 20001 when paid,
 * 4004 when closed, and 3333 on timeout.
 */
package cn.brisatix.upay.mobile;

import android.os.Message;
import android.util.Log;

import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.network.UpayApi;

class OrderQueryThread extends Thread {
	private boolean isRunning = true;
	final BasePayActivity activity;
	OrderQueryThread(BasePayActivity activity) {this.activity = activity;}
	@Override
	public void run() {
		// The sleep comes before the check, so 11 queries are made; the twelfth wake-up, about 60
		// seconds in, sends 3333 instead of querying.
		int times = 0;
		while(this.isRunning) {
			try {
				times ++;
				sleep(5000);
				if(times >= 12) { //1分钟
					this.activity.handler.sendEmptyMessage(3333);/* 轮询超过12次 */
					this.isRunning = false;
					break;
				}
				HttpResult httpResult = UpayApi.queryOrder(this.activity.store.getBrisatix_store_id(), this.activity.store.getBrisatix_appid(),
												this.activity.store.getBrisatix_appkey(), this.activity.orderSn);
				// A null reply or a code other than 10000 keeps the loop polling, and so does any
				// status other than 1 or 404.
				if(null != httpResult && httpResult.getCode() == 10000) {
					OrderResult orderResult = OrderResult.parse(httpResult.getData());
                    Log.e("TAG", "-------orderResult.getStatus()------------" + orderResult.getStatus());
					if(orderResult.getStatus() == 1) {//用户已付款
						Message msg = this.activity.handler.obtainMessage();
						msg.obj = httpResult;
						msg.what = 20001;
						this.activity.handler.sendMessage(msg);
						this.isRunning = false;
					} else if(orderResult.getStatus() == 404) {
						this.activity.handler.sendEmptyMessage(4004);
						this.isRunning = false;
					}
				}
			}catch(Exception e) {e.printStackTrace();}
		}
	}
}
