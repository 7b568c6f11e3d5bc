package com.fenvetix.mpos.sdk.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dralero.mpos.bluetooth.BluetoothManager;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.gateway.MposGateway;
import stubs.reader.CardReader;

/**
 * Sign-in, activation, a consume and a pre-authorization through PosTransactionManager, with the
 * stand-in card reader and MPOS gateway, driven as MposActivity drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PosTransactionManagerTest {
	static final String ADDRESS = "00:11:22:33:44:55";
	static final String CARD = "6222021234567890123";
	private final MposGateway gateway = new MposGateway();
	private final TransactionManager manager = TransactionManager.getInstance();
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private Trade trade;

	/** Answers the activation and update steps as MposActivity does, and notes every callback. */
	class Recorder extends TransactionCallback {
		@Override
		public void stateChange(int state) {
			events.add("state " + state);
			if (state == 7) {
				manager.terminalActivateRequest("示例商户", "一号店", "13800000000", null);
			}
			if (state == 11) {
				manager.terminalUpdate();
			}
		}

		@Override
		public void onActiveResult(Map<String, String> content) {
			manager.terminalActivateConfirm();
		}

		@Override
		public void onConsumeSuccess(Trade transData) {
			trade = transData;
			events.add("consumed");
		}

		@Override
		public void onError(String errorCode, String errorMsg) {
			events.add("error " + errorCode + " " + errorMsg);
		}
	}

	@Before
	public void setUp() throws Exception {
		gateway.addUser("app1", "key1", "cashier", "pw1", "M0001", "示例商户", "示例收单");
		gateway.openAccount(CARD, "123456", 100000, "示例银行");
		gateway.start();
		manager.authorized = false;
		manager.updateInfo.status = ""; // the singleton keeps the firmware the last status query named
		manager.setCallback(new Recorder());
	}

	@After
	public void tearDown() throws InterruptedException {
		awaitIdle();
		// The readers stay on: under the shadows a closed socket leaves the library's read thread
		// on its pipe, and a stopped reader breaks that pipe, which the thread reports as the next
		// link lost.
		BluetoothManager.getInstance().stop();
		gateway.stop();
	}

	/** Signs in as MposActivity does: the first of sign-in success or an error. */
	private String signIn(String password) throws Exception {
		InitParam param = new InitParam();
		param.setAppId("app1");
		param.setAppKey("key1");
		param.setLklMposUserName("cashier");
		param.setLklMposPwd(password);
		manager.auth(RuntimeEnvironment.getApplication(), param);
		return await("state 12");
	}

	/** A consume with a fresh reader holding the card, whose holder enters this PIN. */
	private String consume(String pin, String amount) throws Exception {
		return onReader(new CardReader(CARD, pin), () -> manager.consume("156", amount, null, ADDRESS));
	}

	/** A trade that reads the card in this reader, on a new link: the first of success or an error. */
	private String onReader(CardReader reader, Runnable trade) throws Exception {
		awaitIdle();
		ShadowBluetoothDevice.reset();
		reader.attach(ADDRESS);
		trade.run();
		return await("consumed");
	}

	/** Lets the trade's worker thread end, and with it the Bluetooth link. */
	private void awaitIdle() throws InterruptedException {
		for (int i = 0; i < 500 && (manager.workerThread != null || manager.state != 0); i++) {
			Thread.sleep(20);
		}
	}

	/** The next callback that starts with the prefix; the ones before it are passed over. */
	private String await(String prefix) throws InterruptedException {
		for (String event; (event = events.poll(60, TimeUnit.SECONDS)) != null;) {
			if (event.startsWith(prefix) || event.startsWith("error")) {
				return event;
			}
		}
		return "nothing";
	}

	@Test
	public void signsInActivatesTheReaderAndConsumes() throws Exception {
		assertEquals("state 12", signIn("pw1"));
		assertEquals("consumed", consume("123456", "1234"));
		assertEquals("12.34", trade.stdtrnsamt);
		assertEquals(CARD, trade.stdpriacc);
		MposGateway.Trade booked = gateway.trade(trade.termSn, trade.batchno, trade.billno);
		assertNotNull(booked);
		assertEquals(1234, booked.amount);
	}

	@Test
	public void aPreAuthorizationHoldsTheAmountAndItsCompletionDebitsIt() throws Exception {
		assertEquals("state 12", signIn("pw1"));
		CardReader reader = new CardReader(CARD, "123456");
		assertEquals("consumed", onReader(reader, () -> manager.preAuth("156", "5000", null, ADDRESS)));
		assertEquals(95000, gateway.balance(CARD));
		assertEquals("consumed", onReader(reader, () -> manager.preAuthDone("156", "3000", null, trade.stdauthid, ADDRESS)));
		assertEquals(97000, gateway.balance(CARD));
		assertEquals("预授权完成 2812 示例银行 示例收单", trade.trantype + " " + trade.carddateout + " " + trade.cardbank + " " + trade.institution);
	}

	@Test
	public void aCompletionAboveTheHeldAmountIsRefused() throws Exception {
		assertEquals("state 12", signIn("pw1"));
		CardReader reader = new CardReader(CARD, "123456");
		assertEquals("consumed", onReader(reader, () -> manager.preAuth("156", "5000", null, ADDRESS)));
		assertEquals("error T00061 超出预授权金额",
				onReader(reader, () -> manager.preAuthDone("156", "5001", null, trade.stdauthid, ADDRESS)));
		assertEquals(95000, gateway.balance(CARD));
	}

	@Test
	public void serverRefusalsReachOnError() throws Exception {
		assertEquals("error 08 认证失败！", signIn("wrong"));
		assertEquals("state 12", signIn("pw1"));
		assertEquals("error T00055 密码错误", consume("654321", "1234"));
	}

	@Test
	public void aReaderErrorReachesOnError() throws Exception {
		assertEquals("state 12", signIn("pw1"));
		assertEquals("consumed", consume("123456", "100"));
		awaitIdle();
		// a reader without the terminal's keys can't encrypt the PIN
		String error = consume("123456", "100");
		assertTrue(error, error.startsWith("error 07 终端执行异常"));
	}

	@Test
	public void updatesTheReaderFirmwareAndConsumes() throws Exception {
		String version = String.format("%-16s", "CT01.00.02");
		gateway.setFirmware(version, Arrays.copyOf(version.getBytes(), 2500));
		assertEquals("state 12", signIn("pw1"));
		CardReader reader = new CardReader(CARD, "123456");
		assertEquals("consumed", onReader(reader, () -> manager.consume("156", "1234", null, ADDRESS)));
		assertEquals(version, reader.version());
	}

	@Test
	public void consumesASwipedCard() throws Exception {
		assertEquals("state 12", signIn("pw1"));
		assertEquals("consumed", onReader(new CardReader(CARD, "123456", true), () -> manager.consume("156", "1500", null, ADDRESS)));
		assertEquals(CARD, gateway.trade(trade.termSn, trade.batchno, trade.billno).card);
	}

	@Test
	public void aConnectionWithNoTradeWaitingStartsNoTrade() {
		manager.state = 0;
		manager.onStateChange(3);
		assertNull(manager.workerThread);
	}
}
