/*
 * HexUtil plus toHexString, another name for bytesToHex.
 */
package com.dralero.mpos.util;

public class ByteUtil extends HexUtil {

  public static String toHexString(byte[] bytes) {
    return bytesToHex(bytes);
  }
}
