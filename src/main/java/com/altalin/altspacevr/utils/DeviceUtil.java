package com.altalin.altspacevr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Identifies this device for the user device bindings.
 */
public class DeviceUtil {

    private static final String DEVICE_TYPE = "android";

    /**
     * Own SharedPreferences file, so TokenUtil.clearAll keeps the fallback id and a binding made
     * before a log out still names the same device.
     */
    private static final String PREFS_DEVICE = "AltSpaceVR.device";
    private static final String KEY_INSTALL_ID = "installId";

    /**
     * This device's id: Settings.Secure.ANDROID_ID. When the system gives none, an id made once
     * for this install and kept in SharedPreferences is used instead, so the value never changes
     * between calls.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId != null && androidId.length() > 0) {
            return androidId;
        }
        return getInstallId(context);
    }

    /**
     * The app holds no key to sign the device id with, so there is no signed id: this returns
     * null, and Retrofit leaves a null query value out of the request.
     */
    public static String getSignedDeviceId(Context context) {
        return null;
    }

    public static String getDeviceType() {
        return DEVICE_TYPE;
    }

    private static synchronized String getInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE);
        String installId = prefs.getString(KEY_INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_ID, installId).commit();
        }
        return installId;
    }
}
