package cn.brisatix.upay.util;

/**
 * GsonUtils under the other name that some callers use.
 */
public class JsonUtil extends GsonUtils {
}
