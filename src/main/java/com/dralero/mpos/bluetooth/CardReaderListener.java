/*
 * Callback that receives the connection state codes defined in BluetoothManager.
 */
package com.dralero.mpos.bluetooth;

public interface CardReaderListener {
  public void onStateChange(int state);
}
