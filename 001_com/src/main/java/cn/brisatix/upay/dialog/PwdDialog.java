package cn.brisatix.upay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.brisatix.upay.util.AmountFormat;
import cn.brisatix.upay.util.ResourceHelper;

/**
 * Password prompt that reports success only when the typed text equals the expected password. The
 * amount is shown through AmountFormat.centToString.
 */
public class PwdDialog extends Dialog implements View.OnClickListener {

	/**
	 * Package-private so PwdTextWatcher and ClearTouchListener can read these fields.
	 */
	int bottomMargin;
	EditText pwdInput;
	TextView errorView;

	private Context context;
	private PwdCallback callback;
	private String expectedPwd;
	private TextView amountView;
	ResourceHelper resHelper;
	private long amount = -1;

	private TextWatcher textWatcher = new PwdTextWatcher(this);

	private View.OnTouchListener touchListener = new ClearTouchListener(this);

	/**
	 * pwd must be non-null, since verifyPwd calls equals on it.
	 */
	public PwdDialog(Context context, String pwd, long amount, PwdCallback callback) {
		super(context);
		resHelper = new ResourceHelper(context.getPackageName());
		this.context = context;
		this.expectedPwd = pwd;
		this.callback = callback;
		this.amount = amount;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = LayoutInflater.from(context).inflate(resHelper.getLayout("upay_dialog_pwd"), null);

		bindViews(view);

		setContentView(view);
		getWindow().setLayout(AmountFormat.dpToPx(550, context), AmountFormat.dpToPx(400, context));
		getWindow().setBackgroundDrawableResource(resHelper.getColor("brisatix_upay_transparent"));

	}

	private void bindViews(View view) {
		view.findViewById(resHelper.getId("dialog_btn_left")).setOnClickListener(this);
		view.findViewById(resHelper.getId("dialog_btn_right")).setOnClickListener(this);
		amountView = (TextView) view.findViewById(resHelper.getId("tvAmount"));
		errorView = (TextView) view.findViewById(resHelper.getId("tvErrorMsg"));
		errorView.setVisibility(View.GONE);
		pwdInput = (EditText) view.findViewById(resHelper.getId("etPwd"));
		pwdInput.addTextChangedListener(textWatcher);
		pwdInput.setOnTouchListener(touchListener);
		amountView.setText(AmountFormat.centToString(amount));
		// Extra width in pixels that ClearTouchListener adds to the clear icon's hit area.
		bottomMargin = context.getResources().getDimensionPixelSize(resHelper.getDimen("brisatix_upay_margin_bottom"));
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == resHelper.getId("dialog_btn_left")) {
			// Both the callback and dismiss sit inside the null check, so without a callback this
			// button has no effect.
			if (callback != null) {
				callback.onCancel();
				dismiss();
			}
		} else if (id == resHelper.getId("dialog_btn_right")) {
			verifyPwd();
		}
	}

	private void verifyPwd() {
		String pwd = pwdInput.getText().toString();
		// Empty input shows the admin-password prompt and is not treated as a mismatch.
		if (TextUtils.isEmpty(pwd)) {
			errorView.setVisibility(View.VISIBLE);
			errorView.setText(context.getText(resHelper.getString("brisatix_upay_text_input_admin_pwd")));
		} else if (expectedPwd.equals(pwd)) {
			if (callback != null) {
				callback.onPwdSuccess();
				dismiss();
			}
		} else {
			// Selecting all lets the next keystrokes replace the wrong entry. The error stays
			// visible until the text changes.
			pwdInput.selectAll();
			errorView.setVisibility(View.VISIBLE);
		}
	}
}
