/*
 * Builds the SDK's modal notice dialog and two custom toasts. Every layout, style, id and drawable
 * is found by name through ResourceLookup, so the host app's resources are used.
 * createNoticeDialog inflates the notice layout into a CenteredDialog, sizes its title area from
 * dialogWidthMode and the screen metrics, and chooses an icon by type. Both toasts are built in
 * code as white text on the toast background.
 */
package com.fenvetix.mpos.sdk.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 *
 * 弹窗提示公共部分UI
 * 
 */
public class NoticeUi {
	
	/**
	 * Read each time a dialog is created and shared by all callers. A value of 1, 2 or 3 selects
	 * one of the sizing rules below; any other value keeps the layout's own size.
	 */
	public static int dialogWidthMode=0;
	
	/**
	 * 设置弹窗
	 *
	 * @param context
	 *            上下文
	 * @param iconType
	 *            图标类型0=联网1=刷卡2=密码3=冲正
	 * @param notifyText
	 *            文本内容
	 */
	public static CenteredDialog createNoticeDialog(final Context context,
			int iconType, String notifyText) {
		CenteredDialog dialog = new CenteredDialog(context,
				ResourceLookup.getResourceId(context, "style",
						"dialog"));
		
		// The dialog cannot be closed with back or with a touch outside it, so the caller must
		// dismiss it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		
		View noticeView = View.inflate(
				context,
				ResourceLookup.getResourceId(context, "layout",
						"notice_layout"), null);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		int swidth = dm.widthPixels;
		int sheight = dm.heightPixels;
		
		LinearLayout dialog_title_ll = (LinearLayout) noticeView
				.findViewById(ResourceLookup.getResourceId(context, "id", "dialog_title_ll"));

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dialog_title_ll
				.getLayoutParams();

		// Mode 1 uses two fifths of the screen width and a height of two thirds of that width; a
		// screen 1080 px wide gives 432 by 288.
		if (dialogWidthMode == 1) {
			params.width = swidth * 2 / 5;
			params.height = params.width * 2 / 3;
		}
		if (dialogWidthMode == 2) {
			// Converts 80 dp to pixels with rounding. At density 2.0 the inset is 160 px, so a
			// screen 1080 px wide gives 920 by 613.
			int inset = (int) (80f * dm.density + 0.5f);
			params.width = dm.widthPixels - inset;
			params.height = params.width * 2 / 3;
		}
		if (dialogWidthMode == 3) {
			int inset = (int) (80f * dm.density + 0.5f);
			// Mode 3 starts from the screen height instead of the width; a height of 1920 at
			// density 2.0 gives 1760 by 1173.
			params.width = sheight - inset;
			params.height = params.width * 2 / 3;
		}
		// Setting the edited params again asks the view to lay itself out with the new size.
		dialog_title_ll.setLayoutParams(params);

		dialog.setContentView(noticeView);
		dialog.setCancelable(false);

		/** 动画图 */
		ImageView noticeIcon = (ImageView) noticeView
				.findViewById(ResourceLookup.getResourceId(context, "id",
						"notice_icon"));
		/** 文字 */
		TextView noticeText = (TextView) noticeView
				.findViewById(ResourceLookup.getResourceId(context, "id",
						"notice_msg"));
		// Types 0 to 3 each set their own image; any other value keeps the layout's default icon.
		if (iconType == 3) {
			noticeIcon.setImageResource(ResourceLookup.getResourceId(context, "drawable",
					"reverse_fail"));
		}
		/* 设置动画 */
		if (iconType == 0) {
			noticeIcon.setImageResource(ResourceLookup.getResourceId(context, "anim",
					"network_anim"));
			// The cast needs the anim resource to be a frame animation, and start begins cycling
			// its frames.
			AnimationDrawable animationDrawable = (AnimationDrawable) noticeIcon
					.getDrawable();
			animationDrawable.start();
		}
		/* 设置刷卡 */
		if (iconType == 1) {
			noticeIcon.setImageResource(ResourceLookup.getResourceId(context, "drawable",
					"notice_swipe"));
		}
		if (iconType == 2) {
			noticeIcon.setImageResource(ResourceLookup.getResourceId(context, "drawable",
					"notice_pin_input"));
		}
		noticeText.setText(notifyText);

		return dialog;

	}
	
	/**
	 * 系统提示
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            信息
	 * @param duration
	 *            显示的时间 0=短1=长
	 */
	public static  void showToast(Context context, String message,
			int duration) {
		// Builds the Toast with setView rather than makeText, so the custom TextView is what
		// appears.
		Toast toast = new Toast(context);
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setText(message);
		textView.setPadding(24, 22, 24, 22);
		textView.setBackgroundResource(ResourceLookup.getResourceId(context, "drawable",
				"toast"));
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(22.0f);
		// Gravity CENTER with a y offset of 100 places the toast 100 px below the screen center.
		toast.setGravity(Gravity.CENTER, 0, 100);
		toast.setView(textView);
		// 0 gives the short duration; any other value, including a negative one, gives the long
		// duration.
		if (duration == 0)
			toast.setDuration(Toast.LENGTH_SHORT);
		else
			toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
	
	public static void  showCenteredToast(Context context, String message,int duration)
	{
		Toast toast = new Toast(context);  
        // The RelativeLayout carries the background, so the margins around the text act as padding
        // inside the toast.
        RelativeLayout toastRoot=new RelativeLayout(context);
        toastRoot.setBackgroundResource(ResourceLookup.getResourceId(context, "drawable",
				"toast"));
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setText(message);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16.0f);
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.setMargins(30, 20, 30, 20);
        toastRoot.addView(textView, params);
        // Unlike showToast, this places the toast at the bottom, 100 px above the edge.
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.setView(toastRoot);  //为Toast添加一个显示内容的view
        if(duration == 0)toast.setDuration(Toast.LENGTH_SHORT);
        else toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
	}
}
