/*
 * Handles the order-creation reply for MposActivity. On code 200 it parses an order, stores its
 * order number and starts the transaction manager. A failed parse or code 400 aborts the activity
 * with a message and an error code.
 */
package cn.brisatix.upay.mpos;

import android.os.Handler;
import android.os.Message;

import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.OrderInfo;

class OrderHandler extends Handler {

    final MposActivity activity;

    OrderHandler(MposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 200: {
                HttpResult httpResult = (HttpResult) msg.obj;
                OrderInfo orderInfo = OrderInfo.parseHttpResultData(httpResult);
                if (null != orderInfo) {
                    // mOrderSn must be set before initManager, because later consume and
                    // setBackResult read it.
                    activity.mOrderSn = orderInfo.getOrder_sn();
                    activity.initManager();
                } else {
                    // Adding an empty string turns whatever getCode returns into its text form;
                    // for example, 500 becomes "500".
                    String errCode = httpResult.getCode() + "";
                    activity.abort("生成订单失败!", errCode);
                }
                break;
            }
            case 400: {
                // On 400, msg.obj holds the error text; the fixed code 60001 is reported.
                activity.abort(msg.obj.toString(), "60001");
                break;
            }
            default:
                break;
        }
    }
}
