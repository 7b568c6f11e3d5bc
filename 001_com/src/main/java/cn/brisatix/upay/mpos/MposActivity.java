package cn.brisatix.upay.mpos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brisatix.upay.PayMethod;
import cn.brisatix.upay.SettingsActivity;
import cn.brisatix.upay.SettingsPrefs;
import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.dialog.PwdDialog;
import cn.brisatix.upay.dialog.TicketDialog;
import cn.brisatix.upay.network.UpayApi;
import cn.brisatix.upay.util.ResourceHelper;

import java.util.Map;

/**
 * Hosts one card-reader transaction for the category passed in the intent (checkout, query or
 * revoke) and returns the outcome through setResult. Result code 4 means checkout and 3 means any
 * other category; 5 means the user backed out or cancelled.
 */
public class MposActivity extends FragmentActivity implements Handler.Callback {

    static final String TAG = MposActivity.class.getSimpleName();
    private String bluetoothMac = "8C:DE:52:71:F0:BD";//蓝牙mac地址
    Handler handler;
    com.fenvetix.mpos.sdk.transaction.d manager;
    com.fenvetix.mpos.sdk.transaction.a initParam;
    Store store;
    private String curType;
    private long amount;
    private String voucherNo;
    private String batchNo;
    String orderId;
    MsgInfo.Category category;
    Map<String, String> resultMap;
    private String linkOrderId;

    private RelativeLayout mainView;
    private LinearLayout progressLayout;
    private LinearLayout errorLayout;
    private ProgressBar progressBar;
    private ImageView noticeImage;
    private ImageView errorImage;
    private TextView noticeText;
    private TextView errorMsgText;
    private TextView errorCodeText;
    private Button errorButton;
    private ResourceHelper resourceHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and layouts are looked up by name through ResourceHelper, so it must exist before
        // setContentView and initViews.
        resourceHelper = new ResourceHelper(getPackageName());
        setContentView(resourceHelper.getLayout("upay_activity_mpos"));
        initViews();
        // The handler must exist before anything that posts messages, including callbacks started
        // by initManager.
        handler = new Handler(this);
        // The stored preference replaces the field's initial value.
        bluetoothMac = SettingsPrefs.getBlueToothMac(this);
        showProgress("初始化参数");
        readIntent();
        // Checkout first gets an order id from the server, and OrderHandler calls initManager once
        // it arrives. Other categories must already carry an orderId in the intent.
        if (category == MsgInfo.Category.checkout) {
            genOrderId();
        } else if (TextUtils.isEmpty(orderId)) {
            finishWithError("订单号为空", "60006");
        } else {
            initManager();
        }

    }

    private void initViews() {
        mainView = (RelativeLayout) findViewById(resourceHelper.getId("mainView"));
        progressLayout = (LinearLayout) findViewById(resourceHelper.getId("llProgress"));
        errorLayout = (LinearLayout) findViewById(resourceHelper.getId("llError"));
        progressBar = (ProgressBar) findViewById(resourceHelper.getId("progressBar"));
        noticeImage = (ImageView) findViewById(resourceHelper.getId("imgNotice"));
        errorImage = (ImageView) findViewById(resourceHelper.getId("imgError"));
        noticeText = (TextView) findViewById(resourceHelper.getId("tvNotice"));
        errorMsgText = (TextView) findViewById(resourceHelper.getId("tvErrorMsg"));
        errorCodeText = (TextView) findViewById(resourceHelper.getId("tvErrorCode"));
        errorButton = (Button) findViewById(resourceHelper.getId("btnError"));
        errorButton.setOnClickListener(new FinishClickListener(this));
    }

    private void showProgress(String text) {
        errorLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        noticeImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        noticeText.setText(text);
    }

    private void showImageProgress(int imageResId, String text) {
        errorLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        noticeImage.setVisibility(View.VISIBLE);
        noticeImage.setImageResource(imageResId);
        progressBar.setVisibility(View.GONE);
        noticeText.setText(text);
    }

    private void showError(String message, String code) {
        progressLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorMsgText.setText(message);
        errorCodeText.setText(code);
    }

    /**
     * This sets the result and shows the error panel but leaves the activity open. It closes only
     * when the error button is tapped or back is pressed.
     */
    final void finishWithError(String errorMsg, String errorCode) {
        Intent intent = new Intent();
        // A state of 0 marks failure. setResultData uses 1 for checkout success and 2 for revoke
        // success.
        intent.putExtra("state", 0);
        intent.putExtra("errCode", errorCode);
        setResult(category == MsgInfo.Category.checkout ? 4 : 3, intent);
        showError(errorMsg, errorCode);

    }

    private void readIntent() {
        Log.e(TAG, "----------getIntentData----------------");
        Intent intent = getIntent();
        if (null != intent) {
            if (intent.hasExtra("category")) {
                category = MsgInfo.Category.valueOf(intent.getStringExtra("category"));
            }
            if (intent.hasExtra("arg_store")) {
                store = (Store) intent.getSerializableExtra("arg_store");
            } else {
                finishWithError("商户信息获取失败...", "60004");
            }
            if (intent.hasExtra("amount")) {
                amount = intent.getLongExtra("amount", 0);
            }
            if (intent.hasExtra("curType")) {
                curType = intent.getStringExtra("curType");
            }
            if (intent.hasExtra("voucherNo")) {
                voucherNo = intent.getStringExtra("voucherNo");
            }
            if (intent.hasExtra("batchNo")) {
                batchNo = intent.getStringExtra("batchNo");
            }
            if (intent.hasExtra("orderId")) {
                orderId = intent.getStringExtra("orderId");
            }
        }
    }

    /**
     * On failure this returns before any network call, so initManager never runs for this
     * checkout.
     */
    private void genOrderId() {
        Intent intent = getIntent();
        if (null != intent) {
            if (intent.hasExtra("linkOrderId")) {
                linkOrderId = intent.getStringExtra("linkOrderId");
            } else {
                finishWithError("缺少订单号...", "60006");
                return;
            }
        }
        Log.e(TAG, "----------generatingOrderId----------------");
        UpayApi.genFenvetixOrderInfo(this, store.getBrisatix_store_id(), store.getBrisatix_appid(), store.getBrisatix_appkey(), linkOrderId, new OrderHandler(this));
    }

    private com.fenvetix.mpos.sdk.transaction.a prepareInitParam(Store store) {
        Log.e(TAG, "----------prepareInitParam----------------");
        com.fenvetix.mpos.sdk.transaction.a mposConfig = new com.fenvetix.mpos.sdk.transaction.a();
        mposConfig.setAppId(store.getLkl_appid());
        mposConfig.setAppKey(store.getLkl_appkey());
        mposConfig.setLklMposUserName(store.getLkl_mpos_username());
        mposConfig.setMerchantNum(store.getLkl_merchant_name());
        mposConfig.setLklMposPwd(store.getLkl_mpos_password());
        return mposConfig;
    }

    /**
     * Exceptions from auth or btDiscover are only logged. No error is shown and no result is set.
     */
    final void initManager() {
        Log.e(TAG, "----------initManager----------------");
        manager = com.fenvetix.mpos.sdk.transaction.d.getInstance();
        manager.setCallback(new TransactionCallback(this));
        initParam = prepareInitParam(store);
        try {
            manager.auth(this, initParam);
            manager.btDiscover(10); // 搜索蓝牙
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * SDK transaction calls run on their own thread rather than the handler's thread.
     */
    final void startTask(int what) {
        Log.e(TAG, "------newThreadTask------" + what);
        new TaskThread(this, what).start();
    }

    /**
     * This runs on a TaskThread. The values 1 to 4 match the handleMessage codes that call
     * startTask.
     */
    final void runTask(int what) {
        try {
            switch (what) {
                case 1: {
                    Log.e(TAG, "----------MESSAGE_CONSUME-----mCurType--" + curType + "---mAmount--"
                            + amount + "---mBlueTooth--" + bluetoothMac + "------");
                    // If no reader address is stored, settings opens instead and no consume is
                    // attempted.
                    if (TextUtils.isEmpty(bluetoothMac)) {
                        startActivity(new Intent(this, SettingsActivity.class));
                        break;
                    }
                    // The amount is passed as a decimal string, so a value of 1234 is sent as
                    // "1234".
                    manager.consume(curType, String.valueOf(amount), "", bluetoothMac); // 消费
                    break;
                }
                case 2: {
                    manager.balanceInquiry(bluetoothMac, null);
                    break;
                }
                case 3: {
                    Log.e(TAG, "----------MESSAGE_CONSUME_REVOCATION-----mVoucherNo--"
                            + voucherNo + "---mBatchNo--" + batchNo + "---mAmount--"
                            + amount + "------" + "---mBlueTooth--" + bluetoothMac + "------");
                    manager.consumeRevocation(voucherNo, batchNo, String.valueOf(amount), null, store.getLkl_manager_password(), bluetoothMac);
                    break;
                }
                case 4: {
                    manager.deviceDeactive("dralero", "centermtest", "13000000000", bluetoothMac);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPwdDialog(int what) {
        PwdDialog dialog = new PwdDialog(this, store.getBrisatix_manager_password(),
                amount, new PinDialogListener(this, what));
        dialog.show();
    }


    /**
     * Handles codes posted by this activity and by TransactionCallback. Returning false lets the
     * Handler continue its own dispatch.
     */
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            case 1:
            case 2:
            case 4: {
                startTask(what);
                break;
            }
            // Revoke is never started directly. PinDialogListener starts it only after the
            // password is accepted.
            case 3: {
                // 撤销前需校验管理员密码
                showPwdDialog(what);
                break;
            }
            case 5: {
                showImageProgress(resourceHelper.getDrawable("brisatix_img_swiper"), "请刷卡或插卡...");
                break;
            }
            case 6: {
                showImageProgress(resourceHelper.getDrawable("brisatix_img_input_pwd"), "请输入密码...");
                break;
            }
            case 7: {
                showProgress("正在交易请稍候...");
                break;
            }
            case 8: {
                showProgress("正在校验终端请稍候...");
                break;
            }
            case 9: {
                // A revoke goes to signature here. A checkout reaches signature through codes 15
                // and 18.
                if (category == MsgInfo.Category.revoke) {
                    signElectronic();
                }
                break;
            }
            case 12: {
                showProgress("等待激活");
                break;
            }
            case 14: {
                Bundle data = msg.getData();
                String errorCode = data.getString("arg_tran_error_code");
                String errorMessage = data.getString("arg_tran_error_msg");
                // The SDK error code is shown with a label in front of it.
                finishWithError(errorMessage, "错误码:" + errorCode);
                break;
            }
            case 15: {
                // Reposting as 18 delays the signature until the messages already queued have been
                // handled.
                handler.sendEmptyMessage(18);
                break;
            }
            case 16: {
                showProgress("激活成功");
                break;
            }
            case 17: {
                showProgress("等待激活确认");
                break;
            }
            case 18: {
                signElectronic();
                break;
            }
            case 19: {
                finish();
                break;
            }
            case 20: {
                Bundle data = msg.getData();
                String accountId = data.getString("account", "");
                String balance = data.getString("balance", "");
                // The balance is shown on the error panel with its close button, and the result
                // still carries state 0.
                showRetryError("我的账号：\n\t" + accountId + "\n活期余额：\n\t" + balance);
                Intent intent = new Intent();
                intent.putExtra("state", 0);
                setResult(category == MsgInfo.Category.checkout ? 4 : 3, intent);
                break;
            }
            case 3333: {
                finishWithError("操作超时", "");
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Maps the category to a handleMessage code. Any other category sends code 0, which
     * handleMessage ignores.
     */
    final void sendCategoryMessage() {
        Message msg = handler.obtainMessage();
        switch (category) {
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
        handler.sendMessage(msg);
    }

    private void showRetryError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        errorImage.setVisibility(View.GONE);
        errorMsgText.setText(message);
        errorCodeText.setVisibility(View.GONE);
        errorButton.setVisibility(View.VISIBLE);
    }

    private void signElectronic() {
        try {
            manager.elecSignature(this, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This receives the signature screen's result. A bitmap is read only when resultCode is 0 and
     * data is present; otherwise the ticket is shown without one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("X", "------onActivityResult-------requestCode-"
                + requestCode + "    resultCode" + resultCode);
        Bitmap bitmap = null;
        if (resultCode == 0 && data != null) {
            Bundle bindle = data.getExtras();
            bitmap = (Bitmap) bindle.getParcelable("bmpData");
        }
        // resultMap was filled by onConsumeSuccess before the signature step started.
        TicketDialog ticketDialog = new TicketDialog(this, bitmap, resultMap);
        ticketDialog.setListener(new DialogClickListener(this));
        ticketDialog.show();
        // The main view is hidden and the window made transparent, so only the ticket dialog stays
        // visible.
        hideMainView();
    }

    private void hideMainView() {
        mainView.setVisibility(View.INVISIBLE);
        getWindow().setBackgroundDrawableResource(resourceHelper.getColor("brisatix_upay_transparent"));

    }

    /**
     * Must run after resultMap is filled, because it reads account, time, batch_no and voucher_no
     * from it.
     */
    final void setResultData() {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        intent.putExtra("amount", amount);
        intent.putExtra("account", resultMap.get("account"));
        intent.putExtra("time", resultMap.get("time"));
        intent.putExtra("state", category == MsgInfo.Category.revoke ? 2 : 1);
        intent.putExtra("batchNo", resultMap.get("batch_no"));
        intent.putExtra("voucherNo", resultMap.get("voucher_no"));
        intent.putExtra("payMethod", PayMethod.UPAY_FENVETIX.name());
        setResult(category == MsgInfo.Category.checkout ? 4 : 3, intent);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止蓝牙
        try {
            // If initManager never ran, manager is null. The exception that follows is caught
            // here.
            manager.stopDiscover();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The result is set before default key handling finishes the activity.
            this.setResult(5);
        }
        return super.onKeyDown(keyCode, event);
    }

}
