package com.dralero.print;

/**
 * ESC/POS command bytes of the receipt printer. The ALIGN_ commands share one length.
 */
public class EscPosCommands {
	/** FS &: Chinese character mode, so GBK text prints */
	public static final byte[] TEXT_PREFIX = { 0x1c, 0x26 };

	public static final byte[] ALIGN_LEFT = { 0x1b, 0x61, 0x00 };
	public static final byte[] ALIGN_CENTER = { 0x1b, 0x61, 0x01 };
	public static final byte[] ALIGN_RIGHT = { 0x1b, 0x61, 0x02 };

	/** ESC M: character font A (12 x 24) is the fixed-width one, font B (9 x 17) the normal one */
	public static final byte[] STYLE_NORMAL = { 0x1b, 0x4d, 0x01 };
	public static final byte[] STYLE_FIXED_WIDTH = { 0x1b, 0x4d, 0x00 };

	/** GS !: character size */
	public static final byte[] SIZE_NORMAL = { 0x1d, 0x21, 0x00 };
	public static final byte[] SIZE_HEIGHT_DOUBLE = { 0x1d, 0x21, 0x01 };
	public static final byte[] SIZE_WIDTH_DOUBLE = { 0x1d, 0x21, 0x10 };
	public static final byte[] SIZE_HEIGHT_WIDTH_DOUBLE = { 0x1d, 0x21, 0x11 };

	/** ESC E and ESC G: emphasized and double-strike, on and off */
	public static final byte[] EMPHASIS_STYLE_FIRST = { 0x1b, 0x45, 0x01 };
	public static final byte[] EMPHASIS_STYLE_SECOND = { 0x1b, 0x47, 0x01 };
	public static final byte[] PLAIN_STYLE_FIRST = { 0x1b, 0x45, 0x00 };
	public static final byte[] PLAIN_STYLE_SECOND = { 0x1b, 0x47, 0x00 };

	/**
	 * ESC 3 n: line spacing of n dots.
	 */
	public static byte[] lineSpacing(int dots) {
		return new byte[] { 0x1b, 0x33, (byte) dots };
	}
}
