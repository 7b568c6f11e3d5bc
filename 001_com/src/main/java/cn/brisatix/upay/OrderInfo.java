package cn.brisatix.upay;

/**
 * Request that UpayTask turns into MainActivity extras. merchantId is sent as "storeId", orderId
 * as "linkOrderId", and transactionId as "orderId" on revoke.
 */
public class OrderInfo {


    private String orderId;
    private String category;
    private String  merchantId;
    private String  appId;
    private String sign;
    private String operId;
    private String  subject;
    private long amount;
    /**
     * Only sent on checkout. A UPAY_FENVETIX revoke always sends "156" instead.
     */
    private String curType;
    private String transactionId;//订单id
    /**
     * batchNo and voucherNo are only sent for a UPAY_FENVETIX revoke.
     */
    private String batchNo;//撤销时需要
    private String voucherNo;//撤销时需要
    /**
     * On checkout, null means the user picks the method on screen. On revoke, null falls into the
     * wechat branch.
     */
    private PayMethod payMethod;//支付与撤销支付方式
    private String time;//撤销时需要
    /**
     * Set by checkout() or revoke(). execute() switches on it.
     */
    private ExecuteType executeType;
    private int status;

    public PayMethod getPayMethod() {
        return payMethod;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ExecuteType getExecuteType() {
        return executeType;
    }

    public void setExecuteType(ExecuteType executeType) {
        this.executeType = executeType;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getOperId() {
        return operId;
    }

    public void setOperId(String operId) {
        this.operId = operId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getCurType() {
        return curType;
    }

    public void setCurType(String curType) {
        this.curType = curType;
    }
}
