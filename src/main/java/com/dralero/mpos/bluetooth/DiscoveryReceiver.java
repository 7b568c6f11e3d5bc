/*
 * Handles Bluetooth broadcasts for BluetoothManager. Once the adapter reports STATE_ON, it repeats
 * the pending discovery or connect recorded in the manager's mode. Each ACTION_FOUND device is
 * wrapped in a BluetoothDeviceInfo and passed to the search listener.
 */
package com.dralero.mpos.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 搜索蓝牙广播 获取设备的状态
 */
class DiscoveryReceiver extends BroadcastReceiver {

  final BluetoothManager controller;

  DiscoveryReceiver(BluetoothManager controller) {
    this.controller = controller;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    BluetoothDevice device;
    if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)
        && controller.adapter.getState() == BluetoothAdapter.STATE_ON) {
      // 蓝牙打开后 继续之前的搜索或连接
      if (controller.mode == controller.MODE_DISCOVERY) {
        // 搜索蓝牙
        controller.discovery(controller.context, this.controller.searchDuration, this.controller.searchListener);
      }
      // These are separate checks, but mode holds one value, so at most one action runs.
      if (controller.mode == controller.MODE_CONNECT) {
        // 连接一个设备
        controller.connect(controller.address, controller.stateListener);
      }

    }

    // 获取发送广播的蓝牙设备
    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    // 如果设备为空 则退出
    if (device == null)
      return;
    // 如果扫描到了设备
    if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
      // Create a new BluetoothDeviceInfo object, which is our own repackaging of the Bluetooth framework's BluetoothDevice.
     
      BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
      // 传送的信息是一个bluetoothinfo 类型
      deviceInfo.setAddress(device.getAddress());
      deviceInfo.setName(device.getName());
      // The listener is called on the thread that delivers the broadcast.
      controller.searchListener.onSearchDevice(deviceInfo);
    } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
      controller.unregisterReceiver();
    }
  }

}
