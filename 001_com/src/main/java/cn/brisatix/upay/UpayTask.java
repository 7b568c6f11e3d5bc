package cn.brisatix.upay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Upay执行类
 */

public class UpayTask {
    /**
     * Starts MainActivity with the CASHIER action and receives outcomes as local broadcasts with
     * action "cn.brisatix.upay.fengshou". The constructor builds a Handler, so it must run on a
     * thread with a looper.
     */
    private Activity activity;
    private BroadcastReceiver resultReceiver=new ResultBroadcastReceiver(this);
    UpayCallBack callback;
    Handler handler;

	public UpayTask(Activity activity) {
		this.activity=activity;
		handler=new Handler(new MessageCallback(this));
	}

	private void registerResultReceiver(Activity fragmentActivity) {
		 IntentFilter filter=new IntentFilter("cn.brisatix.upay.fengshou");
		 LocalBroadcastManager.getInstance(fragmentActivity).registerReceiver(resultReceiver, filter);
	}

	/**
	 * A missing string extra becomes "", and a missing amount or state becomes -1. A payMethod
	 * extra must be a PayMethod constant name, otherwise valueOf throws IllegalArgumentException.
	 */
	private UpayResult parseResult(Intent intent) {
		UpayResult result=new UpayResult();
		String orderId=intent.hasExtra("orderId")?intent.getStringExtra("orderId"):"";
		long amount=intent.getLongExtra("amount", -1);
		String account=intent.hasExtra("account")?intent.getStringExtra("account"):"";
		String time=intent.hasExtra("time")?intent.getStringExtra("time"):"";
		int state=intent.getIntExtra("state", -1);
		String batchNo=intent.hasExtra("batchNo")?intent.getStringExtra("batchNo"):"";
		String voucherNo=intent.hasExtra("voucherNo")?intent.getStringExtra("voucherNo"):"";
        String payMethod=intent.hasExtra("payMethod")?intent.getStringExtra("payMethod"):"";
        PayMethod payMethod2= TextUtils.isEmpty(payMethod)?null:PayMethod.valueOf(payMethod);
		result.setOrderId(orderId);
		result.setAmount(amount);
		result.setAccount(account);
		result.setTime(time);
		result.setState(state);
		result.setBatchNo(batchNo);
		result.setVoucherNo(voucherNo);
        result.setPayMethod(payMethod2);
		return result;
	}
	
	/**
	 * Removes the receiver that execute registered.
	 */
	final void unregisterResultReceiver() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(resultReceiver);
	}
	
	/**
	 * 支付
	 */
	public void checkout(OrderInfo info , UpayCallBack callBack) {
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
	public void execute(OrderInfo info,UpayCallBack callBack){
		registerResultReceiver(activity);
		callback=callBack;
		// A direct call needs executeType set; a null value throws NullPointerException here.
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
		intent.setAction("cn.brisatix.upay.CASHIER");
		intent.putExtra("category", "checkout");
		intent.putExtra("storeId", info.getMerchantId());
		intent.putExtra("appId", info.getAppId());
		intent.putExtra("sign", info.getSign());
		// MainActivity refuses a checkout without this id.
		intent.putExtra("linkOrderId", info.getOrderId());
		intent.putExtra("operId", info.getOperId());
		intent.putExtra("subject", info.getSubject());
		intent.putExtra("amount", info.getAmount());
		intent.putExtra("curType", info.getCurType());
		// Without a payMethod, MainActivity shows its method buttons.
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
		// The transaction id travels as "orderId", separate from "linkOrderId".
		intent.putExtra("orderId", info.getTransactionId());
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
		// Query sets the callback but does not register the broadcast receiver.
		callback=callBack;
		new QueryOrderThread(this,info).start();
	}

	
}
