package cn.brisatix.upay.util;

/**
 * The 001 name of GsonUtils.
 */
public class JsonUtil extends GsonUtils {
}
