package tools.powersports.motorscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ServiceConnection;
import android.support.v4.content.LocalBroadcastManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import stubs.DongleSim;
import stubs.DongleStandIn;
import stubs.Host;
import tools.powersports.motorscan.activity.DiagnosticsScreenActivity;
import tools.powersports.motorscan.activity.account.RegistrationActivity;
import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.adapter.MotoItem;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.Parameters;
import tools.powersports.motorscan.helper.PreferencesManager;
import tools.powersports.motorscan.helper.Reports;
import tools.powersports.motorscan.helper.TinyDB;
import tools.powersports.motorscan.obdhd.OBDHDDriver;
import tools.powersports.motorscan.obdhd.uart.UartDriver;

/** Finding, connecting and reconnecting the dongle, run from the launch on the dongle stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class DongleConnectTest {

    /** The app process starts anew: its singletons are dropped, the stored preferences stay. */
    @Before
    public void freshProcess() throws Exception {
        Host.reset();
        // Advances twice Foreground.CHECK_DELAY, so delayed work posted with that delay by the
        // previous launch comes due before the state below is cleared.
        Host.run(Foreground.CHECK_DELAY * 2);
        Application app = RuntimeEnvironment.getApplication();
        // The old scan and service binding are ended while their objects are still reachable; once
        // the static fields below are nulled they can no longer be reached to stop them.
        if (UartDriver.getInstanceDeviceConnector() != null) UartDriver.getInstanceDeviceConnector().StopScan();
        // The ServiceConnection is a private field of UartDriver, so it is read by reflection to
        // unbind exactly the connection that was bound.
        if (UartDriver.getInstance() != null) app.unbindService((ServiceConnection) get(UartDriver.class, "mServiceConnection", UartDriver.getInstance()));
        // Each entry is "Class.field" for a static field that set() nulls; set() only resolves the
        // classes in its own list, so a new entry needs its class added there too.
        for (String f : new String[]{"UartDriver.mUartDriver", "UartDriver.mService", "OBDHDDriver.mOBDHDDriver",
                "MotoControl.mMotoControl", "MotoControl.mNoAnswerDialog", "ActiveSession.mActiveSession",
                "PreferencesManager.sInstance", "TinyDB.sInstance", "Reports.sInstance", "Foreground.sInstance",
                "LocalBroadcastManager.mInstance", "BluetoothLeScannerCompat.instance"}) {
            set(f, null);
        }
        set("ActiveSession.dongleType", "");
        set("ActiveSession.isAutoConnect", false);
        set("MotoControl.mIsModuleNameSet", false);
        ActiveSession.ResetMotoVIN();
        // The application is created again, as at a real process start, and idle runs the work its
        // onCreate posts.
        Host.prepare();
        app.onCreate();
        Host.idle();
    }

    @After
    public void noDongleLeft() throws Exception {
        DongleStandIn.install();
        Host.idle();
        Host.reset();
    }

    @Test
    public void oneDongleInRangeConnectsByItselfAndItsJ1850MotorcycleIsIdentified() throws Exception {
        // A single dongle connects with no user action; the expected log is the connect sequence:
        // reset, the demo-mode parameter set to 0, one ADELPHI command, then the system detection.
        DongleSim bike = start("j1850");
        Host.until("session", 20000, () -> ActiveSession.IsActiveSession());
        assertEquals(bike.address, ActiveSession.GetAddessDongle());
        assertEquals("J1850", ActiveSession.getInstance().getDongleType());
        assertEquals(bike.vin, ActiveSession.GetMotoVIN());
        // Both sides become sorted sets of "systemID/moduleID" strings, so the order in which
        // systems were found does not matter.
        assertEquals(systems(bike), systems(PreferencesManager.getInstance().GetMoto(bike.vin)));
        assertTrue(PreferencesManager.getInstance().IsStoredDevice(bike.address));
        assertEquals("[RESET, SETP OBDHD_HOST_MODE_DEMO 0, CMD ADELPHI INJ_ECU_023, DETECT 255]", bike.log.toString());
        // With the motorcycle identified, the app goes on to the registration screen.
        Host.until("account gate", 2000, () -> Host.current() instanceof RegistrationActivity);
    }

    @Test
    public void canMotorcycleIsIdentifiedWithItsSystems() throws Exception {
        DongleSim bike = start("can");
        Host.until("session", 20000, () -> ActiveSession.IsActiveSession());
        assertEquals("CAN", ActiveSession.getInstance().getDongleType());
        assertEquals(bike.vin, ActiveSession.GetMotoVIN());
        assertEquals(systems(bike), systems(PreferencesManager.getInstance().GetMoto(bike.vin)));
        // The CAN sequence differs from J1850 by a START_COMM command before the identifying
        // command.
        assertEquals("[RESET, SETP OBDHD_HOST_MODE_DEMO 0, CMD JHARCAN START_COMM, CMD JHARCAN INJ_ECU_023, DETECT 255]",
                bike.log.toString());
    }

    @Test
    public void severalInRangeShowTheCountAndConnectConnectsTheBestRssi() throws Exception {
        start("can", "j1850");
        String text = getString(R.string.counter_adapters_found);
        // With two dongles in range nothing connects by itself; the dialog shows the count and
        // each adapter with its RSSI in brackets.
        Host.until("count", 12000, () -> Host.screenText().contains("2 " + text));
        assertTrue(Host.screenText().contains("OBD-HD 1850 (-52)"));
        assertFalse(DongleStandIn.get("j1850").isConnected() || DongleStandIn.get("can").isConnected());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_connect).performClick();
        Host.until("j1850 connected", 5000, () -> ActiveSession.IsActiveSession());
        assertEquals(DongleStandIn.get("j1850").sim.address, ActiveSession.GetAddessDongle());
        assertFalse(DongleStandIn.get("can").isConnected());
    }

    @Test
    public void noneInRangeEndsInTheSearchErrorDialog() throws Exception {
        start();
        Host.until("search error", 20000, () -> Host.screenText().contains(getString(R.string.dlg_searching_error_text)));
    }

    @Test
    public void registeredDongleIsReconnectedAtTheNextStart() throws Exception {
        // The first run stores the dongle and the motorcycle; after the link drop and a fresh
        // process the relaunch reconnects within 5 s, and the expected log has no DETECT step.
        DongleSim bike = start("j1850");
        Host.until("first session", 20000, () -> ActiveSession.IsActiveSession());
        DongleStandIn.get("j1850").dropLink();
        freshProcess();
        bike.log.clear();
        Host.launch();
        Host.until("reconnected", 5000, () -> ActiveSession.IsActiveSession());
        assertEquals(bike.address, ActiveSession.GetAddessDongle());
        assertEquals("[RESET, SETP OBDHD_HOST_MODE_DEMO 0, CMD ADELPHI INJ_ECU_023]", bike.log.toString());
    }

    @Test
    public void vehicleThatDoesNotAnswerGivesTheNoConnectionDialogAndRepeatTriesAgain() throws Exception {
        DongleSim bike = start("mute");
        String title = getString(R.string.dlg_no_connection_to_the_vehicle_title);
        Host.until("no connection dialog", 20000, () -> Host.screenText().contains(title));
        assertTrue(ActiveSession.IsDongleConnected());
        assertFalse(ActiveSession.IsActiveSession());
        // Once the vehicle answers, the dialog's connect button retries and reaches a session.
        bike.noAnswer = false;
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_connect).performClick();
        Host.until("session after repeat", 5000, () -> ActiveSession.IsActiveSession());
        assertEquals(bike.vin, ActiveSession.GetMotoVIN());
    }

    @Test
    public void disconnectInTheBackgroundRescansAndReconnects() throws Exception {
        DongleStandIn dongle = DongleStandIn.get(start("j1850").name);
        Host.until("session", 20000, () -> ActiveSession.IsActiveSession());
        Activity top = Host.current();
        // Pausing and stopping the top activity puts the app in the background, which the
        // connector reports a second later.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(top);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(top);
        Host.run(1000);
        assertTrue(UartDriver.getInstanceDeviceConnector().IsAppInBackground());
        dongle.leaveRange();
        Host.run(3000);
        assertFalse(ActiveSession.IsDongleConnected());
        // A request sent while the link is down is lost and must not hold up the requests after the reconnect.
        new Parameters().startParametersReading("JDELPHI", "INJ2_PAR_010");
        Host.run(500);
        dongle.sim.log.clear();
        // The cleared log shows only the reconnect sequence, so the request sent during the outage
        // neither shows up nor holds the reconnect back.
        dongle.comeInRange();
        Host.until("reconnected in background", 5000, () -> ActiveSession.IsActiveSession());
        assertEquals("[RESET, SETP OBDHD_HOST_MODE_DEMO 0, CMD ADELPHI INJ_ECU_023]", dongle.sim.log.toString());
    }

    private static DongleSim start(String... names) throws Exception {
        DongleStandIn.install(names);
        Host.launch();
        Host.await(DiagnosticsScreenActivity.class, 5000);
        // Returns the simulator of the first named dongle, or null when no name is given.
        return names.length > 0 ? DongleStandIn.get(names[0]).sim : null;
    }

    private static Set<String> systems(DongleSim bike) {
        Set<String> s = new TreeSet<>();
        // Entry value first, then the module id of the entry's key, matching systemID/moduleID in
        // the MotoItem overload: an entry mapping a module with id 7 to 3 gives "3/7".
        for (Map.Entry<String, Integer> e : bike.modules.entrySet()) s.add(e.getValue() + "/" + OBDHDDriver.getModuleId(e.getKey()));
        return s;
    }

    private static Set<String> systems(MotoItem moto) {
        Set<String> s = new TreeSet<>();
        for (MotoItem.System sys : moto.getSystems()) s.add(sys.systemID() + "/" + sys.moduleID());
        return s;
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Object get(Class<?> c, String name, Object o) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(String field, Object v) throws Exception {
        // Splits at the first dot, so "ActiveSession.dongleType" names class ActiveSession and
        // field dongleType.
        String c = field.substring(0, field.indexOf('.'));
        for (Class<?> k : new Class<?>[]{UartDriver.class, OBDHDDriver.class, MotoControl.class, ActiveSession.class,
                PreferencesManager.class, TinyDB.class, Reports.class, Foreground.class, LocalBroadcastManager.class,
                BluetoothLeScannerCompat.class}) {
            // A class name not in the list sets nothing; a field name not found throws
            // NoSuchFieldException.
            if (k.getSimpleName().equals(c)) {
                Field f = k.getDeclaredField(field.substring(c.length() + 1));
                f.setAccessible(true);
                // Passing null as the target makes this work only for static fields.
                f.set(null, v);
            }
        }
    }
}
