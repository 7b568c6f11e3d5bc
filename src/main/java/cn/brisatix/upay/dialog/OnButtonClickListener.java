/*
 * Receives positive and negative button clicks from CustomDialog and TicketDialog.
 */
package cn.brisatix.upay.dialog;

/**
 * 本类主要用于界面弹窗的监听
 */
public interface OnButtonClickListener {

	public void onPosClick();

	public void onNegClick();
}
