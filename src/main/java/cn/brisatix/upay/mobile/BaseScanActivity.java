/*
 * Runs one checkout or revoke for a store. onCreate reads and checks the Intent extras, then
 * either opens the barcode scanner (checkout) or asks for the manager password (revoke). A scanned
 * code goes to PayTask, and an order still pending is polled by QueryThread for about two minutes
 * while mTimer counts down on screen. Scan outcomes, QueryThread and RevokeTask results all reach
 * the UI as Handler messages, which handleMessage turns into progress, success or error views.
 * Subclasses choose the scan type and build the success result Intent. Failures set a result
 * through abort and leave the error page open until a button is tapped.
 */
package cn.brisatix.upay.mobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.TextView;

import cn.brisatix.upay.BaseActivity;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.dialog.PwdDialog;
import cn.brisatix.upay.network.NetworkManager;
import cn.brisatix.upay.util.DateTimeUtils;
import cn.brisatix.upay.util.LogUtil;
import cn.brisatix.upay.util.StringUtil;
import cn.brisatix.upay.util.UIUtils;

import zxing4wosai.CaptureActivity;

/**
 * 主界面 - 显示收款界面
 */
public abstract class BaseScanActivity extends BaseActivity implements Handler.Callback {
    private static final String TAG = "BaseScanActivity";
    private View mainView;
    private LinearLayout mProgressLayout;
    private View mErrorLayout, mProgressBar;
    private ImageView mImgNotice, mImgError;
    private TextView mTvNotice, mTvErrorMsg, mTvErrorCode, mTvOrderTime, mTvOrderId, mTvAmount, mTvTimer;
    private Button mBtnError;

    // 其他参数
    private MsgInfo.Category mType;// 类型（付款、退款）
    /**
     * Created on the main thread with this activity as the callback, so every message, including
     * those QueryThread sends, is handled on the UI thread.
     */
    private Handler mHandler;
    /**
     * Set only when a pay reply comes back still pending; onDestroy stops it if it exists.
     */
    private QueryThread mQueryThread;
    /**
     * Taken from the Intent, shown through UIUtils.centToString and passed unchanged to the pay
     * and revoke requests.
     */
    private long amount;
    private Store mStore; // 商户信息
    /**
     * mOrderSn is filled from the server's pay reply and is the number QueryThread polls with;
     * mLinkOrderId comes from the caller and is displayed until mOrderSn exists.
     */
    private String mSubject, mOrderId, mOrderSn, mLinkOrderId; // 商品名称
    /**
     * An empty extra is not caught here; it is only replaced by "-" when the pay request is built.
     */
    private String mOperator = "无", mRemark = "无"; // 参数

    /**
     * Set once in onCreate; it picks the network calls and the result codes that abort uses.
     */
    private ScanType mScanType;

    /**
     * Called once in onCreate, before the views or the Intent are touched.
     */
    abstract ScanType setScanType();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scan type must be known before getIntentData, because startScan and abort both
        // branch on it.
        mScanType = setScanType();
        setContentView(mRes.getLayout(isPad ? "upay_activity_mpos" : "upay_activity_mpos_phone"));
        // Views must be bound before getIntentData, which can call abort and write to the error
        // views.
        initView();

        mHandler = new Handler(this);

        getIntentData();
        // Runs after getIntentData so the Intent values are shown; if getIntentData stopped early,
        // amount is still 0 and the ids are null.
        adjustView();
    }


    private void initView() {
        mainView = findViewById(mRes.getId("mainView"));
        mProgressLayout = (LinearLayout) findViewById(mRes.getId("llProgress")); // 等待用户付款
        mErrorLayout = findViewById(mRes.getId("llError")); // 付款失败
        mProgressBar = findViewById(mRes.getId("progressBar"));
        mImgNotice = (ImageView) findViewById(mRes.getId("imgNotice"));
        mImgError = (ImageView) findViewById(mRes.getId("imgError"));
        mTvNotice = (TextView) findViewById(mRes.getId("tvNotice")); // 支付提示：等待用户支付
        mTvErrorMsg = (TextView) findViewById(mRes.getId("tvErrorMsg"));
        mTvErrorMsg.setSelected(true);
        mTvTimer = (TextView) findViewById(mRes.getId("tvCountDownTimer"));
        mTvTimer.setText("");
        mTvErrorCode = (TextView) findViewById(mRes.getId("tvErrorCode"));
        mBtnError = (Button) findViewById(mRes.getId("btnError"));
        // Both this button and btnBack only call finish, so whatever result is current at that
        // moment is what the caller receives.
        mBtnError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView imgLoading = (ImageView) findViewById(mRes.getId("imgLoading"));
        playAnim(imgLoading);

        mTvOrderTime = (TextView) findViewById(mRes.getId("tvOrderTime"));
        mTvOrderId = (TextView) findViewById(mRes.getId("tvOrderId"));
        mTvAmount = (TextView) findViewById(mRes.getId("tvAmount"));

        findViewById(mRes.getId("btnBack")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void adjustView() {
        // Falls back to the caller's link order id, because mOrderSn is still null when this first
        // runs.
        mTvOrderId.setText(TextUtils.isEmpty(mOrderSn) ? mLinkOrderId : mOrderSn);
        mTvAmount.setText(UIUtils.centToString(amount));
        // Shows the local time the screen opened, not a time from the server.
        mTvOrderTime.setText(DateTimeUtils.getDigitalTimeString(System.currentTimeMillis()));
        // Hides the error code line whenever its text becomes empty, so showErrorPage with an
        // empty code hides it and a non-empty code shows it.
        mTvErrorCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mTvErrorCode.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(editable.toString())) {
                    mTvErrorCode.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 获取Intent数据
     */
    private void getIntentData() {
        LogUtil.e("E", "------getIntentData---------------");
        Intent intent = getIntent();
        // With no Intent there are no parameters, so the screen closes without setting a result
        // here.
        if (intent == null) {
            finish();
            return;
        }
        // abort does not finish, so each check returns after it and the first missing extra is
        // what the error page shows.
        if (intent.hasExtra("amount")) {
            amount = intent.getLongExtra("amount", 0);
        } else {
            abort("未传入商户参数ARG_AMOUNT", 60003);
            return;
        }
        if (intent.hasExtra("arg_store")) {
            mStore = (Store) intent.getSerializableExtra("arg_store");
        } else {
            abort("未传入商户参数ARG_STORE", 60004);
            return;
        }
        if (intent.hasExtra("category")) {
            LogUtil.e("E", "------hasExtra ARG_CATEGORY---------------");
            // valueOf throws for a string that matches no MsgInfo.Category constant.
            mType = MsgInfo.Category.valueOf(intent.getStringExtra("category"));
        } else {
            abort("未传入参数ARG_CATEGORY", 60005);
            return;

        }
        if (intent.hasExtra("subject")) {
            LogUtil.e("E", "------hasExtra ARG_CATEGORY---------------");
            mSubject = intent.getStringExtra("subject");
        } else {
            mSubject = "默认商品";
        }
        if (intent.hasExtra("linkOrderId")) {
            LogUtil.e("E", "------hasExtra ARG_CATEGORY---------------");
            mLinkOrderId = intent.getStringExtra("linkOrderId");
        } else {
            abort("未传入参数ARG_LINK_ORDER_ID", 60006);
            return;
        }
        // Operator and remark are optional; without them the field defaults stay in place.
        if (intent.hasExtra("operId")) {
            mOperator = intent.getStringExtra("operId");
        }

        if (intent.hasExtra("remark")) {
            mRemark = intent.getStringExtra("remark");
        }

        if (mType == MsgInfo.Category.revoke) { // 撤销
            // Hidden until the manager password is given; revoke shows the main view again.
            setMainViewGone(true);
            LogUtil.e("E", "------mType---------revoke---------------");
            if (intent.hasExtra("orderId")) {
                mOrderId = intent.getStringExtra("orderId");
                // The store's manager password must be given before the refund is sent.
                new PwdDialog(this, mStore.getBrisatix_manager_password(), amount, new PwdDialog.OnPwdSuccessListener() {
                    @Override
                    public void onPwdSuccess() {
                        revoke(mOrderId);
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the password dialog closes with result 5, the same code used
                        // for a cancelled scan.
                        setBackResultToMain();
                    }
                }).show();
            } else {
                // Uses the same code, 60006, as a missing link order id; only the message text
                // differs.
                abort("未传入参数ARG_ORDER_ID", 60006);
            }
        } else if (mType == MsgInfo.Category.checkout) { // 支付
            LogUtil.e("E", "------mType---------checkout---------------");
            startScan();
        }
    }

    // Get effect scan result.(支付宝、微信付款二维码)
    private void startScan() {
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("arg_scan_landscape", mStore.getIs_landscape());
        // The scanner receives arg_paytype 0 for Alipay and 1 for WeChat; any other scan type
        // keeps 0.
        int payType = 0;
        if (mScanType == ScanType.ALIPAY) {
            payType = 0;
        } else if (mScanType == ScanType.WECHAT) {
            payType = 1;
        }
        intent.putExtra("arg_paytype", payType);
        // Request code 0. onActivityResult ignores the request code and reads only the returned
        // extras.
        startActivityForResult(intent, 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every branch runs on the main thread. 20000 and 20004 come from onActivityResult, 20005
        // from startQuery, 3333, 4004 and 20001 from QueryThread, and 200 and 400 from RevokeTask.
        switch (msg.what) {
            case 3333:
                Object outTimeMsg = msg.obj;
                // For Alipay and WeChat, the abort call below replaces this code with its own.
                setResult(5);
                abort("付款失败:\n" + (outTimeMsg == null ? "网络错误" : msg.obj.toString()), 60001);
                break;
            case 4004:
                // Shows the page without calling abort, so the result is code 5 with no data
                // Intent.
                showErrorPage("订单已关闭", "");
                setResult(5);
                break;
            case 20000:
                // The scanner's code has already passed the numeric check in onActivityResult
                // before it reaches this point.
                showProgress("正在支付中,请稍侯...");
                String authCode = msg.obj.toString();
                pay(authCode);
                break;
            case 20001:
                HttpResult queryResult = (HttpResult) msg.obj;
                // 10000 is the value every server reply in this class is compared with to take the
                // success path.
                if (queryResult.getCode() == 10000) {
                    showSuccessDialog(mType == MsgInfo.Category.checkout ? "支付成功" : "退款成功");
                    setBackResult(queryResult, mType);
                } else {
                    abort(queryResult.getMsg(), queryResult.getCode());
                }
                break;
            case 20004:
                String errorMessage = msg.obj.toString();
                abort("条码错误:\n\t" + errorMessage, 60002);
                break;
            case 20005:
                showProgress("等待用户付款...");
                break;
            case 200:
                // Revoke replies land here; RevokeTask turns a null reply into case 400 instead.
                HttpResult http = (HttpResult) msg.obj;
                if (http.getCode() == 10000) {
                    showSuccessDialog(mType == MsgInfo.Category.checkout ? "支付成功" : "退款成功");
                    setBackResult(http, mType);
                } else {
                    abort(http.getMsg(), http.getCode());
                }
                break;
            case 400: // [error]
                // RevokeTask puts the integer 60001 here, so the page shows "60001" in the code
                // line rather than "网络错误".
                Object errorMsg = msg.obj;
                showErrorPage(mType == MsgInfo.Category.checkout ? "付款失败:" : "退款失败:", errorMsg == null ? "网络错误" : errorMsg.toString());
                setResult(5);
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a Handler built with only a callback.
        return false;
    }

    private void showSuccessDialog(String msg) {
        // Reuses the error layout as the success page, with a success icon and a green button, and
        // hides the code line entirely.
        showNotice(mRes.getDrawable("brisatix_upay_img_state_success"), msg);
        mBtnError.setBackgroundResource(mRes.getDrawable("selector_button_green"));
        mTvErrorCode.setVisibility(View.GONE);
    }

    // Call this to start pay task.
    private void pay(String authCode) {
        if (!UIUtils.isNetworkConnected(this)) {
            // The 400 here is an error code passed to abort, not handler message 400.
            abort("网络未连接", 400);
        } else {
            new PayTask().execute(authCode);
        }
    }

    private void revoke(String order_sn) {
        // Reveals the main view that getIntentData hid, then shows the progress text while
        // RevokeTask runs.
        setMainViewGone(false);
        showProgress("正在退款中...");
        new RevokeTask().execute(order_sn);
    }

    /**
     * Sends the pay request off the main thread, then handles the reply directly in onPostExecute
     * rather than through mHandler.
     */
    class PayTask extends AsyncTask<String, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(String... authCodes) {
            HttpResult httpResult = null;
            long starTime, endTime;
            // A scan type other than ALIPAY or WECHAT sends nothing and returns null, which
            // onPostExecute reports as a network error with 60001.
            switch (mScanType) {
                case ALIPAY:
                    starTime = System.currentTimeMillis();
                    // The scanned code is trimmed, and an empty or null subject, operator or
                    // remark is replaced with a default before sending.
                    httpResult = NetworkManager.alipay(
                            mStore.getBrisatix_store_id(), mStore.getBrisatix_appid(), mStore.getBrisatix_appkey(),
                            amount, authCodes[0].trim(),
                            TextUtils.isEmpty(mSubject) ? "默认商品" : mSubject,
                            mLinkOrderId, TextUtils.isEmpty(mOperator) ? "-" : mOperator, TextUtils.isEmpty(mRemark) ? "-" : mRemark);
                    // Only the request round trip is timed, and the result is used only for the
                    // log lines.
                    endTime = System.currentTimeMillis();
                    Log.e(TAG, "------------------支付宝支付耗时------------------------");
                    Log.e(TAG, "开始请求时间：" + starTime + "----结束请求时间：" + endTime + "----耗时：" + (endTime - starTime) + "毫秒");
                    break;
                case WECHAT:
                    starTime = System.currentTimeMillis();
                    httpResult = NetworkManager.weChatPay(
                            mStore.getBrisatix_store_id(), mStore.getBrisatix_appid(), mStore.getBrisatix_appkey(),
                            amount, authCodes[0].trim(),
                            TextUtils.isEmpty(mSubject) ? "默认商品" : mSubject,
                            mLinkOrderId, TextUtils.isEmpty(mOperator) ? "-" : mOperator, TextUtils.isEmpty(mRemark) ? "-" : mRemark);
                    endTime = System.currentTimeMillis();
                    Log.e(TAG, "------------------微信支付耗时------------------------");
                    Log.e(TAG, "开始请求时间：" + starTime + "----结束请求时间：" + endTime + "----耗时：" + (endTime - starTime) + "毫秒");

                    break;
            }
            return httpResult;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);
            if (null != result) {
                if (result.getCode() == 10000) {
                    // A success code means the order was accepted; dealOrderResult reads the order
                    // status to choose between finishing and polling.
                    dealOrderResult(result);
                } else {
                    abort(result.getMsg(), result.getCode());
                }
            } else {
                abort("付款失败:\n网络错误", 60001);
            }
        }
    }

    /**
     * Unlike PayTask, passes its reply to mHandler, so the outcome is shown by handleMessage cases
     * 200 and 400.
     */
    class RevokeTask extends AsyncTask<String, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(String... orderSns) {
            switch (mScanType) {
                case ALIPAY:
                    return NetworkManager.alipayRevoke(mStore.getBrisatix_store_id(), mStore.getBrisatix_appid(),
                            mStore.getBrisatix_appkey(), orderSns[0], amount);
                case WECHAT:
                    return NetworkManager.weChatRevoke(mStore.getBrisatix_store_id(), mStore.getBrisatix_appid(),
                            mStore.getBrisatix_appkey(), orderSns[0], amount);
            }
            return null;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);
            Message m = mHandler.obtainMessage();
            if (null != result) {
                m.what = 200;
                m.obj = result;
            } else {
                m.what = 400;
                m.obj = 60001;
            }
            mHandler.sendMessage(m);
        }
    }

    /**
     * Status 0 starts polling, 1 and 2 finish with a success result, and 404 shows the closed
     * page. Any other status, or a null parse result, leaves the progress view unchanged. Status 2
     * shows the refund text even during checkout.
     */
    private void dealOrderResult(HttpResult result) {
        OrderResult orderResult = OrderResult.parse(result.getData());
        if (null != orderResult) {
            // Stored before the switch, because QueryThread polls with this order number.
            mOrderSn = orderResult.getOrder_sn();
            switch (orderResult.getStatus()) {
                case 0:
                    startQuery();
                    break;
                case 1:
                    showSuccessDialog("支付成功");
                    setBackResult(result, mType);
                    break;
                case 2:
                    showSuccessDialog("退款成功");
                    setBackResult(result, mType);
                    break;
                case 404:
                    // No result is set here, so the caller gets whatever result was set earlier.
                    showErrorPage("订单已经关闭", "");
                    break;
            }
        }
    }

    private void startQuery() {
        // Queues the waiting message, then starts the poll thread and the 120 s on-screen
        // countdown together.
        mHandler.sendEmptyMessage(20005);
        mQueryThread = new QueryThread();
        mQueryThread.start();
        // Started on the main thread, because this is reached from PayTask's onPostExecute.
        mTimer.start();
    }

    /**
     * Polls the order on a worker thread and reports to the main thread only through mHandler.
     * isRunning is written by this thread and cleared by onDestroy.
     */
    class QueryThread extends Thread {
        private volatile boolean isRunning = true;
        /**
         * Counts loop rounds; only this thread reads or writes it.
         */
        private int count = 0;

        @Override
        public void run() {
            while (isRunning) {
                try {
                    // The first query runs after 5 s with count at 1. When count reaches 24 the
                    // timeout is sent instead, so at most 23 queries are made.
                    count++;
                    // 5 s between queries, so the 24 rounds last as long as the 120 s countdown.
                    sleep(5000);
                    // From the 24th round the timeout is posted and the loop exits without another
                    // query.
                    if (count >= 24) {
                        // 查询次数过多, 显示等待超时
                        Message m = mHandler.obtainMessage();
                        m.obj = "等待超时";
                        m.what = 3333;
                        mHandler.sendMessage(m);
                        isRunning = false;
                        // Cancelled from this worker thread; onDestroy cancels it again on the
                        // main thread.
                        mTimer.cancel();
                        // continue re-checks isRunning, which is now false, so the loop ends.
                        continue;
                    }
                    HttpResult queryResult = NetworkManager.queryOrder(mStore.getBrisatix_store_id(), mStore.getBrisatix_appid(), mStore.getBrisatix_appkey(), mOrderSn);
                    // A null reply or a failing code is ignored, and the loop waits for the next
                    // round.
                    if (null != queryResult && queryResult.getCode() == 10000) {
                        OrderResult orderResult = OrderResult.parse(queryResult.getData());
                        LogUtil.e("TAG", "-------orderResult.getStatus()------------" + orderResult.getStatus());
                        // Status 1 passes the whole reply to case 20001, which gives it to
                        // setBackResult; any status other than 1 or 404 keeps the polling going.
                        if (orderResult.getStatus() == 1) {
                            Message m = mHandler.obtainMessage();
                            m.obj = queryResult;
                            m.what = 20001;
                            mHandler.sendMessage(m);
                            isRunning = false;
                            mTimer.cancel();
                        } else if (orderResult.getStatus() == 404) { // 订单关闭
                            mHandler.sendEmptyMessage(4004);
                            isRunning = false;
                            mTimer.cancel();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showProgress(String msg) {
        // Hides the result page and swaps the notice icon for the spinner.
        mErrorLayout.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.VISIBLE);
        mImgNotice.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mTvNotice.setText(msg);
    }

    private void showNotice(int imgResId, String msg) {
        mErrorLayout.setVisibility(View.VISIBLE);
        mProgressLayout.setVisibility(View.GONE);
        mImgError.setVisibility(View.VISIBLE);
        mImgError.setImageResource(imgResId);
        mTvErrorMsg.setText(msg);
        // INVISIBLE keeps the code line's space; showSuccessDialog then switches it to GONE.
        mTvErrorCode.setVisibility(View.INVISIBLE);
    }

    private void showErrorPage(String msg, String errCode) {
        mProgressLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
        mTvErrorMsg.setText(msg);
        mTvErrorCode.setText(errCode);
    }

    /**
     * Sets the result without finishing: state 0 and the error code as a string. The result code
     * is 1 or 6 for revoke and 2 or 7 otherwise, for Alipay and WeChat respectively. For example,
     * a WeChat checkout failing with 60002 returns code 7 with errCode "60002".
     */
    private void abort(String errorMsg, int errCode) {
        Intent intent = new Intent();
        intent.putExtra("state", 0);
        intent.putExtra("errCode", errCode + "");
        switch (mScanType) {
            case ALIPAY:
                setResult(mType == MsgInfo.Category.revoke ? 1 : 2, intent);
                break;
            case WECHAT:
                setResult(mType == MsgInfo.Category.revoke ? 6 : 7, intent);
                break;
        }
        showErrorPage(errorMsg, errCode + "");
    }

    /**
     * 设置MainView是否显示
     *
     * @param gone true隐藏 false显示
     */
    private void setMainViewGone(boolean gone) {
        // INVISIBLE rather than GONE keeps the layout's size while hidden; the window background
        // is made transparent in both cases.
        mainView.setVisibility(gone ? View.INVISIBLE : View.VISIBLE);
        getWindow().setBackgroundDrawableResource(mRes.getColor("brisatix_upay_transparent"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the scanner closes with no data, this returns without setting a result or changing
        // the view.
        if (null == data) {
            return;
        }
        // A missing result code defaults to 400, so the scan is then treated as cancelled.
        int state = data.getIntExtra("arg_result_scan_code", 400);
        String authCode = data.getStringExtra("arg_scan_result");
        if (state == 400) { // 取消支付
            setBackResultToMain();
        } else {
            // Only a code that StringUtil.isNumeric accepts goes on to payment. Anything else is
            // reported as a barcode error, with "ERROR" shown when the code is empty or null.
            if (StringUtil.isNumeric(authCode)) {
                Message m = mHandler.obtainMessage();
                m.what = 20000;
                m.obj = authCode;
                mHandler.sendMessage(m);
            } else {
                Message m = mHandler.obtainMessage();
                m.what = 20004;
                m.obj = TextUtils.isEmpty(authCode) ? "ERROR" : authCode;
                mHandler.sendMessage(m);
            }
        }
    }

    /**
     * Called on the main thread only after a success reply; subclasses build the result Intent
     * from that reply and the category.
     */
    abstract void setBackResult(HttpResult result, MsgInfo.Category type);

    /**
     * Returns result 5 with no data and closes; used for a cancelled scan or a cancelled password
     * dialog.
     */
    private void setBackResultToMain() {
        setResult(5);
        finish();
    }


    /**
     * 动画效果
     */
    private final ScaleAnimation animation = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed and does nothing, so the screen is left through the
        // on-screen buttons or one of the finish calls.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and signals the poll thread to end. The flag is cleared before the
        // interrupt so the loop exits once its sleep is broken.
        mTimer.cancel();
        if (mQueryThread != null) {
            mQueryThread.isRunning = false;
            mQueryThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Counts down 120 s in 1 s ticks. It is created with the activity but started only from
     * startQuery.
     */
    private CountDownTimer mTimer = new CountDownTimer(1000 * 120, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            animation.setDuration(800);
            // Whole seconds remaining; from 10 down the text turns red and larger. For example,
            // 9500 ms left gives 9, drawn in red at size 24.
            long sec = millisUntilFinished / 1000;
            mTvTimer.setTextColor(getResources().getColor(mRes.getColor(sec < 11 ? "brisatix_upay_common_red" : "brisatix_upay_common_green")));
            mTvTimer.setTextSize(sec < 11 ? 24 : 20);
            mTvTimer.setText(String.valueOf(sec));
            mTvTimer.startAnimation(animation);
        }

        @Override
        public void onFinish() {
            // Clears the counter when the 120 s run out; the timeout page itself comes from
            // QueryThread.
            mTvTimer.setText("");
        }
    };
}
