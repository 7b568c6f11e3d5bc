/*
 * Builds and checks the reader's frames. A frame is 0x55 0xAA, a type byte, a packet id, a
 * two-byte little-endian length counting the command and data, two command bytes, the data, an XOR
 * checksum over everything from the type byte onward, and then 0xCC 0x33. buildPacket makes type
 * 0x51 requests, parseResponse checks type 0x41 or 0x45 replies, and parseRequest checks incoming
 * 0x51 requests. The parse methods return 0, 1 or 2 and leave any payload or error bytes in
 * answerData for getAnswerData.
 */
package com.dralero.mpos.protocol;

import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.LogUtil;

public class PacketCodec {

  private byte[] answerData;// 解析后的数据

  /**
   * 构建请求报文
   * 
   * @param packetId 包id
   * @param command 指令码
   * @param requestData 请求数据
   * @return 请求报文
   */
  public byte[] buildPacket(byte packetId, byte[] command, byte[] requestData) {
    // Eleven bytes of framing surround the data; e.g. packet id 01, command 10 20 and no data give
    // 55 AA 51 01 02 00 10 20 62 CC 33, where 62 is 51^01^02^00^10^20.
    int len = 11;
    int tlvLen = 0;
    LogUtil.debug("handleprotocol", packetId + "包长度");
    // Null and empty data both give the 11-byte frame with a length field of 2.
    if (requestData != null && requestData.length > 0) {
      tlvLen = requestData.length;
    }
    byte[] packet = new byte[len + tlvLen];
    packet[0] = (byte) 0x55;
    packet[1] = (byte) 0xAA;
    packet[2] = (byte) 0x51;
    packet[3] = packetId;
    // The 16-bit field holds the data length plus 2 for the command; higher bits are dropped, so
    // it is exact only up to 65533 data bytes.
    packet[4] = (byte) ((tlvLen + 2) & 0xff);// 包长度
    packet[5] = (byte) (((tlvLen + 2) >> 8) & 0xff);// 包长度
    packet[6] = command[0];// 交易指令
    packet[7] = command[1];// 交易指令
    byte lrc = (byte) (packet[2] ^ packet[3] ^ packet[4] ^ packet[5] ^ packet[6] ^ packet[7]);
    if (tlvLen > 0) {
      for (int i = 0; i < requestData.length; i++) {
        packet[i + 8] = requestData[i];
        lrc ^= requestData[i];
      }
    }
    packet[len + tlvLen - 3] = lrc;
    packet[len + tlvLen - 2] = (byte) 0xcc;
    packet[len + tlvLen - 1] = (byte) 0x33;
    LogUtil.debug("handleProtocol", "请求报文:" + HexUtil.bytesToHex(packet));
    return packet;
  }


  /**
   * 解析应答报文
   * 
   * @param response 应答数据
   * @param command 请求指令码
   * @return 错误码 0 成功 2 数据不完整 否则失败
   */
  public int parseResponse(byte[] response, byte[] command) {
    int dateLen = 1;
    int offset = 0;
    answerData = null;
    LogUtil.debug("handleProtocol", "解析报文:" + HexUtil.bytesToHex(response));
    // A lone 0x55 may be the start of a header split across reads, so it is reported as incomplete
    // (2) rather than invalid.
    if (response.length == 1 && response[0] == (byte) 0x55) {// 特殊处理
      return 2;// 报文长度 需要的话可重新获取数据
    }
    // Scans for a header whose command matches the request or is 00 00; a header with another
    // command is passed over, and reaching the last byte without a match returns 1.
    for (int i = 0; i < response.length; i++) {
      if (i + 1 >= response.length) {
        return 1;// 无效包
      }
      if (((byte) 0x55 == response[i]) && (0xAA == (response[i + 1] & 0xff))) {
        if (i + 5 >= response.length) {
          return 1;// 无效包
        }
        dateLen = (response[i + 5] << 8 & 0xff00) | (response[i + 4] & 0xff);
        LogUtil.debug("handleProtocol", "报文长度" + dateLen);
        // A frame takes dateLen + 9 bytes; e.g. dateLen 2 at offset 0 needs 11 bytes, with the LRC
        // at 8 and 0xCC 0x33 at 9 and 10, so a 10-byte response returns 2.
        if (i + dateLen + 9 > response.length) {
          return 2;// 数据不完整
        }
        offset = i;
        if (response[offset + 6] == command[0] && response[offset + 7] == command[1]
            || ((response[offset + 6] & 0xff) == 0x00 && (response[offset + 7] & 0xff) == 0x00)) {
          break;
        }
      }
    }
    LogUtil.debug("handleprotocol", "起始符的位置" + offset + "," + dateLen + "包长度" + response.length);
    byte lrc =
        (byte) (response[offset + 2] ^ response[offset + 3] ^ response[offset + 4]
            ^ response[offset + 5] ^ response[offset + 6] ^ response[offset + 7]);
    LogUtil.debug("handleprotocol", response[offset + 2] + "," + response[offset + 3] + ","
        + response[offset + 4] + "," + response[offset + 5] + "," + response[offset + 6] + ","
        + response[offset + 7]);
    if ((byte) 0x41 == response[offset + 2]) {// 正确应答
      LogUtil.debug("handleprotocol", "包类型0x41");
      if (204 == (response[offset + 10 + dateLen - 3] & 0xff)
          && 51 == response[offset + 10 + dateLen - 2]) {
        // answerData gets the data that follows the two command bytes; when the frame carries only
        // a command, it stays null and 0 is still returned.
        if (dateLen > 2) {
          LogUtil.debug("handleprotocol", "有应答参数");
          answerData = new byte[dateLen - 2];
          for (int i = 0; i < dateLen - 2; i++) {
            answerData[i] = response[offset + 8 + i];
            lrc ^= response[offset + 8 + i];
          }
        }
        if (lrc != response[offset + 7 + dateLen - 1]) {
          LogUtil.debug("handleprotocol", lrc + "校验和不对" + response[offset + 7 + dateLen - 1]);
          answerData = null;
          return 1;
        }
        LogUtil.debug("handleprotocol", "正确应答");
        return 0;// 正确应答
      } else {
        LogUtil
            .debug("handleprotocol", (response[offset + 10 + dateLen - 3] & 0xff) + ","
                + (offset + 10 + dateLen - 3) + "终止符不对" + (offset + 10 + dateLen - 2) + ","
                + response[offset + 10 + dateLen - 2]);
        return 1;// 终止符不对
      }
    } else if ((byte) 0x45 == response[offset + 2]) {
      // Error replies have a fixed shape, with the command at 6 and 7, one error byte at 8, the
      // LRC at 9 and 0xCC 0x33 at 10 and 11; the length field is not used.
      LogUtil.debug("handleprotocol", "包类型0x45");
      if (offset + 11 < response.length && 204 == (response[offset + 10] & 0xff)
          && 51 == response[offset + 11]) {
        lrc ^= response[offset + 8];
        if (lrc != response[offset + 9]) {
          LogUtil.debug("handleprotocol", "校验码不对");
          answerData = null;
          return 1;
        } else {
          // Returns 1 like any other failure, but a non-null answerData holding the command and
          // error byte is what separates a well-formed error reply from a bad frame.
          answerData = new byte[3];
          answerData[0] = response[offset + 6];
          answerData[1] = response[offset + 7];
          answerData[2] = response[offset + 8];// 错误码
          LogUtil.debug("handleprotocol", "错误应答");
          return 1;
        }
      } else {
        LogUtil.debug("handleprotocol", "终止符不对");
        return 1;// 终止符不对
      }
    } else {
      LogUtil.debug("handleprotocol", "未知错误");
      return 1;// 未知错误
    }
  }

  /**
   * 解析请求报文
   * 
   * @param response 请求数据
   * @param command 请求指令码
   * @param requestId 包序号
   * @return 错误码 0 成功 2 数据不完整 否则失败
   */
  public int parseRequest(byte[] response, byte[] command, byte requestId) {
    int dateLen = 0;
    int offset = 0;
    LogUtil.debug("handleProtocol", "解析请求报文:" + HexUtil.bytesToHex(response));
    if (response.length == 1 && response[0] == (byte) 0x55) {// 特殊处理
      return 2;// 報文长度 需要的话可重新获取数据
    }
    for (int i = 0; i < response.length; i++) {
      if (i + 1 >= response.length) {
        return 1;// 无效包
      }
      if (((byte) 0x55 == response[i]) && (0xAA == (response[i + 1] & 0xff))) {
        if (i + 5 >= response.length) {
          return 1;// 无效包
        }
        dateLen = (response[i + 5] << 8 & 0xff00) | (response[i + 4] & 0xff);
        if (i + dateLen + 9 > response.length) {
          return 2;// 数据不完整
        }
        offset = i;
        break;
      }
    }
    // Checks run in the order type, packet id, command, checksum, and the first failure stores its
    // code (0xE1, 0xE3, 0xE4 or 0xE2) in answerData[2], leaving the first two bytes 0.
    if ((byte) 0x51 != response[offset + 2]) {
      LogUtil.debug("handleprotocol", "包类型不正确");
      answerData = new byte[3];
      answerData[2] = (byte) 0xe1;
      return 1;
    }
    // A packet id lower than requestId is refused; an equal or higher id passes.
    if ((response[offset + 3] & 0xff) < requestId) {
      LogUtil.debug("handleprotocol", "包序号重复");
      answerData = new byte[3];
      answerData[2] = (byte) 0xe3;
      return 1;
    }
    if (command[0] != response[offset + 6] || command[1] != response[offset + 7]) {
      LogUtil.debug("handleprotocol", "指令不可识别");
      answerData = new byte[3];
      answerData[2] = (byte) 0xe4;
      return 1;
    }
    byte lrc =
        (byte) (response[offset + 2] ^ response[offset + 3] ^ response[offset + 4]
            ^ response[offset + 5] ^ response[offset + 6] ^ response[offset + 7]);
    if (204 == ((response[offset + 7 + dateLen] & 0xff))
        && 51 == (response[offset + 8 + dateLen])) {// 终止符

      for (int i = 0; i < dateLen - 2; i++) {
        lrc ^= response[offset + 8 + i];
      }
      if (lrc != response[offset + 7 + dateLen - 1]) {
        LogUtil
            .debug("handleprotocol", (lrc & 0xff) + "," + dateLen + "校验和不对说明数据有错"
                + (response[offset + 7 + dateLen - 1] & 0xff));
        answerData = new byte[3];
        answerData[2] = (byte) 0xe2;
        return 1;
      } else {
        if (dateLen > 2) {
          // Unlike parseResponse, answerData here keeps the two command bytes in front of the
          // data; e.g. dateLen 5 gives 5 bytes, the command followed by 3 data bytes.
          answerData = new byte[dateLen];
          for (int i = 0; i < dateLen; i++) {
            answerData[i] = response[offset + 6 + i];
          }
          return 0;// 正确应答
        } else {
          return 0;
        }
      }
    } else {

      LogUtil.debug("handleprotocol", "终止符不正确");
      return 1;// 终止符不对
    }
  }

  /**
   * 返回应答数据
   * 
   * @return 应答数据
   */
  public byte[] getAnswerData() {
    return answerData;
  }


}
