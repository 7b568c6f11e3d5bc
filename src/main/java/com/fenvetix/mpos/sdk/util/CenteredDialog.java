/*
 * A Dialog subclass that uses the supplied theme and, while it is being built, moves its window to
 * the center of the screen.
 */
package com.fenvetix.mpos.sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public class CenteredDialog extends Dialog {
	public CenteredDialog(Context context, int theme) {
        super(context, theme);
        Window mWindow = getWindow();
        
        // The window attributes are read, edited and written back, because changing gravity on the
        // copy alone does not reach the window.
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        
        lp.gravity = Gravity.CENTER;
        mWindow.setAttributes(lp);
    }
}
