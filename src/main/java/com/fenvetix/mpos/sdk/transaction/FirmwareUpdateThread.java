/*
 * Downloads a firmware file for PosTransactionManager on a background thread and, when the file
 * exists on disk, hands it to the device to update.
 */
package com.fenvetix.mpos.sdk.transaction;

import com.fenvetix.mpos.sdk.util.FileDownloader;

import java.io.File;

class FirmwareUpdateThread extends Thread {
    FirmwareUpdateThread(PosTransactionManager owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            // The path is stored on the owner before the file is checked, so it stays set even
            // when the file is missing.
            this.owner.firmwareFilePath = FileDownloader.downloadFile(this.owner.updateUrl, this.owner.firmwareFileType);
            File file = new File(this.owner.firmwareFilePath);
            if(file.exists()) {
                PosTransactionManager.device.updateFirmware(file);
            } else {
                // This thread only ever clears firmwareUpdateOk; on success it leaves whatever
                // value the flag already held.
                this.owner.firmwareUpdateOk = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.owner.firmwareUpdateOk = false;
        }

    }

    final PosTransactionManager owner;
}
