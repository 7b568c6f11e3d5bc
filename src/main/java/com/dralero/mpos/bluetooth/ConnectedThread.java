/*
 * Runs BluetoothManager.openRead on its input stream and writes outgoing frames, flushing after
 * each one; a failed write reports STATE_CONNECT_LOST.
 */
package com.dralero.mpos.bluetooth;

import com.dralero.mpos.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ConnectedThread extends Thread {

  private InputStream inputStream;
  private OutputStream outputStream;
  BluetoothManager controller;

  @Override
  public void run() {
    controller.openRead(inputStream);
  }

  /**
   * Write to the connected OutStream.
   * 
   * @param buffer The bytes to write
   */
  public void write(byte[] buffer) {
    try {
      // The flush sends each frame at once instead of leaving it in a buffer.
      outputStream.write(buffer);
      outputStream.flush();
    } catch (IOException e) {
      LogUtil.error("BluetoothController", "Exception during write\n" + e);
      controller.setState(BluetoothManager.STATE_CONNECT_LOST);
    }
  }

}
