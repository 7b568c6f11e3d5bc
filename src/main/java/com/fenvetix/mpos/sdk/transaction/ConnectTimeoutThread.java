/*
 * Acts as a watchdog for a Bluetooth connection attempt. It waits 14 s if the owner's target
 * address is among the adapter's paired devices and 40 s otherwise. If the link is then still not
 * connected and the owner is still connecting, it resets the owner to idle, reports
 * ERROR_BT_UNAVAILABLE and stops the Bluetooth manager. An interrupt during the wait cancels the
 * check.
 */
package com.fenvetix.mpos.sdk.transaction;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dralero.mpos.bluetooth.BluetoothConnection;
import com.dralero.mpos.bluetooth.BluetoothManager;
import com.dralero.mpos.util.LogUtil;

import java.util.Iterator;

class ConnectTimeoutThread extends Thread {
    ConnectTimeoutThread(PosTransactionManager owner) {
        this.owner = owner;
    }

    public void run() {
        super.run();
        synchronized(this) {
            try {
                boolean bonded = false;
                // Matching is by exact address string against owner.bluetoothAddr, and the loop
                // stops at the first match.
                Iterator<BluetoothDevice> iterator = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator();

                while(iterator.hasNext()) {
                    BluetoothDevice device = iterator.next();
                    if(device.getAddress().equals(this.owner.bluetoothAddr)) {
                        bonded = true;
                        break;
                    }
                }

                // Already paired devices get a shorter connection timeout
                if(bonded) {
                    LogUtil.debug(this.getClass(), "计时器线程10s超时");
                    Thread.sleep(14000L);
                } else {
                    LogUtil.debug(this.getClass(), "计时器线程60s超时");
                    Thread.sleep(40000L);
                }

                // Both conditions are needed: a link that has connected, or an owner that has
                // moved to another state, is left alone.
                if(BluetoothConnection.getInstance().getState() != BluetoothManager.STATE_CONNECTED && this.owner.state == PosTransactionManager.STATE_DEVICE_CONNECTING) {
                    LogUtil.debug(this.getClass(), (new StringBuilder(String.valueOf(System.currentTimeMillis()))).append("计时器线程5秒连接超时").toString());
                    this.owner.state = PosTransactionManager.STATE_IDLE;
                    this.owner.callback.onError(PosTransactionManager.ERROR_BT_UNAVAILABLE, "蓝牙无法连接！");
                    BluetoothManager.getInstance().stop();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the thread without reporting any error.
                LogUtil.debug(this.getClass(), "计时器线程停止");
                e.printStackTrace();
            }

        }
    }

    final PosTransactionManager owner;
}
