/*
 * Picks how long sendFrame waits for a reply: ONE 1 s, SHORT 3 s, MIDDLE 5 s, LONG 10 s.
 */
package com.dralero.protocol;

public enum TimeoutLevel {
	ONE, SHORT, MIDDLE, LONG
}
