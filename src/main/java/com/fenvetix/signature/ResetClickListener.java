/*
 * Clears the signature canvas on click, which also resets hasSignature so confirm is refused until
 * the user draws again.
 */
package com.fenvetix.signature;

import android.view.View;

class ResetClickListener implements View.OnClickListener {
    final SignatureActivityLan activity;

    public void onClick(View view) {
        activity.signatureView.clear();
    }

    ResetClickListener(SignatureActivityLan activity) {
        super();
        this.activity = activity;
    }
}
