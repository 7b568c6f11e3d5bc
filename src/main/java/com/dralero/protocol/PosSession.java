package com.dralero.protocol;

import com.dralero.mpos.bluetooth.BluetoothConnection;
import com.dralero.mpos.bluetooth.BluetoothManager;
import com.dralero.mpos.protocol.PacketCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * All state is static and shared, and so is the lock: sendFrame and receive lock the class, so
 * the sessions that each CommandApi makes wait for one another.
 */
public class PosSession {
	private static int timeout = 1000;
	public static int sequence = 0;
	public static boolean active = false;
	public static byte[] lastResponse;
	public static PacketCodec codec = new PacketCodec();
	public static int retryCount = 0;
	private static byte[] lastRequest;
	public static List<byte[]> responseQueue = new ArrayList<byte[]>();
	static boolean timedOut = false;
	static Timer timer;
	private static byte[] receivedData = null;

	public static boolean busy = false;

	/**
	 * off is not read. The whole data array is encoded.
	 */
	public static synchronized int sendFrame(byte command[], byte data[], int off,
			TimeoutLevel timeoutLevel) {
		lastRequest = command;
		// Sequence runs 1 to 255, then wraps to 1.
		sequence++;
		if (sequence > 255) {
			sequence = 1;
		}
		lastResponse = null;
		// a reply that came after an earlier frame's wait is not this frame's
		responseQueue.clear();
		byte[] buf = codec.buildPacket((byte) sequence, command, data);
		BluetoothConnection.getInstance().write(buf);

		int result = 2;
		// ONE 1 s, SHORT 3 s, LONG 10 s, and anything else, including MIDDLE, 5 s.
		if (timeoutLevel.equals(TimeoutLevel.SHORT)) {
			timeout = 3000;
		} else if (timeoutLevel.equals(TimeoutLevel.ONE)) {
			timeout = 1000;
		} else if (timeoutLevel.equals(TimeoutLevel.LONG)) {
			timeout = 10000;
		} else {
			timeout = 5000;
		}
		// Without a reply, result stays 2.
		byte[] retData = receive(timeout);
		if (retData != null) {
			result = codec.parseResponse(retData, command);
			retData = null;
		}

		lastResponse = codec.getAnswerData();
		if (1 == result) {
			if (lastResponse != null && lastResponse.length > 0
					&& lastResponse[0] == 0 && lastResponse[1] == 0) {
				// status 0xE3 skips one sequence number
				switch (lastResponse[2]) {
				case (byte) 0xe3:
					sequence++;
					break;
				}
			}
		}

		return result;

	}

	/**
	 * Polls every 50 ms and takes the oldest queued reply. Returns null on timeout, on an
	 * interrupt (whose status it keeps) or once the connection state is no longer STATE_CONNECTED.
	 */
	public static synchronized byte[] receive(long timeout) {
		startTimer(timeout);
		timedOut = false;
		receivedData = null;
		while (timedOut == false
				&& (BluetoothConnection.getInstance().getState() == BluetoothManager.STATE_CONNECTED)) {

			if (responseQueue.size() > 0) {
				receivedData = responseQueue.get(0);
				responseQueue.remove(0);
				break;
			} else {
				try {
					Thread.sleep(50l);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		// Stops the pending task once the wait has ended.
		timer.cancel();
		return receivedData;

	}

	public static void startTimer(long timeout) {
		timer = new Timer();
		timer.schedule(new TimeoutTask(), timeout);
	}
}
