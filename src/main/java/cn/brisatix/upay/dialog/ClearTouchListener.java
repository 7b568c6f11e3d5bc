/*
 * Clears the password field's text when a touch is lifted over the field's right-hand icon or over
 * the margin just left of it.
 */
package cn.brisatix.upay.dialog;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

class ClearTouchListener implements View.OnTouchListener {

	private final PwdDialog dialog;

	ClearTouchListener(PwdDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Index 2 of getCompoundDrawables is the right drawable; PwdTextWatcher sets it only
			// while the field has text.
			Drawable drawable = dialog.mEtView.getCompoundDrawables()[2];
			if (drawable != null) {
				// The hit area reaches mMarginRight past the icon. For example, width 500, padding
				// 10, icon 40 and margin 20 give 430.
				int left = dialog.mEtView.getWidth() - dialog.mEtView.getPaddingRight() - drawable.getBounds().width() - dialog.mMarginRight;
				if (event.getX() >= left) {
					if (dialog.mEtView != null && null != dialog.mEtView.getEditableText()) {
						dialog.mEtView.getEditableText().clear();
					}
				}
			}
		}
		// Returning false leaves the event unconsumed, so the EditText still handles the touch
		// normally.
		return false;
	}
}
