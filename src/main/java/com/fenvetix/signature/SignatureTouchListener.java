/*
 * Touch listener on the signature view that consumes nothing: returning false lets every event
 * reach SignatureView.onTouchEvent, where strokes are drawn.
 */
package com.fenvetix.signature;

import android.view.MotionEvent;
import android.view.View;

class SignatureTouchListener implements View.OnTouchListener {
    final SignatureActivityLan activity;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    SignatureTouchListener(SignatureActivityLan activity) {
        super();
        this.activity = activity;
    }
}
