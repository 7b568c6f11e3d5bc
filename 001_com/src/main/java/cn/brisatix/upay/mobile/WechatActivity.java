package cn.brisatix.upay.mobile;

import android.content.Intent;

import cn.brisatix.upay.PayMethod;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo.Category;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.WeChatPayDetail;

/**
 * 微信被扫类
 */
public class WechatActivity extends BasePayActivity  {

    @Override
    public ScanType setScanType() {
        return ScanType.WECHAT;
    }

    @Override
    public void setBackResult(HttpResult httpResult, Category type) {
        OrderResult orderResult = OrderResult.parse(httpResult.getData());
        WeChatPayDetail wcPayDetail = WeChatPayDetail.parseStr(orderResult.getOrder_pay_detail());
        Intent intent = new Intent();
        if(null != wcPayDetail) {
            intent.putExtra("orderId",  orderResult.getOrder_sn());
            intent.putExtra("amount",	orderResult.getTotal_fee());
            intent.putExtra("account",	wcPayDetail.getOpenid());
            intent.putExtra("time",		orderResult.getCtime());
            intent.putExtra("state",    orderResult.getStatus());
            intent.putExtra("batchNo",  "");
            intent.putExtra("payMethod",PayMethod.UPAY_WEIXIN.name());
        }

        int resultCode = type == Category.revoke ? 6 : 7;
        setResult(resultCode, intent);
    }
}
