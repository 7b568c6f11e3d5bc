package cn.brisatix.upay.util;

/**
 * ResManager under the other name that some callers use.
 */
public class ResourceHelper extends ResManager {

	public ResourceHelper(String packageName) {
		super(packageName);
	}
}
