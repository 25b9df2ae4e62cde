/*
 * Robolectric tests that drive StartActivity end to end and check the lock view through the window
 * manager shadow rather than the activity's content. Helpers find that view by its handle, read
 * its texts, drain the main looper and pop started activities. Battery broadcasts, call states and
 * the running task list are set on shadows, and the looper is idled before asserting. Most tests
 * build a fresh activity with setup() and then check what the lock view, the activity and the
 * started intents show.
 */
package com.sydatix.mosque.zipperlock.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /**
     * The Robolectric application, fetched again in setUp before each test and used by every
     * helper.
     */
    private Application app;

    /**
     * Every data source is answered as 300 ms long with no preparation delay, so both players can
     * be created and later released.
     */
    @Before
    public void setUp() {
        // The host's stand-in for decoding R.raw.masjid, so that MediaPlayer.create returns a player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        app = RuntimeEnvironment.getApplication();
    }

    /** The door_locky view that LockLayer put in a window of its own, or null. */
    private View lockView() {
        // The views added through the window manager are searched, and the lock view is recognised
        // by containing the door handle.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.openscreenLockright) != null) return view;
        }
        // Null once the lock view is removed, which tests assert after the doors open or a call
        // rings.
        return null;
    }

    /**
     * Assumes the lock view is shown; otherwise findViewById is called on null and throws.
     */
    private String text(int id) {
        return ((TextView) lockView().findViewById(id)).getText().toString();
    }

    /**
     * Runs every task queued on the main looper, so broadcast receivers and posted callbacks have
     * run before asserting.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call removes the intent it returns, so a second call checks that no further start
     * happened.
     */
    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void lockScreenShowsInItsOwnWindowWithTimeAndDate() {
        // The clock is read before and after setup, so a minute boundary crossed during setup
        // still matches one of the two 12-hour readings.
        String before = new SimpleDateFormat("hh:mm").format(new Date());
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        String after = new SimpleDateFormat("hh:mm").format(new Date());

        assertNotNull(lockView());
        // The time view is absent from the activity's own hierarchy, showing the layout lives only
        // in LockLayer's window.
        assertNull(activity.findViewById(R.id.tv_time));
        assertTrue(text(R.id.tv_time).equals(before) || text(R.id.tv_time).equals(after));
        assertEquals(new SimpleDateFormat("dd,MMM,yyy").format(new Date()), text(R.id.tv_date));

        // Destroying the activity must release both players; END is the state a released player
        // reaches.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mp).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mp1).getState());
    }

    /**
     * Sent sticky so that later registerReceiver(null, ...) lookups, such as in PowerUtil, also
     * see these values.
     */
    private void battery(int level, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        idle();
    }

    /**
     * Tells which drawable resource the battery background was inflated from.
     */
    private int batteryResource() {
        return shadowOf(lockView().findViewById(R.id.batteryImg).getBackground()).getCreatedFromResId();
    }

    @Test
    public void batteryIndicatorFollowsLevelAndCharger() {
        Robolectric.buildActivity(StartActivity.class).setup();
        View power = lockView().findViewById(R.id.power);

        // On battery, level 45 must show bet_4 and level 5 bet_1, with the charger icon hidden.
        battery(45, 0);
        assertEquals("45%", text(R.id.tv_power));
        assertEquals(View.GONE, power.getVisibility());
        assertEquals(R.drawable.bet_4, batteryResource());
        battery(5, 0);
        assertEquals(R.drawable.bet_1, batteryResource());

        // Once plugged in, the charger icon shows and the background becomes a running frame
        // animation.
        battery(60, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(View.VISIBLE, power.getVisibility());
        AnimationDrawable charging = (AnimationDrawable) lockView().findViewById(R.id.batteryImg).getBackground();
        assertTrue(charging.isRunning());
        // A full charge on AC shows the static bet_10 image instead of the animation.
        battery(100, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(R.drawable.bet_10, batteryResource());
    }

    @Test
    public void handleOpensTheDoorsAndUnlocks() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        View handle = lockView().findViewById(R.id.openscreenLockright);

        // A single ACTION_UP on the handle starts the opening, and the handle hides at once.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.INVISIBLE, handle.getVisibility());
        // Two seconds of looper time let the door animations run out, after which the activity
        // must finish and the view be removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(activity.isFinishing());
        assertNull(lockView());
    }

    @Test
    public void bootStartsTheLockScreenUnlessTurnedOff() {
        // The boot receiver starts from a non-activity context, so the intent must carry NEW_TASK.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Storing false under checkboxPref turns off the start on boot.
        app.getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE).edit()
                .putBoolean("checkboxPref", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(nextStarted());
    }

    @Test
    public void ringingUnlocksAndIdleLocksAgain() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);

        // Ringing must finish the activity and remove the lock view so the call can be answered.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertTrue(activity.isFinishing());
        assertNull(lockView());

        // Back to idle, the lock screen must be started again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertEquals(StartActivity.class.getName(), nextStarted());

        // The lock screen started again listens in place of the first, so the next call starts one.
        Robolectric.buildActivity(StartActivity.class).setup();
        // Ringing then idle with no idling in between must still lead to a start.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertEquals(StartActivity.class.getName(), nextStarted());
        // Exactly one start means the first activity's listener no longer reacts.
        assertNull(nextStarted());
    }

    @Test
    public void offHookFinishesButStaysLocked() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        // Off hook the activity finishes, yet the lock view stays in its window.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertTrue(activity.isFinishing());
        assertNotNull(lockView());
    }

    @Test
    public void staysLockedOnBackKeysAndOtherApps() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();

        // Back must not finish the activity, and a volume key must be reported as consumed.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

        // A foreground task from another app makes pausing count as leaving the lock screen.
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.baseActivity = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(other));
        // On pause the activity must finish and relaunch itself without a transition animation.
        controller.pause();

        assertTrue(activity.isFinishing());
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, relaunch.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }
}
