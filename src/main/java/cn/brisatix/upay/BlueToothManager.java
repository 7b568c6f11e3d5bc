/*
 * Stores and reads the Bluetooth MAC address and display name of two devices, an mPOS reader and a
 * printer, in one private SharedPreferences file. Each getter opens that file and returns the
 * stored string, or an empty string when nothing is saved. Each setter writes an address and name
 * pair together in one edit. All methods are static and share no state beyond the preferences
 * file.
 */
package cn.brisatix.upay;

import android.content.Context;
import android.content.SharedPreferences;

public class BlueToothManager {
    /**
     * Name of the preferences file used by every getter and setter; changing it leaves values
     * saved under the old name unread.
     */
    public static final String PREFERENCES_SETTING = "preferences_setting";
    public static final String PREFERENCES_SETTING_BLUETOOTH_MPOS_MAC = "preferences_setting_bluetooth_mpos_mac";
    public static final String PREFERENCES_SETTING_BLUETOOTH_PRINTER_MAC = "preferences_setting_bluetooth_printer_mac";
    public static final String PREFERENCES_SETTING_BLUETOOTH_MPOS_NAME = "preferences_setting_bluetooth_mpos_name";
    public static final String PREFERENCES_SETTING_BLUETOOTH_PRINTER_NAME = "preferences_setting_bluetooth_printer_name";

    /**
     * The empty-string default means callers cannot tell an unset address from one saved as empty.
     */
    public static String getMposMac(Context ctx){
        SharedPreferences sp = ctx.getSharedPreferences(BlueToothManager.PREFERENCES_SETTING, Context.MODE_PRIVATE);
        if(null != sp){
            return sp.getString(BlueToothManager.PREFERENCES_SETTING_BLUETOOTH_MPOS_MAC, "");
        }else{
            return "";
        }
    }

    public static String getMposName(Context ctx){
        SharedPreferences sp = ctx.getSharedPreferences(BlueToothManager.PREFERENCES_SETTING, Context.MODE_PRIVATE);
        if(null != sp){
            return sp.getString(BlueToothManager.PREFERENCES_SETTING_BLUETOOTH_MPOS_NAME, "");
        }else{
            return "";
        }
    }

    public static String getPrinterMac(Context ctx){
        SharedPreferences sp = ctx.getSharedPreferences(BlueToothManager.PREFERENCES_SETTING, Context.MODE_PRIVATE);
        if(null != sp){
            return sp.getString(BlueToothManager.PREFERENCES_SETTING_BLUETOOTH_PRINTER_MAC, "");
        }else{
            return "";
        }
    }

    public static String getPrinterName(Context ctx){
        SharedPreferences sp = ctx.getSharedPreferences(BlueToothManager.PREFERENCES_SETTING, Context.MODE_PRIVATE);
        if(null != sp){
            return sp.getString(BlueToothManager.PREFERENCES_SETTING_BLUETOOTH_PRINTER_NAME, "");
        }else{
            return "";
        }
    }


    /**
     * Both keys go into one editor, so the address and name are committed as a pair; apply updates
     * the in-memory values at once and writes to disk in the background.
     */
    public static void setMposMac(Context ctx, String mac,String name){
        SharedPreferences sp = ctx.getSharedPreferences(BlueToothManager.PREFERENCES_SETTING, Context.MODE_PRIVATE);
        if(null != sp){
            SharedPreferences.Editor editor =  sp.edit();
            editor.putString(BlueToothManager.PREFERENCES_SETTING_BLUETOOTH_MPOS_MAC,mac);
            editor.putString(BlueToothManager.PREFERENCES_SETTING_BLUETOOTH_MPOS_NAME,name);
            editor.apply();
        }
    }

    public static void setPrinterMac(Context ctx, String mac,String name){
        SharedPreferences sp = ctx.getSharedPreferences(BlueToothManager.PREFERENCES_SETTING, Context.MODE_PRIVATE);
        if(null != sp){
            SharedPreferences.Editor editor =  sp.edit();
            editor.putString(BlueToothManager.PREFERENCES_SETTING_BLUETOOTH_PRINTER_MAC,mac);
            editor.putString(BlueToothManager.PREFERENCES_SETTING_BLUETOOTH_PRINTER_NAME,name);
            editor.apply();
        }
    }
}
