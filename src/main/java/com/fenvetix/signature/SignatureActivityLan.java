/*
 * Landscape signature screen for a card trade: it reads the trade and type from the starting
 * intent, builds the signing canvas once attached to a window, and runs a 120-second countdown.
 * Worker threads and listeners report progress by posting numbered messages to SignatureHandler,
 * which runs the next step on the main thread. The finished flag is the shared stop signal for the
 * countdown and is set by upload, reversal and destruction. The caller receives 0 with the scaled
 * signature, 1 from returnResult, or 2 after a timeout reversal.
 */
package com.fenvetix.signature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvetix.mpos.sdk.transaction.TransactionData;
import com.fenvetix.mpos.sdk.util.AppState;
import com.fenvetix.mpos.sdk.util.CenteredDialog;
import com.fenvetix.mpos.sdk.util.NoticeUi;
import com.fenvetix.mpos.sdk.util.ResourceLookup;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 手签客户端UI
 *
 */
public class SignatureActivityLan extends Activity {

	private String		 					 						transactionTitle;								//签名框背景文字
	TransactionData		 				 trade;									//交易信息
	SignatureView 						 signatureView;							//签名画布
	int 								 type;									//交易类型标识，为 0 时签名上传失败后冲正
	public static final int 			 SIGN = 101;
	Bitmap 								 signatureBitmap;						//签名图像
	File 								 signatureFile;							//图片文件
	Handler 							 handler;
	boolean 							 finished = false;								//标记是否已经手签签名或者超时
	TextView							 noticeText;
	CenteredDialog						 progressDialog;
	/**
	 * True when the notice TextView sits in a LinearLayout; countdown messages then carry only the
	 * number instead of the full sentence.
	 */
	boolean								 customNotice = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceLookup.getResourceId(
				getApplicationContext(), "layout", "activity_sign_lan"));
		Intent intent = getIntent();
		trade = (TransactionData) intent.getSerializableExtra("trade");
		type = intent.getIntExtra("type", 0);

		transactionTitle = AppState.cardState.title;

		finished = false;
		handler = new SignatureHandler(this);

	}

	/**
	* 屏幕自适应布局
	*/
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Views are built here rather than in onCreate, so the countdown starts only once the
		// window is attached; the four int arguments are not read.
		setupViews(0, 0, 0, 0);

	}

	private void setupViews(int left, int top, int right, int bottom) {
		LinearLayout contentLayout = (LinearLayout) findViewById(ResourceLookup
				.getResourceId(getApplicationContext(), "id", "layout"));
		Display display = getWindowManager().getDefaultDisplay();
		// Both sizes come from the display width minus 32 dp per side, e.g. 1080 px at density 3
		// gives 1080 - 2*96 = 888.
		int width = display.getWidth() - this.dip2px(this, 32) * 2,
				height = display.getWidth() - this.dip2px(this, 32) * 2;
		int ofst = this.dip2px(getApplicationContext(), 4);
		// The container keeps a 3:1 shape and is 4 dp larger than the canvas, e.g. 900 x 308
		// around an 888 x 296 canvas at density 3.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width + ofst,
				width / 3 + ofst);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		contentLayout.setLayoutParams(params);

		signatureView = new SignatureView(this, transactionTitle, width, width / 3);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				height, height / 3);
		signatureView.setLayoutParams(layoutParams);
		contentLayout.addView(signatureView);
		// This listener returns false, so the view's own onTouchEvent still receives and draws
		// every event.
		signatureView.setOnTouchListener(new SignatureTouchListener(this));
		LinearLayout confirmButton = (LinearLayout) findViewById(ResourceLookup
				.getResourceId(getApplicationContext(), "id", "confirm"));
		confirmButton.setOnClickListener(new ConfirmClickListener(this));

		LinearLayout resetButton = (LinearLayout) findViewById(ResourceLookup
				.getResourceId(getApplicationContext(), "id", "reset"));
		resetButton.setOnClickListener(new ResetClickListener(this));

		ImageView cancleButton = (ImageView) findViewById(ResourceLookup
				.getResourceId(getApplicationContext(), "id", "cancle"));
		cancleButton.setOnClickListener(new CancelClickListener(this));

		noticeText = (TextView) findViewById(ResourceLookup
				.getResourceId(getApplicationContext(), "id", "signature_notice"));

		// The parent layout type of the notice picks the message format that CountdownThread
		// sends.
		ViewGroup.LayoutParams noticeParam = noticeText.getLayoutParams();
		if (noticeParam instanceof LinearLayout.LayoutParams){
			customNotice = true;
		}
		if (noticeParam instanceof RelativeLayout.LayoutParams){
			customNotice = false;
		}
		// Started last because its first message writes into noticeText.
		new CountdownThread(this).start();
	}

	/**
	 * Result code 1 is the common exit for cancel, the back key and the delayed exits after a
	 * failed reversal.
	 */
	final void returnResult() {
		setResult(1);
		finish();
	}

	/**
	 * Rounds half up by adding 0.5 before truncation, e.g. 3 dp at density 1.5 is 4.5 + 0.5 = 5
	 * px.
	 */
	public static int dip2px(Context context, float f) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (0.5F + f * density);
	}

	/**
	 * Called from message 4. Setting finished stops the countdown before its timeout branch can
	 * fire, so an accepted signature is not reversed.
	 */
	final void startUploadSignature() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		finished = true;

		showProgress(0, "提交电子签名,请稍候...");

		new UploadSignatureThread(this).start();
	}

	/**
	 * Runs on the upload thread. Keys must stay contiguous from 0 because SignatureImageWriter
	 * fetches labels by index and draws them top to bottom in this order.
	 */
	final void saveSignatureImage(String notes) {
		Map<Integer, String> signatureLabels = new LinkedHashMap<Integer, String>();
		signatureLabels.put(0, AppState.merchantSession.sessionLabel);
		signatureLabels.put(1, AppState.cardState.tradeLabel);
		signatureLabels.put(2, trade.institution + "");
		signatureLabels.put(3, trade.stdpriacc + "");
		signatureLabels.put(4, trade.cardbank + "");
		signatureLabels.put(5, trade.trantype + "");
		signatureLabels.put(6, trade.transTime + "");
		signatureLabels.put(7, trade.stdauthid + "");
		signatureLabels.put(8, trade.batchno + "");
		signatureLabels.put(9, trade.syspreferno + "");
		signatureLabels.put(10, trade.stdtrnsamt + "");

		// The image is named after the argument inside the app's files directory; signatureFile
		// becomes null if the writer returns null.
		String filePath = getFilesDir() + "/" + notes;
		signatureFile = new SignatureImageWriter(getApplicationContext(),
				signatureLabels, signatureBitmap, filePath).saveImage();
	}

	/**
	 * Reached from message 0; like the upload, it sets finished and replaces any open progress
	 * dialog.
	 */
	final void startReversal() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		finished = true;
		showProgress(0, "正在冲正，请稍候..." );
		new ReversalThread(this).start();
	}

	final void showProgress(int type, String msg) {
		// dialogWidthMode is a static field, so the value 3 remains for later dialogs as well.
		if (AppState.signMode.equals("1")) {
			NoticeUi.dialogWidthMode = 3;
		}

		// The previous dialog is overwritten here without dismissal, so every caller dismisses it
		// first.
		progressDialog = NoticeUi.createNoticeDialog(this, type, msg);
		progressDialog.show();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Removes the saved slip on any exit and sets finished so a still-running countdown stops
		// within a second.
		if (signatureFile != null && signatureFile.exists())
			signatureFile.delete();
		finished = true;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// The back key leaves with result code 1, and the event is still passed to the superclass
		// afterwards.
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK)
			returnResult();
		return super.onKeyDown(keyCode, keyEvent);
	}
}
