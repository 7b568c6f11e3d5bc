/*
 * Ends a search after a fixed time: run sleeps duration seconds (e.g. 12 gives 12000 ms), then
 * stops discovery and calls onStopSearch; an interrupt skips both.
 */
package com.dralero.mpos.bluetooth;

class DiscoveryTimeoutTask implements Runnable {
  private final int duration;
  private final SearchListener listener;
  final BluetoothManager controller;

  /**
   * @param duration 以秒为单位
   */
  DiscoveryTimeoutTask(BluetoothManager controller, int duration, SearchListener listener) {
    this.controller = controller;
    this.duration = duration;
    this.listener = listener;
  }

  @Override
  public void run() {
    try {
      Thread.sleep(duration * 1000);
      // 等待当前线程休眠一段时候后 停止搜索了
      controller.stopDiscovery();
      // Called even if discovery had already finished, since stopDiscovery then does nothing.
      listener.onStopSearch();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
