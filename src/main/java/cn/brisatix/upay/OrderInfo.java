/*
 * Holds one payment order's request data: merchant and app credentials, amount, payment code,
 * subject, operator and display flags. Several identifier setters enforce length limits by
 * throwing UpayException, while setOrderId truncates instead and setCurType forces one fixed code.
 * The Sign and OperId accessors are aliases that read and write appKey and operator. The no-UI
 * flow reads these fields to validate the order and build its network requests.
 */
package cn.brisatix.upay;

public class OrderInfo {
	/**
	 * 商户订单号
	 */
	private String orderId;
	/**
	 * 经营类别
	 */
	private String category;
	/**
	 * 商户号
	 */
	private String merchantId;
	/**
	 * appId
	 */
	private String appId;
	/**
	 * appKey
	 */
	private String appKey;
	/**
	 * 操作员
	 */
	private String operator;
	/**
	 * 交易流水号
	 */
	private String transactionId;
	/**
	 * 批次号
	 */
	private String batchNo;
	/**
	 * 凭证号
	 */
	private String voucherNo;
	/**
	 * 交易标题
	 */
	private String subject;
	/**
	 * 交易时间
	 */
	private String time;
	/**
	 * 总费用
	 */
	private long amount;
	/**
	 * 货币类型
	 */
	private String curType;
	/**
	 * 执行类型
	 */
	private ExecuteType executeType;
	/**
	 * 付款码
	 */
	private String dynamic_id;
	/**
	 * 页面模式
	 */
	private PayModel model = PayModel.UI;
	/**
	 * 支付方式
	 */
	private PayMethod payMethod;
	/**
	 * 订单状态
	 */
	private int status;
	/**
	 * 备注
	 */
	private String remark;
	/**
	 * 回调通知后台服务器地址
	 */
	private String notifyUrl;
	/**
	 * 是否打印二维码
	 */
	private boolean printQrcode;

    /**
     * The enum and its accessors are protected, so only this package and subclasses can read or
     * set the execution type.
     */
    protected enum ExecuteType{
		CHECKOUT,REVOKE
	}
	
	/**
	 * New orders start as UI through the model field's initializer.
	 */
	public enum PayModel{
		UI,NO_UI
	}

	/**
	 * Limits count UTF-16 chars, not bytes, because the setters compare them against
	 * String.length().
	 */
	private static final int MAX_LENGTH_THIRD_PARTY_ORDER_ID = 128;

    private static final int MAX_LENGTH_THIRD_PARTY_OPER_ID = 128;

    private static final int MAX_LENGTH_APP_ID = 32;

    private static final int MAX_LENGTH_MERCHANT_ID = 32;

    private static final int MAX_LENGTH_TRANSACTION_ID = 128;

    private static final int MAX_LENGTH_ORDER_DISC = 8192;

    private static final int SIGNITURE_LENGTH = 32;


    /**
     * An over-long id is cut, not rejected: a 200-char id keeps its first 128 chars. A null
     * argument cannot be passed, since length() is called first.
     */
    public void setOrderId(String orderId) {
        if (orderId.length() <= MAX_LENGTH_THIRD_PARTY_ORDER_ID) {
            this.orderId = orderId;
        } else {
            this.orderId = orderId.substring(0, MAX_LENGTH_THIRD_PARTY_ORDER_ID);
        }
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Exactly 32 chars is accepted, and 33 throws. When it throws, the earlier appId stays in
     * place.
     */
    public void setAppId(String appId) throws UpayException{
        if (appId.length() > MAX_LENGTH_APP_ID) {
            throw new UpayException("appId too long!");
        }
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * The no-UI check reports an empty merchant id under the name storeId.
     */
    public void setMerchantId(String merchantId) throws UpayException{
        if (merchantId.length() > MAX_LENGTH_MERCHANT_ID) {
            throw new UpayException("merchantId too long!");
        }
        this.merchantId = merchantId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setOperator(String operId) throws UpayException{
        if (operId.length() > MAX_LENGTH_THIRD_PARTY_OPER_ID) {
            throw new UpayException("operator too long!");
        }
        this.operator = operId;
    }

    public String getOperator() {
        return operator;
    }

    public void setTransactionId(String transactionId) throws UpayException{
        if (transactionId.length() > MAX_LENGTH_TRANSACTION_ID) {
            throw new UpayException("transactionId too long!");
        }
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Up to 8192 chars are allowed. An empty subject is replaced by a default product name when
     * the no-UI request is sent.
     */
    public void setSubject(String subject) throws UpayException{
        if (subject.length() > MAX_LENGTH_ORDER_DISC) {
            throw new UpayException("subject too long!");
        }
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * No range check is made here. The no-UI flow rejects only exactly 0.
     */
    public void setAmount(long amount){
        this.amount = amount;
    }

    public long getAmount() {
        return amount;
    }
    /**
     * Any value other than "156", null included, is stored as "156". getCurType therefore returns
     * null only when this setter was never called.
     */
    public void setCurType(String curType) throws UpayException{
        if (!"156".equals(curType)) {
            curType = "156";
        }
        this.curType = curType;
    }

    public String getCurType() {
        return curType;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getVoucherNo() {
        return voucherNo;
    }
    
    /**
     * This must be non-null before a no-UI payment, because PayTask switches on it.
     */
    public void setPayMethod(PayMethod payMethod){
    	this.payMethod = payMethod;
    }
    
    public PayMethod getPayMethod(){
    	return this.payMethod;
    }
    
    /**
     * The no-UI flow requires this to be non-empty and sends it as the key in the permission
     * check.
     */
    public void setAppKey(String appKey){
    	this.appKey = appKey;
    }
    
    public String getAppKey(){
    	return this.appKey;
    }
    
    public void setRemark(String remark){
    	this.remark = remark;
    }
    
    public String getRemark(){
    	return this.remark;
    }

	protected ExecuteType getExecuteType() {
		return executeType;
	}

	protected void setExecuteType(ExecuteType executeType) {
		this.executeType = executeType;
	}

	public String getDynamic_id() {
		return dynamic_id;
	}

	/**
	 * The payment code. checkData rejects an empty value, and PayTask sends it unchanged.
	 */
	public void setDynamic_id(String dynamic_id) {
		this.dynamic_id = dynamic_id;
	}

	public PayModel getModel() {
		return model;
	}

	public void setModel(PayModel model) {
		this.model = model;
	}

    /**
     * The "sign" extra UpayTask sends is the appKey.
     */
    public String getSign() {
        return getAppKey();
    }

    /**
     * This writes appKey, so setSign and setAppKey overwrite each other.
     */
    public void setSign(String sign) {
        setAppKey(sign);
    }

    public String getOperId() {
        return getOperator();
    }

    public void setOperId(String operId) throws UpayException {
        setOperator(operId);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getNotifyUrl() {
        return this.notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public boolean isPrintQrcode() {
        return this.printQrcode;
    }

    public void setPrintQrcode(boolean printQrcode) {
        this.printQrcode = printQrcode;
    }
}
