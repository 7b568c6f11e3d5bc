/*
 * Drives MainActivity through TestHost: UpayTask starts the cashier screen, Robolectric opens it,
 * and the host's result list records what the callback receives. One test checks that a missing
 * store or a missing start action shows a refusal dialog, finishes the screen and reports UNPAID.
 * Another checks that each checkout button starts its pay screen carrying the order's fields.
 */
package cn.brisatix.upay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.dialog.CustomDialog;
import cn.brisatix.upay.mobile.AlipayActivity;
import cn.brisatix.upay.mobile.WechatActivity;
import cn.brisatix.upay.mpos.MposActivity;
import stubs.backend.UpayBackend;

/** The cashier screen: its refusals and its chooser. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The UpayBackend rule wraps every test in this class.
	 */
	@Rule
	public final TestRule backend = UpayBackend.rule();

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own host, activity
	 * and empty result list.
	 */
	private final TestHost host = new TestHost();

	/**
	 * Reads the text of the latest dialog, then advances the main looper two seconds. The screen
	 * must be finishing by then, so a refusal shows its message and then closes on its own.
	 */
	private static void assertRefused(MainActivity main, String message) {
		TextView content = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content);
		assertEquals(message, content.getText().toString());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(main.isFinishing());
	}

	@Test
	public void theCashierRefusesAStartWithoutItsActionOrAStore() throws Exception {
		// An order with no merchant id opens the cashier but refuses it, and the callback gets
		// exactly one UNPAID result.
		MainActivity main = host.cashier(TestHost.order(1500, null, false), true);
		assertRefused(main, "验证失败，请检查app_id,app_key,store_id是否正确");
		assertEquals(1, host.results.size());
		assertEquals(UpayResult.UNPAID, host.results.get(0).getState());

		// Started by another app, without the CASHIER action, while the host waits for a checkout.
		host.task.checkout(TestHost.order(1500, null, true), host.results::add);
		TestHost.waitFor(() -> shadowOf(host.activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(host.activity).getNextStartedActivity().setAction(null);
		main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		// The main view stays INVISIBLE, so this refusal happens before the cashier content is
		// shown.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.mainView).getVisibility());
		assertRefused(main, "非法启动...");
		// Results accumulate in the same host, so the second refusal is the second entry and is
		// also UNPAID.
		assertEquals(2, host.results.size());
		assertEquals(UpayResult.UNPAID, host.results.get(1).getState());
	}

	@Test
	public void aDialogMadeWithTheContextAloneShows() {
		// A CustomDialog built from the plain host Activity alone shows.
		CustomDialog dialog = new CustomDialog(host.activity);
		dialog.show();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void theChooserStartsEachPayScreenWithTheOrder() throws Exception {
		// A reader address is stored first, so the card button goes straight to MposActivity.
		// Without one, SettingsActivityTest shows the button opening settings with request code 9.
		BlueToothManager.setMposMac(host.activity, "00:11:22:33:44:55", "LKL reader");
		OrderInfo order = TestHost.order(1500, null, true);
		MainActivity main = host.cashier(order, true);
		assertEquals(View.VISIBLE, main.findViewById(R.id.mainView).getVisibility());
		// The amount of 1500 cents appears as 15.00.
		assertEquals("15.00", ((TextView) main.findViewById(R.id.etAmount)).getText().toString());

		// Parallel arrays: for example, index 0 pairs checkoutMpos with MposActivity and request
		// code 1000.
		int[] buttons = { R.id.checkoutMpos, R.id.checkoutMobile, R.id.checkoutWeChat };
		Class<?>[] screens = { MposActivity.class, AlipayActivity.class, WechatActivity.class };
		int[] requests = { 1000, 2000, 3000 };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// getNextStartedActivityForResult removes the entry it returns, so each pass sees the
			// intent from its own click.
			IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
			assertEquals(requests[i], started.requestCode);
			assertEquals("checkout", started.intent.getStringExtra("category"));
			assertEquals(order.getOrderId(), started.intent.getStringExtra("linkOrderId"));
			// The amount travels as the long 1500 in cents, not as the formatted text shown on
			// screen.
			assertEquals(1500, started.intent.getLongExtra("amount", 0));
			assertEquals("op1", started.intent.getStringExtra("operId"));
			assertEquals("Demo Store", ((Store) started.intent.getSerializableExtra("arg_store")).getStore_name());
		}
	}
}
