/*
 * An abstract screen that runs one payment or refund and then reports its outcome to the caller.
 * onCreate reads the order parameters from the launching Intent. A checkout opens the scan screen,
 * and a revoke first asks for the manager password in a dialog. Scan results, network replies and
 * polling outcomes all arrive as Message codes on the handler, and handleMessage switches between
 * the progress pane and the error pane and sets the result. Subclasses supply the ScanType, which
 * picks the WeChat or Alipay refund call and the result codes, and setBackResult, which hands the
 * final result back.
 */
package cn.brisatix.upay.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brisatix.upay.dialog.PwdDialog;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo.Category;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.network.UpayApi;
import cn.brisatix.upay.util.ResourceHelper;

@SuppressWarnings("deprecation")
public abstract class BasePayActivity extends FragmentActivity implements Handler.Callback{
	
	/**
	 * Built in onCreate with this activity as its callback, so messages posted from
	 * OrderQueryThread's background thread are handled in handleMessage on the thread that ran
	 * onCreate.
	 */
	Handler handler;
	String orderId;				//前台传入的订单
    long amount;				//前台传入的金额
    String linkOrderId;			//前台传入的 link_order_id 由前台系统生成
    /**
     * Set by handleQueryResult and read by OrderQueryThread for each query, so it must be assigned
     * before polling starts.
     */
    String orderSn;				//upay返回的订单号， 目前主要用于轮询服务
    Store store;				//商家信息
    String subject;			//商品描述
    private Category category;		//前台传入的参数
    ScanType scanType;
    
    private RelativeLayout mainView;
    private LinearLayout progressLayout, errorLayout;
    private ProgressBar progressBar;
    private ImageView noticeImage, errorImage;
    private TextView noticeText, errorMsgText, errorCodeText;
    private Button errorButton;
    
    private OrderQueryThread queryThread;
    protected ResourceHelper resources;
    /**
     * Called once in onCreate; the value decides which refund call and which result codes are
     * used.
     */
    abstract ScanType setScanType();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = new ResourceHelper(getPackageName());
        // Must be set before readIntentData, because a missing extra leads to finishWithError,
        // which switches on scanType.
        scanType = setScanType();
        setContentView(resources.getLayout("upay_activity_mpos"));
        // Views must be bound before readIntentData, which may show the error pane or hide the
        // main view.
        initViews();
        // Created before readIntentData because the revoke and scan flows it starts post their
        // results to this handler.
        handler = new Handler(this);
        readIntentData();
	}
	
	private void initViews() {
        mainView        =   (RelativeLayout)findViewById(resources.getId("mainView"));
        progressLayout 	= 	(LinearLayout)findViewById(resources.getId("llProgress"));
		errorLayout 	= 	(LinearLayout)findViewById(resources.getId("llError"));
		progressBar 	= 	(ProgressBar)findViewById(resources.getId("progressBar"));
		noticeImage 	= 	(ImageView)findViewById(resources.getId("imgNotice"));
		errorImage 		= 	(ImageView)findViewById(resources.getId("imgError"));
		noticeText 		= 	(TextView)findViewById(resources.getId("tvNotice"));
		errorMsgText 	= 	(TextView)findViewById(resources.getId("tvErrorMsg"));
		errorCodeText 	= 	(TextView)findViewById(resources.getId("tvErrorCode"));
		
		errorButton = (Button) findViewById(resources.getId("btnError"));
		// Pressing the error button is the user's way to close the screen after an error or
		// success is shown.
		errorButton.setOnClickListener(new FinishOnClickListener(this));
    }
    /**
     * 读取前台传入的参数
     */
	private void readIntentData() {
        Log.e("E", "------getIntentData---------------");
		// finishWithError only sets the result and shows the error text; it does not finish, so
		// the screen stays open until the error button is pressed.
		Intent intent = getIntent();
		if(intent == null) {
			finish();
		}else {
			if(intent.hasExtra("amount"))        this.amount = intent.getLongExtra("amount", 0L);
			else finishWithError("未传入商户参数ARG_AMOUNT", 60003);

			if(intent.hasExtra("arg_store"))          this.store = (Store) intent.getSerializableExtra("arg_store");
			else { finishWithError("未传入商户参数ARG_STORE", 60004); return; }

            if(intent.hasExtra("category")){
                Log.e("E", "------hasExtra ARG_CATEGORY---------------");
                // valueOf throws IllegalArgumentException if the extra is not an exact Category
                // constant name.
                this.category 		= Category.valueOf(intent.getStringExtra("category"));
            }
			else finishWithError("未传入参数ARG_CATEGORY", 60005);

            if(intent.hasExtra("subject")) {
                Log.e("E", "------hasExtra ARG_CATEGORY---------------");
                this.subject 		= intent.getStringExtra("subject");
            }
			else this.subject = "默认商品";

            if(intent.hasExtra("linkOrderId")) {
                Log.e("E", "------hasExtra ARG_CATEGORY---------------");
                this.linkOrderId 	= intent.getStringExtra("linkOrderId");
            }
			else finishWithError("未传入参数ARG_LINK_ORDER_ID", 60006);
		}
		
		// The store lookup above returns early when it is missing, so store is set here; the
		// dialog checks the password against the store's manager password, and
		// PasswordDialogCallback starts the refund on success.
		if(this.category == Category.revoke) {//退款
            // Hides the main view so only the password dialog shows over the window background.
            this.setMainViewHidden(true);
			Log.e("E", "------mType---------revoke---------------");
			if(intent.hasExtra("orderId"))  {
				this.orderId = intent.getStringExtra("orderId");
				PwdDialog dialog = new PwdDialog(this, this.store.getBrisatix_manager_password(), this.amount, new PasswordDialogCallback(this));
				dialog.show();
			}else finishWithError("未传入参数ARG_ORDER_ID", 60006);
			
		} else if(this.category == Category.checkout) {//付款
            Log.e("E", "------mType---------checkout---------------");
            this.startCapture();
		}
	}
	
	/* 启动二维码扫面页 */
	private void startCapture() {
		// The request code 100 is not checked in onActivityResult, so any returned result is
		// treated as a scan.
		Intent intent = new Intent(this, zxing4wosai.CaptureActivity.class);
        intent.putExtra("amount", amount);
		startActivityForResult(intent, 100);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Returning false also lets the Handler's own handleMessage run, which does nothing for a
		// plain Handler.
		switch(msg.what) {
			case 200: { /* 200， 请求支付或者退款成功 */
				HttpResult httpResult = (HttpResult)msg.obj;
				// Only code 10000 counts as success; any other code passes the server's message
				// and code to finishWithError.
				if(httpResult.getCode() == 10000) {
					this.showSuccess(this.category == Category.checkout ? "支付成功": "退款成功");

                    setBackResult(httpResult, this.category);//返回upay结果给前台
				} else this.finishWithError(httpResult.getMsg(), httpResult.getCode());
				break;
			}
			case 400:  { /* 400 http请求失败 */
				this.showErrorText("付款失败:", msg.obj == null? "网络错误" : msg.obj.toString());
				this.setResult(5);
				break;
			}
			case 20000: { /* 获取到付款码 */
				this.showProcessing("正在支付中,请稍侯...");
				this.startPay(msg.obj.toString());
				break;
			}
			case 20001: { /* 查询结果，请求支付或退款成果用户已付款 */
				HttpResult httpResult = (HttpResult)msg.obj;
				if(httpResult.getCode() == 10000) {
					this.showSuccess(this.category == Category.checkout ? "支付成功": "退款成功");
					this.setBackResult(httpResult, this.category);//返回upay结果给前台
				} else this.finishWithError(httpResult.getMsg(), httpResult.getCode());
				break;
			}
			case 20004: { /* 非法的付款码，无法识别 */
				this.finishWithError("条码错误:\n\t" + msg.obj.toString(), 60002);
				break;
			}
			case 20005: { /* 扫到码，且码有效，正在等待用户付款 */
				this.showProcessing("等待用户付款...");
				break;
			}
			case 3333: { /* 等待用户付款超时 */
				this.showErrorText("付款失败", "等待超时");
				this.setResult(5);
				// This overwrites the text and the result set on the two lines above, so the user
				// sees this message and the result becomes the one chosen by finishWithError.
				this.finishWithError("付款失败:\n" + (msg.obj == null? "网络错误" : msg.obj.toString()), 60001);
				break;
			}
			case 4004: { /* 订单已关闭 */
				this.showErrorText("订单已关闭", "");
				this.setResult(5);
				break;
			}
		}
		return false;
	}
	
	private void showSuccess(String msg) {
		this.showErrorImage(resources.getDrawable("brisatix_img_success"), msg);
	}
	/**
	 * 扫码结果回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 400 from the scan screen is returned as result 5, with the scan screen's data
		// passed on unchanged.
		if(resultCode == 400) { /* 400 从扫描界面返回 */
			this.setResult(5, data);
			this.finish();
		}else {
			if(null != data) {
				String code = data.getStringExtra("arg_scan_result");
				// Exactly 18 digits, such as "123456789012345678", posts 20000 and starts the
				// payment; anything else, including 17 digits or letters, posts 20004.
				if(code.matches("^[0-9]{18}$")) {//匹配18位数字
					Message msg = this.handler.obtainMessage();
					msg.what = 20000;
					msg.obj = code;
					this.handler.sendMessage(msg);
				} else {
					Message msg = this.handler.obtainMessage();
					msg.what = 20004;
					msg.obj = code;
					this.handler.sendMessage(msg);
				}
			}
		}
	}

	private void startPay(String code) {
		new PayTask(this).execute(new String[]{code});
	}
	/**
	 * 请求退款接口
	 */
	final void startRevoke(String orderId) {
        this.setMainViewHidden(false);
		this.showProcessing("正在退款中...");
		// The WeChat refund sends the amount and the Alipay refund does not; both reply through
		// the handler.
		switch(scanType) {
			case WECHAT: /* 微信请求退款 */
				UpayApi.weChatRevoke(this, this.store.getBrisatix_store_id(), this.store.getBrisatix_appid(), this.store.getBrisatix_appkey(), orderId, this.amount, this.handler);
				break;
			case ALIPAY: /* 支付宝请求退款 */
				UpayApi.alipayRevoke(this, this.store.getBrisatix_store_id(), this.store.getBrisatix_appid(), this.store.getBrisatix_appkey(), orderId, this.handler);
				break;
		}
	}
	
	abstract void setBackResult(HttpResult httpResult, Category type);
	/**
	 * 处理查询结果
	 */
	void handleQueryResult(HttpResult httpResult) {
		// When parsing gives null, nothing changes and no message is shown.
		OrderResult orderResult = OrderResult.parse(httpResult.getData());
		if(null != orderResult) {
			this.orderSn = orderResult.getOrder_sn();
			// Status 1 and status 2 both report success, 0 starts polling, and 404 shows the
			// closed message; any other status leaves the screen as it is.
			switch(orderResult.getStatus()) {
			case 1: { /* 已支付 */
				this.showSuccess("支付成功");
				this.setBackResult(httpResult, this.category);//返回upay结果给前台
				break;
			}
			case 0: { /* 未支付 */
				this.startQueryThread();
				break;
			}
			case 2: { /* 退款 */
				this.showSuccess("退款成功");
				this.setBackResult(httpResult, this.category);//返回upay结果给前台
				break;
			}
			case 404: { /* 订单已关闭 */
				this.showErrorText("订单已经关闭", "");
				break;
			}}
		}
	}
	
	private void startQueryThread() {
		// Posts 20005 so the "waiting" text shows before the first query, which only comes five
		// seconds later.
		this.handler.sendEmptyMessage(20005);
		this.queryThread = new OrderQueryThread(this);
		this.queryThread.start();
	}

	private void showProcessing(String msg) {
		this.errorLayout.setVisibility(View.GONE);
		this.progressLayout.setVisibility(View.VISIBLE);
		this.noticeImage.setVisibility(View.GONE);
		this.progressBar.setVisibility(View.VISIBLE);
		this.noticeText.setText(msg);
	}
	
	private void showErrorImage(int resId, String msg) {
		this.errorLayout.setVisibility(View.VISIBLE);
		this.progressLayout.setVisibility(View.GONE);
		this.errorImage.setVisibility(View.VISIBLE);
		this.errorImage.setImageResource(resId);
		this.errorMsgText.setText(msg);
		this.errorCodeText.setVisibility(View.INVISIBLE);
	}
	
	private void showErrorText(String msg, String statusCode) {
		this.progressLayout.setVisibility(View.GONE);
		this.errorLayout.setVisibility(View.VISIBLE);
		this.errorMsgText.setText(msg);
		this.errorCodeText.setText(statusCode);
	}
	
	/**
	 * Result codes depend on the scan type and the category: WeChat uses 6 for a refund and 7
	 * otherwise, and Alipay uses 1 for a refund and 2 otherwise. For example, a WeChat checkout
	 * with error 60002 returns result 7 with errCode "60002".
	 */
	void finishWithError(String message, int errorCode) {
		Intent intent = new Intent();
		intent.putExtra("state", 0);
		intent.putExtra("errCode", errorCode + "");
		switch(scanType) {
			case WECHAT: /* 微信返回结果 */
				this.setResult(this.category == Category.revoke ? 6 : 7, intent);
				break;
			case ALIPAY: /* 支付宝返回结果 */
				this.setResult(this.category == Category.revoke ? 1 : 2, intent);
				break;
		}
		this.showErrorText(message, errorCode + "");
	}
    private void setMainViewHidden(boolean hidden) {
        mainView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        // The window background is set transparent both when hiding and when showing, so the
        // background behind the main view stays transparent.
        getWindow().setBackgroundDrawableResource(resources.getColor("brisatix_upay_transparent"));
    }
}
