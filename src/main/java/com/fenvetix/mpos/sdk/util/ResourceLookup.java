/*
 * Finds a resource id by type and name through reflection on the host package's R class. It
 * returns 0 when no nested class matches the type and -1 when any step throws.
 */
package com.fenvetix.mpos.sdk.util;

import android.content.Context;

public class ResourceLookup {
	
	@SuppressWarnings("rawtypes")
	public static int getResourceId(Context context,String type, String name) {
		
		String pkgName = context.getPackageName();
		Class cls = null;
		int id = 0;
		try {
			Class<?> rClass = Class.forName(pkgName + ".R");
			Class[] classes = rClass.getClasses();
			for (int i = 0; i < classes.length; i++) {
				// Nested class names have the form pkg.R$layout, so the part after the $ is
				// compared with type.
				if (classes[i].getName().split("\\$")[1].equals(type)) {
					cls = classes[i];
					break;
				}
			}
			if(cls!=null){
				// R fields are static, so the object passed to getInt is ignored and the field's
				// value is returned directly.
				id = cls.getField(name).getInt(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
			id = -1;
		}
		return id;
	}
}
