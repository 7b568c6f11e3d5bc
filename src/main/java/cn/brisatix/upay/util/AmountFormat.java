package cn.brisatix.upay.util;

/**
 * UIUtils under the other name that some callers use.
 */
public class AmountFormat extends UIUtils {
}
