/*
 * Finishes the given pay activity when clicked; it is attached to the error button.
 */
package cn.brisatix.upay.mobile;

import android.view.View;

class FinishOnClickListener implements View.OnClickListener {
	final BasePayActivity activity;
	FinishOnClickListener(BasePayActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		this.activity.finish();
	}

}
