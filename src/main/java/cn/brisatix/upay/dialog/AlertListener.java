/*
 * Receives CommonDialog's button clicks: left button calls onPosClick, right calls onNegClick.
 */
package cn.brisatix.upay.dialog;

public interface AlertListener extends OnButtonClickListener {

	public void onPosClick();

	public void onNegClick();
}
