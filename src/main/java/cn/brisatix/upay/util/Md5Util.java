package cn.brisatix.upay.util;

/**
 * StringUtil under the other name that some callers use.
 */
public class Md5Util extends StringUtil {
}
