/*
 * Prints a chip-card sale through ReceiptPrinter to a connected stub reader and checks the text
 * the reader received. A helper fills the receipt fields and shared card state, prints with an
 * optional signature bitmap, and returns what was printed once the finish callback has fired.
 */
package com.dralero.print;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dralero.device.PosControllerTest;
import com.dralero.mpos.bluetooth.BluetoothManager;
import com.fenvetix.mpos.sdk.util.AppState;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.reader.CardReader;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterTest {

	@Test
	public void printsAChipCardSaleForTheMerchant() throws Exception {
		String text = print(null);
		assertTrue(text, text.startsWith("\nPOS签购单\n商户名(MERCHANT NAME):\n示例商户\n"));
		assertTrue(text, text.contains("卡号(CARD NO):\n622202******0123 /C\n交易类型(TRANS TYPE):\n消费(SALE)\n"));
		assertTrue(text, text.contains("授权码(AUTH NO):123456\n交易金额(AMOUNT):\nRMB 12.00\n"));
		assertTrue(text, text.contains("AID:A000000333010101\n"));
		assertTrue(text, text.contains("00000001  商户存根(MERCHANT COPY)\n"));
	}

	@Test
	public void theTextAfterASignatureNarrowerThanTheScaledWidthStillPrints() throws Exception {
		// A 16 by 8 signature checks that the lines printed after it still reach the reader.
		String text = print(Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888));
		assertTrue(text, text.contains("持卡人签名(CARDHOLDER SIGNATURE)\n\n本人确认以上交易\n"));
	}

	private static String print(Bitmap sign) throws Exception {
		CardReader reader = PosControllerTest.connect();
		AppState.cardState.posEntryMode = "051";
		AppState.aid = "A000000333010101";
		// A LinkedHashMap keeps the fields in the order they are put, each keyed by a byte code.
		Map<Byte, String> receipt = new LinkedHashMap<Byte, String>();
		receipt.put((byte) 0x01, "示例商户");
		receipt.put((byte) 0x0b, "622202******0123");
		receipt.put((byte) 0x0e, "消费(SALE)");
		receipt.put((byte) 0x10, "123456");
		receipt.put((byte) 0x13, "12.00");
		receipt.put((byte) 0x14, "00000001");
		// A one-element array lets the anonymous callback set a flag that the method reads
		// afterward.
		final boolean[] finished = new boolean[1];
		try {
			new ReceiptPrinter(new PrintCallback() {
				public void onPrintFinished() {
					finished[0] = true;
				}
			}, RuntimeEnvironment.getApplication()).print(receipt, sign, 0x16);
		} finally {
			// Stopping in finally shuts the manager and the reader down even when print throws.
			BluetoothManager.getInstance().stop();
			reader.stop();
		}

		assertTrue(finished[0]);
		return reader.printed();
	}
}
