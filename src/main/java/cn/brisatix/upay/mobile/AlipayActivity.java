/*
 * Provides the Alipay version of the scan-and-pay screen. It fixes the scan type to ALIPAY and,
 * after a successful order reply, turns the server's order data into the result Intent that goes
 * back to the caller.
 */
package cn.brisatix.upay.mobile;

import android.content.Intent;

import cn.brisatix.upay.PayMethod;
import cn.brisatix.upay.bean.AlipayPayDetail;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.util.XMLPaser;

public class AlipayActivity extends BaseScanActivity {
    @Override
    public ScanType setScanType() {
        return ScanType.ALIPAY;
    }

    @Override
    public void setBackResult(HttpResult result, MsgInfo.Category type) {
        OrderResult orderResult = OrderResult.parse(result.getData());
        // The buyer account comes from the XML pay detail nested inside the order, not from the
        // order's own fields.
        AlipayPayDetail alipayPayDetail = XMLPaser.parse(orderResult.getOrder_pay_detail());
        Intent data = new Intent();
        data.putExtra("orderId", orderResult.getOrder_sn());
        data.putExtra("amount", orderResult.getTotal_fee());
        data.putExtra("account", alipayPayDetail.getBuyer_logon_id());
        data.putExtra("time", orderResult.getCtime());
        data.putExtra("state", orderResult.getStatus());
        data.putExtra("batchNo", "");
        data.putExtra("payMethod", PayMethod.UPAY_ALIPAY.name());
        // Result code 1 is used for revoke and 2 for any other category, the same codes abort sets
        // for Alipay. In the success case the state extra carries the order status, while abort
        // sets it to 0.
        setResult(type == MsgInfo.Category.revoke ? 1 : 2, data);
    }
}
