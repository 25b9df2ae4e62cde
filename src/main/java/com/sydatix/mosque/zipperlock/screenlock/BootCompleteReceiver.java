/*
 * On each broadcast it receives, starts the lock screen activity unless the "checkboxPref" flag in
 * the "AUTHENTICATION_FILE_NAME" preferences is false; a missing flag counts as true.
 */
package com.sydatix.mosque.zipperlock.screenlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
        if (context.getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE).getBoolean("checkboxPref", true))
            context.startActivity(new Intent(context, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
