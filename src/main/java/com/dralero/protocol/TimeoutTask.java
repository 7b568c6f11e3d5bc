/*
 * Marks a PosSession.receive wait as expired, which ends its 50 ms polling loop.
 */
package com.dralero.protocol;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {
	public TimeoutTask() {
	}

	@Override
	public void run() {
		PosSession.timer.cancel();
		PosSession.timedOut = true;
	}
}
