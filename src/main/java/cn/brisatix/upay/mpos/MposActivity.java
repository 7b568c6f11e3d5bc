/*
 * Runs one card-reader transaction (a checkout, a balance query or a revoke) from the intent
 * extras, then reports the outcome through the activity result. Checkout first asks the server for
 * an order number through NetWorkTask, and initManager then authenticates the SDK and starts
 * Bluetooth discovery. MyCallback turns SDK states and results into numbered Handler messages, and
 * handleMessage switches the progress, notice, error and success views and starts the next step.
 * After a consume succeeds, the trade is uploaded, a signature is collected in onActivityResult
 * and a ticket dialog closes the activity. TASK_TYPE, mTradeMap and mOrderSn are shared between
 * these steps, so their order matters.
 */
package cn.brisatix.upay.mpos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.brisatix.upay.BaseActivity;
import cn.brisatix.upay.BlueToothManager;
import cn.brisatix.upay.PayMethod;
import cn.brisatix.upay.UpayResult;
import cn.brisatix.upay.bean.Data;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.bean.OrderInfo;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.db.FenveTixDB;
import cn.brisatix.upay.dialog.OnButtonClickListener;
import cn.brisatix.upay.dialog.PwdDialog;
import cn.brisatix.upay.dialog.TicketDialog;
import cn.brisatix.upay.network.NetworkManager;
import cn.brisatix.upay.util.DateTimeUtils;
import cn.brisatix.upay.util.GsonUtils;
import cn.brisatix.upay.util.LogUtil;
import cn.brisatix.upay.util.UIUtils;

import com.dralero.mpos.bluetooth.BluetoothDeviceInfo;
import com.fenvetix.mpos.sdk.transaction.InitParam;
import com.fenvetix.mpos.sdk.transaction.PosTransactionManager;
import com.fenvetix.mpos.sdk.transaction.Trade;
import com.fenvetix.mpos.sdk.transaction.TransactionCallback;
import com.fenvetix.mpos.sdk.transaction.TransactionManager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

    /*
     * 这是拉卡拉mpos接入的系统交互入口，处理http网络请求，更新界面，操作硬件等
	*/
	public class MposActivity extends BaseActivity implements Handler.Callback {
		static final String TAG = MposActivity.class.getSimpleName();

		/**
		 * Written by every NetWorkTask constructor and read by handleMessage when a 200 message
		 * arrives, so it holds the type of the most recently constructed task and picks
		 * onGenOrderInfo or onPutToServer.
		 */
		private static int TASK_TYPE;
		private static final int TASK_GEN_INFO = 0; // 生成订单信息
		private static final int PUT_RESULT_TO_SERVER = 1; // 将结果上送服务器

		private LinearLayout mProgressLayout; // 进度界面
		private View mErrorLayout; // 失败界面，包括余额查询结果显示

		private View mProgressBar;
		private ImageView mImgNotice;
		private ImageView mImgError;
		private TextView mTvNotice;
		private TextView mTvErrorMsg;
		private TextView mTvErrorCode;
		private TextView mTvOrderTime;
		private TextView mTvOrderId;
		private TextView mTvAmount;
		private TextView mTvTimer; // 用于显示倒计时
		private Button mBtnError;

		private RelativeLayout mainView;

		/**
		 * Null until initManager runs, which is why the back button checks it; in onDestroy a null
		 * here throws inside the try and is only printed.
		 */
		TransactionManager mTranManager; // 交易管理类
		/**
		 * Overwritten in onCreate from BlueToothManager, then passed as the device address to
		 * every SDK call in commit.
		 */
		private String mBlueTooth = "8C:DE:52:71:F0:BD"; // mac地址
		Handler mHandler;
		/**
		 * Kept after initManager so MyCallback.onError can authenticate again with the same
		 * values.
		 */
		InitParam mParam; // 拉卡拉初始化参数
		/**
		 * Stays 0 when the "amount" extra is absent; commit passes its decimal string to the SDK,
		 * so 1250 becomes "1250".
		 */
		private long mAmount; // 金额

		Store mStore; // 店铺信息
		MsgInfo.Category mType;

		private String mVoucherNo; // 交易凭证号
		private String mBatchNo; // 批次号
		private String mCurType; // 货币类型
		/**
		 * Null until onConsumeSuccess fills it; setBackResult reads it, so a signature result must
		 * not arrive before a consume succeeds.
		 */
		Map<String, String> mTradeMap; // 交易信息
		/**
		 * Comes from the "orderId" extra for a revoke, or from onGenOrderInfo for a checkout.
		 */
		String mOrderSn; // 订单号
		private String mLinkOrderId; // 商户单号
		/**
		 * Saved by onConsumeSuccess and sent again with the reverse or refund upload in
		 * onActivityResult.
		 */
		private Trade mTrade; // 拉卡拉交易后的交易信息 包含交易流水号

		private String fileName = "";
		private String versionCode = "";
		/**
		 * This is built once at field initialisation, while fileName is still "". It resolves to
		 * the ".com.dralero.mPos/" directory itself, and later changes to fileName do not reach
		 * it.
		 */
		private String filePath = Environment
				.getExternalStorageDirectory()
				+ "/.com.dralero.mPos/" + fileName;

		/**
		 * Receives the upload Data when putting a result to the server returns null.
		 */
		private FenveTixDB mLkalaDB;
		private int mScreenOrientation;
		private String mOperator = "无"; // 操作人员
		private String mRemark = "无"; // 备注默认 无

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mLkalaDB = new FenveTixDB(this);
			// mRes resolves resources by name, so the layout name, and each id used in initView,
			// must exist in the packaged resources.
			setContentView(mRes.getLayout(isPad?"upay_activity_mpos":"upay_activity_mpos_phone"));

			// initView runs before getIntentData, so the order number and amount it shows are
			// still unset; adjustView refreshes them at the end of onCreate.
			initView();
			// Created on the main thread, so messages posted by MyCallback and NetWorkTask are
			// handled by handleMessage on the UI thread.
			mHandler = new Handler(this);
			mBlueTooth = BlueToothManager.getMposMac(MposActivity.this);

			// 获取intent数据
			getIntentData();

			// A checkout first fetches an order number from the server, and initManager runs only
			// after onGenOrderInfo gets code 10000. A revoke needs an orderId extra and aborts
			// with 60006 without one. A query goes straight to authentication.
			if (null == mStore || null == mType) {
				// getIntentData 已显示失败页，不再开始交易
			} else if (mType == MsgInfo.Category.checkout) {
				// 生成订单号
				generatingOrderId();
			} else if(mType == MsgInfo.Category.revoke){
				//退货  判断订单号是否为空
				if(TextUtils.isEmpty(mOrderSn)){
					// abort only sets the result and shows the error page; no SDK work starts, so
					// the user leaves through the error button.
					abort("订单号为空", "60006");
				}else{
					//初始manager
					initManager();
				}
			}else
			{
				// A query, like any category other than checkout or revoke, goes straight to
				// authentication without an order number.
				initManager();
			}

			adjustView();
		}

		/**
		 * 功能：初始化视图
		 */
		private void initView() {
			mainView = (RelativeLayout)findViewById(mRes.getId("mainView"));
			mProgressLayout = (LinearLayout) findViewById(mRes.getId("llProgress"));

			mErrorLayout = findViewById(mRes.getId("llError"));

			mProgressBar = findViewById(mRes.getId("progressBar"));

			mImgNotice = (ImageView) findViewById(mRes.getId("imgNotice"));
			mImgError = (ImageView) findViewById(mRes.getId("imgError"));

			ImageView imgLoading = (ImageView) findViewById(mRes.getId("imgLoading"));
			playAnim(imgLoading);

			mTvNotice = (TextView) findViewById(mRes.getId("tvNotice"));

			mTvErrorMsg = (TextView) findViewById(mRes.getId("tvErrorMsg"));
			mTvErrorMsg.setSelected(true);

			mTvErrorCode = (TextView) findViewById(mRes.getId("tvErrorCode"));
			mTvTimer = (TextView) findViewById(mRes.getId("tvCountDownTimer"));
			mTvTimer.setText("");
			mBtnError = (Button) findViewById(mRes.getId("btnError"));

			mTvOrderId = (TextView) findViewById(mRes.getId("btnError"));
			mTvOrderTime = (TextView) findViewById(mRes.getId("tvOrderTime"));
			mTvOrderTime.setText(DateTimeUtils
					.getDigitalTimeString(System.currentTimeMillis()));
			mTvOrderId = (TextView) findViewById(mRes.getId("tvOrderId"));
			// Both fields are still unset here because the extras have not been read yet.
			mTvOrderId.setText(TextUtils.isEmpty(mOrderSn) ? mLinkOrderId
					: mOrderSn);
			mTvAmount = (TextView) findViewById(mRes.getId("tvAmount"));
			mTvAmount.setText(UIUtils.centToString(mAmount));

			// The error and success pages share this button; finishing keeps whatever result
			// abort, setBackResult or case 20 set last.
			mBtnError.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});

			// Cancels any SDK activity before closing, because the hardware back key is swallowed
			// in onKeyDown and this button is one of the exits.
			findViewById(mRes.getId("btnBack")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mTranManager != null) {
						mTranManager.cancleActive();
					}
					finish();
				}
			});
			mTvErrorMsg.setSelected(true);
		}

		/**
		 * Shrinks from 1.5 times size to normal size around the view's centre; one instance is
		 * restarted on every timer tick.
		 */
		private final ScaleAnimation animation = new ScaleAnimation(1.5f, 1.0f,
				1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		/**
		 * Counts 60 seconds in 1-second ticks for display only. For example, 30000 ms left shows
		 * 30 in green at size 20, and 10500 ms shows 10 in red at size 24, because 10 < 11.
		 * onFinish clears the text but does not cancel the transaction.
		 */
		private CountDownTimer mTimer = new CountDownTimer(60000, 1000) {

			public void onTick(long millisUntilFinished) {
				// 800 ms keeps each pulse shorter than the 1000 ms tick interval.
				animation.setDuration(800);
				mTvTimer.setTextColor(getResources().getColor(mRes.getColor(millisUntilFinished / 1000 < 11 ? "brisatix_upay_common_red": "brisatix_upay_common_green")));
				mTvTimer.setTextSize(millisUntilFinished / 1000 < 11 ? 24
						: 20);
				mTvTimer.setText(String.valueOf(millisUntilFinished / 1000));
				mTvTimer.startAnimation(animation);
			}

			public void onFinish() {
				mTvTimer.setText("");
			}
		};

		private TicketDialog mTicketDialog;

		/**
		 * 功能：显示进度页
		 */
		private void showProgress(String msg) {
			// Hides the notice image and shows the spinner; showNotice does the reverse, and both
			// hide the error layout.
			mErrorLayout.setVisibility(View.GONE);
			mProgressLayout.setVisibility(View.VISIBLE);

			mImgNotice.setVisibility(View.GONE);

			mProgressBar.setVisibility(View.VISIBLE);

			mTvNotice.setText(msg);
		}

		/**
		 * 功能：显示刷卡插卡，密码输入页
		 */
		private void showNotice(int resId, String msg) {
			mErrorLayout.setVisibility(View.GONE);
			mProgressLayout.setVisibility(View.VISIBLE);

			mImgNotice.setVisibility(View.VISIBLE);
			mImgNotice.setImageResource(resId);

			mProgressBar.setVisibility(View.GONE);

			mTvNotice.setText(msg);
		}

		/**
		 * 功能：显示失败页
		 */
		private void showErrorPage(String msg, String code) {
			// Leaves the image and button background as they are, so after showSuccessPage they
			// keep the success drawables.
			mProgressLayout.setVisibility(View.GONE);
			mErrorLayout.setVisibility(View.VISIBLE);
			mTvErrorMsg.setText(msg);
			mTvErrorCode.setText(code);
		}

		/**
		 * 功能：显示成功页
		 */
		private void showSuccessPage(String msg, String code) {
			mProgressLayout.setVisibility(View.GONE);
			mErrorLayout.setVisibility(View.VISIBLE);
			mTvErrorMsg.setText(msg);
			mImgError.setImageResource(mRes.getDrawable("brisatix_upay_img_state_success"));
			mBtnError.setBackgroundResource(mRes.getDrawable("selector_button_green"));
			mTvErrorCode.setText(code);
		}

		/**
		 * 功能：结束该界面的业务流程并显示失败页
		 */
		void abort(String errMsg, String errCode) {

			// Failure result: state 0 plus the code. This does not stop the SDK or the countdown.
			Intent data = new Intent();
			data.putExtra("state", 0);
			data.putExtra("errCode", errCode);
			// Result code 4 for a checkout, 3 for any other category, including when mType is
			// still null.
			setResult((mType == MsgInfo.Category.checkout) ? 4 : 3, data);

			showErrorPage(errMsg, errCode);
		}

		/**
		 * 功能：获取上一页intent的数据
		 */
		private void getIntentData() {
			// A missing category or store calls abort but reading continues; onCreate then sees
			// the null field and starts nothing.
			LogUtil.e(TAG, "----------getIntentData----------------");
			Intent intent = getIntent();
			// A value in "category" that is not a Category constant makes valueOf throw.
			if (null != intent) {

				// A value that is not a Category constant makes Enum.valueOf throw.
				if (intent.hasExtra("category"))
					mType = MsgInfo.Category
							.valueOf(intent.getStringExtra("category"));
				else
					abort("交易类型获取失败...", "60005");

				if (intent.hasExtra("arg_store"))
					mStore = (Store) intent.getSerializableExtra("arg_store");
				else
					abort("商户信息获取失败...", "60004");

				// Absent extras keep their defaults: amount 0, and "无" for operator and remark.
				if (intent.hasExtra("amount"))
					mAmount = intent.getLongExtra("amount", 0);

				// 货币类型
				if (intent.hasExtra("curType"))
					mCurType = intent.getStringExtra("curType");

				if (intent.hasExtra("voucherNo"))
					mVoucherNo = intent.getStringExtra("voucherNo");

				if (intent.hasExtra("batchNo"))
					mBatchNo = intent.getStringExtra("batchNo");

				if (intent.hasExtra("orderId")) {
					mOrderSn = intent.getStringExtra("orderId");
				}

				if (intent.hasExtra("operId")) {
					mOperator = intent.getStringExtra("operId");
				}

				if (intent.hasExtra("remark")) {
					mRemark = intent.getStringExtra("remark");
				}
			}
		}

		/**
		 * 功能：生成订单编号
		 */
		private void generatingOrderId() {
			// Reads linkOrderId only for checkout; if it is missing, abort returns before any
			// network call.
			showProgress("生成订单号");
			Intent intent = getIntent();
			if (null != intent) {
				if (intent.hasExtra("linkOrderId"))
					mLinkOrderId = intent.getStringExtra("linkOrderId");
				else {
					abort("缺少订单号...", "60006");
					return;
				}
			}
			LogUtil.e(TAG, "----------generatingOrderId----------------");
			// doInBackground reads these by position: store id, app id, app key, merchant order
			// id.
			new NetWorkTask(TASK_GEN_INFO).execute(mStore.getBrisatix_store_id(),
					mStore.getBrisatix_appid(), mStore.getBrisatix_appkey(),
					mLinkOrderId);
		}

		/**
		 * 功能：更新操作界面的行为
		 */
		private void adjustView() {
			// Repeats the initView display now that getIntentData has filled mOrderSn,
			// mLinkOrderId and mAmount.
			mTvOrderId
					.setText(TextUtils.isEmpty(mOrderSn) ? mLinkOrderId
							: mOrderSn);
			mTvAmount.setText(UIUtils.centToString(mAmount));
			mTvOrderTime.setText(DateTimeUtils.getDigitalTimeString(System
					.currentTimeMillis()));
			// Hides the code line whenever its text becomes empty, for example after
			// abort("签名认证失败", ""). Only text set after this runs is seen, so aborts raised earlier
			// in onCreate do not pass through it.
			mTvErrorCode.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					mTvErrorCode.setVisibility(View.VISIBLE);
					if (TextUtils.isEmpty(s.toString())) {
						mTvErrorCode.setVisibility(View.GONE);
					}
				}
			});
		}

		/**
		 * 功能：准备初始化交易参数
		 */
		private InitParam prepareInitParam(Store store) {
			LogUtil.e(TAG, "----------prepareInitParam----------------");
			// Shows a progress message as a side effect before copying the store's card-reader
			// credentials into a new InitParam.
			showProgress("准备交易参数");
			InitParam param = new InitParam();
			param.setAppId(store.getLkl_appid());
			param.setAppKey(store.getLkl_appkey());
			param.setLklMposUserName(store.getLkl_mpos_username());
			param.setMerchantNum(store.getLkl_merchant_name());
			param.setLklMposPwd(store.getLkl_mpos_password());
			return param;
		}

		/**
		 * 功能：初始化TransactionManager并开始签名认证
		 */
		void initManager() {
			LogUtil.e(TAG, "----------initManager----------------");

			// The manager is shared through getInstance, and setCallback installs a fresh
			// MyCallback for this activity.
			mTranManager = TransactionManager.getInstance();
			mTranManager.setCallback(new MyCallback());

			// 是否更新终端参数
			mTranManager.setUpdateStatus(false);
			mParam = prepareInitParam(mStore);
			try {
				showProgress("开始签名认证");
				LogUtil.e("DEBUG",
						"---------AUTH-----" + System.currentTimeMillis());
				// Success comes back as STATE_AUTH_SUCCESS in MyCallback.stateChange, which calls
				// dealMessage to start the transaction for this category.
				mTranManager.auth(MposActivity.this, mParam);
				mTranManager.btDiscover(10);
			} catch (Exception e1) {

				e1.printStackTrace();
				abort("签名认证失败", "");
			}
		}

		/**
		 * 功能：调用SDK核心接口交易
		 */
		void commit(int msg) {
			// The numbers match dealMessage and handleMessage: 1 consume, 2 balance inquiry, 3
			// consume revocation, 4 device deactivation. Any exception ends in abort with its
			// message.
			try {
				switch (msg) {
					// 消费
					case 1:
						LogUtil.e(TAG,
								"----------MESSAGE_CONSUME-----mCurType--" + mCurType
										+ "---mAmount--" + mAmount
										+ "---mBlueTooth--" + mBlueTooth + "------");
						mTranManager.consume(mCurType, String.valueOf(mAmount),"", mBlueTooth);
						break;
					// 余额查询
					case 2:
						mTranManager.balanceInquiry(mBlueTooth, null);
						break;
					// 消费撤销
					case 3:
						LogUtil.e(TAG, "----------MESSAGE_CONSUME_REVOCATION-----mVoucherNo--"
								+ mVoucherNo + "---mBatchNo--" + mBatchNo
								+ "---mAmount--" + mAmount + "------"
								+ "---mBlueTooth--" + mBlueTooth + "------");
						// Uses the voucherNo and batchNo extras to name the original trade,
						// together with the store's manager password.
						mTranManager.consumeRevocation(mVoucherNo, mBatchNo,
								String.valueOf(mAmount), null, mStore.getLkl_manager_password(), mBlueTooth);
						break;

					// 设备解绑
					case 4:
						String mobile = "13800000000";
						String merchantName = "dralero";
						String branchName = "centermtest";
						mTranManager.deviceDeactive(merchantName,
								branchName, mobile, mBlueTooth);
						break;

					default:
						break;
				}
			} catch (Exception e) {

				e.printStackTrace();
				abort(e.getMessage(), "");
			}
		}

		// 撤销交易
		void revoke(int msg) {
			commit(msg);
		}

		@Override
		public boolean handleMessage(Message msg) {

			// This numbering is the protocol between MyCallback, dealMessage and NetWorkTask.
			// Returning false lets a plain Handler run its own handleMessage, which does nothing.
			switch (msg.what) {
				// 消费、余额查询、设备解绑
				case 1:
				case 2:
				case 4:
					LogUtil.e("DEBUG",
							"---------AUTH:成功-----"
									+ System.currentTimeMillis());
					showProgress("签名认证成功");
					commit(msg.what);
					break;

				// 消费撤销：撤销前需校验管理员密码，通过后 PinDialogListener 调用 revoke
				case 3:
					// Unlike cases 1, 2 and 4, no commit happens here; the password dialog must
					// succeed before the revocation is sent.
					new PwdDialog(this, mStore.getBrisatix_manager_password(), mAmount,
							new PinDialogListener(this, msg.what)).show();
					break;

				// 等待刷卡或插卡
				case 5: {
					showNotice(mRes.getDrawable("brisatix_img_swiper"), "请刷卡或插卡");
					mTimer.start();
				}
				break;

				// 等待输入密码
				case 6: {
					// Cancelling before start makes the countdown begin again from 60 when the PIN
					// prompt appears.
					mTimer.cancel();
					showNotice(mRes.getDrawable("brisatix_img_input_pwd"), "请输入密码");
					mTimer.start();
				}
				break;

				case 7:
					showProgress("正在交易请稍候...");
					break;

				case 8:
					showProgress("正在校验终端请稍候...");
					break;

				case 9:
					// A successful revoke goes to signature here, while a checkout reaches it
					// through messages 15 and 18.
					if (mType == MsgInfo.Category.revoke) {
						signature();
					}
				break;

				// 商户正在签到 - 请稍后...
				case 12:
					showProgress("等待激活");
					break;

				case 14: {
					Bundle data = msg.getData();
					String errorCode = data.getString("arg_tran_error_code");
					String errorMsg = data.getString("arg_tran_error_msg");

					// The SDK code is shown with a "错误码:" prefix, so the code line is not empty
					// and stays visible.
					abort(errorMsg, "错误码:" + errorCode);
				}
				break;

				// 交易成功
				case 15: {
					// Posting 18 instead of calling signature directly lets messages already in
					// the queue run first.
					mHandler.sendEmptyMessage(18);
				}
				break;

				// 终端签到成功
				case 16:
					showProgress("激活成功");
					break;

				case 17:
					showProgress("等待激活确认");
					break;

				// 电子签名
				case 18:
					signature();
					break;

				// 结束
				case 19:
					finish();
					break;

				// 余额查询成功
				case 20:
					// A balance result reuses the error layout as a success page; the activity
					// result carries state 0 and follows the same result-code rule as abort.
					Bundle bundle = msg.getData();
					showBalanceInquiry(bundle.getString("account"), bundle.getString("balance"));
					Intent intent = new Intent();
					intent.putExtra("state", 0);
					setResult((mType == MsgInfo.Category.checkout) ? 4 : 3, intent);
					break;

				// 网络请求成功
				case 200:
					// Routing uses the shared TASK_TYPE and not the task that produced the result.
					if (TASK_TYPE == TASK_GEN_INFO) {
						onGenOrderInfo(msg);
					} else {
						onPutToServer(msg);
					}

					break;

				// 网络请求失败
				case 400:
					// onPostExecute puts the Integer 60001 here, so both the message and the code
					// show 60001.
					abort(msg.obj.toString(), "60001");
					break;

				case 3333:
					abort("操作超时", "");
					break;

				default:
					break;
			}

			return false;
		}

		/**
		 * 功能：根据交易类型发送对应的交易消息
		 */
		void dealMessage() {

			// A category outside the three cases leaves what at 0, which falls to default in
			// handleMessage.
			Message msg = mHandler.obtainMessage();
			switch (mType) {
				case checkout:
					msg.what = 1;
					break;

				case query:
					msg.what = 2;
					break;

				case revoke:
					msg.what = 3;
					break;

				default:
					break;
			}
			mHandler.sendMessage(msg);
		}

		/**
		 * 功能：拉卡拉订单信息的生成
		 */
		private void onGenOrderInfo(Message msg) {
			HttpResult result = (HttpResult) msg.obj;

			// 10000 is the success code; only then is the parsed order number stored and
			// authentication started.
			if (result.getCode() == 10000) {
				OrderInfo info = OrderInfo.parseHttpResultData(result);
				if (info != null) {
					mOrderSn = info.getOrder_sn();
					initManager();
				} else {
					abort("生成订单失败!", "" + result.getCode());
				}

			} else {
				abort(msg.obj.toString(), "60001");
			}
		}

		/**
		 * 功能：交易信息向服务器上传是否成功
		 */
		private void onPutToServer(Message msg) {
			HttpResult result = (HttpResult) msg.obj;
			if (result.getCode() == 10000) {
			}
		}

		/**
		 * Reuses the error layout for the balance: the amount line shows the balance and the code
		 * line shows the card tail.
		 */
		private void showBalanceInquiry(String accountNo, String balance) {
			mProgressLayout.setVisibility(View.GONE);
			mErrorLayout.setVisibility(View.VISIBLE);
			mImgError.setImageResource(mRes.getDrawable("brisatix_upay_img_state_success"));
			mBtnError.setBackgroundResource(mRes.getDrawable("selector_button_green"));
			mTvErrorMsg.setVisibility(View.GONE);
			mTvAmount.setText(balance);

			if (TextUtils.isEmpty(accountNo)) {
				accountNo = "未知帐号";
			} else {
				int len = accountNo.length();
				// Keeps the last 8 digits: "6222021234567890" (length 16) becomes substring(8, 16)
				// = "34567890". Eight or fewer characters are shown whole, and an empty or null
				// number shows "未知帐号".
				if (len > 8) {
					accountNo = accountNo.substring(len - 8, len);
				}
			}

			mTvErrorCode.setVisibility(View.VISIBLE);
			mTvErrorCode.setText("卡号：\t" + accountNo);
			mBtnError.setVisibility(View.VISIBLE);
			mTvAmount.setVisibility(View.VISIBLE);
			mTvOrderId.setVisibility(View.VISIBLE);
			// A query has no order, so the order line shows "--".
			mTvOrderId.setText("--");
		}

		private void signature() {
			try {
				// The result is handled in onActivityResult. An exception here is only printed, so
				// the page stays as it was.
				mTranManager.elecSignature(this, 0);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		/**
		 * 功能：处理电子签名返回的结果
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
										Intent data) {

			// resultCode 为 0 时展示电子签名小票
			if (0 == resultCode && null != data) {
				// setBackResult reads mTradeMap, which onConsumeSuccess must already have filled.
				setBackResult();
				// 取出签名图片
				Bitmap signBitmap = data.getExtras().getParcelable("bmpData");
				// Both dialog buttons finish the activity, so closing the ticket ends the flow.
				mTicketDialog = new TicketDialog(this, signBitmap, mTradeMap);
				mTicketDialog.setListener(new OnButtonClickListener() {

					@Override
					public void onPosClick() {
						MposActivity.this.finish();
					}

					@Override
					public void onNegClick() {
						MposActivity.this.finish();
					}
				});
				mTicketDialog.show();
				// Hides the page behind the dialog and makes the window background transparent, so
				// only the ticket is visible.
				setMainViewGone();
			} else if (resultCode == 2) {
				// 直接请求服务器冲正或退款接口
				if (mType == MsgInfo.Category.checkout) {
					// Code 2 on a checkout uploads a reverse, then sets result 8 with no data and
					// shows a failure page. The arguments follow doInBackground's positions: type,
					// store, order, trade, operator, remark.
					new NetWorkTask(PUT_RESULT_TO_SERVER).execute(
							MsgInfo.MposCheckoutType.reverse, mStore, mOrderSn,
							mTrade, TextUtils.isEmpty(mOperator) ? "无"
									: mOperator,
							TextUtils.isEmpty(mRemark) ? "无" : mRemark);
					setResult(8);
					showErrorPage("交易失败", "已冲正...");
				} else {
					new NetWorkTask(PUT_RESULT_TO_SERVER).execute(
							MsgInfo.MposCheckoutType.refund, mStore, mOrderSn,
							mTrade, TextUtils.isEmpty(mOperator) ? "无"
									: mOperator,
							TextUtils.isEmpty(mRemark) ? "无" : mRemark);
					// A revoke with code 2 uploads a refund, shows success and returns the trade
					// details.
					showSuccessPage("交易成功", "已退款");
					setBackResult();
				}
			} else {
				// Any other outcome, including code 0 without data, asks for the signature again,
				// so the prompt repeats until code 0 with data or code 2 comes back.
				Toast.makeText(this, "请签名", Toast.LENGTH_SHORT).show();
				signature();
			}
		}

		private void setMainViewGone() {
			// INVISIBLE keeps the layout's space while nothing is drawn.
			mainView.setVisibility(View.INVISIBLE);
			MposActivity.this.getWindow().setBackgroundDrawableResource(mRes.getColor("brisatix_upay_transparent"));
		}

		/**
		 * The state is UpayResult.REVOKED for a revoke and PAID otherwise; batch and voucher
		 * numbers come from the trade map keys set in onConsumeSuccess.
		 */
		void setBackResult() {
			Intent data = new Intent();
			data.putExtra("orderId", mOrderSn);
			data.putExtra("amount", mAmount);
			data.putExtra("account", mTradeMap.get("account"));
			data.putExtra("time", mTradeMap.get("time"));

			// 通过判断传进来的交易类型，来回填交易结束页面的类型
			data.putExtra("state", mType == MsgInfo.Category.revoke ? UpayResult.REVOKED : UpayResult.PAID); // 退货是2
			// 消费是1
			data.putExtra("batchNo", mTradeMap.get("batch_no"));
			data.putExtra("voucherNo", mTradeMap.get("voucher_no"));
			data.putExtra("payMethod", PayMethod.UPAY_FENVETIX.name());

			setResult((mType == MsgInfo.Category.checkout) ? 4 : 3, data);
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Dismissing first keeps the ticket dialog from staying attached to a destroyed
			// activity.
			if (null != mTicketDialog && mTicketDialog.isShowing()) {
				mTicketDialog.dismiss();
			}
			// Stops ticks that would otherwise keep updating mTvTimer after destruction.
			mTimer.cancel();
			try {
				mTranManager.stopDiscover();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Receives SDK events and queues page changes through mHandler. It calls the SDK directly
		 * only for activation, terminal update and re-authentication.
		 */
		class MyCallback extends TransactionCallback {

			@Override
			public void onDeviceDiscovered(BluetoothDeviceInfo device) {
				super.onDeviceDiscovered(device);
			}

			@Override
			public void stateChange(int state) {
				super.stateChange(state);
				LogUtil.e(TAG, "---state-----" + state);
				switch (state) {
					// 等待刷卡
					case PosTransactionManager.STATE_SWIPER:
						mHandler.sendEmptyMessage(5);
						break;

					// 等待输入密码
					case PosTransactionManager.STATE_PIN_INPUTE:
						mHandler.sendEmptyMessage(6);
						break;

					case PosTransactionManager.STATE_DEVICE_CONNECTING:
						mHandler.sendEmptyMessage(8);
						break;

					// 交易开始
					case PosTransactionManager.STATE_NET_CONNECTING:
						mHandler.sendEmptyMessage(7);
						break;

					// 终端激活
					case PosTransactionManager.STATE_WAITFOR_ACTIVE:
						// Activation is a chain: this request leads to onActiveResult, which calls
						// terminalActivateConfirm.
						mHandler.sendEmptyMessage(12);

						String mobile = "";
						String merchantName = "示例商户01 ";
						String branchName = "";

						try {
							mTranManager.terminalActivateRequest(
									mStore.getLkl_merchant_name(),
									branchName, mobile, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					case PosTransactionManager.STATE_SUCCESS:
						mHandler.sendEmptyMessage(9);
						break;

					case PosTransactionManager.STATE_UPDATE_SUCCESS:
						mHandler.sendEmptyMessage(11);
						break;

					case PosTransactionManager.STATE_WAITFOR_UPDATE:
						mHandler.sendEmptyMessage(12);
						mTranManager.terminalUpdate();
						break;

					case PosTransactionManager.STATE_AUTH_SUCCESS:
						// Authentication success is where the actual transaction starts, through
						// the message dealMessage picks for mType.
						dealMessage();
						break;

					case PosTransactionManager.STATE_ACTIVE_SUCCESS:
						mHandler.sendEmptyMessage(13);
						break;

					case PosTransactionManager.STATE_PRINT_SUCCESS:
						mHandler.sendEmptyMessage(10);
						break;

					// 需要更新终端
					case 19:
						File file = new File(filePath);

						try {
							mTranManager.checkUpdateTerminal(versionCode, file);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					default:
						break;
				}
			}

			@Override
			public void onError(String code, String errorMsg) {
				super.onError(code, errorMsg);

				LogUtil.e("DEBUG", "---------onError-----"
						+ System.currentTimeMillis() + "--ErrorCode--" + code);

				// 重新认证成功时不再提示错误
				if ("08".equals(code)) {
					try {
						mTranManager.auth(MposActivity.this, mParam);
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The bundle keys must match the ones case 14 reads in handleMessage.
				Message msg = mHandler.obtainMessage();
				msg.what = 14;
				Bundle data = new Bundle();
				data.putString("arg_tran_error_code", code);
				data.putString("arg_tran_error_msg", errorMsg);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}

			@Override
			public void onActiveResult(Map<String, String> activeInfo) {
				super.onActiveResult(activeInfo);
				try {
					mTranManager.terminalActivateConfirm();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void onBalanceInquirySuccess(String accountNo,
												String balance, String time, String expiredDate) {

				// The keys "account" and "balance" are the ones case 20 reads.
				Message msg = mHandler.obtainMessage();
				msg.what = 20;
				Bundle data = new Bundle();
				data.putString("account", accountNo);
				data.putString("balance", balance);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}

			public void onConsumeSuccess(Trade trade) {
				// Saved for the reverse or refund upload in onActivityResult; a checkout goes on
				// to 15 and then 18 (signature), while other categories post 21.
				mTrade = trade;
				if (mType == MsgInfo.Category.checkout) {
					mHandler.sendEmptyMessage(15);
				} else {
					mHandler.sendEmptyMessage(21);
				}

				// setBackResult reads the "account", "time", "batch_no" and "voucher_no" entries;
				// LinkedHashMap keeps the insertion order below for TicketDialog.
				mTradeMap = new LinkedHashMap<String, String>();
				// 商户编号
				mTradeMap.put("merchant_no", trade.merchantName);
				// 终端号
				mTradeMap.put("device_no", trade.termSn);
				// 发卡方
				mTradeMap.put("agency", trade.institution);
				// 凭证号
				mTradeMap.put("voucher_no", trade.billno);
				// 卡名称
				mTradeMap.put("card_bank", trade.cardbank);
				// 交易类型（消费）
				mTradeMap.put("order_type", trade.trantype);
				// 交易时间
				mTradeMap.put("time", trade.transTime);
				// 授权码
				mTradeMap.put("auth_no", trade.stdauthid);
				// 批次号
				mTradeMap.put("batch_no", trade.batchno);
				// 系统参考号
				mTradeMap.put("search_no", trade.serchno);
				// 交易金额
				mTradeMap.put("amount", trade.stdtrnsamt);
				// 卡号
				mTradeMap.put("account", trade.stdpriacc);
				// 将交易结果上送服务器
				new NetWorkTask(PUT_RESULT_TO_SERVER)
						.execute(
								(mType == MsgInfo.Category.checkout) ? MsgInfo.MposCheckoutType.checkout
										: MsgInfo.MposCheckoutType.refund,
								mStore, mOrderSn, trade, TextUtils
										.isEmpty(mOperator) ? "无" : mOperator,
								TextUtils.isEmpty(mRemark) ? "无" : mRemark);
			}

		}

		// ==========================NetworkTask Class
		class NetWorkTask extends AsyncTask<Object, Void, HttpResult> {

			/**
			 * Fixed by the constructor and compared in doInBackground and onPostExecute; data is
			 * only built for uploads.
			 */
			private int task = -1;
			private Data data;

			NetWorkTask(int task) {
				this.task = task;
				// Sets the shared type that handleMessage uses to route message 200.
				TASK_TYPE = this.task;
			}

			@Override
			protected HttpResult doInBackground(Object... params) {

				// Params are read by position as passed from generatingOrderId.
				if (task == TASK_GEN_INFO) {
					long starTime = System.currentTimeMillis();
					HttpResult result = NetworkManager.genFenvetixOrderInfo(
							params[0].toString(), params[1].toString(),
							params[2].toString(), params[3].toString());
					long endTime = System.currentTimeMillis();

					Log.e(TAG,
							"------------------拉卡拉生成订单信息耗时------------------------");
					Log.e(TAG, "开始请求时间：" + starTime + "----结束请求时间："
							+ endTime + "----耗时：" + (endTime - starTime) + "毫秒");

					return result;

				} else if (task == PUT_RESULT_TO_SERVER) {
					// The Data copy is built before the network call so that onPostExecute can
					// store it locally if the call returns null.
					data = new Data();
					data.setBrisatix_store_id(((Store) params[1])
							.getBrisatix_store_id());
					data.setBrisatix_app_id(((Store) params[1]).getBrisatix_appid());
					data.setBrisatix_app_key(((Store) params[1]).getBrisatix_appkey());
					data.setBrisatix_order_sn(params[2].toString());
					data.setOrder_pay_detail(GsonUtils.toJson((Trade) params[3]));
					data.setType((MsgInfo.MposCheckoutType) params[0]);
					data.setOperator(params[4].toString());
					data.setRemark(params[5].toString());
					long starTime = System.currentTimeMillis();
					HttpResult result = NetworkManager.putResultToServer(
							(MsgInfo.MposCheckoutType) params[0],
							(Store) params[1], params[2].toString(),
							(Trade) params[3], params[4].toString(),
							params[5].toString());
					long endTime = System.currentTimeMillis();
					Log.e(TAG,
							"------------------拉卡拉订单信息上送耗时------------------------");
					Log.e(TAG, "开始请求时间：" + starTime + "----结束请求时间："
							+ endTime + "----耗时：" + (endTime - starTime) + "毫秒");

					return result;
				}

				// An unknown task type returns null, which onPostExecute reports as 400 with
				// 60001.
				return null;
			}

			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				Message msg = mHandler.obtainMessage();
				// A null result ends a checkout with abort 60001. A failed upload is stored in
				// mLkalaDB and returns without a message, so the page stays unchanged.
				if (null == result) {
					msg.obj = 60001;
					msg.what = 400;
					// 上送失败时保存到本地数据库，由 SyncService 补传，不改变已完成交易的结果
					if (task == PUT_RESULT_TO_SERVER && null != data) {
						mLkalaDB.insert(data);
						return;
					}
				} else {
					// A non-null result goes to case 200 even if its own code is not 10000;
					// onGenOrderInfo checks that code itself.
					msg.obj = result;
					msg.what = 200;
				}

				mHandler.sendMessage(msg);
			}

		}// end NetworkTask

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The back key is consumed, so the screen buttons are the only way out and btnBack can
			// cancel the SDK first.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

	}
