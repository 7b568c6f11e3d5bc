package com.dralero.mpos.util;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BER-TLV as EMV uses it, one level deep: tags and values are uppercase hex strings, e.g. "5A" to
 * "6222021234567890123F".
 */
public class TlvUtil {

  public static Map<String, String> parseHex(String tlv) {
    return parseBytes(HexUtil.hexToBytes(tlv));
  }

  public static Map<String, String> parseBytes(byte[] tlv) {
    Map<String, String> map = new LinkedHashMap<String, String>();
    int i = 0;
    while (i < tlv.length) {
      int start = i;
      // a tag whose low five bits are all set goes on while bit 8 of the next byte is set
      if ((tlv[i++] & 0x1f) == 0x1f) {
        while ((tlv[i++] & 0x80) != 0) {
        }
      }
      byte[] tag = new byte[i - start];
      System.arraycopy(tlv, start, tag, 0, tag.length);
      int len = tlv[i++] & 0xff;
      if (len > 0x80) {
        int count = len - 0x80;
        len = 0;
        for (int j = 0; j < count; j++) {
          len = len << 8 | (tlv[i++] & 0xff);
        }
      }
      byte[] value = new byte[len];
      System.arraycopy(tlv, i, value, 0, len);
      i += len;
      map.put(HexUtil.bytesToHex(tag), HexUtil.bytesToHex(value));
    }
    return map;
  }

  public static byte[] build(Map<String, String> map) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (Map.Entry<String, String> entry : map.entrySet()) {
      byte[] tag = HexUtil.hexToBytes(entry.getKey());
      byte[] value = HexUtil.hexToBytes(entry.getValue());
      out.write(tag, 0, tag.length);
      if (value.length > 0xff) {
        out.write(0x82);
        out.write(value.length >> 8);
      } else if (value.length > 0x7f) {
        out.write(0x81);
      }
      out.write(value.length);
      out.write(value, 0, value.length);
    }
    return out.toByteArray();
  }
}
