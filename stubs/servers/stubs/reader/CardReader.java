/*
 * Stand-in for the Bluetooth card reader with its receipt printer, the device com.dralero talks to
 * (a real one can't be had). It holds one IC card, whose number and PIN it is given, and answers on
 * the socket that Robolectric's Bluetooth shadows hand to the library: frames as PacketCodec builds
 * and checks them (55 AA type seq len cmd payload LRC CC 33; host requests and reports are type 51,
 * replies 41, errors 45 with one code byte), and it keeps the raw ESC/POS receipts it is sent as text.
 * Keys arrive in clear, each with the first 4 bytes of its 3DES encryption of zeros as check value;
 * the card's own key, for its cryptograms, is made from its number.
 * A magnetic-stripe card instead (stripe true): after 03 04 it reports a swipe (03 02, status 00), and
 * 03 05 answers the card data as PosController reads it: the number's first 8 BCD bytes, the expiry
 * (2812, F-padded to 8 bytes), the length of the track, track 2 (number D 2812 201, F-padded BCD) under
 * the TDK (3DES, zero-padded to 8-byte blocks), the number in 10 F-padded BCD bytes, service code
 * 0201, name offset 0, name length 0, then the KSN.
 * Firmware: 01 0C steps (flag, 4-byte offset, 2-byte length, data). Flag 1 starts an image, 2 adds a
 * chunk at the offset where the image ends (another offset is refused with error "01"), 3 ends it;
 * each answer is the flag (the host's next stage), "00" and the image's length. From the end on,
 * the status (01 01) shows the image's first 16 bytes as software version.
 */
package stubs.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.dralero.mpos.bluetooth.BluetoothManager;
import com.dralero.mpos.protocol.PacketCodec;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.TlvUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CardReader {
	private final String cardNumber;
	private final String pin;
	private final boolean stripe;
	private volatile String version = "CT01.00.01      ";
	private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	private volatile BlockingQueue<byte[]> outgoing; // the latest link's
	private final ByteArrayOutputStream receipt = new ByteArrayOutputStream();
	private byte[] buffer = new byte[0];
	private final byte[] cardKey;
	private final List<Thread> threads = new ArrayList<Thread>();
	private byte[] pik, tdk;
	private byte[] tlv = new byte[0];
	private byte[] amount = new byte[6];
	private int lastSeq, counter;
	private boolean secondPass;
	private volatile boolean running = true;

	public CardReader(String cardNumber, String pin) {
		this(cardNumber, pin, false);
	}

	public CardReader(String cardNumber, String pin, boolean stripe) {
		this.cardNumber = cardNumber;
		this.pin = pin;
		this.stripe = stripe;
		this.cardKey = HexUtil.hexToBytes((cardNumber + "00000000000000000000000000000000").substring(0, 32));
	}

	/** Listens on the socket the library opens for the device with this address. */
	public void attach(String address) throws IOException {
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothManager.SPP_UUID));
		final InputStream in = shadowOf(socket).getOutputStreamSink();
		final OutputStream out = shadowOf(socket).getInputStreamFeeder();
		// a new link gets its own queue: the last link's writer stays, idle, so its pipe isn't broken
		final BlockingQueue<byte[]> queue = outgoing = new LinkedBlockingQueue<byte[]>();
		start(new Runnable() {
			public void run() {
				byte[] chunk = new byte[1024];
				while (running) {
					try {
						int n = in.read(chunk);
						if (n > 0) {
							received(Arrays.copyOf(chunk, n));
						}
					} catch (IOException e) {
						// the host's writing thread ended: the pipe takes the next writer
						pause();
					}
				}
			}
		});
		// one long-lived writer: a pipe fails its reader once the thread that wrote to it ends
		start(new Runnable() {
			public void run() {
				while (running) {
					try {
						out.write(queue.take());
						out.flush();
					} catch (InterruptedException e) {
						return;
					} catch (IOException e) {
						pause();
					}
				}
			}
		});
	}

	/**
	 * Answers a discovery as a reader in range does: the ACTION_FOUND broadcast, with its Bluetooth name,
	 * which begins with "L" as the settings' reader page asks; its status frame names the model C821.
	 */
	public void announce(Context context, String address) {
		inRange(context, address, "L-C821-SI");
	}

	/** A device with this address and name in range answers a discovery: the ACTION_FOUND broadcast. */
	public static BluetoothDevice inRange(Context context, String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		return device;
	}

	public String version() {
		return version;
	}

	public void stop() {
		running = false;
		for (Thread thread : threads) {
			thread.interrupt();
		}
	}

	/** What it was asked to print, commands left out and GBK decoded. */
	public synchronized String printed() {
		byte[] data = receipt.toByteArray();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0x1b && i + 1 < data.length && data[i + 1] == 0x2a) {
				// ESC * m nL nH and nL + 256 nH columns of bitmap
				i += 4 + (data[i + 3] & 0xff) + 256 * (data[i + 4] & 0xff);
			} else if (data[i] == 0x1b || data[i] == 0x1d) {
				i += 2;
			} else if (data[i] == 0x1c) {
				i += 1;
			} else {
				text.write(data[i]);
			}
		}
		return new String(text.toByteArray(), Charset.forName("GBK"));
	}

	private synchronized void received(byte[] data) {
		buffer = concat(buffer, data);
		while (buffer.length > 0) {
			if (buffer[0] == 0x55 && (buffer.length < 2 || buffer[1] == (byte) 0xaa)
					&& (buffer.length < 3 || buffer[2] == 0x51)) {
				if (buffer.length < 6) {
					return;
				}
				int total = ((buffer[5] & 0xff) << 8 | (buffer[4] & 0xff)) + 9;
				if (buffer.length < total) {
					return;
				}
				if (buffer[total - 2] == (byte) 0xcc && buffer[total - 1] == 0x33) {
					frame(Arrays.copyOf(buffer, total));
					buffer = Arrays.copyOfRange(buffer, total, buffer.length);
					continue;
				}
			}
			// not a frame: receipt data
			receipt.write(buffer[0]);
			buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
		}
	}

	private void frame(byte[] frame) {
		byte[] cmd = { frame[6], frame[7] };
		PacketCodec codec = new PacketCodec();
		if (codec.parseRequest(frame, cmd, (byte) (lastSeq + 1)) != 0) {
			if (codec.getAnswerData() != null) {
				send(0x45, frame[3], new byte[2], new byte[] { codec.getAnswerData()[2] });
			}
			return;
		}
		lastSeq = frame[3] & 0xff;
		byte[] payload = Arrays.copyOfRange(frame, 8, frame.length - 3);
		try {
			byte[] answer = answer(cmd[0] << 8 | cmd[1], payload);
			if (answer == null) {
				send(0x45, frame[3], cmd, new byte[] { 0x0a }); // 未知指令
				return;
			}
			send(0x41, frame[3], cmd, answer);
			if (cmd[0] == 3 && cmd[1] == 4) {
				report(3, 2, stripe ? 0x00 : 0x05); // a card swiped, or an IC card in the slot
			} else if (cmd[0] == 4 && cmd[1] == 4) {
				report(4, 2, 0x00); // the PIN was entered
			} else if (cmd[0] == 5 && cmd[1] == 3) {
				report(5, secondPass ? 7 : 4, 0x00);
			}
		} catch (DeviceError e) {
			send(0x45, frame[3], cmd, new byte[] { e.code });
		}
	}

	private byte[] answer(int cmd, byte[] payload) throws DeviceError {
		switch (cmd) {
		case 0x0101:
			return status();
		case 0x010c:
			return update(payload);
		case 0x0202:
			if (payload.length != 68) {
				throw new DeviceError(0x05); // 可变数据域长度错误
			}
			tdk = checkedKey(payload, 4);
			checkedKey(payload, 26);
			pik = checkedKey(payload, 48);
			return new byte[0];
		case 0x0304:
			amount = Arrays.copyOfRange(payload, 21, 27);
			secondPass = false;
			return new byte[0];
		case 0x0305:
			return stripe ? swipe() : null;
		case 0x0501:
		case 0x0502:
			return new byte[0];
		case 0x0503:
			if (!secondPass) {
				Map<String, String> terminal = TlvUtil.parseBytes(payload);
				if (terminal.containsKey("9F02")) {
					amount = HexUtil.hexToBytes(terminal.get("9F02"));
				}
			} else {
				Map<String, String> host = TlvUtil.parseBytes(payload);
				byte[] arpc = HexUtil.hexToBytes(host.containsKey("91") ? host.get("91") : "");
				Map<String, String> result = new LinkedHashMap<String, String>();
				result.put("9F26", HexUtil.bytesToHex(encrypt(cardKey, Arrays.copyOf(arpc, 8))));
				result.put("95", "0000000000");
				result.put("9B", "E800");
				tlv = TlvUtil.build(result);
			}
			return new byte[0];
		case 0x0505:
			secondPass = true;
			return concat(new byte[] { 0x00 }, concat(ksn(), firstPassData()));
		case 0x0508:
			return tlv;
		case 0x0404:
			return new byte[0];
		case 0x0405:
			return pinBlock();
		}
		return null;
	}

	private byte[] status() {
		byte[] status = new byte[70];
		byte[] sn = ("SI" + cardNumber.substring(cardNumber.length() - 8)).getBytes();
		System.arraycopy(sn, 0, status, 0, sn.length);
		status[33] = 0x10; // hardware 1.00 Build 01
		status[34] = 0x01;
		System.arraycopy(version.getBytes(), 0, status, 35, 16);
		status[59] = 0x00;
		status[60] = 0x01;
		status[61] = 0x01;
		System.arraycopy("C821-SI ".getBytes(), 0, status, 62, 8);
		return status;
	}

	private byte[] checkedKey(byte[] payload, int off) throws DeviceError {
		byte[] key = Arrays.copyOfRange(payload, off, off + 16);
		byte[] checkValue = Arrays.copyOfRange(payload, off + 16, off + 20);
		if (!Arrays.equals(checkValue, Arrays.copyOf(encrypt(key, new byte[8]), 4))) {
			throw new DeviceError(0x03); // CHECKVALUE错误
		}
		return key;
	}

	/** The card's first-pass data: card number, expiry, ARQC over amount and counter, and so on. */
	private byte[] firstPassData() throws DeviceError {
		counter++;
		byte[] atc = { (byte) (counter >> 8), (byte) counter };
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("5A", cardNumber.length() % 2 == 0 ? cardNumber : cardNumber + "F");
		data.put("5F24", "281231");
		data.put("9F02", HexUtil.bytesToHex(amount));
		data.put("9F06", "A000000333010101");
		data.put("95", "0000000000");
		data.put("9F36", HexUtil.bytesToHex(atc));
		data.put("9F26", HexUtil.bytesToHex(encrypt(cardKey, concat(amount, atc))));
		data.put("DF75", "03");
		return TlvUtil.build(data);
	}

	/** The swiped card's data, 03 05: card data as PosController reads it, then the KSN. */
	private byte[] swipe() throws DeviceError {
		byte[] number = HexUtil.hexToBytes((cardNumber + "FFFF").substring(0, 20));
		byte[] track = encrypt(tdk, HexUtil.hexToBytes((cardNumber + "D2812201F").substring(0, (cardNumber.length() + 9) / 2 * 2)));
		byte[] data = concat(Arrays.copyOf(number, 8), HexUtil.hexToBytes("2812FFFFFFFFFFFF"));
		data = concat(concat(data, new byte[] { (byte) track.length }), concat(track, number));
		return concat(concat(data, new byte[] { 0x02, 0x01, 0x00, 0x00 }), ksn());
	}

	/** A firmware step: start an image, add a chunk at its end, or end it and take its version. */
	private byte[] update(byte[] payload) {
		byte flag = payload[0];
		boolean ok = flag != 2 || HexUtil.bytesToInt(Arrays.copyOfRange(payload, 1, 5)) == firmware.size();
		if (flag == 1) {
			firmware.reset();
		} else if (flag == 2 && ok) {
			firmware.write(payload, 7, payload.length - 7);
		} else if (flag == 3) {
			version = new String(Arrays.copyOf(firmware.toByteArray(), 16));
		}
		return concat(new byte[] { flag, '0', ok ? (byte) '0' : (byte) '1' }, HexUtil.intToBytes(firmware.size()));
	}

	/** ISO 9564 format 0 under the PIK. */
	private byte[] pinBlock() throws DeviceError {
		String pinField = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
		String digits = cardNumber.substring(0, cardNumber.length() - 1);
		byte[] block = HexUtil.hexToBytes(pinField);
		byte[] panField = HexUtil.hexToBytes("0000" + digits.substring(digits.length() - 12));
		for (int i = 0; i < 8; i++) {
			block[i] ^= panField[i];
		}
		return encrypt(pik, block);
	}

	private byte[] ksn() {
		byte[] ksn = HexUtil.hexToBytes("FFFF0000000" + String.format("%05d", counter));
		return Arrays.copyOf(ksn, 8);
	}

	private static byte[] encrypt(byte[] key, byte[] block) throws DeviceError {
		if (key == null) {
			throw new DeviceError(0x02); // 工作密钥不存在
		}
		try {
			Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"));
			return des.doFinal(Arrays.copyOf(block, (block.length + 7) / 8 * 8));
		} catch (Exception e) {
			throw new DeviceError(0x07); // 执行异常
		}
	}

	private void report(int cmd0, int cmd1, int status) {
		send(0x51, (byte) (lastSeq % 255 + 1), new byte[] { (byte) cmd0, (byte) cmd1 }, new byte[] { (byte) status });
	}

	/** A frame by PacketCodec's rules; the type byte is set after, and the LRC follows it. */
	private void send(int type, byte seq, byte[] cmd, byte[] payload) {
		byte[] frame = new PacketCodec().buildPacket(seq, cmd, payload);
		frame[2] = (byte) type;
		frame[frame.length - 3] ^= 0x51 ^ type;
		outgoing.add(frame);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	private void start(Runnable work) {
		Thread thread = new Thread(work, "CardReader");
		thread.setDaemon(true);
		thread.start();
		threads.add(thread);
	}

	private static void pause() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static class DeviceError extends Exception {
		final byte code;

		DeviceError(int code) {
			this.code = (byte) code;
		}
	}
}
