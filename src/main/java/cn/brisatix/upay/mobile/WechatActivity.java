/*
 * Turns a WeChat payment or revoke result into the activity result, putting the order fields and
 * the payer's openid from the parsed pay detail into the returned intent.
 */
package cn.brisatix.upay.mobile;

import android.content.Intent;

import cn.brisatix.upay.PayMethod;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.WeChatPayDetail;

/** 微信支付 */
public class WechatActivity extends BaseScanActivity {

	@Override
	public ScanType setScanType() {
		return ScanType.WECHAT;
	}
	
	@Override
	public void setBackResult(HttpResult result, MsgInfo.Category type) {
		OrderResult orderResult = OrderResult.parse(result.getData());
		WeChatPayDetail payDetail = WeChatPayDetail.parseStr(orderResult.getOrder_pay_detail());
		Intent data = new Intent();
		// If the pay detail does not parse, the intent carries no extras but the result code is
		// still set.
		if (null != payDetail) {
			data.putExtra("orderId", orderResult.getOrder_sn());
			data.putExtra("amount", orderResult.getTotal_fee());
			data.putExtra("account", payDetail.getOpenid());
			data.putExtra("time", orderResult.getCtime());
			data.putExtra("state", orderResult.getStatus());
			data.putExtra("batchNo", "");
			data.putExtra("payMethod", PayMethod.UPAY_WEIXIN.name());
		}
		// Code 6 marks a revoke and 7 every other category.
		setResult(type == MsgInfo.Category.revoke ? 6 : 7, data);
	}

}
