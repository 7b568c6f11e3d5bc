package cn.brisatix.upay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.brisatix.upay.setting.PosSettingFragment;
import cn.brisatix.upay.setting.PrinterSettingFragment;
import stubs.backend.UpayBackend;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Rule
	public final TestRule backend = UpayBackend.rule();

	@Test
	public void theSettingsScreenShowsTheStoreAndSwitchesItsPages() throws Exception {
		TestHost host = new TestHost();
		MainActivity main = host.cashier(TestHost.order(1500, null, true), true);
		main.findViewById(R.id.settings).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		assertEquals("Demo Store", ((TextView) settings.findViewById(R.id.tvStoreName)).getText().toString());
		assertTrue(page(settings) instanceof PosSettingFragment);

		settings.findViewById(R.id.rbPrinter).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page(settings) instanceof PrinterSettingFragment);
		settings.findViewById(R.id.rbPos).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page(settings) instanceof PosSettingFragment);
	}

	private static Object page(SettingsActivity settings) {
		return settings.getSupportFragmentManager().findFragmentById(R.id.rl_fragment_container);
	}
}
