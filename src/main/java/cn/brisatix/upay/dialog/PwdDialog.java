/*
 * Asks for a password, shows an amount, and checks the entry against the password given to the
 * constructor. A match calls onPwdSuccess and dismisses, and the left button calls onCancel and
 * dismisses. Both of these happen only when a listener is set. The layout and window size differ
 * between pad and phone. A text watcher hides the error and shows a clear icon while there is
 * text, and a touch listener clears the field when that icon is tapped. The touch check relies on
 * the icon the watcher sets.
 */
package cn.brisatix.upay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.brisatix.upay.util.ResManager;
import cn.brisatix.upay.util.UIUtils;

public class PwdDialog extends Dialog implements
		android.view.View.OnClickListener {
	/**
	 * onPwdSuccess fires after a matching entry and onCancel from the left button, each just
	 * before the dialog dismisses.
	 */
	public static interface OnPwdSuccessListener {
		public void onPwdSuccess();

		public void onCancel();
	}

	private Context context;
	EditText mEtView;
	private TextView mTvAmount;
	TextView mTvError;
	/**
	 * Extra offset, in pixels, from a dimension resource, subtracted in the touch hit test for the
	 * clear icon.
	 */
	int mMarginRight;
	private long mAmount = -1;
	private String mPwd;
	ResManager mRes;

	private OnPwdSuccessListener onPwdSuccessListener;

	public PwdDialog(Context context, String pwd, long amount,
			OnPwdSuccessListener onPwdSuccessListener) {
		super(context);
		mRes = new ResManager(context.getPackageName());
		this.context = context;
		this.mPwd = pwd;
		this.onPwdSuccessListener = onPwdSuccessListener;
		this.mAmount = amount;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(this.context);
		boolean isPad = UIUtils.isPad(context);
		View view = inflater
				.inflate(mRes.getLayout(isPad ? "upay_dialog_pwd" : "upay_dialog_pwd_phone"), null);
		initView(view);
		setContentView(view);
		if(isPad) {
			getWindow().setLayout(
					UIUtils.dpToPx(550, context),
					UIUtils.dpToPx(400, context));
		}else {
			int width = UIUtils.getWindowWidth(context);
			// The phone window is square, with the height equal to the window width.
			int height = (int)(width * 1.0);
			getWindow().setLayout(width,height);
		}
		getWindow().setBackgroundDrawableResource(mRes.getColor("brisatix_upay_transparent"));
	}

	private void initView(View view) {
		view.findViewById(mRes.getId("dialog_btn_left")).setOnClickListener(this);
		view.findViewById(mRes.getId("dialog_btn_right")).setOnClickListener(this);
		mTvAmount = (TextView) view.findViewById(mRes.getId("tvAmount"));
		mTvError = (TextView) view.findViewById(mRes.getId("tvErrorMsg"));
		// The error view stays hidden until a check fails.
		mTvError.setVisibility(View.GONE);
		mEtView = (EditText) view.findViewById(mRes.getId("etPwd"));
		mEtView.addTextChangedListener(mTextWatcher);
		mEtView.setOnTouchListener(mTouchListener);
		mTvAmount.setText(UIUtils.centToString(mAmount));
		// getDimensionPixelSize rounds the dimension to whole pixels.
		mMarginRight = context.getResources().getDimensionPixelSize(mRes.getDimen("brisatix_upay_margin_bottom"));
	}

	public void onClick(View view) {
		int id = view.getId();
		if (id == mRes.getId("dialog_btn_left")) {
			// With no listener set, the left button neither cancels nor dismisses.
			if (onPwdSuccessListener != null) {
				onPwdSuccessListener.onCancel();
				this.dismiss();
			}
		} else if (id == mRes.getId("dialog_btn_right")){
			checkPwd();
		}
	}

	private void checkPwd() {
		String pwd = mEtView.getText().toString();
		// Empty input shows the message asking for the admin password.
		if (TextUtils.isEmpty(pwd)) {
			mTvError.setVisibility(View.VISIBLE);
			mTvError.setText(context.getText(mRes.getString("brisatix_upay_text_input_admin_pwd")));
		} else if (mPwd.equals(pwd)) {
			if (onPwdSuccessListener != null) {
				onPwdSuccessListener.onPwdSuccess();
				this.dismiss();
			}
		} else {
			// A wrong entry is selected in full so the next keystroke replaces it. The error view
			// shows whatever text it already holds.
			mEtView.selectAll();
			mTvError.setVisibility(View.VISIBLE);
		}
	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any edit hides the error again.
			mTvError.setVisibility(View.GONE);
			// The clear icon appears only while there is text, and the touch listener looks for it
			// there.
			if (s.length() > 0) {
				mEtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, mRes.getDrawable("brisatix_icon_edit_delete"),
						0);
			} else {
				mEtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// getCompoundDrawables returns left, top, right and bottom in that order, so index 2
			// is the right icon.
			final int DRAWABLE_RIGHT = 2;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Drawable drawable = mEtView.getCompoundDrawables()[DRAWABLE_RIGHT];
				if (drawable != null) {
					// The hit area is the right edge minus padding, icon width and margin: width
					// 600, padding 20, icon 40 and margin 16 give x >= 524.
					int left = mEtView.getWidth() - mEtView.getPaddingRight()
							- drawable.getBounds().width() - mMarginRight;
					if (event.getX() >= left) {
						if (mEtView != null && mEtView.getEditableText() != null) {
							mEtView.getEditableText().clear();
						}
					}
				}
			}
			// Returning false lets the EditText handle the same touch as well, for focus and
			// cursor placement.
			return false;
		}
	};
}
