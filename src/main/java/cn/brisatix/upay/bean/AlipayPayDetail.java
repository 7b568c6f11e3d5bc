/*
 * Plain holder for one Alipay buyer login id, with no parsing or checks of its own.
 */
package cn.brisatix.upay.bean;

/**
 * 支付宝支付详情, XMLPaser 从 order_pay_detail 解析
 */
public class AlipayPayDetail {
    private String buyer_logon_id;

    public String getBuyer_logon_id() {
        return buyer_logon_id;
    }

    public void setBuyer_logon_id(String buyer_logon_id) {
        this.buyer_logon_id = buyer_logon_id;
    }
}
