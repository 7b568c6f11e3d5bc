/*
 * Drives the Bluetooth singleton under Robolectric's shadows. Discovery reports a stub card reader
 * that announces itself on the application context. Writes reach the shadow socket's output, and
 * an input stream that ends at once leaves the connection lost.
 */
package com.dralero.mpos.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.reader.CardReader;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
	/**
	 * JUnit makes a new instance for each test, so the list starts empty and the size assertions
	 * count only that test's devices.
	 */
	private final List<BluetoothDeviceInfo> found = new ArrayList<BluetoothDeviceInfo>();
	private final DeviceSearchListener listener = new DeviceSearchListener() {
		public void onStopSearch() {
		}

		public void onSearchDevice(BluetoothDeviceInfo device) {
			found.add(device);
		}
	};

	@Test
	public void discoveryHandsOnTheReaderInRange() {
		Application context = RuntimeEnvironment.getApplication();
		BluetoothManager.getInstance().adapter.enable();
		BluetoothManager.getInstance().discovery(context, 10, listener);
		new CardReader("6222021234567890123", "123456").announce(context, "00:11:22:33:44:66");
		// Broadcasts sent on the application context wait on the main looper, and idling it
		// delivers the reader's announcement before discovery stops.
		shadowOf(Looper.getMainLooper()).idle();
		BluetoothManager.getInstance().stopDiscovery();

		assertEquals(1, found.size());
		assertEquals("00:11:22:33:44:66", found.get(0).getAddress());
		assertEquals("L-C821-SI", found.get(0).getName());
	}

	@Test
	public void discoveryWithTheAdapterOffStartsOnceItIsOn() {
		Application context = RuntimeEnvironment.getApplication();
		BluetoothManager.getInstance().adapter.disable();
		BluetoothManager.getInstance().discovery(context, 10, listener);
		// The state broadcast is drained by its own idle before the reader announces itself. The
		// test then expects the discovery held back while the adapter was off to take the
		// announcement that follows.
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		new CardReader("6222021234567890123", "123456").announce(context, "00:11:22:33:44:66");
		shadowOf(Looper.getMainLooper()).idle();
		BluetoothManager.getInstance().stopDiscovery();
		assertEquals(1, found.size());
	}

	@Test
	public void writeGoesToTheConnectedSocket() throws Exception {
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")
				.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothManager.SPP_UUID));
		BluetoothConnection.getInstance().setSocket(socket);
		BluetoothManager.getInstance().write(new byte[] { 0x55, (byte) 0xaa });
		byte[] sent = new byte[2];
		// The shadow keeps what was written in a sink stream, and reading two bytes back shows
		// that write sent both, in order.
		assertEquals(2, shadowOf(socket).getOutputStreamSink().read(sent));
		assertArrayEquals(new byte[] { 0x55, (byte) 0xaa }, sent);
	}

	@Test
	public void aClosedStreamLosesTheConnection() {
		// An empty stream ends on its first read, which the connection and the manager each report
		// as STATE_CONNECT_LOST.
		BluetoothConnection.getInstance().openRead(new ByteArrayInputStream(new byte[0]));
		assertEquals(BluetoothManager.STATE_CONNECT_LOST, BluetoothConnection.getInstance().getState());
		BluetoothManager.getInstance().openRead(new ByteArrayInputStream(new byte[0]));
		assertEquals(BluetoothManager.STATE_CONNECT_LOST, BluetoothManager.getInstance().getState());
	}
}
