/*
 * Carries one payment outcome to UpayCallBack: state, reason, order id, amount, time, account,
 * payment method, batch and voucher numbers, and QR code addresses. Most setters are protected, so
 * this package fills results and callers read them through public getters. Only setReason and the
 * QR code setters are public.
 */
package cn.brisatix.upay;

public class UpayResult {
	/***
	 * 未支付
	 */
	public static final int UNPAID = 0;
	/***
	 * 支付完成 回执完成
	 */
	public static final int PAID = 1;
	/***
	 * 已撤销
	 */
	public static final int REVOKED = 2;

	private String orderId;
	private long amount;
	/**
	 * Holds either a server order status or a negative PayStatu code, so it is not limited to
	 * UNPAID, PAID and REVOKED.
	 */
	private int state;
	private String time;
	private String batchNo;
	private String voucherNo;
	private PayMethod payMethod;
	private String account;
	private String reason;
	//二维码地址
	private String qrCodeUrl;

	//大二维码地址
    private String largeQrCodeUrl;

	//小二维码地址
	private String smallQrCodeUrl;

    public String getSmallQrCodeUrl() {
        return smallQrCodeUrl;
    }

    public void setSmallQrCodeUrl(String smallQrCodeUrl) {
        this.smallQrCodeUrl = smallQrCodeUrl;
    }

    public String getOrderId() {
		return orderId;
	}

	public long getAmount() {
		return amount;
	}

	public String getAccount() {
		return account;
	}

	public String getTime() {
		return time;
	}

	public int getState() {
		return state;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public String getVoucherNo() {
		return voucherNo;
	}

	public PayMethod getPayMethod() {
		return payMethod;
	}

	/**
	 * Being protected, only this package and subclasses can create results.
	 */
	protected UpayResult() {

	}

	protected void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	protected void setAmount(long amount) {
		this.amount = amount;
	}

	protected void setAccount(String account) {
		this.account = account;
	}

	protected void setTime(String time) {
		this.time = time;
	}

	protected void setState(int state) {
		this.state = state;
	}

	protected void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	protected void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}

	public String getQrCodeUrl() {
		return qrCodeUrl;
	}

	public void setQrCodeUrl(String qrCodeUrl) {
		this.qrCodeUrl = qrCodeUrl;
	}

    public String getLargeQrCodeUrl() {
        return largeQrCodeUrl;
    }

    public void setLargeQrCodeUrl(String largeQrCodeUrl) {
        this.largeQrCodeUrl = largeQrCodeUrl;
    }

	protected void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}
	public String getReason() {
		return this.reason ;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}

}
