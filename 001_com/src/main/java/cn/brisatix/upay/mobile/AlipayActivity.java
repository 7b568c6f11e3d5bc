package cn.brisatix.upay.mobile;

import android.content.Intent;

import cn.brisatix.upay.PayMethod;
import cn.brisatix.upay.bean.AlipayPayDetail;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo.Category;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.util.AlipayPayDetailParser;

/**
 * 支付宝被扫类
 */
public class AlipayActivity extends BasePayActivity  {

    @Override
    public ScanType setScanType() {
        return ScanType.ALIPAY;
    }

    @Override
    public void setBackResult(HttpResult httpResult, Category type) {
        OrderResult orderResult = OrderResult.parse(httpResult.getData());
        AlipayPayDetail alipayPayDetail = AlipayPayDetailParser.parse(orderResult.getOrder_pay_detail());
        Intent intent = new Intent();
        intent.putExtra("orderId",  orderResult.getOrder_sn());
        intent.putExtra("amount",   orderResult.getTotal_fee());
        intent.putExtra("account",  alipayPayDetail.getBuyer_logon_id());
        intent.putExtra("time",     orderResult.getCtime());
        intent.putExtra("state",    orderResult.getStatus());
        intent.putExtra("batchNo",  "");
        intent.putExtra("payMethod",PayMethod.UPAY_ALIPAY.name());
        int resultCode = type == Category.revoke ? 1 : 2;
        setResult(resultCode, intent);
    }
}
