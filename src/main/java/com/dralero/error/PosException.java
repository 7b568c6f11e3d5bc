/*
 * Builds checked exceptions whose message comes from a one-byte category and a one-byte code. Five
 * static tables are filled once when the class loads, and each maps codes to fixed Chinese
 * messages. lookupMessage picks a table by category and falls back to that category's generic text
 * for an unknown code. The second constructor skips the lookup and uses the given message, and
 * both constructors keep the raw code in a field.
 */
package com.dralero.error;

import java.util.HashMap;

public class PosException extends Exception {
    static private HashMap<Byte, String> protocolErrors = new HashMap<Byte, String>();
    static {
        protocolErrors.put((byte) 0x11, "不可识别的包类型");
        protocolErrors.put((byte) 0x12, "校验和错误");
        protocolErrors.put((byte) 0x13, "包序号重复");
        protocolErrors.put((byte) 0x14, "不识别的指令");
    }
    static private HashMap<Byte, String> decodeErrors;
    static {
        decodeErrors = new HashMap<Byte, String>();
        decodeErrors.put((byte) 0x21, "空指针异常");
        decodeErrors.put((byte) 0x22, "数组越界异常");
        decodeErrors.put((byte) 0x23, "字符转码异常");
        decodeErrors.put((byte) 0x24, "SDK其他执行异常");
    }
    static private HashMap<Byte, String> commandErrors;
    static {
        commandErrors = new HashMap<Byte, String>();
        commandErrors.put((byte) 0x01, "主密钥不存在");
        commandErrors.put((byte) 0x02, "工作密钥不存在");
        commandErrors.put((byte) 0x03, "CHECKVALUE错误");
        commandErrors.put((byte) 0x04, "参数错误");
        commandErrors.put((byte) 0x05, "可变数据域长度错误");
        commandErrors.put((byte) 0x06, "帧格式错误");
        commandErrors.put((byte) 0x07, "执行异常");
        commandErrors.put((byte) 0x08, "数据库操作失败");
        commandErrors.put((byte) 0x09, "无打印机");
        commandErrors.put((byte) 0x0a, "未知指令");
        commandErrors.put((byte) 0x0b, "LRC校验失败");
        commandErrors.put((byte) 0x0c, "交易超时");
        commandErrors.put((byte) 0x0d, "其它异常");
        commandErrors.put((byte) 0x0f, "暂不支持该参数");
        commandErrors.put((byte) 0x0e, "终端锁机");
    }
    static private HashMap<Byte, String> pinErrors;
    static {
        pinErrors = new HashMap<Byte, String>();
        pinErrors.put((byte) 0x41, "输密超时");
        pinErrors.put((byte) 0x42, "mPOS取消输密");
    }
    static private HashMap<Byte, String> cardErrors;
    static {
        cardErrors = new HashMap<Byte, String>();
        cardErrors.put((byte) 0x31, "读卡失败");
        cardErrors.put((byte) 0x32, "读卡成功，加密失败");
        cardErrors.put((byte) 0x33, "读卡超时");
        cardErrors.put((byte) 0x34, "mPOS取消读卡");
    }

    private byte code;

    /**
     * code is both the lookup key and the stored value, so one code reads differently under each
     * type: 0x01 under type 0x05 gets the pinErrors fallback, but under type 0x02 it finds the
     * first commandErrors entry.
     */
    public PosException(int type, byte code) {
        super(lookupMessage(type, code));
        this.code = code;
    }
    
    public PosException(byte code, String message) {
        super(message);
        this.code = code;
    }
    
    /**
     * An exact type match picks the table: 0x05 pinErrors, 0x04 cardErrors, 0x01 protocolErrors,
     * 0x03 decodeErrors, and every other value, 0x02 included, commandErrors. A code missing from
     * the chosen table returns that branch's fallback, so the result is never null.
     */
    static private String lookupMessage(int type, byte code) {
        String message = null;
        if (type == 0x05) {
            message = pinErrors.get(code);
            return message != null ? message : "其他输密错误";
        } else if (type == 0x04) {
            message = cardErrors.get(code);
            return message != null ? message : "其他读卡错误";
        } else if (type == 0x01) {
            message = protocolErrors.get(code);
            return message != null ? message : "其他通讯错误";
        } else if (type == 0x03) {
            message = decodeErrors.get(code);
            return message != null ? message : "其他执行异常";
        } else {
            message = commandErrors.get(code);
            return message != null ? message : "其他指令操作错误";
        }
    }

}
