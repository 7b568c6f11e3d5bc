/*
 * Runs a payment with no screens. start validates the order on the calling thread. A worker thread
 * then checks the merchant's permissions and loads its store record, and PayTask sends the pay
 * request for the chosen method. When the server returns status 0, QueryThread polls until the
 * order is paid, closed or timed out. Every outcome goes to the UpayCallBack, mostly from
 * background threads. mStore and mOrderSn are written by earlier threads and read by later ones.
 */
package cn.brisatix.upay;

import android.app.Activity;
import android.text.TextUtils;

import cn.brisatix.upay.bean.AlipayPayDetail;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.bean.WeChatPayDetail;
import cn.brisatix.upay.network.NetworkManager;
import cn.brisatix.upay.util.BeanUtils;
import cn.brisatix.upay.util.LogUtil;
import cn.brisatix.upay.util.UIUtils;
import cn.brisatix.upay.util.XMLPaser;

class UpayNoUIDispose{
	private static final String TAG = "UpayNoUI";
	private Activity activity;
	private OrderInfo orderInfo;
	private UpayCallBack callBack;
	//商户对象
	private Store mStore;
	private String mOrderSn;


	protected UpayNoUIDispose(OrderInfo orderInfo, UpayCallBack callBack, Activity activity) {
		this.orderInfo = orderInfo;
		this.callBack = callBack;
		this.activity = activity;
	}

	/**
	 * checkStoreTask is one Thread field, so it can be started only once; each payment needs a new
	 * instance.
	 */
	protected void start(){
		// 检测数据
		if (!checkData()) {
			return;
		}
		// 开启验证商户信任信息任务
		checkStoreTask.start();
	}
	
	/**
	 * Checks stop at the first failure, so only one error is reported. For example, an order
	 * missing both appId and amount reports only the appId error.
	 */
	private boolean checkData() {
		// 验证storeId
		if (TextUtils.isEmpty(orderInfo.getMerchantId())) {
			callBack.onExecuteResult(getUpayResult("storeId不能为空", PayStatu.PARAME_ERROR));
			return false;
		}
		// 验证appId
		if (TextUtils.isEmpty(orderInfo.getAppId())) {
			callBack.onExecuteResult(getUpayResult("appId不能为空", PayStatu.PARAME_ERROR));
			return false;
		}
		// 付款码
		if (TextUtils.isEmpty(orderInfo.getDynamic_id())) {
			callBack.onExecuteResult(getUpayResult("二维码不能为空", PayStatu.PARAME_ERROR));
			return false;
		}
		// 验证sign
		if (TextUtils.isEmpty(orderInfo.getAppKey())) {
			callBack.onExecuteResult(getUpayResult("sign不能为空", PayStatu.PARAME_ERROR));
			return false;
		}
		// 验证必填金额
		if (orderInfo.getAmount() == 0) {
			callBack.onExecuteResult(getUpayResult("缺少Amount", PayStatu.PARAME_ERROR));
			return false;
		}
		if (!UIUtils.isNetworkConnected(activity)) {
			callBack.onExecuteResult(getUpayResult("网络未连接", PayStatu.NET_ERROR));
			return false;
		}
		return true;
	}
	
	/**
	 * The permission check is a network call, so it runs off the calling thread. Only code 10000
	 * continues. A null result reports STORE_FAIL, and so does any other code, with the server
	 * message when it is not empty.
	 */
	private Thread checkStoreTask = new Thread(new Runnable() {
		@Override
		public void run() {
			// 验证商户信息是否存在
			HttpResult httpResult =NetworkManager.checkPermissions(orderInfo.getMerchantId(), orderInfo.getAppId(), orderInfo.getAppKey());
			if (null==httpResult) {
				//验证失败
				callBack.onExecuteResult(getUpayResult("验证失败", PayStatu.STORE_FAIL));
				return;
			}
			if (httpResult.getCode() == 10000) {
				//拿到验证过的商户
				mStore = Store.parseStore(httpResult.getData());
				//验证商户的必填数据
				if (!checkStore(mStore)) {
					return;
				}
				// The order id is checked only after the store passes, so a missing id still costs
				// one network call.
				if (TextUtils.isEmpty(orderInfo.getOrderId())) {
					callBack.onExecuteResult(getUpayResult("缺少ARG_LINK_ORDER_ID", PayStatu.PARAME_ERROR));
					return;
				}
				// PayTask starts only after mStore is set, because it reads the store credentials.
				new PayTask().start();
			}else {
				String msg = httpResult.getMsg();
				callBack.onExecuteResult(getUpayResult(TextUtils.isEmpty(msg)?"验证失败":msg,PayStatu.STORE_FAIL));
			}
		}
	});
	
	
	
	// 执行结果给用户
	static UpayResult getUpayResult(String msg, PayStatu payStatu) {
		// The result carries only state and reason; order id, amount and account stay unset.
		UpayResult upayResult = new UpayResult();
		upayResult.setState(payStatu.value());
		upayResult.setReason(msg);
		return upayResult;
	}

	/**
	 * ALIPAY parses the detail as XML for the buyer login id, and WEIXIN parses it for the openid.
	 * Any other pay_way leaves account and payMethod null. State is the server's order status.
	 */
	static UpayResult getUpayResult(HttpResult httpResult) {
		OrderResult orderResult = OrderResult.parse(httpResult.getData());
		UpayResult upayResult = new UpayResult();
		if ("ALIPAY".equals(orderResult.getPay_way())) {
			AlipayPayDetail aliDetail = XMLPaser.parse(orderResult.getOrder_pay_detail());
			upayResult.setAccount(aliDetail.getBuyer_logon_id());
			upayResult.setPayMethod(PayMethod.UPAY_ALIPAY);
		}
		if ("WEIXIN".equals(orderResult.getPay_way())) {
			WeChatPayDetail wechatDetail = WeChatPayDetail.parseStr(orderResult.getOrder_pay_detail());
			upayResult.setAccount(wechatDetail.getOpenid());
			upayResult.setPayMethod(PayMethod.UPAY_WEIXIN);
		}

		upayResult.setOrderId(orderResult.getOrder_sn());
		upayResult.setState(orderResult.getStatus());
		upayResult.setAmount(orderResult.getTotal_fee());
		upayResult.setTime(orderResult.getCtime());
		return upayResult;
	}

	/**
	 * Each null field other than is_landscape is reported through callBack, one call per field,
	 * and false then tells the caller not to pay.
	 */
	private boolean checkStore(Store store) {
		boolean complete = true;
		String[] filedNames = BeanUtils.getFiledName(store);
		for (int i = 0; i < filedNames.length; i++) {
			String filedName = filedNames[i];
			Object filedValue = BeanUtils.getFieldValueByName(filedName, store);
			// The default is written to mStore, not to the argument; from checkStoreTask both are
			// the same object.
			if (filedName.equals("is_landscape") && null==filedValue) {
				this.mStore.setIs_landscape(false);
			}else if (null==filedValue) {
				callBack.onExecuteResult(getUpayResult("属性"+filedName+"为空", PayStatu.PARAME_ERROR));
				complete = false;
			}
		}
		return complete;
	}

	class PayTask extends Thread {
		HttpResult payResult;
		@Override
		public void run() {
			// Empty subject, operator and remark are replaced by defaults. The two branches differ
			// only in which NetworkManager call they make.
			switch (orderInfo.getPayMethod()) {
			case UPAY_ALIPAY:
				payResult =NetworkManager.alipay(mStore.getBrisatix_store_id(), 
						mStore.getBrisatix_appid(),
						mStore.getBrisatix_appkey(), 
						orderInfo.getAmount(), 
						orderInfo.getDynamic_id(), 
						TextUtils.isEmpty(orderInfo.getSubject())?"默认商品":orderInfo.getSubject(), 
						orderInfo.getOrderId(), 
						TextUtils.isEmpty(orderInfo.getOperator())?"-":orderInfo.getOperator(),
						TextUtils.isEmpty(orderInfo.getRemark())?"-":orderInfo.getRemark());
				dealOrderResult(payResult);
				break;
			case UPAY_WEIXIN:
				payResult = NetworkManager.weChatPay(mStore.getBrisatix_store_id(), 
						mStore.getBrisatix_appid(), 
						mStore.getBrisatix_appkey(), 
						orderInfo.getAmount(), 
						orderInfo.getDynamic_id(), 
						TextUtils.isEmpty(orderInfo.getSubject())?"默认商品":orderInfo.getSubject(),
						orderInfo.getOrderId(),
						TextUtils.isEmpty(orderInfo.getOperator())?"-":orderInfo.getOperator(),
						TextUtils.isEmpty(orderInfo.getRemark())?"-":orderInfo.getRemark());
				dealOrderResult(payResult);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Status 0 reports the pending result and starts polling. Status 1 reports the paid result,
	 * and 404 reports CLOSE. Other statuses, or an unparsable payload, report nothing. A code
	 * other than 10000 reports FAIL with the server message.
	 */
	private void dealOrderResult(HttpResult payResult) {
		if (payResult.getCode() == 10000) {
			OrderResult orderResult = OrderResult.parse(payResult.getData());
			if (null != orderResult) {
				// This is saved first because QueryThread queries by this server order number.
				mOrderSn = orderResult.getOrder_sn();
				switch (orderResult.getStatus()) {
				case 0:
					callBack.onExecuteResult(getUpayResult(payResult));
					//新建查询线程
					new QueryThread().start();
					break;
				case 1:
					callBack.onExecuteResult(getUpayResult(payResult));
					break;
				case 404:
					callBack.onExecuteResult(getUpayResult("订单已关闭", PayStatu.CLOSE));
					break;
				default:
					break ;
				}
			}
		}else {
			callBack.onExecuteResult(getUpayResult(payResult.getMsg(), PayStatu.FAIL));
		}
	}
	
	
	/**
	 * Sleeps 5000 ms before each query and stops on status 1 or 404. After the 24th sleep (24 × 5
	 * s = 120 s) it reports a timeout and stops without querying again. Exceptions are printed and
	 * the loop continues.
	 */
	class QueryThread extends Thread{
		private boolean isRunning = true;
		@Override
		public void run() {
			int i = 0 ;
			while (isRunning) {
				try {
					i+=1;
					this.sleep(5000);
					if (i>=24) {
						callBack.onExecuteResult(getUpayResult("等待超时", PayStatu.CLOSE));
						isRunning = false ;
						continue;
					}
					HttpResult httpResult = NetworkManager.queryOrder(mStore.getBrisatix_store_id(), 
																		mStore.getBrisatix_appid(), 
																		mStore.getBrisatix_appkey(), 
																		mOrderSn);
					// A null result or any other code simply retries on the next round.
					if (null != httpResult && httpResult.getCode() == 10000) {
						OrderResult orderResult = OrderResult.parse(httpResult.getData());
						LogUtil.e("TAG", "-------orderResult.getStatus()------------"+orderResult.getStatus());
						if (orderResult.getStatus()==1) {
							callBack.onExecuteResult(getUpayResult(httpResult));
							isRunning = false ;
							continue;
						}else if (orderResult.getStatus() == 404) {
							callBack.onExecuteResult(getUpayResult("订单已关闭", PayStatu.CLOSE));
							isRunning = false ;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Zero and positive values match server order statuses (0, 1, 404), and negative values are
	 * local failures, so callers can tell them apart by sign.
	 */
	enum PayStatu{
		/**
		 * state整型值
		 */
		SUSS(1),CLOSE(404),WAIT(0),PARAME_ERROR(-100),STORE_FAIL(-200),NET_ERROR(-300),FAIL(-400);
		
		private int value = 0;
		private PayStatu(int value) {
			this.value = value;
		}
		
		public int value(){
			return this.value;
		}
	}
}
