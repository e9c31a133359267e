package com.obrorix.empalink;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The labels the user gave to devices, kept in the app's preferences by device id.
 */
public class DeviceLabelStore {
    private final SharedPreferences preferences;

    public DeviceLabelStore(Context context) {
        preferences = context.getSharedPreferences("device_labels", Context.MODE_PRIVATE);
    }

    /**
     * @return the label stored for this device id, or null if it has none
     */
    public String getLabel(String deviceId) {
        return preferences.getString(deviceId, null);
    }
}
