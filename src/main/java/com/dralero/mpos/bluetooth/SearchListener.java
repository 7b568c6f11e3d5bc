package com.dralero.mpos.bluetooth;

public interface SearchListener {
  /**
   * 搜索 结束时候调用
   */
  public void onStopSearch();

  /**
   * 搜索到设备时候调用
   * 
   * @param device 搜索到的设备信息
   */
  public void onSearchDevice(BluetoothDeviceInfo device);
}
