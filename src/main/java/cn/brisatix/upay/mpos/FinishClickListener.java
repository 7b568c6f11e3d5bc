/*
 * Click listener that closes the given MposActivity on any click, whichever view was clicked.
 */
package cn.brisatix.upay.mpos;

import android.view.View;

class FinishClickListener implements View.OnClickListener {

    final MposActivity activity;

    FinishClickListener(MposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
