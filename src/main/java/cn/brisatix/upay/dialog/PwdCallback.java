/*
 * Password dialog callback that adds onCancel alongside onPwdSuccess, which it redeclares from
 * PwdDialog.OnPwdSuccessListener.
 */
package cn.brisatix.upay.dialog;

public interface PwdCallback extends PwdDialog.OnPwdSuccessListener {

	public void onPwdSuccess();

	public void onCancel();
}
