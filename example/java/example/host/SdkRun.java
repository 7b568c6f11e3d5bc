package example.host;

import static example.host.ExampleRun.CARD;
import static example.host.ExampleRun.PIN;
import static example.host.ExampleRun.READER;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralero.mpos.bluetooth.BluetoothDeviceInfo;
import com.dralero.mpos.bluetooth.BluetoothManager;
import com.fenvetix.mpos.sdk.transaction.InitParam;
import com.fenvetix.mpos.sdk.transaction.Trade;
import com.fenvetix.mpos.sdk.transaction.TransactionCallback;
import com.fenvetix.mpos.sdk.transaction.TransactionManager;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import stubs.gateway.MposGateway;
import stubs.reader.CardReader;

/**
 * The MPOS SDK's calls that the card screens don't make, made as a caller's own code makes them, on the
 * stand-in reader and gateway: signs in (auth), runs one job and prints each callback (`[sdk] ...`) and
 * each call (`> ...`). Not one of the tests (surefire's default names leave it out); see README.md,
 * "Starting it": mvn -B -q test -Dtest=SdkRun -Djob=preauth 2>/dev/null
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRun {
	private final MposGateway gateway = new MposGateway();
	private final CardReader reader = new CardReader(CARD, PIN);
	private final TransactionManager manager = TransactionManager.getInstance();
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final Runnable consume = () -> manager.consume("156", "1234", null, READER);
	private Trade trade;

	/** Prints each callback, and answers the reader's activation as MposActivity does. */
	class Printer extends TransactionCallback {
		@Override
		public void stateChange(int state) {
			note("stateChange " + state);
			if (state == 7) {
				manager.terminalActivateRequest("Demo Store", "Shop 1", "13800000000", null);
			}
		}

		@Override
		public void onActiveResult(Map<String, String> content) {
			note("onActiveResult " + content);
			manager.terminalActivateConfirm();
		}

		@Override
		public void onConsumeSuccess(Trade transData) {
			trade = transData;
			note("onConsumeSuccess " + transData.trantype + " " + transData.stdtrnsamt + " card " + transData.stdpriacc + " exp "
					+ transData.carddateout + " bank " + transData.cardbank + " acquirer " + transData.institution + " batch "
					+ transData.batchno + " bill " + transData.billno + " auth " + transData.stdauthid + " ref " + transData.syspreferno);
		}

		@Override
		public void onDeviceDiscovered(BluetoothDeviceInfo device) {
			note("onDeviceDiscovered " + device.getName() + " " + device.getAddress());
		}

		@Override
		public void onError(String errorCode, String errorMsg) {
			note("onError " + errorCode + " " + errorMsg);
		}
	}

	@Test
	public void run() throws Exception {
		String job = System.getProperty("job", "preauth");
		System.out.println("job " + job);
		gateway.addUser("lklapp001", "lklkey001", "mpos001", "mpospass001", "M0001", "Demo Store", "Demo Acquirer");
		gateway.openAccount(CARD, PIN, 100000, "Demo Bank");
		gateway.start();
		manager.setCallback(new Printer());
		signIn();
		switch (job) {
		case "preauth": preAuth(); break;
		case "print": print(); break;
		case "discover": discover(); break;
		case "deactivate": deactivate(); break;
		case "release": release(); break;
		default: System.out.println("jobs: preauth print discover deactivate release");
		}
	}

	@After
	public void tearDown() {
		BluetoothManager.getInstance().stop();
		gateway.stop();
	}

	private void signIn() throws Exception {
		InitParam param = new InitParam();
		param.setAppId("lklapp001");
		param.setAppKey("lklkey001");
		param.setLklMposUserName("mpos001");
		param.setLklMposPwd("mpospass001");
		System.out.println("> auth");
		manager.auth(RuntimeEnvironment.getApplication(), param);
		await("stateChange 12");
	}

	/** Hold 50.00 and complete 30.00 of it; hold 20.00 and cancel that; cancel the completion. */
	private void preAuth() throws Exception {
		step("preAuth 50.00", "onConsumeSuccess", () -> manager.preAuth("156", "5000", null, READER));
		step("preAuthDone 30.00 with code " + trade.stdauthid, "onConsumeSuccess",
				() -> manager.preAuthDone("156", "3000", null, trade.stdauthid, READER));
		String completion = trade.billno;
		step("preAuth 20.00", "onConsumeSuccess", () -> manager.preAuth("156", "2000", null, READER));
		step("preAuthCancle 20.00 with code " + trade.stdauthid, "onConsumeSuccess",
				() -> manager.preAuthCancle("156", "2000", null, READER, trade.stdauthid));
		step("preAuthDoneCancel of bill " + completion, "onConsumeSuccess",
				() -> manager.preAuthDoneCancel("156", null, READER, completion));
	}

	private void print() throws Exception {
		step("consume 12.34", "onConsumeSuccess", consume);
		step("print the last trade's receipt", "stateChange 16", () -> manager.print(READER, null));
		System.out.println("[reader printed]\n" + reader.printed());
	}

	private void discover() throws Exception {
		System.out.println("> btDiscover 10 s; the reader in range answers");
		manager.btDiscover(10);
		reader.announce(RuntimeEnvironment.getApplication(), READER);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("> stopDiscover");
		manager.stopDiscover();
	}

	private void deactivate() throws Exception {
		step("consume 12.34 (the first trade activates the reader)", "onConsumeSuccess", consume);
		step("deviceDeactive", "stateChange 13", () -> manager.deviceDeactive("Demo Store", "Shop 1", "13800000000", READER));
		step("consume 12.34 with that reader", "onConsumeSuccess", consume);
	}

	private void release() throws Exception {
		System.out.println("> release");
		manager.release();
		try {
			step("consume 12.34", "onConsumeSuccess", consume);
		} catch (Exception e) {
			System.out.println("  thrown: " + e.getMessage());
		}
		System.out.println("> setCallback");
		manager.setCallback(new Printer());
		step("consume 12.34", "onConsumeSuccess", consume);
		signIn();
		step("consume 12.34", "onConsumeSuccess", consume);
	}

	/**
	 * Makes the call with the card in the reader, on a new link (the shadows hand out one socket until
	 * reset), once the last call's worker has ended (the SDK passes over a call while one runs); then
	 * waits for until, or an error, and prints the gateway's balance of the card.
	 */
	private void step(String call, String until, Runnable calling) throws Exception {
		for (int i = 0; i < 500 && (ReflectionHelpers.getField(manager, "workerThread") != null
				|| ReflectionHelpers.<Integer>getField(manager, "state") != 0); i++) {
			Thread.sleep(20);
		}
		System.out.println("> " + call);
		ShadowBluetoothDevice.reset();
		reader.attach(READER);
		calling.run();
		await(until);
		System.out.println(String.format("  [gateway] balance %.2f", gateway.balance(CARD) / 100.0));
	}

	private void note(String event) {
		System.out.println("[sdk] " + event);
		events.add(event);
	}

	/** Waits for the callback that starts with until, or an error. */
	private void await(String until) throws InterruptedException {
		for (String event; (event = events.poll(60, TimeUnit.SECONDS)) != null;) {
			if (event.startsWith(until) || event.startsWith("onError")) {
				return;
			}
		}
		System.out.println("  (no " + until + " in 60 s)");
	}
}
