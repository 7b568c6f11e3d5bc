package cn.brisatix.upay.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import cn.brisatix.upay.util.AmountFormat;
import cn.brisatix.upay.util.ResourceHelper;

/**
 * Receipt preview filled from a string map keyed by these constants, with an optional signature
 * image.
 */
public class TicketDialog extends CommonDialog implements View.OnClickListener {

	public static final String MERCHANT_NO = "merchant_no";

	public static final String DEVICE_NO = "device_no";

	public static final String AGENCY = "agency";

	public static final String VOUCHER_NO = "voucher_no";

	public static final String CARD_BANK = "card_bank";

	public static final String ORDER_TYPE = "order_type";

	public static final String TIME = "time";

	public static final String AUTH_NO = "auth_no";

	public static final String BATCH_NO = "batch_no";

	public static final String SEARCH_NO = "search_no";

	public static final String AMOUNT = "amount";

	public static final String ACCOUNT = "account";

	private Map<String, String> params;

	private Context context;

	private Bitmap signature;

	/**
	 * A separate helper is needed because CommonDialog's resHelper is private.
	 */
	private ResourceHelper resHelper2;

	/**
	 * params must be non-null by the time onCreate runs. signature may be null.
	 */
	public TicketDialog(Context context, Bitmap signature, Map<String, String> params) {
		super(context);
		this.signature = signature;
		this.context = context;
		this.params = params;
		resHelper2 = new ResourceHelper(context.getPackageName());
	}

	/**
	 * Does not call super.onCreate, so CommonDialog's alert layout and style switch never run.
	 * Only the listener is shared.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setCanceledOnTouchOutside(false);
		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(context).inflate(resHelper2.getLayout("upay_dialog_ticket"), null);
		bindViews(view);
		setContentView(view);
		// Taller than CommonDialog, at 550 by 660 dp.
		getWindow().setLayout(AmountFormat.dpToPx(550, context), AmountFormat.dpToPx(660, context));
		getWindow().setBackgroundDrawableResource(resHelper2.getColor("brisatix_upay_transparent"));
	}

	private void bindViews(View view) {
		TextView tvMerchantNo = (TextView) view.findViewById(resHelper2.getId("tv_merchant_no"));
		TextView tvDeviceNo = (TextView) view.findViewById(resHelper2.getId("tv_device_no"));
		TextView tvAgency = (TextView) view.findViewById(resHelper2.getId("tv_agency"));
		TextView tvCardBank = (TextView) view.findViewById(resHelper2.getId("tv_card_bank"));
		TextView tvOrderType = (TextView) view.findViewById(resHelper2.getId("tv_order_type"));
		TextView tvOrderNo = (TextView) view.findViewById(resHelper2.getId("tv_order_no"));
		TextView tvTime = (TextView) view.findViewById(resHelper2.getId("tv_time"));
		TextView tvAuthNo = (TextView) view.findViewById(resHelper2.getId("tv_auth_no"));
		TextView tvBatchNo = (TextView) view.findViewById(resHelper2.getId("tv_batch_no"));
		TextView tvAmount = (TextView) view.findViewById(resHelper2.getId("tv_amount"));
		ImageView ivSignature = (ImageView) view.findViewById(resHelper2.getId("img_signature"));

		view.findViewById(resHelper2.getId("dialog_btn_no_print")).setOnClickListener(this);
		view.findViewById(resHelper2.getId("dialog_btn_print")).setOnClickListener(this);

		// A key missing from params gives null, which the TextView shows as empty text.
		tvMerchantNo.setText(params.get(ACCOUNT));
		tvDeviceNo.setText(params.get(DEVICE_NO));
		tvAgency.setText(params.get(AGENCY));
		tvCardBank.setText(params.get(CARD_BANK));
		tvOrderNo.setText(params.get(VOUCHER_NO));
		tvOrderType.setText(params.get(ORDER_TYPE));
		tvTime.setText(params.get(TIME));
		tvBatchNo.setText(params.get(BATCH_NO));
		tvAuthNo.setText(params.get(AUTH_NO));
		tvAmount.setText(params.get(AMOUNT));

		// With a null signature, the image view keeps whatever the layout defines.
		if (null != signature) ivSignature.setImageBitmap(signature);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// No-print calls onPosClick and leaves the dialog open. Print calls onNegClick and then
		// dismisses, even when no listener is set.
		if (id == resHelper2.getId("dialog_btn_no_print")) {
			if (null != listener) listener.onPosClick();
		} else if (id == resHelper2.getId("dialog_btn_print")) {
			if (null != listener) listener.onNegClick();
			dismiss();
		}
	}
}
