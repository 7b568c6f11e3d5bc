package cn.brisatix.upay.util;

/**
 * The 001 name of StringUtil.
 */
public class Md5Util extends StringUtil {
}
