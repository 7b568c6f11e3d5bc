package cn.brisatix.upay;

/**
 * Upay支付或撤销的返回类
 */

public class UpayResult {


    /**
     * Values for state. Error broadcasts from MainActivity carry 0.
     */
    public final static  int UNPAID=0;
    public final static int PAID=1;
    public final static int REVOKED=2;

    private String orderId;
    /**
     * -1 when the broadcast had no amount.
     */
    private long amount;
    /**
     * String fields are "" when the broadcast lacked them.
     */
    private String account;
    private String time;
    /**
     * -1 when the broadcast had no state, which is distinct from UNPAID, PAID and REVOKED.
     */
    private int state;
    private String batchNo;
    private String voucherNo;
    /**
     * null when the broadcast had no payMethod.
     */
    private PayMethod payMethod;
    /**
     * orderId get()
     *
     * @return the orderId
     */
    public String getOrderId() {
        return orderId;
    }
    /**
     * orderId set()
     *
     * @param orderId the orderId to set
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
    /**
     * amount get()
     *
     * @return the amount
     */
    public long getAmount() {
        return amount;
    }
    /**
     * amount set()
     *
     * @param amount the amount to set
     */
    public void setAmount(long amount) {
        this.amount = amount;
    }
    /**
     * account get()
     *
     * @return the account
     */
    public String getAccount() {
        return account;
    }
    /**
     * account set()
     *
     * @param account the account to set
     */
    public void setAccount(String account) {
        this.account = account;
    }
    /**
     * time get()
     *
     * @return the time
     */
    public String getTime() {
        return time;
    }
    /**
     * time set()
     *
     * @param time the time to set
     */
    public void setTime(String time) {
        this.time = time;
    }
    /**
     * state get()
     *
     * @return the state
     */
    public int getState() {
        return state;
    }
    /**
     * state set()
     *
     * @param state the state to set
     */
    public void setState(int state) {
        this.state = state;
    }
    /**
     * batchNo get()
     *
     * @return the batchNo
     */
    public String getBatchNo() {
        return batchNo;
    }
    /**
     * batchNo set()
     *
     * @param batchNo the batchNo to set
     */
    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
    /**
     * voucherNo get()
     *
     * @return the voucherNo
     */
    public String getVoucherNo() {
        return voucherNo;
    }
    /**
     * voucherNo set()
     *
     * @param voucherNo the voucherNo to set
     */
    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }
	/**
	 * payMethod get()
	 *
	 * @return the payMethod
	 */
	
	public PayMethod getPayMethod() {
		return payMethod;
	}
	/**
	 * payMethod set()
	 *
	 * @param payMethod the payMethod to set
	 */
	
	public void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}

}
