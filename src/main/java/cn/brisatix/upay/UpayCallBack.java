/*
 * Receives each result a payment flow reports, possibly several per order.
 */
package cn.brisatix.upay;

public interface UpayCallBack {
	void onExecuteResult(UpayResult result);
}
