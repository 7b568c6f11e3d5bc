/*
 * Parses a device version reply kept as a raw byte array, and exposes its fields through getters
 * that read fixed offsets. The constructor only stores the array and picks a layout: if bytes
 * 35-36 read as "CT" it uses the newer layout, otherwise the legacy one. Serial number and
 * hardware version sit at the same place in both layouts. Product id, manufacturer id and model
 * move 14 bytes later in the newer layout (45 to 59, 47 to 61, 48 to 62). Each getter recomputes
 * its value on every call and stores it in the matching field, so a field holds only the last
 * value returned.
 */
package com.dralero.device;

import com.dralero.mpos.util.ArrayUtil;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.LogUtil;

import java.io.Serializable;

public class DeviceVersionInfo implements Serializable{
	private byte[] data;
    /**
     * SN码
     */
    private String serialNumber;
    /**
     * 厂商代码
     */
    private int manufacturerId;
    /**
     * 产品标识
     */
    private byte[] productId;
    /**
     * 硬件版本
     */
    private String hardwareVersion;
    /**
     * 软件版本
     */
    private String softwareVersion;
    
    /**
     * 设备型号
     */
    private String deviceModel;
	/**
     * 第35、36字节不是“CT”时为true
     */
    private boolean legacyFormat = false;

    /**
     * The array needs at least 37 bytes for this copy to succeed. The getters reach further: the
     * newer layout's model ends at byte 69.
     */
    public DeviceVersionInfo(byte[] data) {
        LogUtil.debug("MPOSVersion","版本信息数据源:"+ByteUtil.toHexString(data));
        this.data = data;
        byte[] header = new byte[2];
        System.arraycopy(this.data, 35, header, 0, 2);
        if(new String(header).equals("CT"))
            legacyFormat = false;
        else
            legacyFormat = true;
    }
    
    /**
     * The input needs at least four characters; for example "1234" becomes "1.23 Build 04".
     */
    private String formatVersion(String version) 
    {
    	return version.substring(0,1) + "." + version.substring(1,3) + " Build 0" + version.substring(3,4);
    }

    /**
     * 获取SN码
     */
    public String getSerialNumber() {
        // Takes the first 32 bytes up to the first zero byte. If none of them is zero, all 32 are
        // kept.
        byte[] sn = new byte[32];
        System.arraycopy(this.data, 0, sn, 0, sn.length);

        byte[] snContent = new byte[0];
        for (int i = 0; i < sn.length; i++) {
            if (sn[i] != 0)
                snContent = ArrayUtil.append(snContent, sn[i]);
            else
                break;
        }
        LogUtil.print(ByteUtil.toHexString(snContent));
        this.serialNumber = HexUtil.bytesToString(snContent);
        LogUtil.debug("MPOSVersion","解析出 MPOSSN:"+serialNumber);
        return this.serialNumber;
    }
    
    public int getManufacturerId()
    {
    	if(legacyFormat){
             // The byte widens with its sign, so values from 0x80 upward come back negative.
             this.manufacturerId = this.data[47];
        }else {
             this.manufacturerId = this.data[61];
        }
        LogUtil.debug("MPOSVersion","解析出 厂商标识:"+manufacturerId);
        return this.manufacturerId;
    }
    
    public byte[] getProductId()
    {
        this.productId = new byte[2];
        if(legacyFormat){
            System.arraycopy(data, 45, productId, 0, productId.length);
        }else{
            System.arraycopy(data, 59, productId, 0, productId.length);
        }
        LogUtil.debug("MPOSVersion","解析出 产品标识:"+HexUtil.bytesToHex(productId));
        return this.productId;
    }
    
    public String getHardwareVersion()
    {
        byte[] versionBytes = new byte[2];
        System.arraycopy(this.data, 33, versionBytes, 0, 2);
        LogUtil.debug("MPOSVersion","解析出 Ver:"+ByteUtil.toHexString(versionBytes));
        hardwareVersion = formatVersion(ByteUtil.toHexString(versionBytes));
        LogUtil.debug("MPOSVersion","解析出 hardwareVer:"+hardwareVersion);
        return hardwareVersion;
    }
    
    public String getSoftwareVersion()
    {
        if(legacyFormat){
            byte[] versionBytes = new byte[2];
            System.arraycopy(this.data, 35, versionBytes, 0, versionBytes.length);
            softwareVersion = formatVersion(ByteUtil.toHexString(versionBytes));
        }else{
            // In the newer layout these 16 bytes start at the "CT" marker, so the returned text
            // begins with those two letters.
            byte[] versionBytes = new byte[16];
            System.arraycopy(this.data, 35, versionBytes, 0, versionBytes.length);
            softwareVersion = new String(versionBytes);
        }
        LogUtil.debug("MPOSVersion","解析出 softwareVer:"+softwareVersion);
        return softwareVersion;
    }
    
    public String getDeviceModel()
    {
        byte[] x = new byte[8];

        if (legacyFormat) 
        {
            System.arraycopy(this.data, 48, x, 0, x.length);
        } 
        else
        {
            System.arraycopy(this.data, 62, x, 0, x.length);	
        }
        // Unlike the serial number, all eight bytes are converted with no cut at a zero byte.
        deviceModel =   HexUtil.bytesToString(x);
        LogUtil.debug("MPOSVersion","解析出设备型号:"+deviceModel);
        return deviceModel;
    }
}
