package cn.brisatix.upay.util;

/**
 * Finds resource ids by name through the app's R class, so the SDK's code needs no R import.
 */
public class ResManager {
	private final String packageName;

	public ResManager(String packageName) {
		this.packageName = packageName;
	}

	public int getLayout(String name) {
		return getResId("layout", name);
	}

	public int getId(String name) {
		return getResId("id", name);
	}

	public int getDrawable(String name) {
		return getResId("drawable", name);
	}

	public int getColor(String name) {
		return getResId("color", name);
	}

	public int getString(String name) {
		return getResId("string", name);
	}

	public int getStyle(String name) {
		return getResId("style", name);
	}

	public int getAnim(String name) {
		return getResId("anim", name);
	}

	public int getDimen(String name) {
		return getResId("dimen", name);
	}

	/**
	 * Returns 0 when the resource does not exist.
	 */
	private int getResId(String type, String name) {
		try {
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			LogUtil.e("ResManager", "no resource " + type + "/" + name);
			return 0;
		}
	}
}
