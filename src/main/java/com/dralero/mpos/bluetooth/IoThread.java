/*
 * Runs one connected BluetoothSocket: run gives its input stream to BluetoothConnection.openRead
 * on this thread, while write and cancel are called from other threads. An IOException while
 * reading or writing sets the connection to STATE_CONNECT_LOST.
 */
package com.dralero.mpos.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.dralero.mpos.util.LogUtil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads the connected socket into BluetoothConnection.openRead and writes to it.
 */
class IoThread extends Thread {
  private final BluetoothConnection connection;
  private final BluetoothSocket socket;

  IoThread(BluetoothConnection connection, BluetoothSocket socket) {
    this.connection = connection;
    this.socket = socket;
  }

  @Override
  public void run() {
    try {
      // An IOException from getInputStream or openRead marks the connection lost, and the thread
      // then ends.
      connection.openRead(socket.getInputStream());
    } catch (IOException e) {
      connection.setState(BluetoothManager.STATE_CONNECT_LOST);
    }
  }

  public void write(byte[] buffer) {
    try {
      // Runs on the caller's thread; flush pushes the bytes out before returning.
      OutputStream outputStream = socket.getOutputStream();
      outputStream.write(buffer);
      outputStream.flush();
    } catch (IOException e) {
      LogUtil.error("BluetoothIO", "Exception during write\n" + e);
      connection.setState(BluetoothManager.STATE_CONNECT_LOST);
    }
  }

  public void cancel() {
    try {
      // A close failure is only logged; the state is left unchanged.
      socket.close();
    } catch (IOException e) {
      LogUtil.error("BluetoothIO", "close() of connected socket failed");
    }
  }
}
