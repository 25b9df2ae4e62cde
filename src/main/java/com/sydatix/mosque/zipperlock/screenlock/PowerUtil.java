/*
 * Tells whether the device is on external power, by reading the plug type from the battery-changed
 * broadcast that the system keeps sticky.
 */
package com.sydatix.mosque.zipperlock.screenlock;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PowerUtil {

    /** True when the device is plugged in, read from the sticky battery broadcast. */
    public static boolean isConnected(Context context) {
        // Registering a null receiver only returns the current sticky intent without subscribing,
        // and gives null if none has been sent yet.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A missing intent or extra counts as 0, meaning on battery.
        int plugged = intent == null ? 0 : intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Any other plug value, including 0, gives false.
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }
}
