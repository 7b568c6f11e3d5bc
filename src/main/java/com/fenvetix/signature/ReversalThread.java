/*
 * Reverses the trade in the background, calling TradeRequests.reverseTrade for i = 0 to 3, so at
 * most four attempts. Success posts message 2, while four failures or any exception post message
 * 1.
 */
package com.fenvetix.signature;

import com.fenvetix.mpos.sdk.api.TradeRequests;

class ReversalThread extends Thread {
    final SignatureActivityLan activity;

    @Override
    public void run() {
        try {
            int i = 0;
            while (true) {
                if (i > 3) {
                    activity.handler.sendEmptyMessage(1);
                    break;
                }

                if (TradeRequests.reverseTrade()) {
                    activity.handler.sendEmptyMessage(2);
                    break;
                }

                i++;
            }

        } catch (Exception e) {
            activity.handler.sendEmptyMessage(1);
        }

    }

    ReversalThread(SignatureActivityLan activity) {
        super();
        this.activity = activity;
    }
}
