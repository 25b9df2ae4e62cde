/*
 * Shows the battery state on views owned by the lock screen. Each battery-changed broadcast sets
 * the percentage label, then either starts a charging animation or picks one of ten level images.
 * The activity builds the receiver with its label, battery container and charging icon, then
 * registers it for battery broadcasts. The receiver only writes to those three views and keeps no
 * other state between broadcasts.
 */
package com.sydatix.mosque.zipperlock.screenlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PowerChangeReceiver extends BroadcastReceiver {

    private TextView tvPower;
    private RelativeLayout batteryView;
    private ImageView chargingView;
    Context context;
    CountDownTimer countDownTimer;
    /**
     * Indexed 0 to 9 by the level decade worked out in onReceive, so bet_10 stands for a full
     * battery.
     */
    private int[] imageArray = new int[]{
            R.drawable.bet_1, R.drawable.bet_2, R.drawable.bet_3,
            R.drawable.bet_4, R.drawable.bet_5, R.drawable.bet_6,
            R.drawable.bet_7, R.drawable.bet_8, R.drawable.bet_9, R.drawable.bet_10};

    public PowerChangeReceiver(TextView powerLabel, RelativeLayout batteryImage, ImageView chargingIcon) {
        tvPower = powerLabel;
        batteryView = batteryImage;
        chargingView = chargingIcon;

    }

    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
            int level = intent.getIntExtra("level", 0);
            tvPower.setText(level + "%");
            int index = level / 10;
            // Map the battery level onto the ten drawables, keeping levels below 10% on the first one
            if (index > 0) {
                // For example, 45% gives 4, then 3, so bet_4; 100% gives 9, so bet_10; 15% gives
                // 1, then 0, so bet_1.
                index = (level / 10) - 1;
            }
            if (PowerUtil.isConnected(context)) {
                chargingView.setVisibility(View.VISIBLE);
                // While charging, a full battery shows the still full image instead of the
                // animation.
                if (level == 100) {
                    batteryView.setBackgroundResource(R.drawable.bet_10);
                } else {
                    animationFunction();
                }
            } else {
                chargingView.setVisibility(View.GONE);
                batteryView.setBackgroundResource(imageArray[index]);
            }
        }
    }
    void animationFunction() {
        // The cast below only works if the movie drawable is an animation list, because it assumes
        // the background is an AnimationDrawable.
        batteryView.setBackgroundResource(R.drawable.movie);
        AnimationDrawable anim = (AnimationDrawable) batteryView.getBackground();
        anim.start();
    }

}
