/*
 * Saves and reads one Bluetooth MAC string in the private "preferences_setting" SharedPreferences
 * file, always under the same single key, so each save replaces the previous value.
 */
package cn.brisatix.upay;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPrefs {


    public static final String PREFERENCES_SETTING="preferences_setting";
    public static final String PREFERENCES_SETTING_BLUETOOTH ="preferences_setting_bluetooth";

    // 获得默认的mac
    public static String getBlueToothMac(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
        if (null != sp) {
            // Returns "" when no MAC has been saved yet, so callers should test for an empty
            // string rather than null.
            return sp.getString(PREFERENCES_SETTING_BLUETOOTH, "");
        }
        return "";
    }

    public static void setBlueToothMac(Context ctx, String mac) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(PREFERENCES_SETTING_BLUETOOTH, mac);
            // apply writes to disk in the background, but a getBlueToothMac call made right
            // afterwards still sees the new value.
            editor.apply();
        }
    }
}
