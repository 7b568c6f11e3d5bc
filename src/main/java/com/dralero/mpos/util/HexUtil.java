package com.dralero.mpos.util;

/**
 * The MPOS SDK's HexUtil, with the forms the card reader library calls.
 */
public class HexUtil extends com.fenvetix.mpos.sdk.util.HexUtil {

  public static String bytesToHex(byte[] bytes) {
    return bytesToHex(bytes, bytes.length);
  }

  /**
   * ASCII bytes, such as the reader's serial number and model, as text.
   */
  public static String bytesToString(byte[] bytes) {
    return new String(bytes);
  }

  /**
   * Big-endian, 4 bytes.
   */
  public static byte[] intToBytes(int value) {
    return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
  }

  public static int bytesToInt(byte[] bytes) {
    int value = 0;
    for (int i = 0; i < 4; i++) {
      value = value << 8 | (bytes[i] & 0xff);
    }
    return value;
  }
}
