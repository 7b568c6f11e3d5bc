/*
 * Runs card checkout, revoke, balance query and failure cases from the host's call through
 * MainActivity and MposActivity, with the card reader attached over shadowed Bluetooth, the
 * gateway from MposGateway and the backend from UpayBackend.rule(). setUp registers the merchant
 * user and opens the card's account before starting the gateway, stores the reader's address for
 * the app, and clears PosTransactionManager's private authorized flag so each test signs in
 * afresh. checkout() chains the screens: MainActivity starts MposActivity, the card SDK starts the
 * signature screen, and after signing the ticket dialog closes and each result goes back up the
 * chain to the host. The ticket view from the last checkout is what booked() uses to find the
 * trade at the gateway.
 */
package cn.brisatix.upay.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dralero.mpos.bluetooth.BluetoothManager;
import com.fenvetix.mpos.sdk.transaction.PosTransactionManager;
import com.fenvetix.signature.SignatureActivityLan;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.brisatix.upay.BlueToothManager;
import cn.brisatix.upay.MainActivity;
import cn.brisatix.upay.OrderInfo;
import cn.brisatix.upay.PayMethod;
import cn.brisatix.upay.R;
import cn.brisatix.upay.TestHost;
import cn.brisatix.upay.UpayResult;
import cn.brisatix.upay.bean.Data;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.db.FenveTixDB;
import cn.brisatix.upay.db.SyncService;
import cn.brisatix.upay.dialog.PwdDialog;
import cn.brisatix.upay.network.NetworkManager;
import stubs.backend.UpayBackend;
import stubs.gateway.MposGateway;
import stubs.reader.CardReader;

/** Card checkout, revoke and balance query from the host's call, on the stand-in reader, gateway and backend. */
@RunWith(RobolectricTestRunner.class)
public class CardPayTest {
	/**
	 * READER is the address the app is told to use for its card reader; CARD and the PIN 123456
	 * match the account setUp opens at the gateway.
	 */
	static final String READER = "00:11:22:33:44:55", CARD = "6222021234567890123";

	@Rule
	public final TestRule backend = UpayBackend.rule();

	private final MposGateway gateway = new MposGateway();
	private final TestHost host = new TestHost();
	private final CardReader reader = new CardReader(CARD, "123456");
	/**
	 * The last ticket's view, set by signAndCloseTicket; booked reads the device number from it,
	 * so it needs a finished checkout first.
	 */
	private View ticket;

	@Before
	public void setUp() throws Exception {
		gateway.addUser("lklapp001", "lklkey001", "mpos001", "mpospass001", "M0001", "Demo Store", "Demo Acquirer");
		// A balance of 100000 shows as 1000.00 in the balance query, the same two-decimal scale
		// that makes 1234 read 12.34.
		gateway.openAccount(CARD, "123456", 100000, "Demo Bank");
		// Started only after the user and account exist; tearDown stops it.
		gateway.start();
		// Stores the reader's address and model for the app, so MposActivity connects to the
		// reader that insertCard attaches.
		BlueToothManager.setMposMac(host.activity, READER, "C821-SI");
		ShadowBluetoothDevice.reset();
		// each test starts as a newly started app does, not yet signed in to the gateway
		Field authorized = PosTransactionManager.class.getDeclaredField("authorized");
		authorized.setAccessible(true);
		authorized.setBoolean(PosTransactionManager.getInstance(), false);
	}

	@After
	public void tearDown() {
		// the reader stays on (a stopped one breaks the link the library still reads); the next test gets a new link
		BluetoothManager.getInstance().stop();
		ShadowBluetoothDevice.reset();
		gateway.stop();
	}

	/** A new link (the shadows hand out one socket until reset) to the reader holding the card. */
	private void insertCard() throws Exception {
		ShadowBluetoothDevice.reset();
		reader.attach(READER);
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The screen that from started for a result, taken off the list of started screens. */
	private static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
		// Waits for a start for result, then clears the remaining started intents so a later call
		// sees only screens started after this one.
		TestHost.waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		T screen = TestHost.next(from, type);
		shadowOf(from).clearNextStartedActivities();
		return screen;
	}

	/** Signs on the signature screen that the SDK starts, and closes the ticket that follows. */
	private void signAndCloseTicket(MposActivity mpos) throws InterruptedException {
		// The card SDK starts the signature screen for a result of mpos once the card step is
		// done.
		SignatureActivityLan signature = next(mpos, SignatureActivityLan.class);
		TestHost.sign(signature);
		signature.findViewById(R.id.confirm).performClick();
		// Waits for the confirmed signature screen to finish before its result is handed back to
		// mpos.
		TestHost.waitFor(signature::isFinishing);
		TestHost.returnResult(mpos, signature);
		// The ticket dialog's view is kept for the assertions and for booked; choosing not to
		// print closes it and finishes mpos.
		ticket = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ticket.findViewById(R.id.dialog_btn_no_print).performClick();
		assertTrue(mpos.isFinishing());
	}

	/** Pays 12.34 by card as the host asks, and hands the result to the host. */
	private UpayResult checkout() throws Exception {
		insertCard();
		MainActivity main = host.cashier(TestHost.order(1234, PayMethod.UPAY_FENVETIX, true), true);
		MposActivity mpos = next(main, MposActivity.class);
		signAndCloseTicket(mpos);
		TestHost.returnResult(main, mpos);
		// Takes the last result rather than the first, since a test may already hold results from
		// earlier calls.
		return host.results.get(host.results.size() - 1);
	}

	private MposGateway.Trade booked(UpayResult result) {
		// Looks the trade up at the gateway by the device number on the ticket and the batch and
		// voucher numbers the host received.
		return gateway.trade(text(ticket, R.id.tv_device_no), result.getBatchNo(), result.getVoucherNo());
	}

	@Test
	public void aCardCheckoutReturnsTheVoucherAndBatchToTheHost() throws Exception {
		UpayResult result = checkout();
		assertEquals(UpayResult.PAID, result.getState());
		assertEquals(PayMethod.UPAY_FENVETIX, result.getPayMethod());
		// 1234 on the order reads 12.34 on the ticket.
		assertEquals("12.34", text(ticket, R.id.tv_amount));
		assertEquals(text(ticket, R.id.tv_order_no), result.getVoucherNo());
		assertEquals(text(ticket, R.id.tv_batch_no), result.getBatchNo());
		assertEquals(1234, booked(result).amount);
		// The signature drawn on the signature screen reached the gateway with the trade.
		assertTrue(booked(result).signature.length > 0);
		// Backend status 1 is a paid order; after a revoke the same query gives 2.
		assertEquals(1, OrderResult.parse(NetworkManager.queryOrder(TestHost.STORE, TestHost.APP, TestHost.KEY,
				result.getOrderId()).getData()).getStatus());
	}

	@Test
	public void aRevokeAsksForTheManagerPasswordAndCancelsTheTrade() throws Exception {
		UpayResult paid = checkout();
		OrderInfo info = TestHost.order(1234, PayMethod.UPAY_FENVETIX, true);
		info.setTransactionId(paid.getOrderId());
		info.setVoucherNo(paid.getVoucherNo());
		info.setBatchNo(paid.getBatchNo());
		// The revoke talks to the reader again and needs a new link, since the shadows hand out
		// one socket until reset.
		insertCard();
		MainActivity main = host.cashier(info, false);
		MposActivity mpos = next(main, MposActivity.class);
		// The password dialog shows only after MposActivity has started, so the test waits for it.
		TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PwdDialog);
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.etPwd)).setText("123456");
		password.findViewById(R.id.dialog_btn_right).performClick();
		signAndCloseTicket(mpos);
		TestHost.returnResult(main, mpos);
		// Index 1, because the checkout's result is at 0.
		UpayResult revoked = host.results.get(1);
		assertEquals(UpayResult.REVOKED, revoked.getState());
		assertEquals(paid.getOrderId(), revoked.getOrderId());
		// Revoking marks the original trade at the gateway as cancelled.
		assertTrue(booked(paid).cancelled);
		assertEquals(2, OrderResult.parse(NetworkManager.queryOrder(TestHost.STORE, TestHost.APP, TestHost.KEY,
				paid.getOrderId()).getData()).getStatus());
	}

	@Test
	public void aBalanceQueryShowsTheCardAndItsBalance() throws Exception {
		insertCard();
		MainActivity main = host.cashier(TestHost.order(1234, null, true), true);
		main.findViewById(R.id.queryAmount).performClick();
		Intent query = shadowOf(main).getNextStartedActivity();
		// The query intent is started by hand through an ActivityController, so the test can later
		// pause, stop and destroy the screen itself.
		ActivityController<MposActivity> screen = Robolectric.buildActivity(MposActivity.class, query).setup();
		View mpos = screen.get().getWindow().getDecorView();
		TestHost.waitFor(() -> text(mpos, R.id.tvErrorCode).startsWith("卡号"));
		// The card number shows only its last eight digits, 67890123 of 6222021234567890123.
		assertEquals("卡号：\t67890123", text(mpos, R.id.tvErrorCode));
		assertEquals("1000.00", text(mpos, R.id.tvAmount));
		// the cashier leaves while the card's countdown runs: it stops with the screen
		String left = text(mpos, R.id.tvCountDownTimer);
		screen.pause().stop().destroy();
		// Three seconds of main-looper time pass after destroy; the countdown text staying the
		// same shows its timer stopped.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(left, text(mpos, R.id.tvCountDownTimer));
	}

	@Test
	public void aCardScreenStartedWithoutTheStoreOrTheCategoryStopsOnItsError() throws Exception {
		MainActivity main = host.cashier(TestHost.order(1234, null, true), true);
		main.findViewById(R.id.queryAmount).performClick();
		Intent query = shadowOf(main).getNextStartedActivity();
		// Pairs of extra name and the error code shown when it is missing: without arg_store the
		// screen shows 60004, without category 60005; the loop steps by two over them.
		String[] missing = { "arg_store", "60004", "category", "60005" };
		for (int i = 0; i < missing.length; i += 2) {
			// Each round copies the balance query intent and removes just one extra, so only one
			// thing is missing at a time.
			Intent intent = new Intent(query);
			intent.removeExtra(missing[i]);
			View mpos = Robolectric.buildActivity(MposActivity.class, intent).setup().get().getWindow().getDecorView();
			assertEquals(missing[i + 1], text(mpos, R.id.tvErrorCode));
		}
	}

	@Test
	public void aTradeThatFailsToUploadIsKeptAndSentAgainBySyncService() throws Exception {
		insertCard();
		MainActivity main = host.cashier(TestHost.order(1234, PayMethod.UPAY_FENVETIX, true), true);
		MposActivity mpos = next(main, MposActivity.class);
		// the backend goes down once it has given the order number, before the trade is uploaded
		TestHost.waitFor(() -> mpos.mTranManager != null);
		UpayBackend.stop();
		FenveTixDB db = new FenveTixDB(mpos);
		// The failed upload leaves exactly one row in FenveTixDB.
		TestHost.waitFor(() -> db.query().size() == 1);
		ShadowLooper.idleMainLooper(); // the paid trade is not turned into a failure
		assertEquals(View.GONE, mpos.findViewById(R.id.llError).getVisibility());
		Data kept = db.query().get(0);
		// The kept row holds the order number the screen got and a pay detail that contains the
		// card number.
		assertEquals(mpos.mOrderSn, kept.getBrisatix_order_sn());
		assertTrue(kept.getOrder_pay_detail().contains(CARD));
		// The checkout still ends normally with signature and ticket.
		signAndCloseTicket(mpos);

		UpayBackend.start();
		// MainActivity started SyncService, and the service is built from that same intent.
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
		SyncService sync = Robolectric.buildService(SyncService.class, started).create().get();
		// one pass of the service's loop, which waits an hour before each
		Method pass = SyncService.class.getDeclaredMethod("loopSync", int.class, List.class);
		pass.setAccessible(true);
		pass.invoke(sync, 1, db.query());
		// A successful resend removes the row, and the backend then reports the order as paid.
		assertEquals(0, db.query().size());
		assertEquals(1, OrderResult.parse(NetworkManager.queryOrder(TestHost.STORE, TestHost.APP, TestHost.KEY,
				mpos.mOrderSn).getData()).getStatus());
	}

	@Test
	public void aReaderThatDoesNotAnswerEndsOnTheErrorScreen() throws Exception {
		// No card is inserted, so no reader answers and the screen ends on its error panel, whose
		// code text starts with 错误码:.
		MainActivity main = host.cashier(TestHost.order(1234, PayMethod.UPAY_FENVETIX, true), true);
		MposActivity mpos = next(main, MposActivity.class);
		TestHost.waitFor(() -> mpos.findViewById(R.id.llError).getVisibility() == View.VISIBLE);
		assertTrue(text(mpos.getWindow().getDecorView(), R.id.tvErrorCode).startsWith("错误码:"));
		mpos.findViewById(R.id.btnError).performClick();
		TestHost.returnResult(main, mpos);
		// Closing the error screen gives the host UNPAID.
		assertEquals(UpayResult.UNPAID, host.results.get(0).getState());
	}
}
