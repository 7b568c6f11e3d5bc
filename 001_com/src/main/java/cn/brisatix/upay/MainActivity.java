package cn.brisatix.upay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.dialog.CommonDialog;
import cn.brisatix.upay.mobile.AlipayActivity;
import cn.brisatix.upay.mobile.WechatActivity;
import cn.brisatix.upay.mpos.MposActivity;
import cn.brisatix.upay.util.AmountFormat;
import cn.brisatix.upay.util.ReflectUtil;
import cn.brisatix.upay.util.ResourceHelper;

/**
 * Cashier screen, entered only through the action "cn.brisatix.upay.CASHIER". It checks the launch
 * extras, loads the store, then starts a checkout or revoke screen. Every outcome is sent as a
 * local broadcast with action "cn.brisatix.upay.fengshou", which UpayTask listens for.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    private RelativeLayout mainView;
    /*------------service invocation para-----------*/
    private String storeId;//卖家id
    private String appId;
    private String sign;
    private String linkOrderId;//订单号
    private String operId;//操作员id
    private String subject;//商品描述
    /*----------fenvetix para-----------*/
    private long amount;//金额
    /**
     * Default currency code. readCheckoutArgs sets it back to this value when the intent has no
     * curType.
     */
    private String curType="156";//货币类型
    LinearLayout progressLayout;
    private EditText amountInput;
    Store store;
    /**
     * Set to true once a checkout with a payMethod, or a revoke, has been dispatched. Result code
     * 5 in onActivityResult only broadcasts and finishes when this is true.
     */
    private boolean payStarted=false;
    private CommonDialog errorDialog;
    private ResourceHelper res;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res=new ResourceHelper(getPackageName());
        setContentView(res.getLayout("upay_activity_main"));
        bindViews();
        // Must run after bindViews, because it writes amountInput and hides mainView.
        handleIntent();
    }

    private void bindViews() {
        progressLayout=(LinearLayout) findViewById(res.getId("llProgress"));
        amountInput=(EditText) findViewById(res.getId("etAmount"));
        mainView=(RelativeLayout) findViewById(res.getId("mainView"));
        findViewById(res.getId("checkoutMpos")).setOnClickListener(this);
        findViewById(res.getId("checkoutMobile")).setOnClickListener(this);
        findViewById(res.getId("checkoutWeChat")).setOnClickListener(this);
        findViewById(res.getId("checkoutWeChat")).setEnabled(true);
        findViewById(res.getId("imgWeChat")).setEnabled(true);
        findViewById(res.getId("tvNotice")).setSelected(true);
        findViewById(res.getId("settings")).setOnClickListener(this);
        findViewById(res.getId("queryAmount")).setOnClickListener(this);
        findViewById(res.getId("btnFinish")).setOnClickListener(this);
    }

    /**
     * Each missing extra calls showError on its own, so it sends its own broadcast and schedules
     * its own finish. Only the last message stays on screen, because showErrorDialog dismisses the
     * dialog before it.
     */
    private void handleIntent() {
        Intent intent=getIntent();
        if (intent!=null){
            String action=intent.getAction();
            if ("cn.brisatix.upay.CASHIER".equals(action)){
                if (intent.hasExtra("storeId")){
                    storeId=intent.getStringExtra("storeId");
                }else{
                    showError("缺少storeId");
                }
                if (intent.hasExtra("appId")){
                    appId=intent.getStringExtra("appId");
                }else{
                    showError("缺少appId");
                }
                if (intent.hasExtra("sign")){
                    sign=intent.getStringExtra("sign");
                }else{
                    showError("缺少ARG_SIGN");
                }
                if (intent.hasExtra("linkOrderId")){
                    linkOrderId=intent.getStringExtra("linkOrderId");
                }
                if (intent.hasExtra("amount")){
                    amount=intent.getLongExtra("amount",0);
                    amountInput.setText(AmountFormat.centToString(amount));
                }else{
                    showError("缺少mAmount");
                }
                // Only revoke acts here: it hides the chooser so it never shows. Exception also
                // catches the NullPointerException that valueOf throws for a null string.
                if(intent.hasExtra("category")){
                    String caten=intent.getStringExtra("category");
                    try{
                        MsgInfo.Category cate=MsgInfo.Category.valueOf(caten);
                        switch(cate){
                            case revoke:
                                hideMainView();
                                break;
                        }
                    }catch(Exception e){
                        showError("参数错误:ARG_CATEGORY");
                    }
                }
                // This runs even after the checks above failed. startStoreLoad checks the three
                // credentials again and stops at the first empty one.
                startStoreLoad(storeId, appId, sign);
            }else{
                hideMainView();
                showError("非法启动...");
            }
        }
    }
    private void startStoreLoad(String storeId2, String appId2, String sign2) {
        if (TextUtils.isEmpty(storeId2)){
            showError("storeId不能为空");
            return;
        }
        if (TextUtils.isEmpty(appId2)){
            showError("appId不能为空");
            return;
        }
        if (TextUtils.isEmpty(sign2)){
            showError("sign不能为空");
            return;
        }
        // The task receives its arguments in the order storeId, appId, sign.
        new StoreLoadTask(this).execute(storeId2,appId2,sign2);
    }

    /**
     * 根据不同的业务类型分发
     */
    final void dispatchCategory() {
        Intent intent=getIntent();
        if (intent.hasExtra("category")){
            String caten=intent.getStringExtra("category");
            try{
                MsgInfo.Category cate=MsgInfo.Category.valueOf(caten);
                switch(cate){
                    case checkout:
                        // linkOrderId was captured in handleIntent; checkout cannot start without
                        // it.
                        if (TextUtils.isEmpty(linkOrderId)){
                            showError("缺少ARG_LINK_ORDER_ID");
                        }else{
                            readCheckoutArgs(intent);
                        }
                        break;
                    case revoke:
                        handleRevoke(intent);
                        break;
                }
            }catch (IllegalArgumentException e){
                finish();
            }
        }else{
            showError("未设置cateGory参数");
        }
    }

    private void readCheckoutArgs(Intent intent) {
        if (intent.hasExtra("operId")){
            operId = intent.getStringExtra("operId");
        }else{
            showError("未设置operId参数");
        }
        if (intent.hasExtra("amount")){
            // The -1 default only applies when the extra exists but is not a long, because
            // hasExtra was checked first.
            amount=intent.getLongExtra("amount",-1L);
            amountInput.setText(AmountFormat.centToString(amount));
        }else{
            showError("未设置amount参数");
        }
        if(intent.hasExtra("curType")){
            curType=intent.getStringExtra("curType");
        }else{
            curType="156";
        }
        if(intent.hasExtra("subject")){
            subject=intent.getStringExtra("subject");
        }else{
            subject="默认商品";
        }
        // When a payMethod is given, the chooser is skipped and payment starts at once. Without
        // it, the user picks a method with the buttons. The value must be a PayMethod constant
        // name such as UPAY_ALIPAY, otherwise valueOf throws.
        if (intent.hasExtra("payMethod")){
            hideMainView();
            payStarted=true;
            String payMethod=intent.getStringExtra("payMethod");
            if (!TextUtils.isEmpty(payMethod)){
                PayMethod method=PayMethod.valueOf(payMethod);
                switch (method){
                    case UPAY_FENVETIX:
                        startFenvetixCheckout();
                        break;
                    case UPAY_ALIPAY:
                        startAlipayCheckout();
                        break;
                    case UPAY_WEIXIN:
                        startWeChatCheckout();
                        break;
                }
            }
        }
    }


    /**
     * Query is started without a result request and carries no linkOrderId.
     */
    private void startFenvetixQuery() {
        Log.e("E","-------------fenvetixQuery----------------");
        Intent it=new Intent(MainActivity.this,MposActivity.class);
        it.putExtra("arg_store",store);
        it.putExtra("amount", amount);
        it.putExtra("curType", curType);
        it.putExtra("category",MsgInfo.Category.query.name());
        startActivity(it);
    }
    /**
     * Request codes: 1000/2000/3000 for checkout, 1001/2001/3001 for revoke. onActivityResult
     * switches on resultCode, not on these.
     */
    private void startFenvetixCheckout() {
        Log.e("E","-------------fenvetixChecout----------------");
        Intent it=new Intent(MainActivity.this,MposActivity.class);
        it.putExtra("arg_store",store);
        it.putExtra("linkOrderId", linkOrderId);
        it.putExtra("amount", amount);
        it.putExtra("curType", curType);
        it.putExtra("category",MsgInfo.Category.checkout.name());
        startActivityForResult(it, 1000);
        hideMainView();
    }
    private void startAlipayCheckout() {
        Log.e("E","-------------alipayChecout----------------");
        Intent it=new Intent(MainActivity.this,AlipayActivity.class);
        it.putExtra("arg_store",store);
        it.putExtra("linkOrderId", linkOrderId);
        it.putExtra("amount", amount);
        it.putExtra("subject", subject);
        it.putExtra("category",MsgInfo.Category.checkout.name());
        startActivityForResult(it, 2000);
    }

    private void startWeChatCheckout() {
        Log.e("E","-------------weChatCheckout----------------");
        Intent it=new Intent(MainActivity.this,WechatActivity.class);
        it.putExtra("arg_store",store);
        it.putExtra("linkOrderId", linkOrderId);
        it.putExtra("amount", amount);
        it.putExtra("subject", subject);
        it.putExtra("category",MsgInfo.Category.checkout.name());
        startActivityForResult(it, 3000);
    }
    /**
     * Revoke reuses the incoming intent. The extras UpayTask set (orderId, batchNo, voucherNo,
     * time, category) pass through unchanged. setClass makes the intent explicit even though the
     * CASHIER action is still on it.
     */
    private void startAlipayRevoke(Intent intent) {
        Log.e("E","-------------alipayRevoke----------------");
        intent.setClass(MainActivity.this, AlipayActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("arg_store",store);
        startActivityForResult(intent, 2001);
    }
    private void startWeChatRevoke(Intent intent) {
        Log.e("E","-------------alipayRevoke----------------");
        intent.setClass(MainActivity.this, WechatActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("arg_store",store);
        startActivityForResult(intent, 3001);
    }
    private void startFenvetixRevoke(Intent intent) {
        Log.e("E","-------------fenvetixRevoke----------------");
        intent.setClass(MainActivity.this, MposActivity.class);
        intent.putExtra("arg_store",store);
        intent.putExtra("category",MsgInfo.Category.revoke.name());
        startActivityForResult(intent, 1001);
    }
    private void handleRevoke(Intent intent) {
        payStarted=true;
        System.out.println("-------------toRevoke----------------");
        if (intent.hasExtra("payMethod")){
            String payMethod=intent.getStringExtra("payMethod");
            // Revoke uses the lowercase strings that UpayTask.startRevokeActivity writes. Any
            // other value, including "fenvetix", goes to the MPOS revoke.
            if ("alipay".equals(payMethod)){
                startAlipayRevoke(intent);
            }else if("wechat".equals(payMethod)){
                startWeChatRevoke(intent);
            }else{
                startFenvetixRevoke(intent);
            }
        }else{
            showError("缺少参数PAY_METHOD");
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == res.getId("checkoutMpos")) {
            startFenvetixCheckout();
        } else if(id == res.getId("checkoutMobile")){
            startAlipayCheckout();
        } else if(id == res.getId("checkoutWeChat")){
            startWeChatCheckout();
        } else if(id == res.getId("settings")){
            Intent it = new Intent(this, SettingsActivity.class);
            // The store is null until loading finishes; in that case an empty name is passed.
            it.putExtra("store_name",null==store?"":store.getStore_name());
            startActivity(it);
        } else if(id == res.getId("queryAmount")){
            startFenvetixQuery();
        } else if(id == res.getId("btnFinish")){
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes 1-4, 6 and 7 forward the returned data as the broadcast. Code 5 sends
        // errCode "60000", but only after a payment or revoke has started. Every other code
        // returns without finishing, including RESULT_OK (-1) and RESULT_CANCELED (0).
        String tag="UpaySDK";
        switch (resultCode) {
            case 1:
                Log.i(tag, "支付宝:--撤销--返回数据");
                break;
            case 2:
                Log.i(tag, "支付宝:--付款--返回数据");
                break;
            case 3:
                Log.i(tag, "FENVETIX:--付款--返回数据");
                break;
            case 4:
                Log.i(tag, "FENVETIX:--付款--返回数据");
                break;
            case 6:
                Log.i(tag, "微信:--撤销--返回数据");
                break;
            case 7:
                Log.i(tag, "微信:--付款--返回数据");
                break;
            case 5:
                if (payStarted) {
                    sendFengshouBroadcast("60000");
                    finish();
                }
                return;
            default:
                return;
        }
        // The result is always RESULT_CANCELED. The actual outcome travels in the broadcast.
        setResult(Activity.RESULT_CANCELED,data);
        // The action is set so the data matches the filter UpayTask registers.
        data.setAction("cn.brisatix.upay.fengshou");
        LocalBroadcastManager.getInstance(this).sendBroadcast(data);
        finish();
    }
    /**
     * Each null field of the store raises its own showError.
     */
    private void checkStoreFields(Store store2) {
        String[] fields=ReflectUtil.getFiledName(store2);
        for(int i=0;i<fields.length;i++){
            String filed=fields[i];
            if (null==ReflectUtil.getFieldValueByName(filed,store2)){
                showError("属性"+filed+"为空");
            }
        }
    }

    /**
     * With the layout invisible and a transparent background, nothing of the cashier shows while a
     * payment or revoke screen runs on top.
     */
    private void hideMainView(){
        mainView.setVisibility(View.INVISIBLE);
        getWindow().setBackgroundDrawableResource(res.getColor("brisatix_upay_transparent"));
    }

    private void showError(String msg) {
        // Errors raised this way broadcast an empty errCode.
        showErrorAndExit(msg,"");
    }

    /**
     * Order: show the dialog, broadcast state 0, then finish 2000 ms later so the message can be
     * read.
     */
    private void showErrorAndExit(String msg,String errCode){
        showErrorDialog(msg);
        sendFengshouBroadcast(errCode);
        // new Handler() binds to the calling thread's looper, so this must run on the main thread.
        new Handler().postDelayed(new ActivityFinisher(this),2000);
    }

    private void sendFengshouBroadcast(String errCode) {
        Intent intent1=new Intent();
        // State 0 equals UpayResult.UNPAID.
        intent1.putExtra("state",0);
        intent1.putExtra("errCode",errCode);
        intent1.setAction("cn.brisatix.upay.fengshou");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity is destroyed, so its window is not leaked.
        dismissErrorDialog();
        super.onDestroy();
    }

    private void dismissErrorDialog() {
        if (null!=errorDialog){
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog=null;
        }
    }

    private void showErrorDialog(String msg) {
        // Only one error dialog exists at a time.
        dismissErrorDialog();
        errorDialog=new CommonDialog(this, res.getDrawable("brisatix_icon_error"), msg);
        errorDialog.show();
    }
}
