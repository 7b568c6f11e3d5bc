/*
 * Maps ten command codes from CommandCodes to fixed integer indices. Array keys hash by identity,
 * so a lookup finds an entry only when given the very CommandCodes array that was put.
 */
package com.dralero.protocol;

import java.util.HashMap;

class CodeIndexMap extends HashMap<byte[], Integer> {
	CodeIndexMap() {
		put(CommandCodes.CMD_STATUS, 1);
		put(CommandCodes.CMD_1_4, 4);
		put(CommandCodes.CMD_1_5, 5);
		put(CommandCodes.CMD_0_1, 7);
		put(CommandCodes.CMD_3_1, 21);
		put(CommandCodes.CMD_3_2, 22);
		put(CommandCodes.CMD_3_3, 23);
		put(CommandCodes.CMD_4_1, 31);
		put(CommandCodes.CMD_4_2, 32);
		put(CommandCodes.CMD_4_3, 33);

	}

}
