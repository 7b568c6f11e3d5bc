package cn.brisatix.upay.mpos;

import cn.brisatix.upay.dialog.AlertListener;

/**
 * Both buttons of the ticket dialog close the activity. The result was already set by
 * setBackResult.
 */
class DialogClickListener implements AlertListener {

    final MposActivity activity;

    DialogClickListener(MposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPosClick() {
        activity.finish();
    }

    @Override
    public void onNegClick() {
        activity.finish();
    }
}
