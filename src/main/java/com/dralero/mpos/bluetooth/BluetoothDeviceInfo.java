package com.dralero.mpos.bluetooth;

/**
 * A device found by discovery: its Bluetooth name and address.
 */
public class BluetoothDeviceInfo {
  private String name;
  private String address;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }
}
