/*
 * Serializable holder for one transaction's result fields, all public strings; stdtrnscur starts
 * as "156", termSn as empty, and the rest as null.
 */
package com.fenvetix.mpos.sdk.transaction;

import com.dralero.mpos.util.LogUtil;

import java.io.Serializable;

public class TransactionData implements Serializable {
    public String orderid;
    public String transTime;
    public String merchantName;
    public String merchantNum;
    public String stdtrnsamt;
    public String transResult;
    public String stdpriacc;
    public String cardbank;
    public String institution;
    public String stdauthid;
    public String syspreferno;
    public String serchno;
    public String billno;
    public String batchno;
    public String trantype;
    public String carddateout;
    public String stdtrnscur = "156";
    public String termSn = "";

    public TransactionData() {
    }

    /**
     * Sets every field except stdtrnscur to the empty string. After reset no cleared field is
     * null, unlike in a new instance, and the currency keeps whatever value it had.
     */
    public void reset() {
        LogUtil.info(this.getClass(), "交易数据清空");
        this.orderid = "";
        this.transTime = "";
        this.merchantName = "";
        this.merchantNum = "";
        this.stdtrnsamt = "";
        this.transResult = "";
        this.stdpriacc = "";
        this.cardbank = "";
        this.institution = "";
        this.stdauthid = "";
        this.syspreferno = "";
        this.serchno = "";
        this.billno = "";
        this.batchno = "";
        this.trantype = "";
        this.carddateout = "";
        this.termSn = "";
    }
}
