/*
 * Defines the two-byte command codes that CommandApi sends through PosSession.sendFrame. Each code
 * is a pair of bytes grouped by its first byte, for example {3, 4} for TRANSACTION. CODE_INDEX_MAP
 * links ten of these arrays to integer indices. Because the map uses the arrays as identity keys,
 * callers must pass these exact fields rather than equal copies.
 */
package com.dralero.protocol;

import java.util.Map;

public class CommandCodes {
	public static byte[] CMD_0_1 = new byte[] { 0, 0x01 };
	public static byte[] CMD_0_2 = new byte[] { 0, 0x02 };
	
	public static byte[] CMD_1_2 = new byte[] { 1, 2 };
	public static byte[] CMD_1_3 = new byte[] { 1, 3 };
	public static byte[] CMD_1_4 = new byte[] { 1, 4 };
	public static byte[] CMD_1_5= new byte[] { 1, 5 };
	public static byte[] CMD_1_7 = new byte[] { 1, 7 };
	public static byte[] CMD_1_8 = new byte[] { 1, 8 };
	public static byte[] CMD_1_9 = new byte[] { 1, 9 };
	public static byte[] CMD_1_10 = new byte[] { 1, 10 };
	public static byte[] CMD_1_11 = new byte[] { 1, 11 };
	/**
	 * Carries the frame that CommandApi.sendCommand assembles: a flag, a four-byte command, a BCD
	 * length and the data.
	 */
	public static byte[] RAW_COMMAND = new byte[] { 1, 12 };

	public static byte[] CMD_2_12 = new byte[] { 2, 0x0c };
	public static byte[] CMD_2_11 = new byte[] { 2, 0x0b };
	public static byte[] CMD_2_1 = new byte[] { 2, 1 };
	public static byte[] CMD_2_2 = new byte[] { 2, 2 };
	public static byte[] CMD_2_3 = new byte[] { 2, 3 };
	public static byte[] CMD_2_4 = new byte[] { 2, 4 };
	public static byte[] CMD_2_5 = new byte[] { 2, 5 };
	public static final byte[] CMD_2_6 = new byte[] {2,6};

	public static byte[] CMD_3_1 = new byte[] { 3, 1 };
	public static byte[] CMD_3_2 = new byte[] { 3, 2 };
	public static byte[] CMD_3_3 = new byte[] { 3, 3 };
	public static byte[] TRANSACTION = new byte[] { 3, 4 };
	public static byte[] CMD_3_5 = new byte[] { 3, 5 };

	public static byte[] CMD_4_1 = new byte[] { 4, 1 };
	public static byte[] CMD_4_2 = new byte[] { 4, 2 };
	public static byte[] CMD_4_3 = new byte[] { 4, 3 };
	public static byte[] CMD_4_4 = new byte[] { 4, 4 };
	public static byte[] CMD_4_5 = new byte[] { 4, 5 };
	public static byte[] CMD_4_6 = new byte[] { 4, 6 };
	public static byte[] CMD_4_7 = new byte[] { 4, 7 };

	/**
	 * Sent with no payload by queryStatus, and mapped to index 1 in CODE_INDEX_MAP.
	 */
	public static byte[] CMD_STATUS = new byte[] { 1, 1 };

	public static byte[] CMD_7_1 = new byte[] { 7, 1 };

	public static byte[] CMD_5_1 = new byte[] { 5, 1 };
	public static byte[] CMD_5_2 = new byte[] { 5, 2 };
	public static byte[] CMD_5_3 = new byte[] { 5, 3 };
	public static byte[] CMD_5_4 = new byte[] { 5, 4 };
	public static byte[] CMD_5_5 = new byte[] { 5, 5 };
	public static byte[] CMD_5_6 = new byte[] { 5, 6 };
	public static byte[] CMD_5_7 = new byte[] { 5, 7 };
	public static byte[] CMD_5_8 = new byte[] { 5, 8 };
	public static byte[] CMD_5_9 = new byte[] { 5, 9 };
	public static byte[] CMD_5_10= new byte[] { 5, 10 };
	public static byte[] CMD_5_11= new byte[] { 5, 11 };
	public static byte[] CMD_5_12= new byte[] { 5, 12 };
	
	public static Map<byte[], Integer> CODE_INDEX_MAP;

	static {

		// Static fields are initialised in textual order, so every array that CodeIndexMap puts
		// already exists here. If this block ran above the array fields, the keys would all be
		// null and collapse into one entry.
		CODE_INDEX_MAP = new CodeIndexMap();
	}


}
