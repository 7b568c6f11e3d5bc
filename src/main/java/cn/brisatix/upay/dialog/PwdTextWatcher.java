/*
 * Keeps the password field's clear icon in step with its text and hides the error label on every
 * edit.
 */
package cn.brisatix.upay.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class PwdTextWatcher implements TextWatcher {

	private final PwdDialog dialog;

	PwdTextWatcher(PwdDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		dialog.mTvError.setVisibility(View.GONE);
		// The right drawable appears only while there is text; ClearTouchListener checks for it,
		// so an empty field has no clear hit area.
		if (s.length() > 0) {
			dialog.mEtView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					dialog.mRes.getDrawable("brisatix_icon_edit_delete"), 0);
		} else {
			dialog.mEtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}
}
