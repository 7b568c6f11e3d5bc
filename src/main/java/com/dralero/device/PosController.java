/*
 * Drives a card terminal through a CommandApi channel and turns its replies into PosListener
 * callbacks. Swipe and PIN handling send a request and poll a status code, then either report that
 * code or fetch and parse the result. Chip-card handling sends TLV data and reads back the
 * terminal status. Firmware update is a three-stage exchange on a FirmwareUpdateThread: the thread
 * resets the shared package-private fields and calls runUpdateStep repeatedly, and
 * handleUpdateResponse advances the stage and offset from each reply.
 */
package com.dralero.device;

import android.content.Context;

import com.dralero.error.PosException;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.LogUtil;
import com.dralero.protocol.CommandApi;
import com.dralero.protocol.PosSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PosController {

    PosListener posListener;
    private static String logTag = "MPOSController";
    /**
     * These update fields are package-private because FirmwareUpdateThread resets them before each
     * run and reads updateStage and updateFailed to decide whether to continue.
     */
    int updateStage;    //升级阶段  0--1--2
    private int chunkSize = 1000;    //数据块包大小
    int progress = 0;  //进度
    int offset;  //向MPOS提交到偏移量,由MPOS返回
    boolean updateFailed = false;
    boolean updating = false;
    private CommandApi channel;

    public PosController(Context context, PosListener posListener){
        this.posListener = posListener;
        channel = new CommandApi();
    }

    /**
     * 获取版本信息
     */
    public DeviceVersionInfo getVersionInfo() throws PosException {
    	return new DeviceVersionInfo(channel.queryStatus());
    }

    public void handleCardSwipe(byte transType, byte[] activationCode, int transMac, int delayed, byte[] hint, byte[] amount, byte[] extraData, int tip, byte[] tripInfo, int mode) throws PosException {
        boolean sent = channel.sendTransaction(transType, activationCode, transMac, delayed,hint,amount,extraData,tip,tripInfo,mode);
        if(sent){
            // Codes 4, 3 and 5 are reported and end the call; 0x33 ends it with no callback. Codes
            // 0 and 6 fire onCardSwipeDetected(0) and then read card data, and any other code
            // reads card data without that callback.
            int result = channel.queryAppState(delayed);
            if(result==4){
                posListener.onCardSwipeDetected(4);
                return;
            } else if (result==3){
                posListener.onTimeout(1);
                return;
            } else if(result==5){
                posListener.onCardSwipeDetected(1);
                return;
            } else if (result==0x33){
                return;
            }
            if (result == 0 || result == 6){
                posListener.onCardSwipeDetected(0);
            }

            byte[] swipeData = channel.queryDeviceInfo();
            if(swipeData.length < 39){
                throw new PosException((byte) 13,"终端执行结果异常");
            }
            // The last eight bytes are the KSN and the rest is card data. The check above leaves
            // at least 31 card bytes.
            byte[] cardInfo = new byte[swipeData.length - 8];
            System.arraycopy(swipeData, 0, cardInfo, 0, cardInfo.length);
            byte[] ksnbyte = new byte[8];
            System.arraycopy(swipeData, cardInfo.length, ksnbyte, 0, 8);
            LogUtil.debug(logTag,"刷卡结果：" + ByteUtil.toHexString(cardInfo));
            int offset = 0;
            byte[] cardNo = new byte[8];
            System.arraycopy(cardInfo, offset, cardNo, 0, cardNo.length);
            offset += cardNo.length;
            byte[] cardExpiredDate = new byte[8];
            System.arraycopy(cardInfo, offset, cardExpiredDate, 0, cardExpiredDate.length);
            offset += cardExpiredDate.length;
            // Layout: 8 bytes card number, 8 bytes expiry, a track length byte, that many track
            // bytes, 10 bytes, 2 bytes service code, then a marker byte. Bytes are signed, so a
            // length byte of 0x80 or more is rejected as negative.
            byte secondTrackLength = cardInfo[offset];
            offset += 1;
            // This bound guarantees that the marker byte read as cOffset lies inside the card
            // data.
            if (secondTrackLength < 0 || offset + secondTrackLength + 12 >= cardInfo.length) {
                throw new PosException((byte) 13,"终端执行结果异常");
            }
            byte[] secondByte = new byte[10];
            // offset excludes the track, so each copy adds secondTrackLength. With a length of 20,
            // the 10 bytes start at index 37, the service code at 47 and the marker at 49.
            System.arraycopy(cardInfo, offset + secondTrackLength, secondByte, 0, 10);
            offset += 10;
            byte[] serviceCode = new byte[2];
            System.arraycopy(cardInfo, offset + secondTrackLength, serviceCode, 0, 2);
            offset += 2;
            // 0xFF 表示长度紧随其后，否则按该值跳过后再取长度
            int cOffset = cardInfo[offset + secondTrackLength];
            // Only 0xFF (-1) or 0..127 passes. Continuing the example: with 0xFF the name length
            // is at 50 and the name starts at 51; with 3 the length is at 53 and the name starts
            // at 54.
            if (cOffset < -1 || offset + secondTrackLength + cOffset + 1 >= cardInfo.length
                    || offset + secondTrackLength + 1 >= cardInfo.length) {
                throw new PosException((byte) 13,"终端执行结果异常");
            }
            int cLength;
            if(cOffset == -1){
                cOffset = 0;
                cLength = cardInfo[offset + secondTrackLength + 1];
            }else {
                cLength = cardInfo[offset + secondTrackLength + cOffset + 1];
            }
            if (cLength < 0 || offset + secondTrackLength + cOffset + 2 + cLength > cardInfo.length) {
                throw new PosException((byte) 13,"终端执行结果异常");
            }
            byte[] cardHolderName = new byte[cLength];
            System.arraycopy(cardInfo, offset + secondTrackLength + cOffset + 2, cardHolderName, 0, cLength);
            // Every F hex digit is removed from the 10-byte field, and the session's last response
            // is passed as the check value.
            posListener.onSwipeCompletedWithAll(ByteUtil.toHexString(cardNo), ByteUtil.toHexString(cardExpiredDate),
                    ByteUtil.toHexString(secondByte).replace("F", ""), ByteUtil.toHexString(serviceCode),
                    cardHolderName, PosSession.lastResponse,ksnbyte);
        }
    }

    public void handlePinEntry(byte[] activationCode, int key_id, int maxPinLen, int minPinLen) throws PosException {
        boolean sent = channel.startPinEntry(activationCode,key_id,maxPinLen,minPinLen);
        if(sent){
            // States 2 and 3 end the call with a callback, and 0x33 ends it silently. Any other
            // state fetches the key info for onInputPinCompleted, with 0 and 1 first firing
            // onPinEnterDetected(0).
            int keyState = channel.queryKeyState(key_id);
            if(keyState==2){
                posListener.onPinEnterDetected(2);
                return;
            }
            else if(keyState==3){
                posListener.onTimeout(2);
                return;
            } else if (keyState==0x33){
                return;
            }
            if(keyState==0 || keyState==1) {
                posListener.onPinEnterDetected(0);
            }
            byte[] keyInfo = channel.queryKeyInfo();
            posListener.onInputPinCompleted(keyInfo);
        }
    }

    public boolean sendRawCommand(int configType, byte[] data) throws PosException {
        return channel.sendConfig(configType,data);
    }

    public boolean transmitCommand(int configType, byte[] data) throws PosException {
        return channel.sendConfigExtra(configType,data);
    }

    public void startPboc(byte[] magnetData, byte[] channelData, byte workmode) throws PosException {
        // Either magnetData is sent as given, or it is null and exactly six bytes of channelData
        // are wrapped into a default block; both null is rejected.
        if(magnetData==null && channelData==null){
            throw new PosException((byte) 4,"非法参数");
        }
        if(magnetData == null){
            if(channelData.length!=6){
                throw new PosException((byte) 4,"非法参数");
            }
            else{
                // Builds 37 bytes of seven TLVs: the six given bytes under 9F02, six zero bytes
                // under 9F03, workmode under 9C, then one-byte values under DF7C, DF71, DF72 and
                // DF73, the last two being zero.
                byte[] amountTlv = new byte[9];
                amountTlv[0] = (byte) 0x9F;
                amountTlv[1] = 0x02;
                amountTlv[2] = 0x06;
                System.arraycopy(channelData, 0, amountTlv, 3, channelData.length);

                byte[] amountOtherTlv = new byte[9];
                amountOtherTlv[0] = (byte) 0x9F;
                amountOtherTlv[1] = 0x03;
                amountOtherTlv[2]=0x06;

                byte[] pbocWorkmodeTlv = new byte[3];
                pbocWorkmodeTlv[0] = (byte) 0x9C;
                pbocWorkmodeTlv[1] = 0x01;
                pbocWorkmodeTlv[2] = workmode;

                byte[] pdolTagTlv = new byte[4];
                pdolTagTlv[0] = (byte) 0xdf;
                pdolTagTlv[1] = (byte) 0x7c;
                pdolTagTlv[2] = 0x01;
                pdolTagTlv[3] = 0x01;

                byte[] countryTagTlv = new byte[4];
                countryTagTlv[0] = (byte) 0xdf;
                countryTagTlv[1] = 0x71;
                countryTagTlv[2] = 0x01;
                countryTagTlv[3] = 0x06;

                byte[] eTag1Tlv = new byte[4];
                eTag1Tlv[0] = (byte) 0xdf;
                eTag1Tlv[1] = 0x72;
                eTag1Tlv[2] = 0x01;

                byte[] eTag2Tlv = new byte[4];
                eTag2Tlv[0] = (byte) 0xdf;
                eTag2Tlv[1] = 0x73;
                eTag2Tlv[2] = 0x01;

                magnetData = new byte[37];
                System.arraycopy(amountTlv, 0, magnetData, 0, 9);
                System.arraycopy(amountOtherTlv, 0, magnetData, 9, 9);
                System.arraycopy(pbocWorkmodeTlv, 0, magnetData, 18, 3);
                System.arraycopy(pdolTagTlv, 0, magnetData, 21, 4);
                System.arraycopy(countryTagTlv, 0, magnetData, 25, 4);
                System.arraycopy(eTag1Tlv, 0, magnetData, 29, 4);
                System.arraycopy(eTag2Tlv, 0, magnetData, 33, 4);
            }
        }
        //带长度前缀的报文
        byte[] packet = new byte[magnetData.length + 2];
        System.arraycopy(lengthBytes(magnetData), 0, packet, 0, 2);
        System.arraycopy(magnetData, 0, packet, 2, magnetData.length);
        if(channel.sendTlv(magnetData)){
            if(channel.checkResult(60)){
                LogUtil.debug("CMPOSController", "读取标准流程结果成功：" + ByteUtil.toHexString(PosSession.lastResponse));
                byte[] result = channel.queryTerminalStatus();
                // Status FE ends the call with onCardSwipeDetected(3). Otherwise bytes 1-8 are the
                // KSN and everything from byte 9 is the chip result, so the reply needs at least 9
                // bytes.
                String chipInStatus = HexUtil.bytesToHex(new byte[]{result[0]});
                if(chipInStatus.equalsIgnoreCase("FE")){
                    posListener.onCardSwipeDetected(3);
                    return;
                }
                byte[] ksn = new byte[8];
                System.arraycopy(result, 1, ksn, 0, 8);
                byte[] pbocData = new byte[result.length - 9];
                System.arraycopy(result, 9, pbocData, 0, pbocData.length);
                LogUtil.debug("CMPOSController", "读取标准流程结果成功：" + ByteUtil.toHexString(pbocData));
                posListener.onStartPbocReslut(pbocData, chipInStatus, ksn);
            }
            else{
                posListener.onPbocDetected(7);
            }
        }
    }

    public void continuePboc(byte[] host_response) throws PosException {
        //带长度前缀的报文
        byte[] packet = new byte[host_response.length + 2];
        System.arraycopy(lengthBytes(host_response), 0, packet, 0, 2);
        System.arraycopy(host_response, 0, packet, 2, host_response.length);
        if(channel.sendTlv(host_response)){
            // Batch data is read and reported only when checkFlag(0x3c) succeeds; otherwise code 7
            // is reported, as in startPboc.
            if(channel.checkFlag(0x3c)){
                byte[] batchdata = channel.queryBatch();
                posListener.onSecondPbocReslut(batchdata);
            }
            else{
                posListener.onPbocDetected(7);
            }
        }
    }

    //数据长度补足4位数字后转为字节
    private byte[] lengthBytes(byte[] data) {
        // The decimal length is left-padded to four digits before ByteUtil.hexToBytes, so a
        // 37-byte body gives "0037". Lengths above 9999 keep all their digits.
        return ByteUtil.hexToBytes(padZero(String.valueOf(data.length), 4));
    }

    private String padZero(String s, int length) {
        while (s.length() < length) {
            s = "0" + s;
        }
        return s;
    }

    public byte[] exchangeApdu(byte tag, byte[] apdu, byte[] ctrl) throws PosException {
        return channel.sendCommand(tag,apdu,ctrl);
    }

    public boolean loadKeys( byte useTDK, int mainKeyIndex, int tdkIndex, int tdkLen, byte[] tdk, byte[] tdkCV, int mdkIndex, int mdkLen, byte[] mdk, byte[] mdkCV, int pikIndex, int pikLen, byte[] pik, byte[] pikCV) throws PosException {
        return channel.loadWorkingKeys(useTDK, mainKeyIndex, tdkIndex,  tdkLen,  tdk,  tdkCV,  mdkIndex,  mdkLen,  mdk,  mdkCV,  pikIndex,  pikLen,  pik,  pikCV);
    }

    /**
     * 开始固件升级
     *
     * @param binFile 固件文件
     * @throws FileNotFoundException
     */
    public void updateFirmware(File binFile) throws FileNotFoundException {
        // The existence check comes first, so a missing file throws even during an update. While
        // updating is true, the call starts no thread.
        if (!binFile.exists())
            throw new FileNotFoundException();

        if (updating)
            return ;

        new FirmwareUpdateThread(this, binFile).start();
    }

    final void runUpdateStep(byte[] binData) throws PosException
    {
        byte[] response = null;
        // Stage 0 sends command 0x01 and stage 2 sends 0x03, each with four zero bytes. Stage 1
        // sends the next slice; other stages leave response null.
        switch(updateStage){
            case 0x00:
                response = channel.sendCommand((byte)0x01, new byte[4],null);
                break;
            case 0x01:
                response = this.buildChunkPacket(binData);
                break;
            case 0x02:
                response = channel.sendCommand((byte)0x03, new byte[4],null);
                break;
        }

        /*
         * 无返回时结束升级
         */
        if (null == response)
        {
            // This is integer division, so failure progress is 0 unless the whole file was
            // acknowledged, in which case it is 1.
            posListener.onUpdateResult(offset/binData.length,false);
            updateFailed = true;
            return ;
        }
        //解析返回的错误码
        this.handleUpdateResponse(binData, response);
    }

    private byte[] buildChunkPacket(byte[] binData) throws PosException {
        byte[] chunk = null;
        // Slices start at the offset the device last returned. If each slice is acknowledged in
        // full, a 2500-byte file goes out at 0, 1000 and 2000, and the last slice holds 500 bytes.
        if(offset+chunkSize > binData.length){
            chunk = new byte[binData.length - offset];
            System.arraycopy(binData, offset, chunk, 0, chunk.length);
        }else{
            chunk = new byte[chunkSize];
            System.arraycopy(binData, offset, chunk, 0, chunk.length);
        }

        return channel.sendCommand((byte)0x02, HexUtil.intToBytes(offset), chunk);
    }
    //处理固件升级返回结果
    private void handleUpdateResponse(byte[] binData, byte[] response)
    {
            // Reply layout: byte 0 is the device's new stage, bytes 1-2 are an ASCII error code
            // where "00" means success, and the last four bytes are the accepted offset.
            byte nextUpdateStage = response[0];
            String errorCode = new String(new byte[]{response[1],response[2]});
            if("00".equals(errorCode)){
                // Even in stage 1, every slice reply must carry stage 2 or the update fails.
                if (nextUpdateStage != updateStage + 1){     //返回的阶段须为下一阶段
                    posListener.onUpdateResult(offset/binData.length,false);
                    updateFailed = true;
                    return;
                }
                byte[] offData = new byte[4];//更新偏移量 4字节
                System.arraycopy(response, response.length-4, offData, 0, offData.length);
                offset = HexUtil.bytesToInt(offData);
                // In stage 1 the stage advances only when the returned offset equals the file
                // length. In stages 0 and 2, each successful reply advances it.
                if(updateStage == 1){
                    LogUtil.debug("controller", updateStage+"偏移量"+offset);
                    if(offset == binData.length){
                        updateStage ++;
                    }else{
                        // For a 10000-byte file at offset 3000, j is 3000*100/10000/5 = 6 and 30
                        // is reported. The callback fires only when j rises, so at most once per 5
                        // percent.
                        int j = offset* 100 / binData.length / 5; //取整 算进度
                        LogUtil.debug("controller", progress + "进度" + (j * 5) + "i" + j);
                        if(j>this.progress){
                            posListener.onUpdateResult(j * 5,true);
                            progress= j;
                        }
                    }
                }else{
                    updateStage ++;
                }
                // 100 is reported when the last slice is acknowledged, before the stage-2 command.
                // That command's reply moves the stage to 3, which ends the thread's loop.
                if (updateStage == 2){
                    //成功
                    posListener.onUpdateResult(100,true);
                }
            }else{
                posListener.onUpdateResult(offset/binData.length,false);
                updateFailed = true;
            }
    }

    //转换成字节数组
    byte[] readFileBytes(File binFile) {

        //get the lenth of the file
        byte[] buffer = null;
        try {
            FileInputStream fis = new FileInputStream(binFile);
            // The buffer is sized from the file length. If the open or a read fails, null is
            // returned.
            buffer = new byte[(int) binFile.length()];
            int offset = 0;
            int numRead = 0;
            while (numRead != -1) {
                byte[] dataByte = new byte[1024];
                numRead = fis.read(dataByte, 0, 1024);
                if (numRead > 0) {
                    System.arraycopy(dataByte, 0, buffer, offset, numRead);
                    offset = offset + numRead;
                }
            }
            fis.close();
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
