/*
 * Drives scan payments from the host's side: host.cashier starts MainActivity, TestHost.next takes
 * the Alipay or WeChat screen it started, TestHost.scan hands that screen a buyer's code, and
 * TestHost.returnResult passes the screen's result back so MainActivity finishes and calls the
 * host's callback. Revokes use an order already paid straight through NetworkManager and go
 * through the manager password dialog first. The screen's result code marks how it ended: 2 after
 * a paid Alipay checkout or a missing store, 7 after a payment paid on a later query, 6 after a
 * refund and 5 after a cancelled scan.
 */
package cn.brisatix.upay.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.brisatix.upay.MainActivity;
import cn.brisatix.upay.OrderInfo;
import cn.brisatix.upay.PayMethod;
import cn.brisatix.upay.R;
import cn.brisatix.upay.TestHost;
import cn.brisatix.upay.UpayResult;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.network.NetworkManager;
import stubs.backend.UpayBackend;

/** Alipay and WeChat by scanning the buyer's code, from the host's call to its callback. */
@RunWith(RobolectricTestRunner.class)
public class ScanPayTest {

	@Rule
	public final TestRule backend = UpayBackend.rule();

	private final TestHost host = new TestHost();

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Pays through the screen and hands its result to the cashier, which hands it to the host. */
	private void finishPaid(MainActivity main, Activity pay, int resultCode) throws InterruptedException {
		TestHost.waitFor(() -> shadowOf(pay).getResultCode() == resultCode);
		pay.findViewById(R.id.btnError).performClick();
		TestHost.returnResult(main, pay);
		assertTrue(main.isFinishing());
		assertEquals(1, host.results.size());
	}

	/**
	 * Pays 1500 through the backend directly, by Alipay or WeChat as method says, and returns the
	 * order number a revoke needs.
	 */
	private static String paidOrder(PayMethod method) {
		return OrderResult.parse((method == PayMethod.UPAY_ALIPAY
				? NetworkManager.alipay(TestHost.STORE, TestHost.APP, TestHost.KEY, 1500, "281234567890120042", "tea", "m-r", "op1", "-")
				: NetworkManager.weChatPay(TestHost.STORE, TestHost.APP, TestHost.KEY, 1500, "131234567890120042", "tea", "m-r", "op1", "-"))
				.getData()).getOrder_sn();
	}

	/**
	 * Starts the cashier for a revoke of orderSn: the transaction id names the order, and false is
	 * passed where checkouts pass true.
	 */
	private MainActivity revoke(PayMethod method, String orderSn) throws Exception {
		OrderInfo info = TestHost.order(1500, method, true);
		info.setTransactionId(orderSn);
		return host.cashier(info, false);
	}

	/**
	 * Types the password into the latest dialog and presses its right-hand button; returns the
	 * dialog so a caller can see whether it stayed open.
	 */
	private static Dialog enterPassword(String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etPwd)).setText(password);
		dialog.findViewById(R.id.dialog_btn_right).performClick();
		return dialog;
	}

	@Test
	public void anAlipayCheckoutPaysTheScannedCodeAndReturnsTheOrderToTheHost() throws Exception {
		OrderInfo info = TestHost.order(1500, PayMethod.UPAY_ALIPAY, true);
		info.setRemark("table 7");
		MainActivity main = host.cashier(info, true);
		// The order's pay method decides which screen the cashier starts, here AlipayActivity.
		AlipayActivity pay = TestHost.next(main, AlipayActivity.class);
		TestHost.scan(pay, "281234567890123456");
		finishPaid(main, pay, 2);
		assertEquals("支付成功", text(pay, R.id.tvErrorMsg));
		String orderId = shadowOf(pay).getResultIntent().getStringExtra("orderId");
		UpayResult result = host.results.get(0);
		assertEquals(orderId, result.getOrderId());
		assertEquals("buyer3456@buyers.example", result.getAccount());
		assertEquals(UpayResult.PAID, result.getState());
		assertEquals(PayMethod.UPAY_ALIPAY, result.getPayMethod());
		// The remark set on the order is stored with it at the backend.
		assertEquals("table 7", UpayBackend.order(orderId).getAsJsonObject().get("remark").getAsString());
	}

	@Test
	public void aPaymentThatWaitsForTheBuyerIsPaidOnALaterQuery() throws Exception {
		// An amount of 60000 keeps the payment waiting for the buyer, so the screen has to query
		// again before it is paid.
		MainActivity main = host.cashier(TestHost.order(60000, PayMethod.UPAY_WEIXIN, true), true);
		WechatActivity pay = TestHost.next(main, WechatActivity.class);
		TestHost.scan(pay, "131234567890123456");
		TestHost.waitFor(() -> "等待用户付款...".equals(text(pay, R.id.tvNotice)));
		// One second is shorter than the gap before the next query, so the screen must not have
		// ended with 7 yet.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals(7, shadowOf(pay).getResultCode()); // the next query comes 5 s after the last
		finishPaid(main, pay, 7);
		assertEquals(UpayResult.PAID, host.results.get(0).getState());
		assertEquals(60000, host.results.get(0).getAmount());
	}

	@Test
	public void aWeChatRevokeRefundsTheOrderAfterTheManagerPassword() throws Exception {
		String orderSn = paidOrder(PayMethod.UPAY_WEIXIN);
		MainActivity main = revoke(PayMethod.UPAY_WEIXIN, orderSn);
		WechatActivity pay = TestHost.next(main, WechatActivity.class);
		enterPassword("123456");
		finishPaid(main, pay, 6);
		// The refund ends with result code 6, and the host sees the order as REVOKED under the
		// same order number.
		assertEquals("退款成功", text(pay, R.id.tvErrorMsg));
		assertEquals(orderSn, host.results.get(0).getOrderId());
		assertEquals(UpayResult.REVOKED, host.results.get(0).getState());
	}

	@Test
	public void aWrongManagerPasswordStopsARevoke() throws Exception {
		String orderSn = paidOrder(PayMethod.UPAY_ALIPAY);
		MainActivity main = revoke(PayMethod.UPAY_ALIPAY, orderSn);
		AlipayActivity pay = TestHost.next(main, AlipayActivity.class);
		Dialog dialog = enterPassword("654321");
		// A wrong password keeps the dialog open and shows its error instead of revoking.
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvErrorMsg).getVisibility());

		// Cancelling with the left button ends the revoke: the host gets UNPAID and the backend
		// still reports the order with status 1, not refunded.
		dialog.findViewById(R.id.dialog_btn_left).performClick();
		TestHost.returnResult(main, pay);
		assertEquals(UpayResult.UNPAID, host.results.get(0).getState());
		assertEquals(1, OrderResult.parse(NetworkManager.queryOrder(TestHost.STORE, TestHost.APP, TestHost.KEY, orderSn)
				.getData()).getStatus());
	}

	@Test
	public void aCheckoutWithoutTheStoreShowsItsErrorAndDoesNotScan() {
		// The intent carries amount, category and linkOrderId but no store, so the screen stops on
		// its store error with result code 2 and never starts a scanner.
		Intent intent = new Intent().putExtra("amount", 1500L).putExtra("category", "checkout").putExtra("linkOrderId", "m-1");
		AlipayActivity pay = Robolectric.buildActivity(AlipayActivity.class, intent).setup().get();
		assertEquals("未传入商户参数ARG_STORE", text(pay, R.id.tvErrorMsg));
		assertEquals(2, shadowOf(pay).getResultCode());
		assertNull(shadowOf(pay).peekNextStartedActivity());
	}

	@Test
	public void aCancelledScanEndsTheCheckoutUnpaid() throws Exception {
		MainActivity main = host.cashier(TestHost.order(1500, PayMethod.UPAY_WEIXIN, true), true);
		WechatActivity pay = TestHost.next(main, WechatActivity.class);
		// A null code makes the scan end without a code; the screen finishes with result code 5
		// and the host gets UNPAID.
		TestHost.scan(pay, null);
		TestHost.returnResult(main, pay);
		assertEquals(5, shadowOf(pay).getResultCode());
		assertTrue(main.isFinishing());
		assertEquals(UpayResult.UNPAID, host.results.get(0).getState());
	}
}
