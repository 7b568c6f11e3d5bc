package com.dralero.mpos.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.reader.CardReader;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

	@Test
	public void discoveryHandsOnTheReaderInRange() {
		Application context = RuntimeEnvironment.getApplication();
		BluetoothAdapter.getDefaultAdapter().enable();
		final List<BluetoothDeviceInfo> found = new ArrayList<BluetoothDeviceInfo>();
		BluetoothManager.getInstance().discovery(context, 10, new DeviceSearchListener() {
			public void onStopSearch() {
			}

			public void onSearchDevice(BluetoothDeviceInfo device) {
				found.add(device);
			}
		});
		new CardReader("6222021234567890123", "123456").announce(context, "00:11:22:33:44:66");
		shadowOf(Looper.getMainLooper()).idle();
		BluetoothManager.getInstance().stopDiscovery();

		assertEquals(1, found.size());
		assertEquals("00:11:22:33:44:66", found.get(0).getAddress());
		assertEquals("L-C821-SI", found.get(0).getName());
	}
}
