/*
 * Covers SettingsActivity as opened from the cashier. It checks switching between the reader page
 * and the printer page, and pairing a printer or a reader through a simulated Bluetooth search, a
 * pick from the list and a bond. It checks that a card checkout with no stored reader sends the
 * user to pair one and then continues to MposActivity. It also checks that a pairing completing
 * after the settings screen is destroyed leaves the reader address unset. Pairing results are read
 * back through BlueToothManager on the cashier activity.
 */
package cn.brisatix.upay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import cn.brisatix.upay.mpos.MposActivity;

import cn.brisatix.upay.setting.PosSettingFragment;
import cn.brisatix.upay.setting.PrinterSettingFragment;
import stubs.backend.UpayBackend;
import stubs.reader.CardReader;

/** Pairing the card reader and the printer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * The UpayBackend rule wraps every test in this class.
	 */
	@Rule
	public final TestRule backend = UpayBackend.rule();

	@Test
	public void theSettingsScreenShowsTheStoreAndSwitchesItsPages() throws Exception {
		// Each test here builds its own host inside the method, with no shared field.
		TestHost host = new TestHost();
		MainActivity main = host.cashier(TestHost.order(1500, null, true), true);
		main.findViewById(R.id.settings).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		assertEquals("Demo Store", ((TextView) settings.findViewById(R.id.tvStoreName)).getText().toString());
		// The reader page is the one shown first.
		assertTrue(page(settings) instanceof PosSettingFragment);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the reader search starts a second after the page opens

		settings.findViewById(R.id.rbPrinter).performClick();
		// Idling the main looper lets the fragment swap commit before the page is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page(settings) instanceof PrinterSettingFragment);
		View printers = settings.findViewById(R.id.llBlueTooth);
		// The printer device list stays hidden until the tbPrinter toggle is clicked.
		assertEquals(View.GONE, printers.getVisibility());
		settings.findViewById(R.id.tbPrinter).performClick();
		assertEquals(View.VISIBLE, printers.getVisibility());
		pair(settings, "00:11:22:33:44:88", "Printer-58");
		// waitFor keeps idling because the bond is noticed by a poll, so the address is saved some
		// time after pairing.
		TestHost.waitFor(() -> "00:11:22:33:44:88".equals(BlueToothManager.getPrinterMac(main)));
		assertEquals("Printer-58", BlueToothManager.getPrinterName(main));
		// Switching back restores the reader page after a printer was paired.
		settings.findViewById(R.id.rbPos).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page(settings) instanceof PosSettingFragment);
	}

	@Test
	public void aCardCheckoutWithoutAReaderPairsOneFirst() throws Exception {
		TestHost host = new TestHost();
		MainActivity main = host.cashier(TestHost.order(1500, null, true), true);
		main.findViewById(R.id.checkoutMpos).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// With no reader stored, the card button opens SettingsActivity for a result with request
		// code 9 instead of MposActivity.
		assertEquals(9, started.requestCode);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		// The reader search starts about a second after the page opens, so two seconds of looper
		// time lets it begin.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		pair(settings, "00:11:22:33:44:55", "LKL-M35");
		TestHost.waitFor(() -> "00:11:22:33:44:55".equals(BlueToothManager.getMposMac(main)));
		// Besides saving the address, the page shows the paired reader's name in tvChosen.
		assertEquals("LKL-M35", ((TextView) settings.findViewById(R.id.tvChosen)).getText().toString());

		settings.finish();
		// Returning the settings result makes the cashier continue to MposActivity with request
		// code 1000, the same code a direct card checkout uses.
		TestHost.returnResult(main, settings);
		started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MposActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1000, started.requestCode);
	}

	@Test
	public void leavingTheSettingsWhileTheReaderPairsDropsTheResult() throws Exception {
		TestHost host = new TestHost();
		MainActivity main = host.cashier(TestHost.order(1500, null, true), true);
		main.findViewById(R.id.settings).performClick();
		ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The device is picked but not yet bonded when the screen is paused, stopped and
		// destroyed.
		BluetoothDevice device = pick(screen.get(), "00:11:22:33:44:55", "LKL-M35");
		screen.pause().stop().destroy();
		// The bond appears only after the page is gone.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		Thread.sleep(500); // the pairing's poll sees the bond and hands its result to the left page
		shadowOf(Looper.getMainLooper()).idle();
		// The result is dropped, so no reader address is saved and the getter returns an empty
		// string.
		assertEquals("", BlueToothManager.getMposMac(main));
	}

	/** A device in range is picked, and accepts the pairing. */
	private static void pair(SettingsActivity settings, String address, String name) {
		// setBondedDevices replaces the bonded set with just this device, which completes the
		// pairing that pick started.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pick(settings, address, name)));
	}

	/** A device in range answers the search as the only one listed, and is picked. */
	private static BluetoothDevice pick(SettingsActivity settings, String address, String name) {
		// CardReader.inRange makes the device answer the search, and idling delivers that answer
		// to the list.
		BluetoothDevice device = CardReader.inRange(settings, address, name);
		shadowOf(Looper.getMainLooper()).idle();
		ListView devices = (ListView) settings.findViewById(R.id.lvDevices);
		// Exactly one device must be listed, so the click at position 0 always picks it.
		assertEquals(1, devices.getAdapter().getCount());
		devices.performItemClick(null, 0, 0);
		return device;
	}

	private static Object page(SettingsActivity settings) {
		// The page shown is whatever fragment currently sits in rl_fragment_container.
		return settings.getSupportFragmentManager().findFragmentById(R.id.rl_fragment_container);
	}
}
