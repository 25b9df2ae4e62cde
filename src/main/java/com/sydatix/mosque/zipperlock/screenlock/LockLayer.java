package com.sydatix.mosque.zipperlock.screenlock;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

/**
 * Shows the lock view full screen in a window of its own, above every app, so that it stays on
 * screen when the activity finishes. There is one LockLayer for the application.
 */
public class LockLayer {

    private static LockLayer lockLayer;

    private final Context appContext;
    private final WindowManager windowManager;
    private View lockView;
    private boolean isLocked;

    private LockLayer(Context context) {
        appContext = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static synchronized LockLayer getInstance(Activity activity) {
        if (lockLayer == null || lockLayer.appContext != activity.getApplicationContext()) {
            lockLayer = new LockLayer(activity.getApplicationContext());
        }
        return lockLayer;
    }

    /** A lock view already on screen is taken off; the next lock() shows this one in its place. */
    public synchronized void setLockView(View view) {
        unlock();
        lockView = view;
    }

    public synchronized void lock() {
        if (lockView != null && !isLocked) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    LayoutParams.TYPE_APPLICATION_OVERLAY,
                    LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            windowManager.addView(lockView, params);
            isLocked = true;
        }
    }

    /** Does nothing when no lock view is shown, as both door animations call it. */
    public synchronized void unlock() {
        if (isLocked) {
            windowManager.removeView(lockView);
            isLocked = false;
        }
    }
}
