/*
 * Shows a titleless alert built from one layout, whose image, text and button row are set up
 * according to a style picked by the constructor. The constructors chain, each calling the one
 * with fewer arguments and then overwriting style, so the constructor actually called decides the
 * style. onCreate inflates the layout, then initView fills the views from the stored image id and
 * strings and hides what the style does not use. Both buttons forward clicks to the shared
 * listener field, which subclasses can also read.
 */
package cn.brisatix.upay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brisatix.upay.util.ResManager;
import cn.brisatix.upay.util.UIUtils;

public class CustomDialog extends Dialog {
	/**
	 * Starts at 0, which is STYLE_DEFAULT, until a constructor with more arguments overwrites it.
	 */
	private int style;
	private Context context;
	private ResManager mRes;
	public final static int STYLE_DEFAULT = 0;
	public final static int STYLE_PROGRESS = 1;
	public final static int STYLE_BUTTON = 2;
	public final static int STYLE_BUTTON_TWO = 3;
	private ImageView dialog_img;
	private TextView dialog_content;
	private LinearLayout dialog_layout_btns;
	private Button dialog_btn_left;
	private Button dialog_btn_right;
	/**
	 * Image resource id; stays 0 when the constructor used takes no image.
	 */
	private int res_img;
	private String res_content;
	private String res_btn_left;
	private String res_btn_right;

	/**
	 * Read at each click rather than when the buttons are wired, so setListener works before or
	 * after the dialog is shown.
	 */
	protected OnButtonClickListener listener;

	public void setListener(OnButtonClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets only the context and the resource lookup; style stays at STYLE_DEFAULT.
	 */
	public CustomDialog(Context context) {
		super(context);
		this.context = context;
		mRes = new ResManager(context.getPackageName()) ;
	}

	public CustomDialog(Context context, String res_content) {
		this(context);
		this.context = context;
		this.res_content = res_content;
		// The constructors with more arguments overwrite this again, so PROGRESS survives only
		// when this two-argument constructor is called directly.
		this.style = STYLE_PROGRESS;
	}

	public CustomDialog(Context context, int res_img, String res_content) {
		this(context, res_content);
		this.res_img = res_img;
		this.style = STYLE_DEFAULT;
	}

	public CustomDialog(Context context, int res_img, String res_content,
			String res_btn_left, OnButtonClickListener listener) {
		this(context, res_img, res_content);
		this.res_btn_left = res_btn_left;
		// setListener runs here, so the five-argument constructor inherits the listener without
		// setting it again.
		this.style = STYLE_BUTTON;
		setListener(listener);
	}

	public CustomDialog(Context context, int res_img, String res_content,
			String res_btn_left, String res_btn_right,
			OnButtonClickListener listener) {
		this(context, res_img, res_content, res_btn_left, listener);
		this.res_btn_right = res_btn_right;
		this.style = STYLE_BUTTON_TWO;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the window rejects the feature
		// request.
		this.setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view = inflater.inflate(mRes.getLayout("upay_dialog_alert"), null);
		initView(view);
		setContentView(view);
		// On a pad the window is 450 by 580 dp, with the height cut to 50 less than the window
		// width when that width is under 580. For example, a width of 540 gives a height of 490
		// before dpToPx converts it.
		if (UIUtils.isPad(context)) {
			int width = 450, height = 580;
			int windowWidth = UIUtils.getWindowWidth(context);
			if (windowWidth < height) {
				height = windowWidth - 50;
			}
			getWindow().setLayout(UIUtils.dpToPx(width, context),
					UIUtils.dpToPx(height, context));
		} else {
			// On a phone the dialog window fills the whole screen, and the layout decides what is
			// drawn.
			getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}
		// A transparent window background leaves only the layout's own drawing visible.
		getWindow().setBackgroundDrawableResource(mRes.getColor("brisatix_upay_transparent"));


	}

	private void initView(View view) {
		dialog_img = (ImageView) view.findViewById(mRes.getId("dialog_img"));
		dialog_content = (TextView) view.findViewById(mRes.getId("dialog_content"));
		dialog_layout_btns = (LinearLayout) view
				.findViewById(mRes.getId("dialog_layout_btns"));
		dialog_btn_left = (Button) view.findViewById(mRes.getId("dialog_btn_left"));
		dialog_btn_right = (Button) view.findViewById(mRes.getId("dialog_btn_right"));

		// Null or empty content becomes an empty string, so the layout's placeholder text never
		// shows.
		dialog_content.setText(TextUtils.isEmpty(res_content) ? "" : res_content);
		switch (style) {
		case STYLE_DEFAULT:
			dialog_layout_btns.setVisibility(View.GONE);
			dialog_img.setImageResource(res_img);
			dialog_img.setBackgroundResource(mRes.getColor("brisatix_upay_transparent"));
			break;
		case STYLE_PROGRESS:
			// PROGRESS needs the layout to give dialog_img an AnimationDrawable background, or
			// this cast throws. Posting start to the view's queue runs it after the view is
			// attached, where the animation can play.
			final AnimationDrawable animationDrawable = (AnimationDrawable) dialog_img
					.getBackground();
			dialog_img.post(new Runnable() {
				@Override
				public void run() {
					animationDrawable.start();
				}
			});
			dialog_layout_btns.setVisibility(View.GONE);
			break;
		// One button only, so the right button is hidden and only onPosClick can fire.
		case STYLE_BUTTON:
			dialog_img.setImageResource(res_img);
			dialog_btn_left.setText(TextUtils.isEmpty(res_btn_left) ? "" : res_btn_left);
			dialog_btn_right.setVisibility(View.GONE);
			dialog_img.setBackgroundResource(mRes.getColor("brisatix_upay_transparent"));
			break;
		case STYLE_BUTTON_TWO:
			dialog_img.setBackgroundResource(mRes.getColor("brisatix_upay_transparent"));
			dialog_img.setImageResource(res_img);
			dialog_btn_left.setText(TextUtils.isEmpty(res_btn_left) ? "" : res_btn_left);
			dialog_btn_right.setText(TextUtils.isEmpty(res_btn_right) ? "" : res_btn_right);
			break;
		}

		// The left button maps to onPosClick and the right to onNegClick. Neither click dismisses
		// the dialog, so the listener has to close it.
		dialog_btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (null != listener) {
					listener.onPosClick();
				}
			}
		});

		dialog_btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (null != listener) {
					listener.onNegClick();
				}
			}
		});
	}
}
