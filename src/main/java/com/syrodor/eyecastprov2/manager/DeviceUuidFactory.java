package com.syrodor.eyecastprov2.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/// This install's device id: made once (from ANDROID_ID, else at random) and kept in its own prefs,
/// so it is the same on every call and after a restart. 32 characters of 0-9, A-F.
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "DeviceUuid";
    private static final String PREFS_KEY_DEVICE_UUID = "DeviceUuid";

    private Context mContext = null;

    public DeviceUuidFactory(Context context) {
        mContext = context;
    }

    /// Empty only where no id can be made (no context).
    public String getStringDeviceUuid() {
        if (mContext == null) {
            return "";
        }

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, 0);
        String strUuid = prefs.getString(PREFS_KEY_DEVICE_UUID, "");
        if (strUuid.equals("")) {
            String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            UUID uuid = (androidId != null && !androidId.equals(""))
                    ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
                    : UUID.randomUUID();
            strUuid = uuid.toString().replace("-", "").toUpperCase(Locale.ROOT);
            prefs.edit().putString(PREFS_KEY_DEVICE_UUID, strUuid).commit();
        }
        return strUuid;
    }
}
