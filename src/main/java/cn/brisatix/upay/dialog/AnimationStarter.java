/*
 * Starts a frame animation when run; CommonDialog posts it to the image view so the start happens
 * later, from that view's queue.
 */
package cn.brisatix.upay.dialog;

import android.graphics.drawable.AnimationDrawable;

class AnimationStarter implements Runnable {

	private final CommonDialog dialog;
	private final AnimationDrawable drawable;

	AnimationStarter(CommonDialog dialog, AnimationDrawable frameAnimation) {
		this.dialog = dialog;
		this.drawable = frameAnimation;
	}

	@Override
	public void run() {
		drawable.start();
	}
}
