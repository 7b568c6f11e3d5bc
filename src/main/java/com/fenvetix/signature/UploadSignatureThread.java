/*
 * Uploads the signature in the background: it first writes the slip image named by the trade's
 * bill number, then calls TradeRequests.uploadSignature, posting message 3 on success. After four
 * failed attempts type 0 posts message 0 to reverse the trade and type 1 posts message 3 anyway,
 * while any other type keeps retrying. An exception dismisses the progress dialog and passes the
 * activity, handler and error to NetworkErrorHandler.showError.
 */
package com.fenvetix.signature;

import com.fenvetix.mpos.error.NetworkErrorHandler;
import com.fenvetix.mpos.sdk.api.TradeRequests;
import com.dralero.mpos.util.LogUtil;

class UploadSignatureThread extends Thread {
    final SignatureActivityLan activity;

    @Override
    public void run() {
        try {
            int i = 0;
            String notes = activity.trade.billno;

            activity.saveSignatureImage(notes);

            while (true) {
                if ((i > 3) && (activity.type == 0)) {
                    LogUtil.debug(getClass(), "签名" + i);
                    activity.handler.sendEmptyMessage(0);
                    break;
                }
                if ((i > 3) && (activity.type == 1)) {
                    activity.handler.sendEmptyMessage(3);
                    break;
                }

                if (TradeRequests.uploadSignature(activity.signatureFile, "", notes)) {
                    activity.handler.sendEmptyMessage(3);
                    break;
                }
                i++;
            }

        } catch (Exception e) {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
            NetworkErrorHandler.showError(activity, activity.handler, e);
        }

    }

    UploadSignatureThread(SignatureActivityLan activity) {
        super();
        this.activity = activity;
    }
}
