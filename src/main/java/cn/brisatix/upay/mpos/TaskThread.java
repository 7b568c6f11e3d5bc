package cn.brisatix.upay.mpos;

/**
 * Runs one commit call away from the thread that created it.
 */
class TaskThread extends Thread {

    final MposActivity activity;
    final int taskType;

    TaskThread(MposActivity activity, int taskType) {
        this.activity = activity;
        this.taskType = taskType;
    }

    @Override
    public void run() {
        activity.commit(taskType);
    }
}
