/*
 * Passes each non-null device found during a Bluetooth search to the owner's callback; null
 * results and the end of the search are not reported.
 */
package com.fenvetix.mpos.sdk.transaction;

import com.dralero.mpos.bluetooth.BluetoothDeviceInfo;
import com.dralero.mpos.bluetooth.DeviceSearchListener;

class BluetoothSearchListener implements DeviceSearchListener {
    BluetoothSearchListener(PosTransactionManager owner) {
        this.owner = owner;
    }

    @Override
    public void onStopSearch() {
    }

    @Override
    public void onSearchDevice(BluetoothDeviceInfo device) {
        if(device != null) {
            this.owner.callback.onDeviceDiscovered(device);
        }
    }

    final PosTransactionManager owner;
}
