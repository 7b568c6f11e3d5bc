/*
 * Alert dialog with four layouts chosen by the constructor used: animated progress, image with
 * message, image with one button, or image with two buttons. Each constructor chains to the
 * shorter one and then overwrites style, so the constructor called last decides the style.
 * onCreate inflates a layout looked up by name through ResourceHelper, and bindViews fills it from
 * the stored fields. The buttons forward clicks to listener through PosClickListener and
 * NegClickListener.
 */
package cn.brisatix.upay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brisatix.upay.util.AmountFormat;
import cn.brisatix.upay.util.ResourceHelper;

public class CommonDialog extends Dialog {

	public final static int STYLE_DEFAULT = 0;

	public final static int STYLE_PROGRESS = 1;

	public final static int STYLE_BUTTON = 2;

	public final static int STYLE_BUTTON_TWO = 3;

	/**
	 * Protected so the click listener classes in this package can read it at click time; it may be
	 * null.
	 */
	protected AlertListener listener;

	/**
	 * Set only by the constructors that take a message; onCreate uses it for inflating and for dp
	 * conversion.
	 */
	private Context context;

	private ImageView imageView;

	private TextView contentView;

	private Button leftButton;

	private Button rightButton;

	private LinearLayout buttonLayout;

	private int style;

	private int imageRes;

	private String message;

	private String leftText;

	private String rightText;

	private ResourceHelper resHelper;

	public void setListener(AlertListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds resHelper from the package name; every other constructor chains here first.
	 */
	public CommonDialog(Context context) {
		super(context);
		resHelper = new ResourceHelper(context.getPackageName());
	}

	public CommonDialog(Context context, String message) {
		this(context);
		this.context = context;
		this.message = message;
		// Each longer constructor overwrites this after chaining; for example, the five-argument
		// constructor ends with STYLE_BUTTON.
		style = STYLE_PROGRESS;
	}

	public CommonDialog(Context context, int imageRes, String message) {
		this(context, message);
		this.imageRes = imageRes;
		style = STYLE_DEFAULT;
	}

	public CommonDialog(Context context, int imageRes, String message, String leftText, AlertListener listener) {
		this(context, imageRes, message);
		this.leftText = leftText;
		style = STYLE_BUTTON;
		setListener(listener);
	}

	public CommonDialog(Context context, int imageRes, String message, String leftText, String rightText,
			AlertListener listener) {
		this(context, imageRes, message, leftText, listener);
		this.rightText = rightText;
		style = STYLE_BUTTON_TWO;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout, color and view ids are resolved by name at runtime through resHelper.
		View view = LayoutInflater.from(context).inflate(resHelper.getLayout("upay_dialog_alert"), null);
		bindViews(view);
		setContentView(view);
		// Sizes the window to 550 by 400 dp, converted to pixels by AmountFormat.dpToPx for this
		// context.
		getWindow().setLayout(AmountFormat.dpToPx(550, context), AmountFormat.dpToPx(400, context));
		getWindow().setBackgroundDrawableResource(resHelper.getColor("brisatix_upay_transparent"));
	}

	private void bindViews(View view) {
		imageView = (ImageView) view.findViewById(resHelper.getId("dialog_img"));
		contentView = (TextView) view.findViewById(resHelper.getId("dialog_content"));
		buttonLayout = (LinearLayout) view.findViewById(resHelper.getId("dialog_layout_btns"));
		leftButton = (Button) view.findViewById(resHelper.getId("dialog_btn_left"));
		rightButton = (Button) view.findViewById(resHelper.getId("dialog_btn_right"));
		// A null or empty message shows as empty text.
		contentView.setText(TextUtils.isEmpty(message) ? "" : message);
		switch (style) {
			case STYLE_DEFAULT: {
				buttonLayout.setVisibility(View.GONE);
				imageView.setImageResource(imageRes);
				imageView.setBackground(null);
				break;
			}
			case STYLE_PROGRESS: {
				// Progress style depends on the image's layout background being an
				// AnimationDrawable; every other style clears that background with
				// setBackground(null).
				AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
				// Posted rather than started here, so start runs after the current work on the
				// view's queue.
				imageView.post(new AnimationStarter(this, frameAnimation));
				buttonLayout.setVisibility(View.GONE);
				break;
			}
			case STYLE_BUTTON: {
				imageView.setImageResource(imageRes);
				leftButton.setText(TextUtils.isEmpty(leftText) ? "" : leftText);
				rightButton.setVisibility(View.GONE);
				imageView.setBackground(null);
				break;
			}
			case STYLE_BUTTON_TWO: {
				imageView.setBackground(null);
				imageView.setImageResource(imageRes);
				leftButton.setText(TextUtils.isEmpty(leftText) ? "" : leftText);
				rightButton.setText(TextUtils.isEmpty(rightText) ? "" : rightText);
				break;
			}
		}
		// Both listeners are attached in every style; a hidden button never receives clicks.
		leftButton.setOnClickListener(new PosClickListener(this));
		rightButton.setOnClickListener(new NegClickListener(this));
	}
}
