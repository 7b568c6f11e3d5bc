/*
 * Handles the confirm click: with no stroke drawn yet it shows a short toast and stays, otherwise
 * it stores the scaled signature on the activity and posts message 4 so the handler starts the
 * upload on the main thread.
 */
package com.fenvetix.signature;

import android.view.View;
import android.widget.Toast;

class ConfirmClickListener implements View.OnClickListener {
    final SignatureActivityLan activity;

    @Override
    public void onClick(View view) {
        if (!activity.signatureView.hasSignature()) {
            Toast.makeText(activity, "请签名！", Toast.LENGTH_SHORT).show();
            return;
        }

        activity.signatureBitmap = activity.signatureView.getSignatureImage();
        activity.handler.sendEmptyMessage(4);
    }

    ConfirmClickListener(SignatureActivityLan activity) {
        super();
        this.activity = activity;
    }
}
