/*
 * Bluetooth device search listener that adds nothing to SearchListener.
 */
package com.dralero.mpos.bluetooth;

public interface DeviceSearchListener extends SearchListener {
}
