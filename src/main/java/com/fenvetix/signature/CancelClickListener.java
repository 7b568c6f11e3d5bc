/*
 * Closes the signature screen when the cancel control is clicked, through the activity's
 * returnResult, which sets result code 1 and finishes.
 */
package com.fenvetix.signature;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final SignatureActivityLan activity;

    @Override
    public void onClick(View view) {
        activity.returnResult();
    }

    CancelClickListener(SignatureActivityLan activity) {
        super();
        this.activity = activity;
    }
}
