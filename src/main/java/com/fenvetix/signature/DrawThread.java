/*
 * Render loop for the signature view: while the view's drawing flag is set it copies the bitmap to
 * the surface, pacing frames to at least 15 ms, so a 6 ms render is followed by a 9 ms sleep.
 */
package com.fenvetix.signature;

class DrawThread extends Thread {

	final SignatureView view;
	public void run() {
		while (view.drawing) {

			long start = System.currentTimeMillis();

			view.renderTo(view.canvas);

			long end = System.currentTimeMillis();

			if(end - start < 15){
				try {
					Thread.sleep(15 - (end-start));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	DrawThread(SignatureView view) {
		super();
		this.view = view;
	}
}
