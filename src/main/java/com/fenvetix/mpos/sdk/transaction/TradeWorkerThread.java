/*
 * Runs one card trade for PosTransactionManager on a background thread. It checks the network and
 * records location, then calls the owner's authenticate, performCardTransaction, enterPin and
 * processTrade in that order. Each step runs only after the previous one returns, and the first
 * exception skips the rest. Both the success and failure paths reset state to STATE_IDLE, clear
 * workerThread and stop timerThread.
 */
package com.fenvetix.mpos.sdk.transaction;

import com.dralero.mpos.bluetooth.BluetoothManager;
import com.fenvetix.mpos.error.MposException;
import com.fenvetix.mpos.sdk.api.HttpUtil;
import com.fenvetix.mpos.sdk.util.AppState;
import com.fenvetix.mpos.sdk.util.LocationHelper;

class TradeWorkerThread extends Thread {
    TradeWorkerThread(PosTransactionManager owner) {
        this.owner = owner;
    }

    public void run() {
        super.run();

        try {
            // A missing network is raised as an MposException, so it goes through the same catch
            // and handleException as any later failure.
            if(!HttpUtil.isNetworkConnected(this.owner.context)) {
                throw new MposException("网络不可用！", PosTransactionManager.ERROR_INTETNET_UNAVAILABLE);
            }

            AppState.cardState.longitude = Double.toString(LocationHelper.getLongitude(this.owner.context));
            AppState.cardState.latitude = Double.toString(LocationHelper.getLatitude(this.owner.context));
            AppState.cardState.regionCode = "021";
            this.owner.state = PosTransactionManager.STATE_DEVICE_CHECK;
            this.owner.callback.stateChange(PosTransactionManager.STATE_DEVICE_CHECK);
            this.owner.authenticate();
            this.owner.performCardTransaction();
            this.owner.enterPin();
            this.owner.processTrade();
            this.owner.state = PosTransactionManager.STATE_IDLE;
            BluetoothManager.getInstance().stop();
            this.owner.workerThread = null;
            if(this.owner.timerThread != null) {
                this.owner.timerThread.interrupt();
                this.owner.timerThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The manager is set idle with no worker before handleException runs, so the handler
            // sees the trade already ended. This path does not call BluetoothManager.stop itself.
            if(this.owner.timerThread != null) {
                this.owner.timerThread.interrupt();
                this.owner.timerThread = null;
            }

            this.owner.state = PosTransactionManager.STATE_IDLE;
            this.owner.workerThread = null;
            this.owner.handleException(e);
        }

    }

    final PosTransactionManager owner;
}
