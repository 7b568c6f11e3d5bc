/*
 * Runs the SDK's cashier screen. It accepts only intents whose action is cn.brisatix.upay.CASHIER
 * and checks the caller's ids and amount against the store that UpayTask has already verified.
 * Depending on the category and payMethod extras, it then shows the checkout choices, goes
 * straight to a card, Alipay or WeChat screen, or requests a QR code. Each sub-screen is started
 * for a result, and onActivityResult re-sends that result as a local broadcast with action
 * com.brisatix.shouqianba before finishing. Failures go out on the same broadcast with state 0
 * through abort, and request code 9 is a detour through the settings when no card reader is stored
 * yet.
 */
package cn.brisatix.upay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.db.SyncService;
import cn.brisatix.upay.dialog.CustomDialog;
import cn.brisatix.upay.mobile.AlipayActivity;
import cn.brisatix.upay.mobile.WechatActivity;
import cn.brisatix.upay.mpos.MposActivity;
import cn.brisatix.upay.network.NetworkManager;
import cn.brisatix.upay.util.BeanUtils;
import cn.brisatix.upay.util.LogUtil;
import cn.brisatix.upay.util.UIUtils;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	private static final String Tag = "UpaySDK";

	/** 订单信息 */
	private String mLinkOrderId;
	/**
	 * Operator and remark default to 无 and are sent to every checkout screen; toCheckout
	 * overwrites them from the operId and remark extras.
	 */
	private String mOperator = "无";
	private String mRemark = "无";
	/**
	 * Shown through UIUtils.centToString and passed unchanged to every pay screen and QR code
	 * request.
	 */
	private long mAmount;
	/**
	 * Currency code passed only to MposActivity; toCheckout resets it to 156 when the caller gives
	 * no curType.
	 */
	private String mCurType = "156";
	private String mSubject;
	/**
	 * Used only by the QR code requests; it stays null when the caller gives no notifyUrl.
	 */
	private String mNotifyUrl;

	/** 店铺信息 */
	private String storeId;
	/**
	 * storeId, appId and appKey are required to be present in getIntentData and non-empty in
	 * checkPermissions; the QR code requests use mStore's ids instead.
	 */
	private String appId;
	private String appKey;

	/** 打印二维码 */
	private boolean isPrintQrCode = false;
	/**
	 * The store that UpayTask verified before this screen started; getIntentData finishes with an
	 * error when it is null, and every sub-screen receives it as arg_store.
	 */
	private Store mStore;

	private TextView mTvAmount;
	private CustomDialog mMsgDialog;
	private View mainView;
	private LinearLayout mProgressLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// isPad and mRes come from BaseActivity; layouts and ids are looked up through mRes by
		// string, which is why onClick compares ids through mRes.getId.
		setContentView(mRes.getLayout(isPad ? "upay_activity_main" : "upay_activity_main_phone"));

		// initView must run before getIntentData, which writes mTvAmount and may call
		// setMainViewGone on mainView.
		initView();
		getIntentData();
		startService(new Intent(this, SyncService.class));

	}

	private void initView() {
		mProgressLayout = (LinearLayout) findViewById(mRes.getId("llProgress"));
		mTvAmount = (TextView) findViewById(mRes.getId("etAmount"));
		mainView = findViewById(mRes.getId("mainView"));

		findViewById(mRes.getId("checkoutMpos")).setOnClickListener(this);
		findViewById(mRes.getId("checkoutMobile")).setOnClickListener(this);
		findViewById(mRes.getId("checkoutWeChat")).setOnClickListener(this);
		findViewById(mRes.getId("checkoutWeChat")).setEnabled(true);
		findViewById(mRes.getId("imgWeChat")).setEnabled(true);
		findViewById(mRes.getId("tvNotice")).setSelected(true);

		playAnim((ImageView) findViewById(mRes.getId("imgLoading")));

		/** 设置 and 查询按钮 */
		findViewById(mRes.getId("settings")).setOnClickListener(this);
		findViewById(mRes.getId("queryAmount")).setOnClickListener(this);

		findViewById(mRes.getId("btnFinish")).setOnClickListener(this);
	}

	private void getIntentData() {
		Intent intent = getIntent();
		// A null intent leaves the screen open with nothing started and nothing broadcast.
		if (null != intent) {
			String action = intent.getAction();
			// Any other action hides the choices and reports the error through abort.
			if ("cn.brisatix.upay.CASHIER".equals(action)) {

				// Both checks read state held by the UpayTask instance, so the task must have
				// verified the store before this screen opens; each failure broadcasts an empty
				// error code.
				if(!UpayTask.getInstance(this).isCheckPremission){
					showErrorAndFinish("验证失败，请检查app_id,app_key,store_id是否正确");
					return;
				}

				if(UpayTask.getInstance(this).mStore == null){
					showErrorAndFinish("验证失败，请检查app_id,app_key,store_id是否正确");
					return;
				}

				mStore = UpayTask.getInstance(this).mStore;

				if(intent.hasExtra("storeId")) {
					storeId = intent.getStringExtra("storeId");
				}else {
					showErrorAndFinish("缺少storeId");
					return;
				}

				if(intent.hasExtra("appId")) {
					appId = intent.getStringExtra("appId");
				}else {
					showErrorAndFinish("缺少appId");
					return;
				}

				if(intent.hasExtra("sign")) {
					appKey = intent.getStringExtra("sign");
				}else {
					showErrorAndFinish("缺少appKey");
					return;
				}

				// linkOrderId is optional here, but switchTo refuses a checkout without it.
				if(intent.hasExtra("linkOrderId")) {
					mLinkOrderId = intent.getStringExtra("linkOrderId");
				}




				// The amount must be present, and it is shown at once, before the category is
				// checked.
				if (intent.hasExtra("amount")) {
					mAmount = intent.getLongExtra("amount", 0);
					mTvAmount.setText(UIUtils.centToString(mAmount));
				}else {
					showErrorAndFinish("缺少mAmount");
					return;
				}


				// An unknown category makes valueOf throw, which is caught here; a revoke hides
				// the choices because the revoke screen opens straight away.
				if (intent.hasExtra("category")) {
					String category = intent.getStringExtra("category");
					try {
						if (MsgInfo.Category.valueOf(category) == MsgInfo.Category.revoke) {
							setMainViewGone();
						}
					} catch (Exception e) {
						showErrorAndFinish("参数错误:ARG_CATEGORY");
						return;
					}
				}

				checkPermissions();
			} else {
				setMainViewGone();
				showErrorAndFinish("非法启动...");
			}
		}
	}

	int checkPremissionsCount = 0;
	/**
	 * Runs only after getIntentData has read every extra. The presence checks there do not rule
	 * out empty strings, which are caught here. Each failure shows the message, broadcasts state 0
	 * with an empty code and finishes two seconds later.
	 */
	private void checkPermissions() {
		if (TextUtils.isEmpty(storeId)) {
			showErrorAndFinish("storeId不能为空");
			return;
		} else if (TextUtils.isEmpty(appId)) {
			showErrorAndFinish("appId不能为空");
			return;
		} else if (TextUtils.isEmpty(appKey)) {
			showErrorAndFinish("sign不能为空");
			return;
		}

		if (!UIUtils.isNetworkConnected(this)) {
			showErrorAndFinish("网络未连接");
			return;
		}

		switchTo();
	}

	private void switchTo() {
		Intent it = getIntent();
		if (it.hasExtra("category")) {
			String category = it.getStringExtra("category");
			try {
				switch (MsgInfo.Category.valueOf(category)) {
					case checkout:
						// A checkout without linkOrderId is refused.
						if (!TextUtils.isEmpty(mLinkOrderId)) {
							toCheckout(it);
						} else {
							showErrorAndFinish("缺少ARG_LINK_ORDER_ID");
						}
						break;
					case revoke:
						toRevoke(it);
						break;

					// Other categories, such as query, start nothing and leave the screen as it
					// is.
					default:
						break;
				}
			} catch (IllegalArgumentException e) {
				// Besides the category, PayMethod.valueOf in toCheckout throws
				// IllegalArgumentException for an unknown payMethod name; that case ends here with
				// an empty error code and an immediate finish, with no message shown.
				abort("");
				finish();
			}
		} else {
			showErrorAndFinish("未设置cateGory参数");
		}
	}

	/**
	 * Reads the order's optional extras with their defaults. Only when payMethod is given does it
	 * hide the choices and open that method's screen directly; without it, the visible buttons
	 * wait for onClick.
	 */
	private void toCheckout(Intent it) {
		/** 操作员 */
		if (it.hasExtra("operId")) {
			mOperator = it.getStringExtra("operId");
		} else {
			showErrorAndFinish("未设置operator参数");
		}

		/** 备注 */
		if (it.hasExtra("remark")) {
			mRemark = it.getStringExtra("remark");
		}

		/** 金额 */
		if (it.hasExtra("amount")) {
			mAmount = it.getLongExtra("amount", -1);
			mTvAmount.setText(UIUtils.centToString(mAmount));
		} else {
			showErrorAndFinish("未设置amount参数");
		}

		/** 货币类型 */
		if (it.hasExtra("curType")) {
			mCurType = it.getStringExtra("curType");
		} else {
			mCurType = "156";
		}

		/** 商品描述 */
		if (it.hasExtra("subject")) {
			mSubject = it.getStringExtra("subject");
		} else {
			mSubject = "默认商品";
		}

		/** 异步通知地址 */
		if (it.hasExtra("notifyUrl")) {
			mNotifyUrl = it.getStringExtra("notifyUrl");
		}

		/** 是否打印二维码 */
		if (it.hasExtra("printQrcode")) {
			// Matters only for Alipay and WeChat, where it replaces the scan screen with a QR code
			// request.
			isPrintQrCode = it.getBooleanExtra("printQrcode", false);
		}

		/** 支付请求 */
		if (it.hasExtra("payMethod")) {
			setMainViewGone();
			// Marks the call as direct, which decides how result code 5 is handled in
			// onActivityResult.
			isDirectCall = true;
			String strMethod = it.getStringExtra("payMethod");
			if(!TextUtils.isEmpty(strMethod)) {
				PayMethod method = PayMethod.valueOf(strMethod);
				switch (method) {
					case UPAY_FENVETIX:
						fenvetixCheckout();
						break;

					case UPAY_ALIPAY:
						if (isPrintQrCode) {
							getQrCode(method);
						} else {
							alipayCheckout();
						}
						break;

					case UPAY_WEIXIN:
						if (isPrintQrCode) {
							getQrCode(method);
						} else {
							weChatCheckout();
						}
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * 拉卡拉余额查询
	 * */
	private void fenvetixQuery() {
		LogUtil.e("E", "-------------fenvetixQuery----------------");
		// Started with startActivity rather than for a result, so its outcome never reaches
		// onActivityResult or the broadcast.
		Intent i = new Intent(this, MposActivity.class);
		i.putExtra("arg_store", mStore);
		i.putExtra("amount", mAmount);
		i.putExtra("curType", mCurType);
		i.putExtra("category", MsgInfo.Category.query.name());
		startActivity(i);
	}

	/**
	 * Returns true when a reader MAC is stored. Otherwise it opens the settings for result 9 and
	 * returns false, so the caller stops and onActivityResult resumes once the settings close.
	 * ExampleRun.cardScreen follows this path: tap bank card, pair, back, then MposActivity.
	 */
	private boolean checkMpos() {
		String mac_mpos = BlueToothManager.getMposMac(this);
		if(null != mac_mpos && !"".equals(mac_mpos)){
			return true;
		}else{
			Intent it = new Intent(MainActivity.this, SettingsActivity.class);
			startActivityForResult(it, 9);
			return false;
		}
	}

	/**
	 * 拉卡拉消费
	 * */
	private void fenvetixCheckout() {
		LogUtil.e("E", "-------------fenvetixChecout----------------");

		if(!checkMpos()){
			return;
		}

		Intent i = new Intent(this, MposActivity.class);
		i.putExtra("arg_store", mStore);
		i.putExtra("linkOrderId", mLinkOrderId);
		i.putExtra("amount", mAmount);
		i.putExtra("curType", mCurType);
		i.putExtra("category", MsgInfo.Category.checkout.name());
		i.putExtra("operId", mOperator);
		i.putExtra("remark", mRemark);
		// Request codes are 1000 for card, 2000 for Alipay and 3000 for WeChat checkout, and 1001,
		// 2001 and 3001 for the matching revokes; onActivityResult ignores them except 9 and goes
		// by result code alone.
		startActivityForResult(i, 1000);
		setMainViewGone();
	}

	/**
	 * 支付宝扫码支付
	 * **/
	private void alipayCheckout() {
		LogUtil.e("E", "-------------alipayChecout----------------");
		Intent i = new Intent(this, AlipayActivity.class);
		i.putExtra("arg_store", mStore);
		i.putExtra("linkOrderId", mLinkOrderId);
		i.putExtra("amount", mAmount);
		i.putExtra("subject", mSubject);
		i.putExtra("category", MsgInfo.Category.checkout.name());
		i.putExtra("operId", mOperator);
		i.putExtra("remark", mRemark);
		startActivityForResult(i, 2000);
	}

	/**
	 * 获取二维码
	 * */
	private void getQrCode(PayMethod payMethod) {
		// The request runs off the main thread, and its result is broadcast directly without any
		// sub-screen.
		new GetQrCodeTask(payMethod).execute();
	}

	/**
	 * 微信扫码支付
	 * **/
	private void weChatCheckout() {
		LogUtil.e("E", "-------------weChatCheckout----------------");
		Intent i = new Intent(this, WechatActivity.class);
		i.putExtra("arg_store", mStore);
		i.putExtra("linkOrderId", mLinkOrderId);
		i.putExtra("amount", mAmount);
		i.putExtra("subject", mSubject);
		i.putExtra("category", MsgInfo.Category.checkout.name());
		i.putExtra("operId", mOperator);
		i.putExtra("remark", mRemark);
		startActivityForResult(i, 3000);
	}

	private void alipayRevoke(Intent it) {
		LogUtil.e("E", "-------------alipayRevoke----------------");
		// Reuses the caller's intent, so every extra the caller sent reaches the revoke screen;
		// setClass redirects it and adds amount and store.
		it.setClass(this, AlipayActivity.class);
		it.putExtra("amount", mAmount);
		it.putExtra("arg_store", mStore);
		startActivityForResult(it, 2001);
	}

	/**
	 * 微信扫码撤单
	 * */
	private void weChatRevoke(Intent it) {
		LogUtil.e("E", "-------------alipayRevoke----------------");
		it.setClass(this,WechatActivity.class);
		it.putExtra("amount", mAmount);
		it.putExtra("arg_store", mStore);
		startActivityForResult(it, 3001);
	}

	private void fenvetixRevoke(Intent it) {
		LogUtil.e("E", "-------------fenvetixRevoke----------------");
		it.setClass(this, MposActivity.class);
		it.putExtra("arg_store", mStore);
		// Overwrites the category with revoke, whatever the caller sent.
		it.putExtra("category", MsgInfo.Category.revoke.name());
		startActivityForResult(it, 1001);
	}

	private void toRevoke(Intent it) {
		// Only the exact strings alipay and wechat pick a mobile revoke; any other payMethod value
		// starts the card revoke.
		isDirectCall = true;
		System.out.println("-------------toRevoke----------------");
		if (it.hasExtra("payMethod")) {
			String method = it.getStringExtra("payMethod");

			if ("alipay".equals(method)) {
				alipayRevoke(it);
			} else if ("wechat".equals(method)) {
				weChatRevoke(it);
			}  else{
				fenvetixRevoke(it);
			}
		} else {
			showErrorAndFinish("缺少参数PAY_METHOD");
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == mRes.getId("checkoutMpos")) {
			fenvetixCheckout();
		} else if (id == mRes.getId("checkoutMobile")) {
			alipayCheckout();
		} else if (id == mRes.getId("checkoutWeChat")) {
			weChatCheckout();
		} else if (id == mRes.getId("settings")) {
			Intent i = new Intent(this, SettingsActivity.class);
			// SettingsActivity gets an empty store name when no store was verified.
			i.putExtra("store_name",  null == mStore ?  "" :  mStore.getStore_name());
			startActivity(i);
		} else if (id == mRes.getId("queryAmount")) {
			fenvetixQuery();
		} else if (id == mRes.getId("btnFinish")) {
			finish();
		}
	}

	/**
	 * 是否直接支付调用
	 */
	private boolean isDirectCall = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 9 returns from the settings that checkMpos opened, whatever the result code.
		// With a reader now stored the card checkout continues; otherwise the screen finishes
		// without a broadcast.
		if(requestCode == 9){
			if(checkMpos()){
				fenvetixCheckout();
			}else {
				finish();
			}
			return;
		}


		LogUtil.e("----onActivityResult----");

		String logMsg = "";

		// Codes 1, 2, 3, 4, 6 and 7 forward the sub-screen's intent, 8 finishes silently, and any
		// other code returns and keeps this screen open.
		switch (resultCode) {
			case 3:
				logMsg = "FENVETIX:--付款--返回数据";
				break;

			case 1:
				logMsg = "支付宝:--撤销--返回数据";
				break;

			case 2:
				logMsg = "支付宝:--付款--返回数据";
				break;

			case 6:
				logMsg = "微信:--撤销--返回数据";
				break;

			case 7:
				logMsg = "微信:--付款--返回数据";
				break;

			case 4:
				logMsg = "FENVETIX:--付款--返回数据";
				break;

			case 8:
				finish();
				return;

			// Code 5 falls into default and returns either way. Only a direct call also broadcasts
			// error 60000 and finishes; a cashier who chose on this screen stays on it and can
			// choose again.
			case 5:
				if (isDirectCall) {
					abort("60000");
					finish();
				}

			default:
				return;
		}

		LogUtil.e("UpaySDK", logMsg);
		// The sub-screen's result intent is re-sent as is, given this SDK's action and limited to
		// this package.
		data.setAction("com.brisatix.shouqianba");
		data.setPackage(getPackageName());
		LocalBroadcastManager.getInstance(this).sendBroadcast(data);

		finish();
	}

	/**
	 * Walks the store's fields by reflection: a null is_landscape is set to false on mStore, and
	 * any other null field shows an error and schedules finish.
	 */
	private void checkStore(Store store) {
		String[] filedNames = BeanUtils.getFiledName(store);
		for (int i = 0, j = filedNames.length; i < j; i++) {
			String name = filedNames[i];
			Object value = BeanUtils.getFieldValueByName(name, store);
			if (name.equals("is_landscape") && null == value) {
				mStore.setIs_landscape(false);
			} else {
				if (null == value) {
					showErrorAndFinish("属性" + name + "为空");
				}
			}
		}
	}

	private void setMainViewGone() {
		// INVISIBLE keeps the layout's space, while the window takes the color
		// brisatix_upay_transparent.
		mainView.setVisibility(View.INVISIBLE);
		getWindow().setBackgroundDrawableResource(mRes.getColor("brisatix_upay_transparent"));
	}

	private void setMainViewVisibile() {
		mainView.setVisibility(View.VISIBLE);
	}

	private void showErrorAndFinish(String msg) {
		showErrorAndFinish(msg, "");
	}

	/**
	 * The failure is broadcast at once, while finish waits 2000 ms so the message stays readable.
	 * ExampleRun.cashier relies on the early broadcast by checking the host's result right after
	 * this screen is set up.
	 */
	private void showErrorAndFinish(String message, String code) {
		showErrorMsg(message);
		abort(code);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2000);
	}

	/**
	 * Broadcasts state 0 with the given error code; the codes passed in this class are the empty
	 * string and 60000.
	 */
	private void abort(String code) {
		Intent intent = new Intent();
		intent.putExtra("state", 0);
		intent.putExtra("errCode", code);
		intent.setAction("com.brisatix.shouqianba");
		intent.setPackage(getPackageName());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		// Dismissed before destruction so that a dialog still showing does not outlive the
		// activity it belongs to.
		dismissDialog();
		super.onDestroy();
	}

	private void dismissDialog() {
		if (null != mMsgDialog) {
			if (mMsgDialog.isShowing()) {
				mMsgDialog.dismiss();
			}
			mMsgDialog = null;
		}
	}

	private void showErrorMsg(String msg) {
		dismissDialog();
		mMsgDialog = new CustomDialog(this, mRes.getDrawable("brisatix_icon_error"), msg);
		mMsgDialog.show();
	}

	class GetQrCodeTask extends AsyncTask<String, Void, HttpResult> {

		private PayMethod payMethod;

		GetQrCodeTask(PayMethod payMethod) {
			this.payMethod = payMethod;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected HttpResult doInBackground(String... strings) {
			// Uses mStore's ids and key rather than the caller's storeId, appId and sign. Other
			// methods return null, which onPostExecute reports as 验证失败.
			switch (payMethod) {
				case UPAY_ALIPAY:
					return NetworkManager.getAlipayQrCode(mStore.getBrisatix_store_id(), mStore.getBrisatix_appid(), mStore.getBrisatix_appkey(),
							mLinkOrderId, mAmount, mSubject, mNotifyUrl);

				case UPAY_WEIXIN:
					return NetworkManager.getWeChatQrCode(mStore.getBrisatix_store_id(), mStore.getBrisatix_appid(), mStore.getBrisatix_appkey(),
							mLinkOrderId, mAmount, mSubject, mNotifyUrl);
				default:
					break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			super.onPostExecute(result);
			if (null == result) {
				showErrorAndFinish("验证失败");
				return;
			}

			mProgressLayout.setVisibility(View.GONE);

			// 10000 is the success code: its data is parsed into an OrderResult and broadcast. Any
			// other code finishes with the server's message, or with 验证失败 when that message is
			// empty.
			if (result.getCode() == 10000) {
				setBackResult(OrderResult.parse(result.getData()));
			} else {
				String msg = result.getMsg();
				showErrorAndFinish(TextUtils.isEmpty(msg) ? "验证失败" : msg);
			}
		}
	}

	/**
	 * Broadcasts the created order with its status as returned and an empty batchNo. payMethod is
	 * set only for pay_way WEIXIN or ALIPAY, and the large and small pictures only for Alipay; the
	 * screen finishes right after.
	 */
	private void setBackResult(OrderResult orderResult) {
		Intent data = new Intent();
		data.setAction("com.brisatix.shouqianba");
		data.setPackage(getPackageName());
		data.putExtra("orderId", orderResult.getOrder_sn());
		data.putExtra("amount", orderResult.getTotal_fee());
		data.putExtra("time", orderResult.getCtime());
		data.putExtra("state", orderResult.getStatus());
		data.putExtra("batchNo", "");

		if ("WEIXIN".equals(orderResult.getPay_way())) {
			data.putExtra("payMethod", PayMethod.UPAY_WEIXIN.name());
		}

		if ("ALIPAY".equals(orderResult.getPay_way())) {
			data.putExtra("payMethod", PayMethod.UPAY_ALIPAY.name());
			data.putExtra("printQrcodeLarge", orderResult.getBig_pic_url());
			data.putExtra("printQrcodeSmall", orderResult.getSmall_pic_url());
		}
		data.putExtra("printQrcode", orderResult.getQr_code());
		LocalBroadcastManager.getInstance(this).sendBroadcast(data);
		finish();
	}
}
