/*
 * Returns a new array one longer, holding a copy of array followed by b.
 */
package com.dralero.mpos.util;

public class ArrayUtil {

  public static byte[] append(byte[] array, byte b) {
    byte[] result = new byte[array.length + 1];
    System.arraycopy(array, 0, result, 0, array.length);
    result[array.length] = b;
    return result;
  }
}
