/*
 * Converts between byte arrays and uppercase hexadecimal text, using two characters per byte.
 */
package com.fenvetix.mpos.sdk.util;

public class HexUtil {
	
	private static String hexChars = "0123456789ABCDEF";

	/**
	 * A size of 0 means the whole array; any other value encodes only the first size bytes. For
	 * example, {0x1F, (byte)0xA0} gives "1" and "F", then "A" and "0", which makes "1FA0".
	 */
	public static String bytesToHex(byte[] bytes, int size) {
	    String result = "";
	    if (size==0) 
	    	size = bytes.length;
	    for (int i = 0; i < size; i++) {
	      result+= String.valueOf(hexChars.charAt((bytes[i] & 0xF0) >> 4)) + String.valueOf(hexChars.charAt(bytes[i] & 0x0F));
	    }
	    return result;
	  }

	/**
	 * The input is uppercased so that lowercase digits also match in hexChars. Each pair of
	 * characters becomes one byte, for example "1fa0" gives {0x1F, (byte)0xA0}.
	 */
	public static byte[] hexToBytes(String hex) {
	    int i = 0;
	    int j = 0;
	    String tmp = hex.toUpperCase();
	    byte[] result = new byte[tmp.length() / 2];
	    for (int c = 0; c < result.length; c++) {
	      result[c] = (byte) (hexChars.indexOf(tmp.charAt(2*c))<<4 | hexChars.indexOf(tmp.charAt(2*c+1))); 
	    }
	    return result;
	  }

	  private static String[] BINARY_NIBBLES = { "0000", "0001", "0010", "0011",
	      "0100", "0101", "0110", "0111", "1000", "1001", "1010", "1011", "1100",
	      "1101", "1110", "1111" };
}
