package example.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.brisatix.upay.OrderInfo;
import cn.brisatix.upay.PayMethod;
import cn.brisatix.upay.UpayCallBack;
import cn.brisatix.upay.UpayException;
import cn.brisatix.upay.UpayResult;
import cn.brisatix.upay.UpayTask;

/**
 * Example host: a cashier app's screen that hands one order to the SDK and shows the UpayResult it gets
 * back. Extras: call (checkout, revoke or query), store, app, key, order, operator, subject, amount,
 * method (a PayMethod name; without it the cashier chooses), transaction, voucher and batch (the order
 * to revoke or query), code (the buyer's payment code), noUi (pay that code without screens) and qrcode
 * (ask for a QR code for the buyer to scan).
 */
public class HostActivity extends Activity implements UpayCallBack {
	private TextView shown;
	private UpayResult result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shown = new TextView(this);
		setContentView(shown);
		Intent it = getIntent();
		String call = it.getStringExtra("call");
		try {
			OrderInfo info = new OrderInfo();
			info.setMerchantId(it.getStringExtra("store"));
			info.setAppId(it.getStringExtra("app"));
			info.setSign(it.getStringExtra("key"));
			info.setOrderId(it.getStringExtra("order"));
			info.setOperId(it.getStringExtra("operator"));
			info.setSubject(it.getStringExtra("subject"));
			info.setAmount(it.getLongExtra("amount", 0));
			if (it.hasExtra("method")) {
				info.setPayMethod(PayMethod.valueOf(it.getStringExtra("method")));
			}
			if (it.hasExtra("transaction")) {
				info.setTransactionId(it.getStringExtra("transaction"));
			}
			info.setVoucherNo(it.getStringExtra("voucher"));
			info.setBatchNo(it.getStringExtra("batch"));
			info.setDynamic_id(it.getStringExtra("code"));
			info.setPrintQrcode(it.getBooleanExtra("qrcode", false));
			if (it.getBooleanExtra("noUi", false)) {
				info.setModel(OrderInfo.PayModel.NO_UI);
			}
			UpayTask task = new UpayTask(this);
			shown.setText(call + " " + info.getOrderId() + " ...");
			if ("revoke".equals(call)) {
				task.revoke(info, this);
			} else if ("query".equals(call)) {
				task.queryOrder(info, this);
			} else {
				task.checkout(info, this);
			}
		} catch (UpayException e) {
			shown.setText(e.getMessage());
		}
	}

	@Override
	public void onExecuteResult(UpayResult result) {
		this.result = result;
		// the no-UI pay answers on a background thread
		runOnUiThread(() -> shown.setText("state " + result.getState() + ", order " + result.getOrderId() + ", amount "
				+ result.getAmount() + ", method " + result.getPayMethod() + ", account " + result.getAccount()
				+ ", voucher " + result.getVoucherNo() + ", batch " + result.getBatchNo() + ", time " + result.getTime()
				+ (result.getQrCodeUrl() == null ? "" : ", QR code " + result.getQrCodeUrl() + " large "
						+ result.getLargeQrCodeUrl() + " small " + result.getSmallQrCodeUrl())
				+ (result.getReason() == null ? "" : ", reason " + result.getReason())));
	}

	public UpayResult getResult() {
		return result;
	}
}
