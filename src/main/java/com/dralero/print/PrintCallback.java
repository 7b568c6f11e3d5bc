/*
 * Lets ReceiptPrinter tell its caller that a receipt was written and its two-second wait passed.
 */
package com.dralero.print;

public interface PrintCallback {
	
	public void onPrintFinished();

}
