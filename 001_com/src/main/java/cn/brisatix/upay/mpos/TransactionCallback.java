package cn.brisatix.upay.mpos;

import android.os.Bundle;
import android.os.Message;

import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.network.UpayApi;

import com.dralero.mpos.bluetooth.l;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts SDK state and result callbacks into messages on the activity's handler, so UI changes
 * happen on the handler's thread.
 */
class TransactionCallback extends com.fenvetix.mpos.sdk.transaction.c {

    final MposActivity activity;

    TransactionCallback(MposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void stateChange(int orderstate) {
        super.stateChange(orderstate);
        switch (orderstate) {
            // Both 7 and 11 show the waiting-for-activation progress and then issue an activation
            // or update request.
            case 7:
                activity.handler.sendEmptyMessage(12);
                String merchantId = "";
                String ownerName = "示例商户01 ";
                String mAccountNo = "";
                try {
                    activity.manager.terminalActivateRequest(activity.store.getLkl_merchant_name(), mAccountNo, merchantId,
                            null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 11:
                activity.handler.sendEmptyMessage(12);
                activity.manager.terminalUpdate();
                break;
            case 6:
                activity.handler.sendEmptyMessage(7);
                break;
            case 1:
                activity.handler.sendEmptyMessage(5);
                break;
            case 16:
                activity.handler.sendEmptyMessage(10);
                break;
            case 10:
                activity.handler.sendEmptyMessage(11);
                break;
            case 14:
                activity.handler.sendEmptyMessage(13);
                break;
            case 3:
                activity.handler.sendEmptyMessage(8);
                break;
            // At this state the activity starts the operation that matches its category.
            case 12:
                activity.sendCategoryMessage();
                break;
            case 9:
                activity.handler.sendEmptyMessage(9);
                break;
            case 2:
                activity.handler.sendEmptyMessage(6);
                break;
            default:
                break;
        }

    }

    @Override
    public void onError(String errorcode, String returnMessage) {
        super.onError(errorcode, returnMessage);
        // For "08", a successful re-auth returns without any error message. If auth throws, the
        // code falls through and reports the original error.
        if ("08".equals(errorcode)) {
            // 重新认证，失败时按交易错误处理
            try {
                activity.manager.auth(activity, activity.initParam);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Message msg = activity.handler.obtainMessage();
        msg.what = 14;
        Bundle data = new Bundle();
        data.putString("arg_tran_error_code", errorcode);
        data.putString("arg_tran_error_msg", returnMessage);
        msg.setData(data);
        activity.handler.sendMessage(msg);
    }

    @Override
    public void onDeviceDiscovered(l device) {
        super.onDeviceDiscovered(device);
    }

    @Override
    public void onBalanceInquirySuccess(String pan, String balance, String time, String expir) {
        Message msg = activity.handler.obtainMessage();
        msg.what = 20;
        Bundle data = new Bundle();
        data.putString("account", pan);
        data.putString("balance", balance);
        msg.setData(data);
        activity.handler.sendMessage(msg);
    }


    /**
     * Both checkout and revoke succeed through here. Only checkout starts the signature by posting
     * code 15.
     */
    @Override
    public void onConsumeSuccess(com.fenvetix.mpos.sdk.transaction.b trade) {
        if (activity.category == MsgInfo.Category.checkout) {
            activity.handler.sendEmptyMessage(15);
        } else {
            activity.handler.sendEmptyMessage(21);
        }
        // resultMap must be built before setResultData and before the signature result reaches
        // onActivityResult, because both read it.
        activity.resultMap = new LinkedHashMap<>();
        activity.resultMap.put("merchant_no", trade.merchantName);
        activity.resultMap.put("device_no", trade.termSn);
        activity.resultMap.put("agency", trade.institution);
        activity.resultMap.put("voucher_no", trade.billno);
        activity.resultMap.put("card_bank", trade.cardbank);
        activity.resultMap.put("order_type", trade.trantype);
        activity.resultMap.put("time", trade.transTime);
        activity.resultMap.put("auth_no", trade.stdauthid);
        activity.resultMap.put("batch_no", trade.batchno);
        activity.resultMap.put("search_no", trade.serchno);
        activity.resultMap.put("amount", trade.stdtrnsamt);
        activity.resultMap.put("account", trade.stdpriacc);
        UpayApi.putResultToServer(activity, activity.category == MsgInfo.Category.checkout, activity.store, activity.orderId, trade, activity.handler);
        activity.setResultData();
    }

    @Override
    public void onActiveResult(Map<String, String> openResult) {
        super.onActiveResult(openResult);
        // 返回信息确认
        try {
            // Activation completes only after this confirmation. A failure is only logged.
            activity.manager.terminalActivateConfirm();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
