package cn.brisatix.upay.mpos;

import android.util.Log;

import cn.brisatix.upay.dialog.PwdCallback;

/**
 * Gates a task behind the manager password check that MposActivity shows before a revoke.
 */
class PinDialogListener implements PwdCallback {

    final MposActivity activity;
    final int taskType;

    PinDialogListener(MposActivity activity, int taskType) {
        this.activity = activity;
        this.taskType = taskType;
    }

    @Override
    public void onPwdSuccess() {
        Log.e(MposActivity.TAG, "------onPwdSuccess------");
        activity.revoke(taskType);
    }

    @Override
    public void onCancel() {
        // Cancelling closes the activity with result 5, the same code used when back is pressed.
        activity.setResult(5);
        activity.finish();
    }


}
