/*
 * Drives UpayTask from a Robolectric host activity against the backend that UpayBackend.rule()
 * serves, covering the merchant check before the cashier starts, the result broadcast, queryOrder
 * and the NO_UI pay. The shared callBack records each UpayResult and the thread that delivered it,
 * so a test can check both what arrived and where it arrived. waitFor idles the main looper on
 * each round while it polls, so work posted there runs before the condition is checked again.
 */
package cn.brisatix.upay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.network.NetworkManager;
import stubs.backend.UpayBackend;

/** The host's API: the merchant check, the result broadcast, queryOrder and the no-UI pay. */
@RunWith(RobolectricTestRunner.class)
public class UpayTaskTest {
	/**
	 * The credentials the backend accepts; order() puts KEY in the sign field, so passing any
	 * other string there makes the merchant check fail.
	 */
	static final String STORE = "store001", APP = "app001", KEY = "key001secret";

	private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Copy-on-write lists, so a callback on any thread can add to them while the test reads them.
	 */
	private final List<UpayResult> results = new CopyOnWriteArrayList<>();
	private final List<Thread> threads = new CopyOnWriteArrayList<>();
	private final UpayCallBack callBack = result -> {
		results.add(result);
		threads.add(Thread.currentThread());
	};

	@Rule
	public final TestRule backend = UpayBackend.rule();

	private static OrderInfo order(String key) throws UpayException {
		OrderInfo info = new OrderInfo();
		info.setMerchantId(STORE);
		info.setAppId(APP);
		info.setSign(key);
		// nanoTime gives each order its own merchant order id, so orders built within one run
		// never share an id.
		info.setOrderId("m-" + System.nanoTime());
		info.setAmount(1500);
		info.setSubject("tea");
		return info;
	}

	/**
	 * Polls up to 200 times with 50 ms between, about 10 s in all, running the main looper's
	 * pending work before each wait, and fails if done is still false at the end.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void checkoutChecksTheMerchantStartsTheCashierAndHandsItsResultToTheCallback() throws Exception {
		UpayTask task = new UpayTask(host);
		task.checkout(order(KEY), callBack);
		// The merchant check runs before the cashier starts, so the test waits for the started
		// intent rather than looking for it at once.
		waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
		assertEquals("cn.brisatix.upay.CASHIER", shadowOf(host).getNextStartedActivity().getAction());
		assertSame(task, UpayTask.getInstance(host));
		assertTrue(task.isCheckPremission);
		assertEquals("Demo Store", task.mStore.getStore_name());

		// The task listens for this local broadcast action; amount goes as a long and payMethod as
		// the enum's name, and no account extra is sent, which comes out as the empty string
		// checked below.
		Intent result = new Intent("com.brisatix.shouqianba").putExtra("orderId", "sn-1").putExtra("amount", 1500L)
				.putExtra("state", UpayResult.PAID).putExtra("payMethod", PayMethod.UPAY_WEIXIN.name());
		LocalBroadcastManager.getInstance(host).sendBroadcast(result);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		assertEquals("sn-1", results.get(0).getOrderId());
		assertEquals(UpayResult.PAID, results.get(0).getState());
		assertEquals(PayMethod.UPAY_WEIXIN, results.get(0).getPayMethod());
		assertEquals("", results.get(0).getAccount());

		// The same broadcast a second time no longer reaches the callback, so one checkout yields
		// one result.
		LocalBroadcastManager.getInstance(host).sendBroadcast(result);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
	}

	@Test
	public void aRefusedMerchantStillStartsTheCashierWithoutAStore() throws Exception {
		UpayTask task = new UpayTask(host);
		// A wrong sign makes the backend refuse the merchant; the cashier still starts, but the
		// task records the refusal and keeps no store.
		task.revoke(order("not-the-key"), callBack);
		waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
		assertFalse(task.isCheckPremission);
		assertNull(task.mStore);
	}

	@Test
	public void queryOrderHandsTheOrderToTheCallbackOnTheMainThread() throws Exception {
		// Pays an Alipay order straight through NetworkManager first, so queryOrder has a real
		// order number to look up.
		String sn = OrderResult.parse(NetworkManager.alipay(STORE, APP, KEY, 800, "284567890123456789", "tea", "m-q", "op", "-")
				.getData()).getOrder_sn();
		OrderInfo info = order(KEY);
		info.setTransactionId(sn);
		new UpayTask(host).queryOrder(info, callBack);
		waitFor(() -> !results.isEmpty());
		assertEquals(sn, results.get(0).getOrderId());
		assertEquals(UpayResult.PAID, results.get(0).getState());
		assertEquals(PayMethod.UPAY_ALIPAY, results.get(0).getPayMethod());
		// The account carries the last four digits of the code the order was paid with, 6789 here.
		assertEquals("buyer6789@buyers.example", results.get(0).getAccount());
		// The result reaches the callback on the main looper's thread.
		assertSame(Looper.getMainLooper().getThread(), threads.get(0));
	}

	@Test
	public void aQrCodeOrderHandsTheBackendsCodeToTheHost() throws Exception {
		// This TestHost hides the host field; its own results list, not the test's, receives the
		// answer.
		TestHost host = new TestHost();
		OrderInfo info = TestHost.order(700, PayMethod.UPAY_ALIPAY, true);
		info.setPrintQrcode(true);
		info.setNotifyUrl("https://host.example/notify");
		host.cashier(info, true);
		waitFor(() -> !host.results.isEmpty());
		UpayResult result = host.results.get(0);
		assertEquals(UpayResult.UNPAID, result.getState());
		assertEquals("https://qr.payments.example/ALIPAY/" + result.getOrderId(), result.getQrCodeUrl());
		assertEquals(result.getQrCodeUrl() + "/big.png", result.getLargeQrCodeUrl());
		assertEquals(result.getQrCodeUrl() + "/small.png", result.getSmallQrCodeUrl());
		// The notify URL set on the order reaches the backend's stored order unchanged.
		assertEquals(info.getNotifyUrl(), UpayBackend.order(result.getOrderId()).getAsJsonObject().get("notify_url").getAsString());
	}

	/**
	 * Builds a NO_UI WeChat order carrying the buyer's code as dynamic_id and starts it with
	 * checkout, so the pay runs without any screen.
	 */
	private void payNoUi(long amount) throws UpayException {
		OrderInfo info = order(KEY);
		info.setModel(OrderInfo.PayModel.NO_UI);
		info.setPayMethod(PayMethod.UPAY_WEIXIN);
		info.setDynamic_id("134567890123456789");
		info.setAmount(amount);
		new UpayTask(host).checkout(info, callBack);
	}

	@Test
	public void noUiModelPaysWithoutScreens() throws Exception {
		payNoUi(1500);
		waitFor(() -> !results.isEmpty());
		assertNull(shadowOf(host).peekNextStartedActivity());
		assertEquals(1, results.size());
		assertEquals(UpayResult.PAID, results.get(0).getState());
		assertEquals(PayMethod.UPAY_WEIXIN, results.get(0).getPayMethod());
		assertEquals(1500, results.get(0).getAmount());
	}

	@Test
	public void aNoUiOrderStillWaitingAtTheLastPollEndsWithTheTimeoutAlone() throws Exception {
		// An amount of 60000 leaves the buyer's payment waiting, as in ScanPayTest, so the polling
		// thread keeps querying until it gives up.
		payNoUi(60000);
		Thread[] poll = new Thread[1];
		// Finds the polling thread, a UpayNoUIDispose.QueryThread, among all live threads; waitFor
		// retries until it has started.
		waitFor(() -> (poll[0] = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof UpayNoUIDispose.QueryThread).findAny().orElse(null)) != null);
		PrintStream err = System.err; // surefire's console capture clears a printing thread's interrupt
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		try {
			for (int i = 1; i < 24; i++) { // a poll cut short by an interrupt skips its query
				poll[0].interrupt();
				// Waits until the thread has taken the interrupt and cleared its flag, so each of
				// the 23 interrupts cuts a separate wait instead of merging with the next one.
				while (poll[0].isInterrupted()) {
					Thread.yield();
				}
			}
			poll[0].join();
		} finally {
			System.setErr(err);
		}
		// Two results only: the unpaid answer to the pay call and then the timeout reason, with no
		// query result between them.
		assertEquals(2, results.size());
		assertEquals(UpayResult.UNPAID, results.get(0).getState());
		assertEquals("等待超时", results.get(1).getReason());
	}
}
