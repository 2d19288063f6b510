/*
 * Launcher support, not part of the app: plays the Android host's and the user's part under Robolectric.
 * It turns Bluetooth on, grants the location permission, starts activities the way the activity manager
 * does (following the intents the app starts), runs the main looper, and reads back what is on screen.
 * Started IntentServices (the DFU service) it creates and hands their intent, which they work off on their own
 * thread, and lists them as running until they stop themselves; bound services Robolectric runs itself.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Host {

    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** Intents the app started for other apps (share, e-mail), in order. */
    public static final List<Intent> outside = new ArrayList<>();

    /** Bluetooth on and the location permission granted, as a user would have done. */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
    }

    /** Starts the launcher activity of the manifest, as the home screen does. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity top = current();
            // Each start pushes a new instance on top. Launch modes and intent flags such as
            // FLAG_ACTIVITY_CLEAR_TOP are ignored here, whereas Android honours them.
            if (top != null) stack.get(stack.size() - 1).pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty());
            controller.create();
            // An activity that finishes in onCreate goes straight to onDestroy, as on a device.
            if (controller.get().isFinishing()) {
                controller.destroy();
                if (top != null) stack.get(stack.size() - 1).restart().resume();
                return controller.get();
            }
            controller.start().postCreate(null).resume().visible();
            stack.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper for the given time, following activity starts and finishes; background threads get real time too. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Runs until the condition holds, or fails after the given time. */
    public static void until(String what, long millis, Callable<Boolean> done) throws Exception {
        for (long t = 0; !done.call(); t += 100) {
            if (t > millis) throw new AssertionError("no " + what + " after " + millis + " ms; on screen: " + screenText());
            run(100);
        }
    }

    /** Runs until the given activity is on top, or fails after the given time. */
    public static <T extends Activity> T await(Class<T> cls, long millis) {
        for (long t = 0; t <= millis; t += 100) {
            Activity a = current();
            if (cls.isInstance(a)) return cls.cast(a);
            run(100);
        }
        throw new AssertionError("not on screen: " + cls.getSimpleName() + ", on screen: " + current());
    }

    /** The user presses Back. */
    public static void back() {
        Activity a = current();
        int entries = a.getFragmentManager().getBackStackEntryCount();
        a.onBackPressed();
        // Robolectric's Activity.onBackPressed only finishes; the platform's pops the fragment back stack first.
        if (a.isFinishing() && entries > 0 && a.getFragmentManager().getBackStackEntryCount() == entries) {
            shadowOf(a).resetIsFinishing();
            a.getFragmentManager().popBackStackImmediate();
        }
        idle();
    }

    private static void follow() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // An implicit intent, or one for another package, is only recorded in outside. Android
            // would resolve it and start the matching app.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) start(next);
            else outside.add(next);
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) startService(next);
        for (int i = services.size() - 1; i >= 0; i--) {
            if (shadowOf(services.get(i).get()).isStoppedBySelf()) services.remove(i).destroy();
        }
        running();
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean top = i == stack.size() - 1;
                if (top) c.pause().stop();
                c.destroy();
                stack.remove(i);
                if (top && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
    }

    private static void startService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Only IntentServices are started here, and any other started service is dropped.
            // Android would create and start it too.
            if (IntentService.class.isAssignableFrom(cls)) {
                // Every start builds a new instance with startId 1. Android hands a repeated start
                // to the running instance with the next startId.
                services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void running() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (ServiceController<? extends Service> c : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(c.get(), c.get().getClass());
            list.add(info);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    /** The texts on screen: the top activity's views and a dialog that is showing. */
    public static String screenText() {
        StringBuilder out = new StringBuilder();
        Activity a = current();
        if (a != null) texts(a.getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            out.append("[dialog]\n");
            texts(d.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.append(t).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    public static void screenshot(File file) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Forgets the activities of a previous run (tests share one sandbox). */
    public static void reset() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            if (!c.get().isDestroyed()) {
                if (!c.get().isFinishing()) c.get().finish();
                c.pause().stop().destroy();
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        while (!services.isEmpty()) services.remove(services.size() - 1).destroy();
        running();
        outside.clear();
    }
}
