/*
 * Performs one report exchange and stores the device's answer in the shared static
 * PosSession.lastResponse. On timeout it substitutes a three-byte answer ending in 0x03. When the
 * session is busy or the link was lost, it substitutes one ending in 0x33.
 */
package com.dralero.protocol;

import com.dralero.mpos.bluetooth.BluetoothConnection;
import com.dralero.mpos.bluetooth.BluetoothManager;
import com.dralero.mpos.protocol.PacketCodec;
import com.dralero.mpos.util.LogUtil;

public class ReportController {
    /*数据发送方法*/
    private String logTag = "ReportController";
    private PosSession posSession;

    public static boolean sending = false;

    public ReportController(PosSession posSession){
        this.posSession = posSession;
    }

    public boolean sendReport(byte data[],int sendTime){
        /*用于记录上一个发送通讯的序号*/
        PacketCodec packetCodec = new PacketCodec();
        // The number runs 1 to 0xFF and wraps to 1. It advances even when the link is not
        // connected and the call returns false.
        PosSession.sequence ++ ;			//发送序号
        if(PosSession.sequence > 0x00ff)
            PosSession.sequence = 0x01;
        if(BluetoothConnection.getInstance().getState() != BluetoothManager.STATE_CONNECTED) return false;
        PosSession.lastResponse = null;
        sending = true;

        int ret = 2;
        byte[] body = posSession.receive((3+sendTime)*1000);			//等待数据
        if (body != null) {
            ret = packetCodec.parseRequest(body, data, (byte) PosSession.sequence);
        }
        PosSession.lastResponse = packetCodec.getAnswerData(); //获取下位机发来的32域的值
        if(PosSession.lastResponse == null){
            LogUtil.warn(logTag,"上报超时");
            ret = 0;
            PosSession.lastResponse = new byte[3];
            PosSession.lastResponse[0] = data[0];
            PosSession.lastResponse[1] = data[1];
            PosSession.lastResponse[2] = 0x03;
        }
        if(PosSession.busy || BluetoothConnection.isBlueLost){
            LogUtil.warn(logTag,"复位");
            ret = 0;
            PosSession.lastResponse = new byte[3];
            PosSession.lastResponse[0] = data[0];
            PosSession.lastResponse[1] = data[1];
            PosSession.lastResponse[2] = 0x33;
            PosSession.busy = false;
            BluetoothConnection.isBlueLost = false;
        }
        sending = false;
        // True only when ret is 0 and the answer's second byte is nonzero. A substituted answer
        // copies data[1] there, so a timeout or reset returns true whenever data[1] is nonzero.
        if(ret == 0 && PosSession.lastResponse[1] != 0x00) {
            return true;
        }
        return false;
    }
}
