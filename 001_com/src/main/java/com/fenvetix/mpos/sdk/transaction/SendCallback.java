package com.fenvetix.mpos.sdk.transaction;

import com.dralero.print.PrintCallback;

class SendCallback implements PrintCallback {
    SendCallback(TransactionSendThread owner) {
        this.owner = owner;
    }

    @Override
    public void onPrintFinished() {
    }

    final TransactionSendThread owner;
}
