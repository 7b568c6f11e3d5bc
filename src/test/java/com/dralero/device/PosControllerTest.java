/*
 * Tests PosController on the reader's command channel: setUp connects the Bluetooth library to a
 * CardReader at ADDRESS before each test, and two tests also replace the controller's private
 * channel field with a CommandApi whose answers they choose. Key loading is checked with key check
 * values computed here by triple DES, and the PIN block the controller reports is decrypted with
 * the same PIN key to check its clear format. PosListenerAdapter gives empty callbacks so a test
 * overrides only the one it reads.
 */
package com.dralero.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralero.error.PosException;
import com.dralero.mpos.bluetooth.BluetoothConnection;
import com.dralero.mpos.bluetooth.BluetoothManager;
import com.dralero.mpos.util.HexUtil;
import com.dralero.protocol.CommandApi;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.reader.CardReader;

@RunWith(RobolectricTestRunner.class)
public class PosControllerTest {
	static final String ADDRESS = "00:11:22:33:44:55";
	static final String CARD = "6222021234567890123";
	private CardReader reader;

	/** Connects the library to a stand-in reader, as PosTransactionManager does. */
	public static CardReader connect() throws Exception {
		// Attaches the reader before asking the library to connect, then polls up to 100 times
		// with 50 ms between, about 5 s, for STATE_CONNECTED and fails if it never arrives.
		CardReader reader = new CardReader(CARD, "123456");
		reader.attach(ADDRESS);
		BluetoothManager.getInstance().connect(ADDRESS, null);
		for (int i = 0; i < 100 && BluetoothConnection.getInstance().getState() != BluetoothManager.STATE_CONNECTED; i++) {
			Thread.sleep(50);
		}
		assertEquals(BluetoothManager.STATE_CONNECTED, BluetoothConnection.getInstance().getState());
		return reader;
	}

	@Before
	public void setUp() throws Exception {
		reader = connect();
	}

	@After
	public void tearDown() {
		// The library's link is stopped before the reader it talks to.
		BluetoothManager.getInstance().stop();
		reader.stop();
	}

	/**
	 * Turns a 16-byte double-length key into a 24-byte K1 K2 K1 key: copyOf keeps bytes 0 to 15
	 * and pads with zeros, then the first 8 bytes overwrite positions 16 to 23. ECB with no
	 * padding, so block must be a multiple of 8 bytes.
	 */
	private static byte[] des(byte[] key, byte[] block, int mode) throws Exception {
		byte[] key24 = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, key24, 16, 8);
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(key24, "DESede"));
		return cipher.doFinal(block);
	}

	private static byte[] checkValue(byte[] key) throws Exception {
		// The check value is the first 4 bytes of eight zero bytes encrypted under the key.
		return Arrays.copyOf(des(key, new byte[8], Cipher.ENCRYPT_MODE), 4);
	}

	@Test
	public void readsTheReadersVersion() throws Exception {
		DeviceVersionInfo info = new PosController(RuntimeEnvironment.getApplication(), null).getVersionInfo();
		assertEquals("SI67890123", info.getSerialNumber());
		assertEquals("1.00 Build 01", info.getHardwareVersion());
		assertTrue(info.getSoftwareVersion().startsWith("CT01.00.01"));
		assertTrue(info.getDeviceModel().contains("C821"));
	}

	@Test
	public void loadsKeysAndReadsTheEnteredPinBlockAfterItsReport() throws Exception {
		byte[] tdk = HexUtil.hexToBytes("00112233445566778899AABBCCDDEEFF");
		byte[] mak = HexUtil.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
		byte[] pik = HexUtil.hexToBytes("1F2E3D4C5B6A79880123456789ABCDEF");
		final byte[][] pinBlock = new byte[1][];
		PosController controller = new PosController(RuntimeEnvironment.getApplication(), new PosListenerAdapter() {
			@Override
			public void onInputPinCompleted(byte[] block) {
				pinBlock[0] = block;
			}
		});
		// Each key goes with the check value computed for it, and loadKeys reports success.
		assertTrue(controller.loadKeys((byte) 1, 0, 0, 16, tdk, checkValue(tdk), 0, 16, mak, checkValue(mak), 0, 16, pik, checkValue(pik)));

		// The PIN entry is reported through onInputPinCompleted, which stores the block in
		// pinBlock for the next line to decrypt.
		controller.handlePinEntry(null, 60, 6, 6);

		// ISO 9564 format 0: 06123456FFFFFFFF xor 0000 and the 12 digits before the check digit
		byte[] clear = des(pik, pinBlock[0], Cipher.DECRYPT_MODE);
		// Worked through: the PAN field is 0000 followed by 123456789012, so 34^12=26, 56^34=62,
		// FF^56=A9, FF^78=87, FF^90=6F and FF^12=ED, with the first two bytes 06 12 unchanged.
		assertEquals("06122662A9876FED", HexUtil.bytesToHex(clear));
	}

	@Test
	public void aWrongCheckValueComesBackAsPosException() throws Exception {
		byte[] key = HexUtil.hexToBytes("00112233445566778899AABBCCDDEEFF");
		try {
			// The TDK's check value is four zero bytes instead of its computed one, while MAK and
			// PIK carry correct values; the mismatch comes back as a PosException with the message
			// checked below.
			new PosController(RuntimeEnvironment.getApplication(), null).loadKeys((byte) 1, 0, 0, 16, key, new byte[4], 0, 16, key,
					checkValue(key), 0, 16, key, checkValue(key));
			fail();
		} catch (PosException e) {
			assertEquals("CHECKVALUE错误", e.getMessage());
		}
	}

	/** A controller whose device answers as the given channel does. */
	private static PosController controller(PosListener listener, CommandApi channel) throws Exception {
		// The listener goes to the constructor; reflection then swaps the private channel, so
		// device commands go to the given CommandApi.
		PosController controller = new PosController(RuntimeEnvironment.getApplication(), listener);
		java.lang.reflect.Field field = PosController.class.getDeclaredField("channel");
		field.setAccessible(true);
		field.set(controller, channel);
		return controller;
	}

	@Test
	public void readsTheHolderNameAfterItsLengthWhenTheNameOffsetIsFF() throws Exception {
		final String[] name = new String[1];
		controller(new PosListenerAdapter() {
			@Override
			public void onSwipeCompletedWithAll(String no, String exp, String track, String code, byte[] holder, byte[] cv, byte[] ksn) {
				name[0] = new String(holder);
			}
		}, new CommandApi() {
			@Override
			public boolean sendTransaction(byte t, byte[] s, int m, int d, byte[] h, byte[] a, byte[] e, int tip, byte[] trip, int mode) {
				return true;
			}

			@Override
			public int queryAppState(int asyn) {
				return 0;
			}

			@Override
			public byte[] queryDeviceInfo() {
				// number, expiry, no track, 10 bytes, service code, name offset FF, length 2, "AB", KSN
				return HexUtil.hexToBytes("62220212345678902812FFFFFFFFFFFF006222021234567890123F0201FF024142FFFF000000000001");
			}
		}).handleCardSwipe((byte) 0, null, 0, 0, null, null, null, 0, null, 0);
		// With the name offset FF the name is read after its length byte 02, giving the two bytes
		// 41 42.
		assertEquals("AB", name[0]);
	}

	@Test
	public void anUpdateStepWithoutAnswerOrWithAnotherStageEndsTheUpdate() throws Exception {
		final byte[][] answer = { null };
		PosController controller = controller(new PosListenerAdapter(), new CommandApi() {
			@Override
			public byte[] sendCommand(byte flag, byte[] cmd, byte[] data) {
				// Returns whatever answer[0] holds at the time, so the test can change the answer
				// between steps.
				return answer[0];
			}
		});
		// A null answer fails the update step.
		controller.runUpdateStep(new byte[10]);
		assertTrue(controller.updateFailed);

		// The flag is cleared by hand so the second case is checked on its own.
		controller.updateFailed = false;
		answer[0] = new byte[] { 3, '0', '0', 0, 0, 0, 0 }; // stage 3 where 1 is due
		controller.runUpdateStep(new byte[10]);
		assertTrue(controller.updateFailed);
	}

	/**
	 * Empty implementations of every PosListener callback, so a test overrides only the one it
	 * needs.
	 */
	static class PosListenerAdapter implements PosListener {
		public void onCardSwipeDetected(int resultCode) {
		}

		public void onPinEnterDetected(int resultCode) {
		}

		public void onTimeout(int type) {
		}

		public void onSwipeCompletedWithAll(String cardNo, String cardExpiredDate, String secondByte, String serviceCode,
				byte[] cardHolderName, byte[] checkValue, byte[] KSN) {
		}

		public void onInputPinCompleted(byte[] pinBlock) {
		}

		public void onPbocDetected(int resultCode) {
		}

		public void onStartPbocReslut(byte[] result, String chipInStatus, byte[] KSN) {
		}

		public void onSecondPbocReslut(byte[] result) {
		}

		public void onUpdateResult(int progress, boolean hasProgress) {
		}
	}
}
