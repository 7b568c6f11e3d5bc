package cn.brisatix.upay.util;

/**
 * The 001 name of ResManager.
 */
public class ResourceHelper extends ResManager {

	public ResourceHelper(String packageName) {
		super(packageName);
	}
}
