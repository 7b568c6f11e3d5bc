/*
 * Base for the app's activities. On creation it keeps the screen on, builds a resource lookup from
 * the package name, checks whether the device is a tablet and picks the matching theme. Subclasses
 * can play a decelerating loading animation on an image.
 */
package cn.brisatix.upay;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import cn.brisatix.upay.util.ResManager;
import cn.brisatix.upay.util.UIUtils;

public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Starts as true and is overwritten in onCreate, so it reflects the device only after that
	 * call.
	 */
	protected boolean isPad = true;
	protected ResManager mRes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 保持屏幕常亮 */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mRes= new ResManager(getPackageName());

		isPad = UIUtils.isPad(this);

		setTheme(isPad ? mRes.getStyle("style_main_pad") : mRes.getStyle("AppTheme") );
	}

	/**
	 * 加载动画
	 * */
	protected void playAnim(ImageView imgProgress) {
		Animation operatingAnim = AnimationUtils.loadAnimation(this, mRes.getAnim("brisatix_progress_loading"));
		operatingAnim.setInterpolator(new DecelerateInterpolator());
		imgProgress.startAnimation(operatingAnim);
	}
}
