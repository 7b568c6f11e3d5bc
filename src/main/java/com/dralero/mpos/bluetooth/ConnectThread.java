/*
 * Opens the RFCOMM socket to the reader on its own thread. The constructor creates a socket for
 * the serial-port UUID, insecure unless SecurityConfig.isSecurityInf() returns true. run stops
 * discovery, blocks in connect() and then hands the socket to BluetoothManager.connected. Any
 * failure is reported as STATE_DISCONNECT, and cancel closes the socket to abort the attempt.
 */
package com.dralero.mpos.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dralero.mpos.util.LogUtil;
import com.fenvetix.mpos.sdk.util.SecurityConfig;

import java.io.IOException;
import java.util.UUID;

// 连接的线程
class ConnectThread extends Thread {
  private final BluetoothSocket socket;
  private final BluetoothDevice device;
  final BluetoothManager controller;

  @SuppressLint("NewApi")
  public ConnectThread(BluetoothManager controller, BluetoothDevice device) {
    this.controller = controller;
    this.device = device;
    BluetoothSocket temp = null;

    try {
      if (!SecurityConfig.isSecurityInf()) {
        temp =
            device.createInsecureRfcommSocketToServiceRecord(UUID
                .fromString(BluetoothManager.SPP_UUID));
      } else {
        temp = device.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothManager.SPP_UUID));
      }
    } catch (Exception e) {
      LogUtil.error("BluetoothController", "Socket Type: " + "create() failed");
      // On failure the socket stays null, so run later reports STATE_DISCONNECT without trying to
      // connect.
      controller.setState(BluetoothManager.STATE_NONE);
    }
    this.socket = temp;
  }

  @Override
  public void run() {

    LogUtil.debug("BluetoothController", "BEGIN mConnectThread ");
    setName("ConnectThread");
    // Cancel discovery because it will slow down a connection
    controller.stopDiscovery();
    if (socket == null) {
      // 创建失败 通知断开
      controller.setState(BluetoothManager.STATE_DISCONNECT);
      return;
    }
    // Make a connection to the BluetoothSocket
    try {
      // This is a blocking call and will only return on a
      // successful connection or an exception
      long startTime = System.currentTimeMillis();
      socket.connect();
      long elapsed = System.currentTimeMillis() - startTime;
      LogUtil.info(getClass(), "连接时间:" + elapsed);
    } catch (IOException e) {
      e.printStackTrace();
      try {
        socket.close();
      } catch (IOException e2) {
        LogUtil.error("BluetoothController",
            "unable to close() socket during connection failure " + "e2");
      }
      // 连接失败 通知断开
      controller.setState(BluetoothManager.STATE_DISCONNECT);
      return;
    }

    // Reset the ConnectThread because we're done
    synchronized (controller) {
      controller.connectThread = null;
    }

    // Start the connected thread
    controller.connected(socket, device);
  }

  /**
   * Closing the socket makes a blocking connect() in run throw, so an aborted attempt also ends
   * with STATE_DISCONNECT.
   */
  public void cancel() {
    if (socket == null) {
      return;
    }
    try {
      socket.close();
    } catch (IOException e) {
      LogUtil.error("BluetoothController", "close() of connect  socket failed");
    }
  }
}
