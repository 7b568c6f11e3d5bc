/*
 * Background timer for the signing window: once a second it posts message 5 with the remaining
 * seconds, from 120 down to 0, until the activity's finished flag is set. On a real timeout it
 * either posts message 0 so the handler reverses the trade, or finishes the activity directly,
 * depending on the trade type.
 */
package com.fenvetix.signature;

import android.os.Message;

import com.dralero.mpos.util.LogUtil;

class CountdownThread extends Thread {
    final SignatureActivityLan activity;

    @Override
    public void run() {
        int count = 120;
        while (count >= 0 && !activity.finished) {
            Message msg = new Message();
            msg.what = 5;
            LogUtil.debug(getClass(), "isCustom" + activity.customNotice);

            if (activity.customNotice) {
                msg.obj = count + "";
            } else {
                msg.obj = "请在" + count + "秒内，在白色框内签字";
            }

            activity.handler.sendMessage(msg);
            LogUtil.debug(getClass(), "计时器" + count);

            try {
                Thread.sleep(1000L);
                // An interrupt skips the decrement, so the same second is posted again.
                count--;
            } catch (InterruptedException e) {
            }

        }

        // count ends below 0 only when the full time ran out; if finished was set first, the loop
        // stops early and neither branch runs.
        if ((count < 0) && (!activity.trade.trantype.equals("消费撤销")) && (!activity.trade.trantype.equals("预授权完成撤销"))) {
            activity.handler.sendEmptyMessage(0);
        }
        if ((count < 0) && (activity.trade.trantype.equals("消费撤销")) && (!activity.trade.trantype.equals("预授权完成撤销"))) {
            activity.finish();
        }
    }

    CountdownThread(SignatureActivityLan activity) {
        super();
        this.activity = activity;
    }
}
