package example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralero.mpos.bluetooth.BluetoothManager;
import com.fenvetix.signature.SignatureActivityLan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import cn.brisatix.upay.BlueToothManager;
import cn.brisatix.upay.MainActivity;
import cn.brisatix.upay.R;
import cn.brisatix.upay.SettingsActivity;
import cn.brisatix.upay.TestHost;
import cn.brisatix.upay.UpayResult;
import cn.brisatix.upay.dialog.PwdDialog;
import cn.brisatix.upay.mobile.AlipayActivity;
import cn.brisatix.upay.mobile.WechatActivity;
import cn.brisatix.upay.mpos.MposActivity;
import stubs.backend.UpayBackend;
import stubs.gateway.MposGateway;
import stubs.reader.CardReader;
import zxing4wosai.CaptureActivity;

/**
 * Starts the example host under Robolectric on the stand-ins of stubs/ and goes through the SDK's screens
 * as a cashier would, printing what each screen shows and the result the host receives. Not one of the
 * tests (surefire's default names leave it out); see README.md, "Starting it":
 * mvn -B -q test -Dtest=ExampleRun -Djob=card-checkout -Damount=1500 -Dorder=... -Dstore=store001 -Dcode=...
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	static final String READER = "00:11:22:33:44:55", CARD = "6222021234567890123", PIN = "123456";
	static final String PHONE = "00:11:22:33:44:77", PRINTER = "00:11:22:33:44:88";

	@Rule
	public final TestRule backend = UpayBackend.rule();

	private final MposGateway gateway = new MposGateway();
	private final CardReader reader = new CardReader(CARD, PIN, Boolean.getBoolean("swipe"));
	private final String job = System.getProperty("job", "card-checkout");
	private final String method = System.getProperty("method", job.startsWith("wechat") ? "UPAY_WEIXIN" : "UPAY_ALIPAY");
	private final String code = System.getProperty("code", method.equals("UPAY_WEIXIN") ? "131234567890123456" : "281234567890123456");
	private final boolean card = job.startsWith("card") || job.equals("balance") || job.equals("firmware");
	private final String password = System.getProperty("password", "123456");
	private HostActivity host;
	private MainActivity main;

	@Test
	public void run() throws Exception {
		System.out.println("job " + job + (Boolean.getBoolean("swipe") ? ", the reader holds a magnetic-stripe card" : ""));
		if (card) {
			cardSetUp();
		}
		switch (job) {
		case "card-checkout": card(); break;
		case "firmware": firmware(); break;
		case "card-revoke": revoke(card(), "UPAY_FENVETIX"); break;
		case "balance": balance(); break;
		case "alipay-checkout": case "wechat-checkout": scan(); break;
		case "alipay-revoke": case "wechat-revoke": revoke(scan(), method); break;
		case "qr-order": query(qrOrder()); break;
		case "query": query(noUi()); break;
		case "no-ui": noUi(); break;
		case "settings": settings(); break;
		default: System.out.println("jobs: card-checkout card-revoke balance alipay-checkout alipay-revoke "
				+ "wechat-checkout wechat-revoke qr-order query no-ui settings firmware");
		}
	}

	@After
	public void tearDown() {
		if (card) {
			BluetoothManager.getInstance().stop();
			gateway.stop();
		}
	}

	/** The host's order from the run's arguments; call is checkout, revoke or query. */
	private static Intent order(String call) {
		return new Intent(RuntimeEnvironment.getApplication(), HostActivity.class).putExtra("call", call)
				.putExtra("store", System.getProperty("store", "store001")).putExtra("app", System.getProperty("app", "app001"))
				.putExtra("key", System.getProperty("key", "key001secret"))
				.putExtra("order", System.getProperty("order", "m-" + System.currentTimeMillis()))
				.putExtra("operator", "op1").putExtra("subject", "tea")
				.putExtra("amount", Long.getLong("amount", 1500));
	}

	private void start(Intent order) {
		host = Robolectric.buildActivity(HostActivity.class, order).setup().get();
		if (host.getResult() == null) {
			show("host", host);
		}
	}

	/** Starts the host and opens the cashier screen that its call starts; null when it ended at once. */
	private MainActivity cashier(Intent order) throws InterruptedException {
		start(order);
		waitFor(() -> host.getResult() != null || shadowOf(host).peekNextStartedActivity() != null);
		if (host.getResult() != null) {
			return null;
		}
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		show("cashier", main);
		return host.getResult() != null ? null : main; // refused: the cashier has handed the host its error
	}

	/** The screen that from started for a result. */
	private static <T extends Activity> T next(Activity from, Class<? extends T> type) throws InterruptedException {
		waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).clearNextStartedActivities(); // the list is the app's, not the screen's
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		show(type.getSimpleName(), screen);
		return screen;
	}

	/** Hands the result of the finished screen back to the one that started it, as Android does. */
	private static void back(Activity to, Activity finished) {
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a button of the screen, or of the dialog on it. */
	private static void tap(Activity screen, int id, String what) {
		System.out.println("> " + what);
		View button = screen.findViewById(id);
		(button != null ? button : ShadowDialog.getLatestDialog().findViewById(id)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the host's result and prints it. */
	private UpayResult result() throws InterruptedException {
		waitFor(() -> host.getResult() != null);
		show("host", host);
		return host.getResult();
	}

	/** A card checkout: the cashier chooses the card, the reader reads it, the buyer signs. */
	private UpayResult card() throws Exception {
		insertCard();
		if (cashier(order("checkout")) == null) {
			return result();
		}
		signAndTicket(cardScreen());
		return result();
	}

	/** The cashier chooses the card; no reader is paired yet, so the settings open first. */
	private MposActivity cardScreen() throws InterruptedException {
		tap(main, R.id.checkoutMpos, "bank card");
		SettingsActivity settings = next(main, SettingsActivity.class);
		pairReader(settings);
		tap(settings, R.id.btnBack, "back");
		back(main, settings);
		return next(main, MposActivity.class);
	}

	/** A card checkout while the gateway has a new firmware: the reader takes it before the card is read. */
	private void firmware() throws Exception {
		String version = String.format("%-16s", "CT01.00.02");
		gateway.setFirmware(version, Arrays.copyOf(version.getBytes(), 2500));
		System.out.println("reader on " + reader.version().trim() + ", the gateway has firmware " + version.trim() + " (2500 bytes)");
		insertCard();
		if (cashier(order("checkout")) == null) {
			result();
			return;
		}
		MposActivity mpos = cardScreen();
		waitFor(() -> reader.version().equals(version));
		show("MposActivity", mpos);
		System.out.println("reader on " + reader.version().trim());
		signAndTicket(mpos);
		result();
	}

	/** The gateway knows the merchant and the card's account. */
	private void cardSetUp() throws Exception {
		gateway.addUser("lklapp001", "lklkey001", "mpos001", "mpospass001", "M0001", "Demo Store", "Demo Acquirer");
		gateway.openAccount(CARD, PIN, 100000, "Demo Bank");
		gateway.start();
	}

	/** The cashier opens the settings from the cashier screen. */
	private SettingsActivity openSettings() {
		tap(main, R.id.settings, "settings");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		show("SettingsActivity", settings);
		return settings;
	}

	/** The reader page searches; the reader in range and a phone answer, and the cashier picks the reader. */
	private void pairReader(SettingsActivity settings) throws InterruptedException {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the page searches a second after it opens
		reader.announce(settings, READER);
		CardReader.inRange(settings, PHONE, "Phone");
		pick(settings, READER);
	}

	/** The cashier picks the device in the page's list, and accepts the pairing as the system's Bluetooth asks. */
	private static void pick(SettingsActivity settings, String address) throws InterruptedException {
		show("SettingsActivity", settings);
		ListView list = settings.findViewById(R.id.lvDevices);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		int at = 0;
		while (!list.getAdapter().getItem(at).equals(device)) {
			at++;
		}
		System.out.println("> pick " + device.getName());
		list.performItemClick(null, at, at);
		Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		bonded.add(device);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
		waitFor(() -> ((TextView) settings.findViewById(R.id.tvChosen)).getText().toString().equals(device.getName()));
		show("SettingsActivity", settings);
	}

	/** Pairs the reader and then the printer in the cashier's settings. */
	private void settings() throws Exception {
		if (cashier(order("checkout")) == null) {
			return;
		}
		SettingsActivity settings = openSettings();
		pairReader(settings);
		tap(settings, R.id.rbPrinter, "printer page");
		tap(settings, R.id.tbPrinter, "printer on");
		CardReader.inRange(settings, PRINTER, "Printer-58");
		pick(settings, PRINTER);
		Context app = RuntimeEnvironment.getApplication();
		System.out.println("stored reader " + BlueToothManager.getMposName(app) + " " + BlueToothManager.getMposMac(app)
				+ ", printer " + BlueToothManager.getPrinterName(app) + " " + BlueToothManager.getPrinterMac(app));
	}

	/** A new link (the shadows hand out one socket until reset) to the reader holding the card. */
	private void insertCard() throws Exception {
		ShadowBluetoothDevice.reset();
		reader.attach(READER);
	}

	private void signAndTicket(MposActivity mpos) throws InterruptedException {
		waitFor(() -> shadowOf(mpos).peekNextStartedActivityForResult() != null || mpos.isFinishing());
		show("MposActivity", mpos);
		if (!mpos.isFinishing()) {
			SignatureActivityLan signature = next(mpos, SignatureActivityLan.class);
			TestHost.sign(signature);
			tap(signature, R.id.confirm, "the buyer signs");
			waitFor(signature::isFinishing);
			back(mpos, signature);
			show("ticket", mpos);
			tap(mpos, R.id.dialog_btn_no_print, "close the ticket without printing");
		}
		back(main, mpos);
	}

	private void balance() throws Exception {
		insertCard();
		if (cashier(order("checkout")) != null) {
			SettingsActivity settings = openSettings();
			pairReader(settings);
			tap(settings, R.id.btnBack, "back");
			tap(main, R.id.queryAmount, "balance query");
			Activity mpos = Robolectric.buildActivity(MposActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			waitFor(() -> ((TextView) mpos.findViewById(R.id.tvErrorCode)).getText().toString().startsWith("卡号"));
			show("MposActivity", mpos);
		}
	}

	/** An Alipay or WeChat checkout: the cashier chooses it and scans the buyer's code. */
	private UpayResult scan() throws Exception {
		if (cashier(order("checkout")) == null) {
			return result();
		}
		boolean alipay = method.equals("UPAY_ALIPAY");
		tap(main, alipay ? R.id.checkoutMobile : R.id.checkoutWeChat, alipay ? "Alipay" : "WeChat");
		Activity pay = next(main, alipay ? AlipayActivity.class : WechatActivity.class);
		CaptureActivity capture = next(pay, CaptureActivity.class);
		System.out.println("> the camera sees the buyer's code " + code);
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		shadowOf(camera).invokePreviewCallback(TestHost.frame(code, camera.getParameters().getPreviewSize()));
		back(pay, capture);
		endPay(pay);
		return result();
	}

	/** Waits for the pay screen's outcome, shows it and closes it. */
	private void endPay(Activity pay) throws InterruptedException {
		waitFor(() -> shadowOf(pay).getResultCode() != 0 || pay.isFinishing());
		show(pay.getClass().getSimpleName(), pay);
		if (!pay.isFinishing()) {
			tap(pay, R.id.btnError, "close");
		}
		back(main, pay);
	}

	/** Revokes a paid order: the manager's password, then the card read and signed, or the refund. */
	private void revoke(UpayResult paid, String payMethod) throws Exception {
		if (paid.getState() != UpayResult.PAID) {
			return;
		}
		Intent order = order("revoke").putExtra("method", payMethod).putExtra("transaction", paid.getOrderId())
				.putExtra("voucher", paid.getVoucherNo()).putExtra("batch", paid.getBatchNo());
		boolean card = payMethod.equals("UPAY_FENVETIX");
		if (card) {
			insertCard();
		}
		if (cashier(order) == null) {
			result();
			return;
		}
		Activity pay = next(main, card ? MposActivity.class : payMethod.equals("UPAY_ALIPAY") ? AlipayActivity.class : WechatActivity.class);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof PwdDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etPwd)).setText(password);
		System.out.println("> the manager's password " + password);
		dialog.findViewById(R.id.dialog_btn_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		if (dialog.isShowing()) {
			show(pay.getClass().getSimpleName(), pay);
			dialog.findViewById(R.id.dialog_btn_left).performClick();
			System.out.println("> cancel");
			shadowOf(Looper.getMainLooper()).idle();
			back(main, pay);
		} else if (card) {
			signAndTicket((MposActivity) pay);
		} else {
			endPay(pay);
		}
		result();
	}

	/** A QR code order: the SDK gets a code for the order for the buyer to scan; a query then finds it paid. */
	private UpayResult qrOrder() throws Exception {
		cashier(order("checkout").putExtra("method", method).putExtra("qrcode", true));
		return result();
	}

	private UpayResult noUi() throws Exception {
		start(order("checkout").putExtra("method", method).putExtra("code", code).putExtra("noUi", true));
		UpayResult first = result();
		if (first.getState() != UpayResult.UNPAID) {
			return first;
		}
		System.out.println("> the buyer confirms the payment on the phone");
		waitFor(() -> host.getResult() != first); // the SDK queries the order every 5 s
		return result();
	}

	private void query(UpayResult paid) throws Exception {
		start(order("query").putExtra("transaction", paid.getOrderId()));
		result();
	}

	/** Prints the visible texts of the screen and of the dialog it shows. */
	private static void show(String title, Activity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<>();
		texts(screen.getWindow().getDecorView(), texts);
		System.out.println("[" + title + "] " + String.join(" | ", texts));
		Dialog dialog = ShadowDialog.getLatestDialog();
		Context owner = dialog == null ? null : dialog.getContext();
		while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		if (owner == screen && dialog.isShowing()) {
			texts.clear();
			texts(dialog.getWindow().getDecorView(), texts);
			System.out.println("  [dialog] " + String.join(" | ", texts));
		}
	}

	private static void texts(View view, List<String> texts) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		} else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString().replace('\n', ' '));
		}
	}

	/** Runs the main looper until done holds; network answers and order queries come on other threads. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		if (!done.getAsBoolean()) {
			throw new IllegalStateException("the screens stopped here");
		}
	}
}
