/*
 * Checks that ResourceLookup finds a resource id by type and name in the app's resources, and
 * answers 0 when that type holds no such name.
 */
package com.fenvetix.mpos.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import cn.brisatix.upay.R;

@RunWith(RobolectricTestRunner.class)
public class ResourceLookupTest {

	@Test
	public void findsTheDialogStyleThatNoticeUiAsksFor() {
		Context context = RuntimeEnvironment.getApplication();
		int id = ResourceLookup.getResourceId(context, "style", "dialog");
		assertNotEquals(0, id);
		assertEquals(R.style.dialog, id);
		assertEquals("cn.brisatix.upay:style/dialog", context.getResources().getResourceName(id));
	}

	@Test
	public void answersZeroForATypeThatRHasNot() {
		// No raw resource is named dialog, so the lookup gives 0 rather than an error.
		assertEquals(0, ResourceLookup.getResourceId(RuntimeEnvironment.getApplication(), "raw", "dialog"));
	}
}
