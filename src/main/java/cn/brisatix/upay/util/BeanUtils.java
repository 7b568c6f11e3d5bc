package cn.brisatix.upay.util;

import java.lang.reflect.Field;

public class BeanUtils {

	/**
	 * The names of the fields the object's class declares.
	 */
	public static String[] getFiledName(Object o) {
		Field[] fields = o.getClass().getDeclaredFields();
		String[] names = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			names[i] = fields[i].getName();
		}
		return names;
	}

	/**
	 * Returns null when the field is missing or unreadable.
	 */
	public static Object getFieldValueByName(String name, Object o) {
		try {
			Field field = o.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(o);
		} catch (Exception e) {
			return null;
		}
	}
}
