/*
 * Connects the password dialog to the activity: a correct password starts the refund for the
 * stored orderId, and a cancel sets result 5 and finishes.
 */
package cn.brisatix.upay.mobile;

import cn.brisatix.upay.dialog.PwdCallback;

class PasswordDialogCallback implements PwdCallback {
	private final BasePayActivity activity;
	PasswordDialogCallback(BasePayActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onPwdSuccess() {
		this.activity.startRevoke(this.activity.orderId);
	}

	@Override
	public void onCancel() {
		this.activity.setResult(5);
		this.activity.finish();
	}
}
