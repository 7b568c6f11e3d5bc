/*
 * Prints the receipt for the trade held in AppState.cardState on a background thread. It copies
 * merchant, terminal and trade fields into an ordered map keyed by byte codes. It hands that map
 * and the owner's receiptBitmap to ReceiptPrinter twice, then waits three seconds. After that it
 * sets the owner's state to STATE_PRINT_SUCCESS, tells the callback, stops the owner's timer
 * thread and closes the Bluetooth link.
 */
package com.fenvetix.mpos.sdk.transaction;

import com.dralero.mpos.bluetooth.BluetoothManager;
import com.dralero.print.ReceiptPrinter;
import com.fenvetix.mpos.sdk.util.AppState;

import java.util.LinkedHashMap;
import java.util.Map;

class ReceiptPrintThread extends Thread {
    ReceiptPrintThread(PosTransactionManager owner) {
        this.owner = owner;
    }

    public void run() {
        ReceiptPrinter printer = new ReceiptPrinter(new ReceiptPrintCallback(this), this.owner.context);
        // LinkedHashMap keeps the insertion order below. The casts make every key a Byte object,
        // so a lookup with an Integer key would not match any entry.
        Map map = new LinkedHashMap();
        map.put((byte)1, AppState.merchantSession.merchantName);
        map.put((byte)2, AppState.merchantSession.merchantId);
        map.put((byte)3, AppState.cardState.tradeData.termSn);
        map.put((byte)10, "01");
        map.put((byte)11, AppState.cardState.tradeData.stdpriacc);
        map.put((byte)12, AppState.cardState.tradeData.cardbank);
        map.put((byte)13, AppState.cardState.tradeData.carddateout);
        // At most one of these six exact-match checks succeeds, adding key 14 as the trade type
        // plus an English suffix. Any other trade type leaves key 14 out of the map.
        if("消费".equals(AppState.cardState.tradeData.trantype)) {
            map.put((byte)14, (new StringBuilder(String.valueOf(AppState.cardState.tradeData.trantype))).append("(SALE)").toString());
        }

        if("消费撤销".equals(AppState.cardState.tradeData.trantype)) {
            map.put((byte)14, (new StringBuilder(String.valueOf(AppState.cardState.tradeData.trantype))).append("(VOID)").toString());
        }

        if("预授权".equals(AppState.cardState.tradeData.trantype)) {
            map.put((byte)14, (new StringBuilder(String.valueOf(AppState.cardState.tradeData.trantype))).append("(AUTH)").toString());
        }

        if("预授权撤销".equals(AppState.cardState.tradeData.trantype)) {
            map.put((byte)14, (new StringBuilder(String.valueOf(AppState.cardState.tradeData.trantype))).append("(CANCEL)").toString());
        }

        if("预授权完成".equals(AppState.cardState.tradeData.trantype)) {
            map.put((byte)14, (new StringBuilder(String.valueOf(AppState.cardState.tradeData.trantype))).append("(AUTH SETTLEMENT)").toString());
        }

        if("预授权完成撤销".equals(AppState.cardState.tradeData.trantype)) {
            map.put((byte)14, (new StringBuilder(String.valueOf(AppState.cardState.tradeData.trantype))).append("(COMPLETE VOID)").toString());
        }

        // These keys are added after 14, so they follow it in the map's order even where their
        // numbers are lower.
        map.put((byte)7, AppState.cardState.tradeData.batchno);
        map.put((byte)5, AppState.cardState.tradeData.billno);
        map.put((byte)16, AppState.cardState.tradeData.stdauthid);
        map.put((byte)17, AppState.cardState.tradeData.syspreferno);
        // Any value containing a colon is taken as already formatted and printed as it is.
        if(AppState.cardState.tradeData.transTime.contains(":")) {
            map.put((byte)9, AppState.cardState.tradeData.transTime);
        } else {
            // Format yyyyMMddHHmmss as yyyy-MM-dd HH:mm:ss
            String transTime = AppState.cardState.tradeData.transTime;
            // Needs at least 14 characters. For example, 12345678901234 becomes 1234-56-78
            // 90:12:34, and any characters after the fourteenth are dropped.
            String formattedTime = (new StringBuilder(String.valueOf(transTime.substring(0, 4)))).append("-").append(transTime.substring(4, 6)).append("-").append(transTime.substring(6, 8)).append(" ").append(transTime.substring(8, 10)).append(":").append(transTime.substring(10, 12)).append(":").append(transTime.substring(12, 14)).toString();
            map.put((byte)9, formattedTime);
        }

        map.put((byte)19, AppState.cardState.tradeData.stdtrnsamt);
        map.put((byte)59, AppState.cardState.terminalModel);
        map.put((byte)20, AppState.cardState.softwareVersion);

        try {
            // Both calls use the same map and bitmap and differ only in the last argument. Only
            // InterruptedException is caught, so any other exception from print ends the thread
            // before success is reported.
            printer.print(map, this.owner.receiptBitmap, 22);
            printer.print(map, this.owner.receiptBitmap, 33);
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // An interrupted sleep is caught above and still reaches this point, so print success is
        // reported in both cases.
        this.owner.state = PosTransactionManager.STATE_PRINT_SUCCESS;
        this.owner.callback.stateChange(PosTransactionManager.STATE_PRINT_SUCCESS);
        // The timer thread is interrupted and its reference cleared, as TradeWorkerThread does
        // when a trade ends.
        if(this.owner.timerThread != null) {
            this.owner.timerThread.interrupt();
            this.owner.timerThread = null;
        }

        BluetoothManager.getInstance().stop();
    }

    final PosTransactionManager owner;
}
