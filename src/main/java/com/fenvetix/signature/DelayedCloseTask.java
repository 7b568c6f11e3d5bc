/*
 * Timer task that closes the activity with result code 1 via returnResult, run on the Timer's own
 * thread once its delay expires.
 */
package com.fenvetix.signature;

import java.util.TimerTask;

class DelayedCloseTask extends TimerTask {

	final SignatureHandler handler;

	@Override
	public void run() {
		handler.activity.returnResult();
	}

	DelayedCloseTask(SignatureHandler handler) {
		super();
		this.handler = handler;
	}
}
