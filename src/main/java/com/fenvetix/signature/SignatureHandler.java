/*
 * Main-thread dispatcher for the numbered messages posted by the signing screen's threads and
 * listeners: 4 starts the upload, 3 returns the signature, 0 starts a reversal, 2 and 1 report its
 * success or failure, -2 shows an error, and 5 updates the countdown text. Failure paths show a
 * dialog for three seconds and then close the activity through a Timer task.
 */
package com.fenvetix.signature;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.dralero.mpos.util.LogUtil;
import com.fenvetix.mpos.error.MposException;
import com.fenvetix.mpos.sdk.util.AppState;
import com.fenvetix.mpos.sdk.util.NoticeUi;

import java.util.Timer;

class SignatureHandler extends Handler {
    final SignatureActivityLan activity;

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);

        // The payload must be an MposException; its message stays on screen for 3 seconds before
        // returnResult closes with code 1.
        if (message.what == -2) {
            MposException error = (MposException) message.obj;

            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }

            activity.showProgress(3, "冲正失败:" + error.getErrorMessage());
            new Timer().schedule(new DelayedCancelTask(this), 3000L);
        }

        if (message.what == 0) {
            LogUtil.debug(getClass(), "chongzheng");
            activity.startReversal();
        }

        // Any signMode other than "1" or "2" shows no toast; the caller receives result code 2
        // either way.
        if (message.what == 2) {
            if (AppState.signMode.equals("1")) {
                NoticeUi.showCenteredToast(activity, "签名超时，交易已冲正！", 1);

            } else if (AppState.signMode.equals("2")) {
                NoticeUi.showToast(activity, "签名超时，交易已冲正！", 1);
            }

            activity.setResult(2);
            activity.finish();
        }

        if (message.what == 1) {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }

            activity.showProgress(3, "冲正失败，请进行手工对账！");
            new Timer().schedule(new DelayedCloseTask(this), 3000L);
        } else if (message.what == 3) {
            if (activity.signatureFile != null && activity.signatureFile.exists()) {
                activity.signatureFile.delete();
            }

            // The returned bitmap is the signature shrunk to 90%, e.g. 658 x 226 becomes about 592
            // x 203; the original is recycled only after this copy exists.
            android.graphics.Matrix matrix = new Matrix();
            matrix.postScale(0.9f, 0.9f);
            Bitmap bmp = Bitmap.createBitmap(activity.signatureBitmap, 0, 0, activity.signatureBitmap.getWidth(), activity.signatureBitmap.getHeight(), matrix,
                    true);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable("bmpData", bmp);
            intent.putExtras(bundle);
            activity.setResult(0, intent);
            activity.signatureBitmap.recycle();
            activity.finish();
            // The return skips the remaining message checks once the activity is finishing.
            return;
        }

        if (message.what == 4) {
            activity.startUploadSignature();
        }

        if (message.what == 5) {
            String msg = (String) message.obj;
            SpannableStringBuilder builder = new SpannableStringBuilder(msg);

            // Lengths 13 to 15 match the full sentence with a 1- to 3-digit count (12 fixed
            // characters plus the digits), so the span from index 2 covers exactly the digits,
            // e.g. "请在120秒..." is 15 long and 2-5 reddens 120. Custom-notice messages are at most
            // 3 characters and stay uncoloured.
            if (msg.length() == 15) {
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                builder.setSpan(redSpan, 2, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (msg.length() == 14) {
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                builder.setSpan(redSpan, 2, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (msg.length() == 13) {
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                builder.setSpan(redSpan, 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            activity.noticeText.setText(builder);
        }
    }

    SignatureHandler(SignatureActivityLan activity) {
        super();
        this.activity = activity;
    }
}
