/*
 * Routes the left button's clicks to the dialog's listener as onPosClick, and does nothing while
 * no listener is set.
 */
package cn.brisatix.upay.dialog;

import android.view.View;
import android.view.View.OnClickListener;

class PosClickListener implements OnClickListener {

	private final CommonDialog dialog;

	PosClickListener(CommonDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if (null != dialog.listener) dialog.listener.onPosClick();

	}
}
