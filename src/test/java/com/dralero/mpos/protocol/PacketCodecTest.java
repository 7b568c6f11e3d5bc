/*
 * Checks the frame codec both ways: a request is built, parsed on the device side, and a reply is
 * parsed on the host side. A frame is 0x55 0xaa, a type, the first argument, a two-byte length
 * (low first), the command, the payload, an XOR check byte from type to payload end, then 0xcc
 * 0x33.
 */
package com.dralero.mpos.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {
	private static final byte[] CMD = { 0x01, 0x01 };
	private static final byte[] PAYLOAD = { 0x10, 0x20, 0x30 };

	/** A device answer: the host's frame with type 41 and the LRC that goes with it. */
	private static byte[] reply(byte[] payload) {
		byte[] frame = new PacketCodec().buildPacket((byte) 7, CMD, payload);
		frame[2] = 0x41;
		// The check byte folds in the type, so swapping 0x51 for 0x41 means XORing it with 0x51 ^
		// 0x41 to keep it matching.
		frame[frame.length - 3] ^= 0x51 ^ 0x41;
		return frame;
	}

	@Test
	public void framesARequestAndReadsItAndTheReplyBack() {
		byte[] frame = new PacketCodec().buildPacket((byte) 7, CMD, PAYLOAD);
		// Length 5 is the two command bytes plus the three payload bytes.
		assertArrayEquals(new byte[] { 0x55, (byte) 0xaa, 0x51, 7, 5, 0, 1, 1, 0x10, 0x20, 0x30,
				(byte) (0x51 ^ 7 ^ 5 ^ 1 ^ 1 ^ 0x10 ^ 0x20 ^ 0x30), (byte) 0xcc, 0x33 }, frame);

		PacketCodec device = new PacketCodec();
		assertEquals(0, device.parseRequest(frame, CMD, (byte) 1));
		// The device side keeps the command with the payload, while the host side below keeps only
		// the payload.
		assertArrayEquals(new byte[] { 1, 1, 0x10, 0x20, 0x30 }, device.getAnswerData());

		PacketCodec host = new PacketCodec();
		assertEquals(0, host.parseResponse(reply(PAYLOAD), CMD));
		assertArrayEquals(PAYLOAD, host.getAnswerData());
	}

	@Test
	public void aFrameShorterThanItsLengthIsIncomplete() {
		byte[] frame = reply(PAYLOAD);
		// Claiming 9 bytes of command and payload when only 5 follow makes parseResponse answer 2.
		frame[4] = 9;
		assertEquals(2, new PacketCodec().parseResponse(frame, CMD));
	}

	@Test
	public void aBadCheckByteFailsBothWays() {
		byte[] answer = reply(PAYLOAD);
		answer[answer.length - 3] ^= 1;
		PacketCodec host = new PacketCodec();
		assertEquals(1, host.parseResponse(answer, CMD));
		assertNull(host.getAnswerData());

		byte[] request = new PacketCodec().buildPacket((byte) 7, CMD, PAYLOAD);
		request[request.length - 3] ^= 1;
		PacketCodec device = new PacketCodec();
		assertEquals(1, device.parseRequest(request, CMD, (byte) 1));
		// The failed request still leaves answer data, whose third byte the test expects to be
		// 0xe2.
		assertEquals((byte) 0xe2, device.getAnswerData()[2]);
	}

	@Test
	public void anErrorFrameGivesItsCode() {
		// Type 0x45 with length 3 carries the two command bytes and one code byte, 0x03.
		byte[] error = { 0x55, (byte) 0xaa, 0x45, 7, 3, 0, 1, 1, 0x03, (byte) (0x45 ^ 7 ^ 3 ^ 1 ^ 1 ^ 3), (byte) 0xcc, 0x33 };
		PacketCodec host = new PacketCodec();
		assertEquals(1, host.parseResponse(error, CMD));
		assertArrayEquals(new byte[] { 1, 1, 3 }, host.getAnswerData());
	}

	@Test
	public void onlyAFrameOfTheSameCommandIsTaken() {
		byte[] high = { 0x01, (byte) 0x81 };
		byte[] answer = new PacketCodec().buildPacket((byte) 7, high, PAYLOAD);
		answer[2] = 0x41;
		answer[answer.length - 3] ^= 0x51 ^ 0x41;
		assertEquals(0, new PacketCodec().parseResponse(answer, high));

		PacketCodec device = new PacketCodec();
		// The request carries command 01 01 while 01 02 is expected, so the device answers 1.
		assertEquals(1, device.parseRequest(new PacketCodec().buildPacket((byte) 7, CMD, PAYLOAD), new byte[] { 1, 2 }, (byte) 1));
		assertEquals((byte) 0xe4, device.getAnswerData()[2]);
	}
}
