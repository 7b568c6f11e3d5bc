/*
 * Wraps a MainActivity so that closing it can be handed around as a Runnable, and calls finish on
 * it when run.
 */
package cn.brisatix.upay;

class ActivityFinisher implements Runnable {
    final MainActivity activity;

    ActivityFinisher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
