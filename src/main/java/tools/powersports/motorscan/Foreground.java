/*
 * Registers one shared instance for activity lifecycle callbacks and turns resume and pause calls
 * into foreground and background events for the listeners. A resume cancels any pending background
 * check and notifies listeners only when the app was counted as in the background. A pause posts a
 * delayed check on the handler, and that check fires the background event only if no resume
 * arrived in between. Switching from one activity to the next therefore sends no events.
 */
package tools.powersports.motorscan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app's last activity is paused for CHECK_DELAY ms (background) and
 * when an activity is resumed again (foreground).
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * Window in milliseconds within which a resume must follow a pause for the app to stay counted
     * as foreground.
     */
    public static final long CHECK_DELAY = 500;

    public interface Listener {
        void onBecameForeground();
        void onBecameBackground();
    }

    private static Foreground sInstance;

    /**
     * foreground starts false, so the very first resume reports onBecameForeground.
     */
    private boolean foreground = false, paused = true;
    private Handler handler = new Handler();
    /**
     * Copy-on-write, so a listener added while events are being dispatched does not disturb the
     * loop in progress.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private Runnable check;

    /**
     * Only the first call creates and registers the instance; later calls return it, whatever
     * application they pass.
     */
    public static Foreground init(Application application) {
        if (sInstance == null) {
            sInstance = new Foreground();
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    public static Foreground get(Context context) {
        if (sInstance == null) {
            init((Application) context.getApplicationContext());
        }
        return sInstance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;

        // For example, a pause at 0 ms followed by the next activity's resume at 200 ms removes
        // the check that was due at 500 ms.
        if (check != null)
            handler.removeCallbacks(check);

        if (wasBackground) {
            for (Listener l : listeners) {
                l.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        if (check != null)
            handler.removeCallbacks(check);

        // The newest check is stored in check so the next resume or pause can cancel it; at most
        // one check is pending at a time.
        handler.postDelayed(check = new Runnable() {
            @Override
            public void run() {
                // Both flags are read again when the check runs, so the background event fires
                // once per foreground period.
                if (foreground && paused) {
                    foreground = false;
                    for (Listener l : listeners) {
                        l.onBecameBackground();
                    }
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
