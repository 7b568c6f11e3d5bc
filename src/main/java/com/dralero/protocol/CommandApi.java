/*
 * Builds the byte payloads for a payment device's commands, checks their arguments and sends each
 * payload through PosSession.sendFrame. A result of 0 counts as success. Any other result,
 * including the 2 that sendFrame keeps when no reply arrives, is turned into a PosException by
 * buildError. A bad argument throws PosException code 4 before anything is sent. Replies are read
 * from PosSession.lastResponse, which is static and so shared by every CommandApi. Queries that go
 * through ReportController with an extra wait report failure as -1 or false instead of throwing.
 */
package com.dralero.protocol;

import com.dralero.error.PosException;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.LogUtil;

import java.util.Arrays;
import java.util.Locale;

public class CommandApi {
	/**
	 * All PosSession state is static, so this field only routes calls, and every CommandApi shares
	 * one sequence counter and one reply buffer.
	 */
	private PosSession transport = null;
	public CommandApi() {
		transport = new PosSession();
	}

	/**
	 * Sends CMD_STATUS with no payload and the 5-second MIDDLE wait. On success it returns a copy
	 * of the reply, so a later frame that replaces lastResponse leaves the caller's array as it
	 * was.
	 */
	public byte[] queryStatus() throws PosException {
		if (transport.sendFrame(CommandCodes.CMD_STATUS, null, 0,
				TimeoutLevel.MIDDLE) == 0) {
			byte[] status = new byte[transport.lastResponse.length];
			System.arraycopy(transport.lastResponse, 0, status, 0, status.length);
			return status;
		} else {
			throw buildError(transport.lastResponse);
		}
	}

	/**
	 * Packs key fields into one payload and sends CMD_2_2. The payload is useTDK and the main
	 * index, then for each of TDK, MDK and PIK in turn its index, length byte, key bytes and
	 * 4-byte check value. With 16-byte keys that is 2 + 3 × 22 = 68 bytes, exactly the buffer
	 * size. A 0-length key writes nothing, so the unused tail stays zero.
	 */
	public boolean loadWorkingKeys(byte useTDK, int mainKeyIndex,
			int tdkIndex, int tdkLen, byte tdk[], byte tdkCV[],
			int mdkIndex, int mdkLen, byte mdk[], byte mdkCV[], int pikIndex,
			int pikLen, byte pik[], byte pikCV[]) throws PosException {
		byte data[] = new byte[64+4];
		int off = 0;
		data[off] = useTDK;
		off += 1;
		// The checks nest, so a bad main index is reported before any key field is looked at, and
		// nothing is sent until every index (0 to 99) and length (0 or 16) has passed.
		if (mainKeyIndex >= 0 && mainKeyIndex <= 99) {
			data[off] = (byte) mainKeyIndex;
			off += 1;
			if (tdkIndex < 0 || tdkIndex > 99) {
				throw new PosException((byte) 4,
						"非法数据：tdk索引只能在0到100");
			}
			data[off] = (byte) tdkIndex;
			off += 1;

			if (tdkLen != 0 && tdkLen != 16) {
				throw new PosException((byte) 4,
						"非法数据：tdk长度只能为0和16");
			}
			data[off] = (byte) tdkLen;
			off += 1;
			if (tdk != null) {
				if (tdk.length == 0 || tdk.length == 16) {

				} else {
					throw new PosException((byte) 4,
							"非法数据：tdk长度只能为0和16");
				}
			} else {
				// A null key becomes 16 zero bytes, so its slot in the payload is still filled.
				tdk = new byte[16];
			}
			System.arraycopy(tdk, 0, data, off, tdk.length);
			off += tdk.length;
			if (tdkCV != null) {
				if (tdkCV.length != 4) {
					throw new PosException((byte) 4,
							"非法数据：tdk校验值长度只能为4");
				}
			} else {
				// A null check value is written as four zero bytes, as for MDK and PIK.
				tdkCV = new byte[4];
			}
			System.arraycopy(tdkCV, 0, data, off, tdkCV.length);
			off += tdkCV.length;

			if (mdkIndex >= 0 && mdkIndex <= 99) {
				data[off] = (byte) mdkIndex;
				off += 1;
				if (mdkLen != 0 && mdkLen != 16) {
					throw new PosException((byte) 4,
							"非法数据：mak长度只能是0或16");
				}
				data[off] = (byte) mdkLen;
				off += 1;
				if (mdk != null) {
					if (mdk.length == 0 || mdk.length == 16) {

					} else {
						throw new PosException((byte) 4,
								"非法数据：mak长度只能是0或16");
					}
				} else {
					mdk = new byte[16];
				}
				System.arraycopy(mdk, 0, data, off, mdk.length);
				off += mdk.length;
				if (mdkCV != null) {
					if (mdkCV.length != 4) {
						throw new PosException((byte) 4,
								"非法数据：mdk校验值长度只能为4");
					}
				} else {
					mdkCV = new byte[4];
				}
				System.arraycopy(mdkCV, 0, data, off, mdkCV.length);
				off += mdkCV.length;

				if (pikIndex >= 0 && pikIndex <= 99) {
					data[off] = (byte) pikIndex;
					off += 1;
					if (pikLen != 0 && pikLen != 16) {
						throw new PosException((byte) 4,
								"非法数据：pik长度只能是0或16");
					}
					data[off] = (byte) pikLen;
					off += 1;
					if (pik != null) {
						if (pik.length == 0 || pik.length == 16) {

						} else {
							throw new PosException((byte) 4,
									"非法数据：pik长度只能是0或16");
						}
					} else {
						pik = new byte[16];
					}
					System.arraycopy(pik, 0, data, off, pik.length);
					off += pik.length;
					if (pikCV != null) {
						if (pikCV.length != 4) {
							throw new PosException((byte) 4,
									"非法数据：pik校验值长度只能为4");
						}
					} else {
						pikCV = new byte[4];
					}
					System.arraycopy(pikCV, 0, data, off, pikCV.length);
					off += pikCV.length;

					if (transport.sendFrame(CommandCodes.CMD_2_2,
							data, 12, TimeoutLevel.MIDDLE) == 0) {
						return true;
					} else {
						throw buildError(transport.lastResponse);
					}
				} else {
					throw new PosException((byte) 4,
							"非法数据：pik索引只能在0到100");
				}
			} else {
				throw new PosException((byte) 4,
						"非法数据：mdk索引只能在0到100");
			}
		} else {
			throw new PosException((byte) 4,
					"非法数据：主密钥索引只能在0到100");
		}
	}
	/**
	 * Sends TRANSACTION with the 3-second wait. Layout: [0] type, [1-8] service code, [9]
	 * transMac, [10] delayed, [11-20] hint, [21-26] amount, [27] extra length, the extra bytes,
	 * then tip, trip length, the trip bytes, and mode last. Example: 3 extra bytes and no trip
	 * info make a 34-byte payload, with extra at 28-30, tip at 31, trip length at 32 and mode at
	 * 33. The amount must be non-null and exactly 6 bytes.
	 */
	public boolean sendTransaction(byte transType,
			byte[] serviceCode, int transMac, int delayed, byte[] hint,
			byte[] amount, byte[] extraData, int tip, byte[] tripInfo,
			int mode) throws PosException {
		if (amount.length != 6) {
			throw new PosException((byte) 4, "非法数据：金额长度必须为6");
		} else {
			int extraLen = 0, tripLen = 0;
			if (extraData != null) {
				extraLen = extraData.length;
			}
			if (tripInfo != null) {
				tripLen = tripInfo.length;
			}
			// The 31 fixed bytes are the 28 before the extra data plus tip, trip length and mode.
			byte[] data = new byte[31 + extraLen + tripLen];
			data[0] = transType;
			// A null service code becomes eight 0xFF bytes, and any length other than 8 is
			// rejected.
			if (serviceCode == null) {
				serviceCode = new byte[8];
				Arrays.fill(serviceCode, (byte) 0xff);
			} else {
				if (serviceCode.length != 8) {
					throw new PosException((byte) 4,
							"非法数据：业务激活码长度必须为8");
				}
			}
			System.arraycopy(serviceCode, 0, data, 1, 8);
			data[9] = (byte) transMac;
			data[10] = (byte) delayed;
			// hint is padded with spaces to 10 bytes
			if (hint != null) {
				System.arraycopy(hint, 0, data, 11, hint.length);
				if (10 - hint.length > 0) {
					byte[] temp = new byte[10 - hint.length];
					Arrays.fill(temp, (byte) 0x20);
					System.arraycopy(temp, 0, data, 11 + hint.length,
							temp.length);
				}
			} else {
				byte[] temp = new byte[10];
				Arrays.fill(temp, (byte) 0x20);
				System.arraycopy(temp, 0, data, 11, temp.length);
			}
			System.arraycopy(amount, 0, data, 21, amount.length);
			// A tip other than 0 or 1 is sent as 0 without raising an error.
			if (tip != 0 && tip != 1) {
				tip = 0;
			}
			data[27] = (byte) extraLen;
			if (extraLen > 0) {
				System.arraycopy(extraData, 0, data, 28, extraLen);
			}
			data[28 + extraLen] = (byte) tip;
			data[28 + extraLen + 1] = (byte) tripLen;
			if (tripLen > 0) {
				System.arraycopy(tripInfo, 0, data, 28 + extraLen + 2, tripLen);
			}
			// In the same way, a mode other than 1 or 2 is sent as 1.
			if (mode != 1 && mode != 2) {
				mode = 1;
			}
			data[data.length - 1] = (byte) mode;
			if (transport.sendFrame(CommandCodes.TRANSACTION,
					data, 0, TimeoutLevel.SHORT) == 0) {
				return true;
			} else {
				throw buildError(transport.lastResponse);
			}
		}
	}

	/**
	 * Sends CMD_4_4 with an 11-byte payload: the service code, the key index, then the minimum and
	 * maximum PIN length. The minimum comes first in the payload even though the parameters list
	 * the maximum first. The minimum must be at least 4, the maximum at most 12, and the minimum
	 * not above the maximum. For example, 4 and 6 pass, but 6 and 4 fail.
	 */
	public boolean startPinEntry(byte[] serviceCode, int keyIndex, int maxPinLen, int minPinLen)
			throws PosException {
		if (maxPinLen > 12 || minPinLen < 4 || maxPinLen < minPinLen) {
			throw new PosException((byte) 4, "非法数据:pin允许的个数参数有误");
		} else{
			byte[] data = new byte[11];
			if (serviceCode == null) {
				serviceCode = new byte[8];
				Arrays.fill(serviceCode, (byte) 0xff);
			} else if (serviceCode.length == 8) {
			} else {
				throw new PosException((byte) 4,
						"非法数据：业务激活码的长度必须为8");
			}
			System.arraycopy(serviceCode, 0, data, 0, 8);
			data[8] = (byte) keyIndex;
			data[9] = (byte) minPinLen;
			data[10] = (byte) maxPinLen;
			if (transport.sendFrame(CommandCodes.CMD_4_4, data, 0,
					TimeoutLevel.SHORT) == 0) {
				return true;
			} else {
				throw buildError(transport.lastResponse);
			}
		}
	}

	/**
	 * Calls ReportController.sendReport with CMD_3_2 and extraWaitSeconds. On true it returns the
	 * reply's third byte as 0 to 255. The mask turns a 0xFF status into 255, so it cannot be
	 * mistaken for the -1 returned when the report fails.
	 */
	public int queryAppState(int extraWaitSeconds) {
		ReportController controller = new ReportController(transport);
		if (controller.sendReport(CommandCodes.CMD_3_2, extraWaitSeconds)) {
			return transport.lastResponse[2] & 0x000000ff;
		} else {
			return -1;
		}
	}
 
	/**
	 * Returns the array held in PosSession.lastResponse itself, not a copy as queryStatus makes.
	 * queryKeyInfo, queryTerminalStatus and queryBatch do the same.
	 */
	public byte[] queryDeviceInfo() throws PosException {
		if (transport.sendFrame(CommandCodes.CMD_3_5, null, 0,
				TimeoutLevel.SHORT) == 0) {
			return transport.lastResponse;
		} else {
			throw buildError(transport.lastResponse);
		}
	}

	/**
	 * Works like queryAppState, but with CMD_4_2.
	 */
	public int queryKeyState(int extraWaitSeconds) {
		ReportController controller = new ReportController(transport);
		if (controller.sendReport(CommandCodes.CMD_4_2, extraWaitSeconds)) {
			return transport.lastResponse[2] & 0x000000ff;
		} else {
			return -1;
		}
	}

	public byte[] queryKeyInfo() throws PosException {
		if (transport.sendFrame(CommandCodes.CMD_4_5, null, 0,
				TimeoutLevel.SHORT) == 0) {
			return transport.lastResponse;
		} else {
			throw buildError(transport.lastResponse);
		}
	}
	
	/**
	 * Puts the config type byte in front of the data. For example, type 3 with {0x10, 0x20} sends
	 * {3, 0x10, 0x20}, and null data sends only the type byte.
	 */
	public boolean sendConfig(int configType, byte[] data) throws PosException {
		byte[] param = null;
		if (data != null) {
			param = new byte[data.length + 1];
			System.arraycopy(data, 0, param, 1, data.length);
		} else {
			param = new byte[1];
		}
		param[0] = (byte) configType;
		if (transport.sendFrame(CommandCodes.CMD_5_1, param, 0,
				TimeoutLevel.SHORT) == 0) {
			return true;
		} else {
			throw buildError(transport.lastResponse);
		}
	}
 
	/**
	 * Uses the same layout as sendConfig, sent as CMD_5_2.
	 */
	public boolean sendConfigExtra(int configsExtra, byte[] data) throws PosException {
		byte[] param = null;
		if (data != null) {
			param = new byte[data.length + 1];
			System.arraycopy(data, 0, param, 1, data.length);
		} else {
			param = new byte[1];
		}
		param[0] = (byte) configsExtra;
		if (transport.sendFrame(CommandCodes.CMD_5_2, param, 0,
				TimeoutLevel.SHORT) == 0) {
			return true;
		} else {
			throw buildError(transport.lastResponse);
		}
	}
 

	/**
	 * Sends tlv unchanged as CMD_5_3. Only null is rejected here, not its content.
	 */
	public boolean sendTlv(byte[] tlv) throws PosException{
 
		if (tlv == null) {
			throw new PosException((byte) 4,"非法数据：tlv数据不能为空");
		} else {
			if (transport.sendFrame(CommandCodes.CMD_5_3, tlv, 0,
					TimeoutLevel.SHORT) == 0) {
				return true;
			} else {
				throw buildError(transport.lastResponse);
			}

		}

	}

	/**
	 * A third reply byte of 0 gives true, 51 gives false, and any other value throws. False
	 * therefore covers both status 51 and a failed report, and the return value alone cannot tell
	 * them apart.
	 */
	public boolean checkResult(int extraWaitSeconds) throws PosException {
		ReportController controller = new ReportController(transport);
		if (controller.sendReport(CommandCodes.CMD_5_4, extraWaitSeconds)) {
			byte result = transport.lastResponse[2];
			LogUtil.log("", "" + result);
			if (result == 0) {
				return true;
			} else if (result == 51) {
				LogUtil.log("", "AE");
				return false;
			} else {
				throw buildError(transport.lastResponse);
			}
		} else {
			return false;
		}
	}
 

 

	public byte[] queryTerminalStatus() throws PosException {

		if (transport.sendFrame(CommandCodes.CMD_5_5, null, 0,
				TimeoutLevel.SHORT) == 0) {
			return transport.lastResponse;
		} else {
			throw buildError(transport.lastResponse);
		}
	}

	/**
	 * Sends data as given. Null is passed on to sendFrame, just as the query methods pass null.
	 */
	public boolean sendData(byte[] data) throws PosException{
		if (transport.sendFrame(CommandCodes.CMD_5_6, data, 0,
				TimeoutLevel.SHORT) == 0) {
			return true;
		} else {
			throw buildError(transport.lastResponse);
		}
	}

	/**
	 * The third reply byte must be 0 to give true. Any other value throws, and a failed report
	 * gives false.
	 */
	public boolean checkFlag(int extraWaitSeconds) throws PosException{
		ReportController controller = new ReportController(transport);
		if (controller.sendReport(CommandCodes.CMD_5_7, extraWaitSeconds)) {
			if (transport.lastResponse[2] == 0) return true;
			else throw buildError(transport.lastResponse);
		} else {return false;}
	}


	public byte[] queryBatch() throws PosException {

		if (transport.sendFrame(CommandCodes.CMD_5_8, null, 0,
				TimeoutLevel.SHORT) == 0) {
			return transport.lastResponse;
		} else {
			throw buildError(transport.lastResponse);
		}
	}

	/**
	 * The cmd array must be exactly 4 bytes. The payload is the flag, cmd, a 2-byte BCD length and
	 * then the data, so 25 data bytes give a 32-byte buffer. With null data the buffer is 7 bytes
	 * and the length bytes stay 0x00 0x00.
	 */
	public byte[] sendCommand(byte flag, byte[] cmd, byte[] data)
			throws PosException {
		if (cmd.length != 4) {
			throw new PosException((byte) 4, "非法参数");
		}
		byte len[] = new byte[2];
		byte[] buf = null;
		if (data != null) {
			// data length as two BCD bytes
			byte[] lenBytes = HexUtil.hexToBytes(String.format(Locale.US, "%04d", data.length));
			// For 25 data bytes the string is "0025", and the two bytes are 0x00 0x25.
			len[0] = lenBytes[lenBytes.length - 2];
			len[1] = lenBytes[lenBytes.length - 1];
			buf = new byte[7 + data.length];
		} else {
			buf = new byte[7];
		}
		int off = 0;
		buf[off] = flag;
		off += 1;
		System.arraycopy(cmd, 0, buf, off, cmd.length);
		off += cmd.length;
		System.arraycopy(len, 0, buf, off, len.length);
		off += len.length;
		if (data != null) {
			System.arraycopy(data, 0, buf, off, data.length);
		}
		if (transport.sendFrame(CommandCodes.RAW_COMMAND, buf, 20,
				TimeoutLevel.SHORT) == 0) {
			return transport.lastResponse;
		} else {
			throw buildError(transport.lastResponse);
		}
	}

	/**
	 * Every caller passes lastResponse as data. A non-empty reply is logged, and its third byte
	 * becomes the device status in a PosException with code 2. A null or empty reply gives code
	 * 21.
	 */
	private PosException buildError(byte[] data) {
		if (transport.lastResponse != null
				&& transport.lastResponse.length > 0) {
			LogUtil.log("MPOSException",
			 ByteUtil.bytesToHex(transport.lastResponse));
			return new PosException(2,
					data[2]);
		} else {
			return new PosException((byte) 21,
					"通讯异常");
		}
	}
}
