package cn.brisatix.upay.util;

/**
 * The 001 name of UIUtils.
 */
public class AmountFormat extends UIUtils {
}
