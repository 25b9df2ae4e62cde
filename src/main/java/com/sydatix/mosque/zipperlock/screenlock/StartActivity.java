/*
 * Runs the lock screen. onCreate inflates the door layout, hands it to LockLayer and locks, fills
 * in the time, date and battery, and wires a handle whose release swings the two door animations.
 * When a door animation ends, the activity finishes and calls LockLayer.unlock. A phone-state
 * listener closes the screen on ringing or off-hook and relaunches it when the line goes idle
 * after a ring. onPause relaunches it when another app's task is on top, and key and back presses
 * are consumed, so the screen stays until the doors open.
 */
package com.sydatix.mosque.zipperlock.screenlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class StartActivity extends Activity implements AnimationListener {

    /**
     * Holds the default preferences while "PoSsize" is read, then is reassigned in onCreate to the
     * authentication file.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor prefEditor;
    Animation leftdooranim, rightdooranim, handlerot;
    ImageView doorView, righthandle;
    RelativeLayout leftdoor, rightdoor;
    int size = 0;
    SharedPreferences prefs;
    MediaPlayer mp, mp1;
    ImageView power;

    private View lockView;

    private TextView tvTime, tvDate, tvAmPm, tvPower;
    private PowerChangeReceiver powerChangeReceiver;
    private boolean isPowerReceiverRegistered;
    private LockLayer lockLayer;
    private static StateListener stateListener;

    public RelativeLayout mylock, batteryImg;

    @SuppressLint({"WorldWriteableFiles", "CutPasteId", "SimpleDateFormat"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

        // Inflated with no parent and shown through LockLayer rather than setContentView, so every
        // view lookup below goes through lockView.
        lockView = View.inflate(StartActivity.this, R.layout.door_locky, null);
        lockLayer = LockLayer.getInstance(this);
        lockLayer.setLockView(lockView);
        lockLayer.lock();
        Typeface tf = Typeface.createFromAsset(getAssets(), "Vani.ttf");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        prefEditor = preferences.edit();
        size = preferences.getInt("PoSsize", 0);


        doorView = lockView.findViewById(R.id.doorleft);
        prefs = getSharedPreferences("SettingPreference", MODE_PRIVATE);
        power = lockView.findViewById(R.id.power);


        preferences = getSharedPreferences("AUTHENTICATION_FILE_NAME", MODE_PRIVATE);
        // Both players load the same clip; mp1 is also started or stopped when the animations end.
        mp = MediaPlayer.create(StartActivity.this, R.raw.masjid);
        mp1 = MediaPlayer.create(StartActivity.this, R.raw.masjid);
        tvTime = lockView.findViewById(R.id.tv_time);
        tvAmPm = lockView.findViewById(R.id.tv_ampm);
        tvPower = lockView.findViewById(R.id.tv_power);
        tvDate = lockView.findViewById(R.id.tv_date);

        batteryImg = lockView.findViewById(R.id.batteryImg);
        // Both fields point at the same batteryImg view.
        mylock = lockView.findViewById(R.id.batteryImg);

        tvPower.setTypeface(tf, Typeface.BOLD);


        Calendar cal = Calendar.getInstance();
        // hh gives a 12-hour clock, so the AM/PM marker goes in its own label; the time and date
        // are set once here and not refreshed while the screen stays up.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm");

        tvTime.setText(timeFormat.format(cal.getTime()));
        tvTime.setTypeface(tf, Typeface.BOLD);

        SimpleDateFormat amPmFormat = new SimpleDateFormat("aaa");
        tvAmPm.setText(amPmFormat.format(cal.getTime()));
        tvAmPm.setTypeface(tf, Typeface.BOLD);


        // yyy still prints the full year, because SimpleDateFormat only shortens the year for
        // exactly two letters.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd,MMM,yyy");

        tvDate.setText(dateFormat.format(cal.getTime()));
        tvDate.setTypeface(tf, Typeface.BOLD);

        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction("android.intent.action.BATTERY_CHANGED");

        powerChangeReceiver = new PowerChangeReceiver(tvPower, batteryImg, power);
        registerReceiver(powerChangeReceiver, batteryFilter);
        // Recorded so that onDestroy unregisters only a receiver that was actually registered.
        isPowerReceiverRegistered = true;
        // One listener at a time: the last lock screen's takes the place of any earlier one, so that
        // idle after a ring starts the lock screen once.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (stateListener != null) telephony.listen(stateListener, PhoneStateListener.LISTEN_NONE);
        stateListener = new StateListener();
        telephony.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);

        leftdoor = lockView.findViewById(R.id.layout_left);
        rightdoor = lockView.findViewById(R.id.layout_right);
        righthandle = lockView.findViewById(R.id.openscreenLockright);

        leftdooranim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.left_door_animat);
        rightdooranim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.animation);
        handlerot = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.handlerot);
        // Only the two door animations report to this activity, and their end is what unlocks and
        // finishes it.
        leftdooranim.setAnimationListener(this);
        rightdooranim.setAnimationListener(this);
        righthandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    // The doors open on finger release, not touch down; returning true below
                    // claims the whole gesture so that ACTION_UP is delivered.
                    case MotionEvent.ACTION_UP:
                        righthandle.startAnimation(handlerot);
                        leftdoor.startAnimation(leftdooranim);
                        rightdoor.startAnimation(rightdooranim);
                        righthandle.setVisibility(View.INVISIBLE);

                        // Sounds play only when the "sound" flag is false; a missing flag reads as
                        // true, so by default nothing plays.
                        if (!prefs.getBoolean("sound", true)) {
                            mp.start();
                            mp1.start();
                        }
                        break;
                }

                return true;
            }
        });

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == handlerot) {

            if (!prefs.getBoolean("sound", true)) {
                mp1.start();
                leftdoor.startAnimation(leftdooranim);
                rightdoor.startAnimation(rightdooranim);
            } else {
                mp1.stop();
                leftdoor.startAnimation(leftdooranim);
                rightdoor.startAnimation(rightdooranim);
            }


        }

        // The end of either door finishes the activity and releases the lock layer.
        if ((animation == rightdooranim) || (animation == leftdooranim)) {


            if (!prefs.getBoolean("sound", true)) {
                mp1.start();
            }

            if (prefs.getBoolean("sound", true)) {

                mp1.stop();
            }

            finish();

            lockLayer.unlock();

        }


    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }


    /**
     * Checks the base activity of the most recent task and returns true only if it belongs to
     * another package; an empty list or any exception gives false.
     */
    public boolean isApplicationSentToBackground(final Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                ComponentName topActivity = tasks.get(0).baseActivity;
                if (!topActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.toString();
        }
        return false;
    }

    @Override
    public void onPause() {
        // When another app's task has come to the front, this instance finishes and a fresh lock
        // screen starts with no transition animation, which puts it back on top.
        if (isApplicationSentToBackground(this)) {
            finish();
            Intent i = new Intent(getApplicationContext(), StartActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
        }
        super.onPause();
    }


    class StateListener extends PhoneStateListener {

        /**
         * Set on ringing; idle relaunches the lock screen only once a ring has been seen.
         */
        boolean ring = false;
        boolean callReceived = false;

        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Idle after a ring brings the lock screen back in both branches, whether or
                    // not the call was answered.
                    if (ring && !callReceived) {
                        Intent i = new Intent(StartActivity.this, StartActivity.class);
                        startActivity(i);

                    } else if (ring && callReceived) {
                        Intent i = new Intent(StartActivity.this, StartActivity.class);
                        startActivity(i);

                    }
                    break;
                // Off-hook finishes the activity but leaves LockLayer locked, while ringing below
                // also unlocks it.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    System.out.println("call Activity off hook");
                    finish();

                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    finish();
                    lockLayer.unlock();
                    ring = true;

                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key event is reported as handled, so keys that would normally act on the activity
        // do nothing; HOME and POWER take the same path as the rest.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
                return true;

            case KeyEvent.KEYCODE_POWER:
                return true;
        }

        return true;

    }

    @Override
    public void onResume() {
        // Runs on every resume, so the system keyguard is disabled each time this screen comes
        // back, through a new KeyguardLock each time.
        KeyguardManager keyguardmanager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        KeyguardLock keylock = keyguardmanager.newKeyguardLock("keyguard");
        keylock.disableKeyguard();
        super.onResume();
    }

    /**
     * Left empty, so the back key does not close the lock screen.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.isPowerReceiverRegistered){
            unregisterReceiver(powerChangeReceiver);
        }
        righthandle.clearAnimation();
        rightdoor.clearAnimation();
        leftdoor.clearAnimation();
        // Both players are released here and cannot be started again afterwards.
        mp.release();
        mp1.release();
    }

}
