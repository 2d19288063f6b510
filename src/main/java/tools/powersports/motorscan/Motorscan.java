/*
 * Sets up process-wide state when the app starts. Crash reporting is hooked in as soon as a base
 * context exists. onCreate then applies the saved language, brings up the serial driver and the
 * diagnostic driver built on it, registers each known control unit on the two bus types, and
 * starts helpers for the adapter, images, reports and fonts. A foreground listener forwards app
 * visibility changes to the device connector whenever one exists. A timer re-checks the stored
 * login session every five minutes and reports results back through the two validation listener
 * methods.
 */
package tools.powersports.motorscan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.carlocation.CarLocationRequest;
import tools.powersports.motorscan.carlocation.UserValidateSession;
import tools.powersports.motorscan.ecu.can.AbsHdLan;
import tools.powersports.motorscan.ecu.can.BodyCompDelphiHdLan;
import tools.powersports.motorscan.ecu.can.DashboardSpdHdLan;
import tools.powersports.motorscan.ecu.can.InjectionHarleyHdLan;
import tools.powersports.motorscan.ecu.can.KnobsHcmHdLan;
import tools.powersports.motorscan.ecu.can.RadioHdLan;
import tools.powersports.motorscan.ecu.j1850.ABSBremboBoschABS8M;
import tools.powersports.motorscan.ecu.j1850.DashboardDelphiHDRPM;
import tools.powersports.motorscan.ecu.j1850.DashboardDelphiHDTacho;
import tools.powersports.motorscan.ecu.j1850.DashboardDelphiIM;
import tools.powersports.motorscan.ecu.j1850.IgnitionDelphiICM;
import tools.powersports.motorscan.ecu.j1850.ImmobilizerHFSM;
import tools.powersports.motorscan.ecu.j1850.ImmobilizerTSSM;
import tools.powersports.motorscan.ecu.j1850.InjectionDelphiECM;
import tools.powersports.motorscan.ecu.j1850.RadioHarmanKardon;
import tools.powersports.motorscan.fragment.demo.BitmapCache;
import tools.powersports.motorscan.helper.LocaleHelper;
import tools.powersports.motorscan.helper.PreferencesManager;
import tools.powersports.motorscan.helper.Reports;
import tools.powersports.motorscan.helper.TinyDB;
import tools.powersports.motorscan.helper.Utils;
import tools.powersports.motorscan.obdhd.OBDHDDriver;
import tools.powersports.motorscan.obdhd.uart.UartDriver;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Crash reports are sent by mail, and the user only sees a short toast whose text comes from the
 * string resource.
 */
@ReportsCrashes(mailTo = "crashreports@app.example",
                mode = ReportingInteractionMode.TOAST,
                resToastText = R.string.crash_toast_text)
public class Motorscan extends Application implements UserValidateSession.OnValidationListener {

    public static final String     TAG                = Motorscan.class.getName();
    public static final String     SETTINGS_FILE      = "tools.powersports.motorscan.settings_file";
    public static final String     USER_LOGIN         = "tools.powersports.motorscan.user_login";
    public static final int        REQUEST_ENABLE_BT  = 1;

    /**
     * Set in onCreate; getStaticResources depends on it, so it is null until the application has
     * been created.
     */
    protected static Motorscan mInstance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // ACRA needs the base context attached, hence the super call first; initialising here
        // rather than in onCreate also covers crashes during the rest of startup.
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first so that static helpers called during the rest of startup can already reach
        // the application.
        mInstance = this;

        Utils.setDefaultLocalization(this);
        PreferencesManager.initializeInstance(this);
        // Only the first two characters of the saved language, lower-cased, are passed on; for
        // example a stored value "EN_us" becomes "en". PreferencesManager must be initialised on
        // the line before, because getInstance is used here.
        LocaleHelper.onCreate(this, PreferencesManager.getInstance().getLanguage().toLowerCase().substring(0, 2));

        UartDriver.initialize(getApplicationContext());
        // The diagnostic driver is handed the serial driver's instance, so the serial driver has
        // to be initialised on the line before.
        OBDHDDriver.initialize(UartDriver.getInstance());

        // J1850 ECU's
        ABSBremboBoschABS8M.initialize();
        // Each control-unit class sets itself up through its own static initialize call, and these
        // run once per process as part of application creation.
        DashboardDelphiHDRPM.initialize();
        DashboardDelphiHDTacho.initialize();
        DashboardDelphiIM.initialize();
        IgnitionDelphiICM.initialize();
        ImmobilizerHFSM.initialize();
        ImmobilizerTSSM.initialize();
        InjectionDelphiECM.initialize();
        RadioHarmanKardon.initialize();

        // CAN-BUS ECU's
        AbsHdLan.initialize();
        BodyCompDelphiHdLan.initialize();
        DashboardSpdHdLan.initialize();
        InjectionHarleyHdLan.initialize();
        KnobsHcmHdLan.initialize();
        RadioHdLan.initialize();

        // MotoControl and BitmapCache both receive the application itself as their context.
        MotoControl.initialize(this);
        BitmapCache.initialize(this);

        Reports.initializeInstance(this);

        // Sets the default font for text views, and the attribute lets a layout override the font
        // path per view. An activity only gets this font if it wraps its base context with
        // CalligraphyContextWrapper, as DiagnosticsScreenActivity does.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Roboto-RobotoRegular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        Foreground.init(this);
        // Both callbacks look the connector up again on each call rather than capturing it. They
        // skip the call when no connector exists yet, for example before any device has connected.
        Foreground.Listener myListener = new Foreground.Listener(){
            public void onBecameForeground(){
                if (UartDriver.getInstanceDeviceConnector() != null) {
                    UartDriver.getInstanceDeviceConnector().AppGoToForeground();
                }
            }

            public void onBecameBackground(){
                if (UartDriver.getInstanceDeviceConnector() != null) {
                    UartDriver.getInstanceDeviceConnector().AppGoToBackground();
                }
            }
        };

        Foreground.get(this).addListener(myListener);

        // Started last, so every driver and helper above is ready before the first validation
        // runs.
        sessionValidationTimer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the saved language after a configuration change, so the app keeps the user's
        // choice rather than the locale the new configuration carries.
        LocaleHelper.onCreate(this, PreferencesManager.getInstance().getLanguage().toLowerCase().substring(0, 2));
    }

    @Override
    public void onTerminate() {
        // Closes the serial link before the application object is torn down.
        UartDriver.getInstance().disconnect();
        super.onTerminate();
    }

    /**
     * Static access to resources through the application instance; it needs onCreate to have run,
     * since mInstance is only set there.
     */
    public static Resources getStaticResources() {
        return mInstance.getResources();
    }

    /**
     * Finds the activity that is not paused by reading the platform's internal ActivityThread
     * through reflection. It gets the current thread object, reads that object's private map of
     * activity records, and returns the activity of the first record met during iteration whose
     * paused flag is false. Returns null when the map is null, when every record is paused, or
     * when any reflective step throws, in which case the stack trace is printed.
     */
    public static Activity getActivity(){
            try {
                Class activityThreadClass = Class.forName("android.app.ActivityThread");
                Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
                Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
                activitiesField.setAccessible(true);
                Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
                if(activities == null)
                    return null;
                for (Object activityRecord : activities.values()) {
                    Class activityRecordClass = activityRecord.getClass();
                    Field pausedField = activityRecordClass.getDeclaredField("paused");
                    pausedField.setAccessible(true);
                    if (!pausedField.getBoolean(activityRecord)) {
                        Field activityField = activityRecordClass.getDeclaredField("activity");
                        activityField.setAccessible(true);
                        return (Activity) activityField.get(activityRecord);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        return null;
    }

    /**
     * Registers this application as the validation listener, then schedules a task on a new Timer
     * thread that runs immediately and then every validationTime milliseconds. Each run reads the
     * stored session ID and asks for validation only when it is non-empty, so no request is sent
     * while logged out.
     */
    private void sessionValidationTimer() {
        UserValidateSession.setOnValidationListener(this);

        java.util.Timer countdownTimer = new java.util.Timer();

        java.util.TimerTask sessionValidation = new java.util.TimerTask() {
            String sessionID;

            @Override
            public void run() {
                sessionID = TinyDB.getInstance(getApplicationContext()).getString("Motorscan.sessionID");
                if (!sessionID.equals("")) {
                    //Ask for active session
                    UserValidateSession.validateSession(getApplicationContext(), sessionID);
                }
            }
        };

        // 300000 ms is five minutes between session checks.
        int validationTime = 300000; //In milliseconds
        countdownTimer.scheduleAtFixedRate(sessionValidation, 0, validationTime);
    }

    @Override
    public void onValidationSuccess(int statusCode, String responseString) {
        // A successful response can still report an invalid session, so the body is checked with
        // CarLocationRequest.isOK; either outcome is only logged.
        if (CarLocationRequest.isOK(responseString)) {
            Log.d("Account", "Session validated");
        } else {
            Log.d("Account", "Session validation failed");
        }
    }

    @Override
    public void onValidationFailure(int statusCode, String responseString) {
        // Only logs the response; the stored session ID is left unchanged, so the next timer run
        // will try again.
        Log.d("Account", "Session validation failed: " + responseString);
    }
}
