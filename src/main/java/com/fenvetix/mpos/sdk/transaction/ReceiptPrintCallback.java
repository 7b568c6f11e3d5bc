/*
 * A PrintCallback for ReceiptPrintThread's printer. Its finish notice does nothing, so the thread
 * never learns of completion this way.
 */
package com.fenvetix.mpos.sdk.transaction;

import com.dralero.print.PrintCallback;

class ReceiptPrintCallback implements PrintCallback {
    ReceiptPrintCallback(ReceiptPrintThread owner) {
        this.owner = owner;
    }

    @Override
    public void onPrintFinished() {
    }

    final ReceiptPrintThread owner;
}
