/*
 * Bridges the payment SDK's transaction callbacks to MposActivity. State changes and results
 * become messages on the activity's mHandler, which handles them on its own thread. A few states
 * trigger follow-up calls on the shared mTranManager: the activation request, the terminal update,
 * re-authentication and the activation confirm. A successful consume copies the trade fields into
 * activity.mTradeMap, sends the result to the server and sets the activity result. Errors that are
 * not recovered are sent as message 14, with the code and text in its data bundle.
 */
package cn.brisatix.upay.mpos;

import android.os.Bundle;
import android.os.Message;

import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.network.UpayApi;

import com.dralero.mpos.bluetooth.BluetoothDeviceInfo;
import com.fenvetix.mpos.sdk.transaction.PosTransactionManager;

import java.util.LinkedHashMap;
import java.util.Map;

class TransactionCallback extends com.fenvetix.mpos.sdk.transaction.TransactionCallback {

    final MposActivity activity;

    TransactionCallback(MposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void stateChange(int orderstate) {
        // The SDK base class handles the state first; the activity is notified after that.
        super.stateChange(orderstate);
        switch (orderstate) {
            // Both STATE_WAITFOR_ACTIVE and STATE_WAITFOR_UPDATE show the waiting-for-activation
            // progress and then issue an activation or update request.
            case PosTransactionManager.STATE_WAITFOR_ACTIVE:
                // Message 12 is posted before the request, so the waiting view is already showing
                // while activation runs.
                activity.mHandler.sendEmptyMessage(12);
                String merchantId = "";
                String ownerName = "示例商户01 ";
                String accountNo = "";
                try {
                    activity.mTranManager.terminalActivateRequest(activity.mStore.getLkl_merchant_name(), accountNo, merchantId,
                            null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A request that throws goes through onError with the activation-failure code,
                    // so the activity receives it as message 14 like any other error.
                    onError(PosTransactionManager.ERROR_ACTIVEREQUEST_FAIL, e.getMessage());
                }
                break;
            case PosTransactionManager.STATE_WAITFOR_UPDATE:
                activity.mHandler.sendEmptyMessage(12);
                activity.mTranManager.terminalUpdate();
                break;
            case PosTransactionManager.STATE_NET_CONNECTING:
                activity.mHandler.sendEmptyMessage(7);
                break;
            case PosTransactionManager.STATE_SWIPER:
                activity.mHandler.sendEmptyMessage(5);
                break;
            case PosTransactionManager.STATE_PRINT_SUCCESS:
                activity.mHandler.sendEmptyMessage(10);
                break;
            case PosTransactionManager.STATE_UPDATE_SUCCESS:
                activity.mHandler.sendEmptyMessage(11);
                break;
            case PosTransactionManager.STATE_ACTIVE_SUCCESS:
                activity.mHandler.sendEmptyMessage(13);
                break;
            case PosTransactionManager.STATE_DEVICE_CONNECTING:
                activity.mHandler.sendEmptyMessage(8);
                break;
            case PosTransactionManager.STATE_AUTH_SUCCESS:
                // After authentication succeeds, no message is posted; the activity runs
                // dealMessage directly on the callback's thread.
                activity.dealMessage();
                break;
            case PosTransactionManager.STATE_SUCCESS:
                activity.mHandler.sendEmptyMessage(9);
                break;
            case PosTransactionManager.STATE_PIN_INPUTE:
                activity.mHandler.sendEmptyMessage(6);
                break;
            default:
                break;
        }

    }

    @Override
    public void onError(String errorcode, String returnMessage) {
        super.onError(errorcode, returnMessage);
        // On an auth failure, auth is called again with the stored mParam. If that call returns,
        // the method ends without telling the activity. If it throws, control falls through and
        // the original error is sent as message 14.
        if (PosTransactionManager.ERROR_AUTH_FAIL.equals(errorcode)) {
            // 重新认证，失败时按交易错误处理
            try {
                activity.mTranManager.auth(activity, activity.mParam);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // obtainMessage gives a message already targeted at mHandler. The bundle keys
        // arg_tran_error_code and arg_tran_error_msg are what the receiver reads the error from.
        Message msg = activity.mHandler.obtainMessage();
        msg.what = 14;
        Bundle data = new Bundle();
        data.putString("arg_tran_error_code", errorcode);
        data.putString("arg_tran_error_msg", returnMessage);
        msg.setData(data);
        activity.mHandler.sendMessage(msg);
    }

    /**
     * Adds nothing beyond the base class behaviour.
     */
    @Override
    public void onDeviceDiscovered(BluetoothDeviceInfo device) {
        super.onDeviceDiscovered(device);
    }

    @Override
    public void onBalanceInquirySuccess(String pan, String balance, String time, String expir) {
        // Only pan and balance are passed on, as account and balance in message 20; time and expir
        // are dropped.
        Message msg = activity.mHandler.obtainMessage();
        msg.what = 20;
        Bundle data = new Bundle();
        data.putString("account", pan);
        data.putString("balance", balance);
        msg.setData(data);
        activity.mHandler.sendMessage(msg);
    }


    @Override
    public void onConsumeSuccess(com.fenvetix.mpos.sdk.transaction.Trade trade) {
        // Checkout orders get message 15, and every other category gets message 21.
        if (activity.mType == MsgInfo.Category.checkout) {
            activity.mHandler.sendEmptyMessage(15);
        } else {
            activity.mHandler.sendEmptyMessage(21);
        }
        // mTradeMap must be built before setBackResult and before the signature result reaches
        // onActivityResult, because both read it.
        activity.mTradeMap = new LinkedHashMap<>();
        // LinkedHashMap keeps these keys in insertion order when the map is iterated later.
        activity.mTradeMap.put("merchant_no", trade.merchantName);
        activity.mTradeMap.put("device_no", trade.termSn);
        activity.mTradeMap.put("agency", trade.institution);
        activity.mTradeMap.put("voucher_no", trade.billno);
        activity.mTradeMap.put("card_bank", trade.cardbank);
        activity.mTradeMap.put("order_type", trade.trantype);
        activity.mTradeMap.put("time", trade.transTime);
        activity.mTradeMap.put("auth_no", trade.stdauthid);
        activity.mTradeMap.put("batch_no", trade.batchno);
        activity.mTradeMap.put("search_no", trade.serchno);
        activity.mTradeMap.put("amount", trade.stdtrnsamt);
        activity.mTradeMap.put("account", trade.stdpriacc);
        // The upload receives the store, the order number, the raw trade and mHandler, plus a flag
        // telling whether this order is a checkout.
        UpayApi.putResultToServer(activity, activity.mType == MsgInfo.Category.checkout, activity.mStore, activity.mOrderSn, trade, activity.mHandler);
        activity.setBackResult();
    }

    @Override
    public void onActiveResult(Map<String, String> openResult) {
        super.onActiveResult(openResult);
        // 返回信息确认
        try {
            // Activation completes only after this confirmation. A failure is reported as an error.
            activity.mTranManager.terminalActivateConfirm();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed confirm is reported the same way as a failed activation request, and it
            // ends as message 14.
            onError(PosTransactionManager.ERROR_ACTIVEREQUEST_FAIL, e.getMessage());
        }
    }
}
