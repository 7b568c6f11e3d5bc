/*
 * Starts checkout, revoke and order-query requests for a host Activity and delivers each outcome
 * to an UpayCallBack as an UpayResult. NO_UI orders are handed to UpayNoUIDispose. Other orders
 * first run a merchant check on a worker thread, then post back to the handler's thread to launch
 * MainActivity with the order as extras. The outcome of that screen comes back as a local
 * broadcast, which ResultBroadcastReceiver parses before it unregisters itself. queryOrder runs
 * its request on a QueryOrderThread and returns the result through the Handler's MessageCallback.
 * The callback field is shared, so a later call replaces the target of a result that is still
 * pending.
 */
package cn.brisatix.upay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cn.brisatix.upay.OrderInfo.ExecuteType;
import cn.brisatix.upay.UpayNoUIDispose.PayStatu;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.network.NetworkManager;

/**
 * Upay执行类
 */

public class UpayTask {
    /**
     * Checks the merchant, starts MainActivity with the CASHIER action and receives outcomes as
     * local broadcasts with action "com.brisatix.shouqianba". The constructor builds a Handler, so
     * it must run on a thread with a looper. The last one built is the one getInstance returns.
     */
    private static UpayTask instance;
    private Activity activity;
    /**
     * The receiver keeps a reference to this task so it can reach parseResult and the callback. It
     * is registered in execute and removed after the first broadcast it gets.
     */
    private BroadcastReceiver resultReceiver=new ResultBroadcastReceiver(this);
    /**
     * Set by the UI path of execute and by queryOrder, and read by both the receiver and the
     * message callback. The NO_UI path leaves it unchanged.
     */
    UpayCallBack callback;
    Handler handler;
    /** Set by the merchant check before MainActivity starts; MainActivity reads them. */
    boolean isCheckPremission;
    Store mStore;

	public UpayTask(Activity activity) {
		this.activity=activity;
		// The Handler binds to the looper of the thread that constructs the task. Both the post in
		// execute and the query result message run on that thread.
		handler=new Handler(new MessageCallback(this));
		instance=this;
	}

	public static UpayTask getInstance(Activity activity) {
		// Once an instance exists, the activity argument is ignored, and the returned task keeps
		// the Activity it was built with.
		return instance==null?new UpayTask(activity):instance;
	}

	private void registerResultReceiver(Activity activity) {
		 // Only broadcasts with exactly this action reach the receiver, and only through
		 // LocalBroadcastManager, so they must come from within this process.
		 IntentFilter filter=new IntentFilter("com.brisatix.shouqianba");
		 LocalBroadcastManager.getInstance(activity).registerReceiver(resultReceiver, filter);
	}

	/**
	 * A missing string extra becomes "" (a QR code URL stays null), and a missing amount or state becomes -1. A payMethod
	 * extra must be a PayMethod constant name, otherwise valueOf throws IllegalArgumentException.
	 */
	private UpayResult parseResult(Intent intent) {
		UpayResult result=new UpayResult();
		// getStringExtra returns null for a missing key, and the hasExtra checks turn that into
		// "".
		String orderId=intent.hasExtra("orderId")?intent.getStringExtra("orderId"):"";
		long amount=intent.getLongExtra("amount", -1);
		String account=intent.hasExtra("account")?intent.getStringExtra("account"):"";
		String time=intent.hasExtra("time")?intent.getStringExtra("time"):"";
		int state=intent.getIntExtra("state", -1);
		String batchNo=intent.hasExtra("batchNo")?intent.getStringExtra("batchNo"):"";
		String voucherNo=intent.hasExtra("voucherNo")?intent.getStringExtra("voucherNo"):"";
        String payMethodName=intent.hasExtra("payMethod")?intent.getStringExtra("payMethod"):"";
        // For example, a payMethod extra of "UPAY_ALIPAY" gives PayMethod.UPAY_ALIPAY, while an
        // absent or empty extra gives null.
        PayMethod payMethod= TextUtils.isEmpty(payMethodName)?null:PayMethod.valueOf(payMethodName);
		result.setOrderId(orderId);
		result.setAmount(amount);
		result.setAccount(account);
		result.setTime(time);
		result.setState(state);
		result.setBatchNo(batchNo);
		result.setVoucherNo(voucherNo);
        result.setPayMethod(payMethod);
		result.setQrCodeUrl(intent.getStringExtra("printQrcode"));
		result.setLargeQrCodeUrl(intent.getStringExtra("printQrcodeLarge"));
		result.setSmallQrCodeUrl(intent.getStringExtra("printQrcodeSmall"));
		return result;
	}
	
	final void unregisterResultReceiver() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(resultReceiver);
	}
	
	/**
	 * 支付
	 */
	public void checkout(OrderInfo info , UpayCallBack callBack) {
        // checkout and revoke change the caller's OrderInfo by setting its ExecuteType, which
        // startActivity later switches on.
        info.setExecuteType(ExecuteType.CHECKOUT);
        execute(info,callBack);
	}
	/**
	 * 撤销支付
	 */
	public void revoke(OrderInfo info ,UpayCallBack callBack) {
		info.setExecuteType(ExecuteType.REVOKE);
		execute(info, callBack);
	}
	
	/**
	 * 统一接口
	 */
	public void execute(final OrderInfo info,UpayCallBack callBack){
		// NO_UI orders skip the receiver, the merchant check and MainActivity. UpayNoUIDispose
		// gets the callback directly.
		if(info.getModel()==OrderInfo.PayModel.NO_UI){
			new UpayNoUIDispose(info, callBack, activity).start();
			return;
		}
		// The receiver is registered before the worker thread starts, so it is listening before
		// MainActivity can possibly broadcast.
		registerResultReceiver(activity);
		callback=callBack;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpResult httpResult=NetworkManager.checkPermissions(info.getMerchantId(), info.getAppId(), info.getSign());
				// Only a non-null response with code 10000 passes. A null response or any other
				// code, such as 10001, sets the flag to false and mStore to null, and MainActivity
				// is still launched afterwards.
				isCheckPremission=null!=httpResult&&httpResult.getCode()==10000;
				mStore=isCheckPremission?Store.parseStore(httpResult.getData()):null;
				// Both fields are written before the post, and startActivity runs on the handler's
				// thread, not on this worker thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						startActivity(info);
					}
				});
			}
		}).start();
	}

	private void startActivity(OrderInfo info){
		// An ExecuteType other than CHECKOUT or REVOKE launches nothing.
		switch (info.getExecuteType()) {
		case CHECKOUT:
			startCheckoutActivity(info);
			break;
		case REVOKE:
			startRevokeActivity(info);
			break;
		default:
			break;
		}
	}
	
	private void startCheckoutActivity(OrderInfo info) {
		Intent intent=new Intent(activity,MainActivity.class);
		// Checkout and revoke share this action, and the "category" extra tells MainActivity which
		// one it is handling.
		intent.setAction("cn.brisatix.upay.CASHIER");
		intent.putExtra("category", "checkout");
		intent.putExtra("storeId", info.getMerchantId());
		intent.putExtra("appId", info.getAppId());
		intent.putExtra("sign", info.getSign());
		intent.putExtra("linkOrderId", info.getOrderId());
		intent.putExtra("operId", info.getOperId());
		intent.putExtra("subject", info.getSubject());
		intent.putExtra("amount", info.getAmount());
		intent.putExtra("curType", info.getCurType());
		intent.putExtra("printQrcode", info.isPrintQrcode());
		// Optional fields are added only when non-null, so MainActivity sees them as absent
		// instead.
		if(null!=info.getRemark()){
			intent.putExtra("remark", info.getRemark());
		}
		if(null!=info.getNotifyUrl()){
			intent.putExtra("notifyUrl", info.getNotifyUrl());
		}
		// Here payMethod is sent as the enum constant name, whereas revoke sends a fixed lowercase
		// word.
		if(null!=info.getPayMethod()){
			intent.putExtra("payMethod", info.getPayMethod().name());
		}
		activity.startActivity(intent);
	}	
	
	private void startRevokeActivity(OrderInfo info) {
		Intent intent=new Intent(activity,MainActivity.class);
		intent.setAction("cn.brisatix.upay.CASHIER");
		intent.putExtra("category", "revoke");
		intent.putExtra("linkOrderId", info.getOrderId());
		// linkOrderId carries the merchant order id, and orderId carries the transaction id.
		intent.putExtra("orderId", info.getTransactionId());
		// Any other payMethod, including null, falls through to "wechat". Batch and voucher
		// numbers are sent only in this UPAY_FENVETIX branch.
		if(info.getPayMethod()==PayMethod.UPAY_FENVETIX){
			intent.putExtra("payMethod", "fenvetix");
			// A UPAY_FENVETIX revoke always sends this currency code, whatever curType holds.
			intent.putExtra("curType", "156");
			intent.putExtra("batchNo", info.getBatchNo());
			intent.putExtra("voucherNo", info.getVoucherNo());
		}else if(info.getPayMethod()==PayMethod.UPAY_ALIPAY){
			intent.putExtra("payMethod", "alipay");
		}else{
			intent.putExtra("payMethod", "wechat");
		}
		intent.putExtra("time", info.getTime());
		intent.putExtra("storeId", info.getMerchantId());
		intent.putExtra("appId", info.getAppId());
		intent.putExtra("sign", info.getSign());
		intent.putExtra("operId", info.getOperId());
		intent.putExtra("subject", info.getSubject());
		intent.putExtra("amount", info.getAmount());
		activity.startActivity(intent);
	}
	
	/**
	 * 查询订单
	 */
	public void queryOrder(OrderInfo info ,UpayCallBack callBack) {
		// No receiver is registered here, because the query result comes back through the handler.
		callback=callBack;
		new QueryOrderThread(this,info).start();
	}

	/**
	 * Hands one result broadcast to the callback, then stops listening.
	 */
	static class ResultBroadcastReceiver extends BroadcastReceiver {
		private final UpayTask task;

		ResultBroadcastReceiver(UpayTask task) {
			this.task=task;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			task.callback.onExecuteResult(task.parseResult(intent));
			// Removing the receiver after one delivery means each registration yields one result,
			// and the next execute registers it again.
			task.unregisterResultReceiver();
		}
	}

	/**
	 * Runs on the main thread: msg.obj is the UpayResult of queryOrder.
	 */
	static class MessageCallback implements Handler.Callback {
		private final UpayTask task;

		MessageCallback(UpayTask task) {
			this.task=task;
		}

		@Override
		public boolean handleMessage(Message msg) {
			// Every message sent to this handler is treated as a query result, with obj cast to
			// UpayResult.
			task.callback.onExecuteResult((UpayResult) msg.obj);
			return true;
		}
	}

	/**
	 * Queries the order by its transaction id (the backend's order number) and merchant order id.
	 */
	static class QueryOrderThread extends Thread {
		private final UpayTask task;
		private final OrderInfo info;

		QueryOrderThread(UpayTask task, OrderInfo info) {
			this.task=task;
			this.info=info;
		}

		@Override
		public void run() {
			HttpResult httpResult=NetworkManager.queryOrderById(info.getMerchantId(), info.getAppId(), info.getSign(),
					info.getTransactionId(), info.getOrderId());
			UpayResult result;
			// A null response becomes NET_ERROR with a fixed message, and a code other than 10000
			// becomes FAIL with the server's msg. Only code 10000 is parsed into a full result.
			if(null==httpResult){
				result=UpayNoUIDispose.getUpayResult("网络错误", PayStatu.NET_ERROR);
			}else if(httpResult.getCode()!=10000){
				result=UpayNoUIDispose.getUpayResult(httpResult.getMsg(), PayStatu.FAIL);
			}else{
				result=UpayNoUIDispose.getUpayResult(httpResult);
			}
			// The message is queued to the task's handler, so the callback runs on the handler's
			// thread rather than on this worker thread.
			task.handler.obtainMessage(0, result).sendToTarget();
		}
	}
}
