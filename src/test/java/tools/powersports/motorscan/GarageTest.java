package tools.powersports.motorscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import stubs.AccountServer;
import stubs.DongleSim;
import stubs.DongleStandIn;
import stubs.Host;
import tools.powersports.motorscan.activity.SettingsActivity;
import tools.powersports.motorscan.activity.account.LoginActivity;
import tools.powersports.motorscan.fragment.MotorcycleSystemsFragment;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.PreferencesManager;
import tools.powersports.motorscan.helper.TinyDB;

/** Settings' adapters (connection manager) and vehicles, with the stand-in's dongles and their motorcycles. */
@RunWith(RobolectricTestRunner.class)
public class GarageTest {

    @Before
    public void setUp() throws Exception {
        AccountServer.start();
        AccountServer.addUser("rider@example.com", "s3cret", "Activated");
        new DongleConnectTest().freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        new DongleConnectTest().noDongleLeft();
    }

    /** Logged in earlier, the dongle in range, the app started until its motorcycle is identified. */
    static DongleSim connected(String name) throws Exception {
        // The session is stored as the login stores it, so the app starts logged in and Settings
        // shows this account.
        TinyDB db = TinyDB.getInstance(RuntimeEnvironment.getApplication());
        db.putString("Motorscan.sessionID", "S-1");
        db.putString("Motorscan.email", "rider@example.com");
        DongleStandIn.install(name);
        Host.launch();
        return identified(DongleStandIn.get(name).sim);
    }

    static DongleSim identified(final DongleSim bike) throws Exception {
        // Identification is taken as done once the session's VIN equals the simulated
        // motorcycle's, waiting at most 20 s.
        until("vehicle " + bike.vin, new Callable<Boolean>() {
            public Boolean call() {
                return bike.vin.equals(ActiveSession.GetMotoVIN());
            }
        });
        return bike;
    }

    static void until(String what, Callable<Boolean> done) throws Exception {
        Host.until(what, 20000, done);
    }

    static void shows(final String text) throws Exception {
        until("\"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                return Host.screenText().contains(text);
            }
        });
    }

    /** Opens Adapters (1) or Vehicles (2) from the drawer's Settings; returns the list. */
    static ListView open(int position, int list) {
        SettingsTest.click(SettingsTest.settings(), position);
        return (ListView) Host.await(SettingsActivity.class, 1000).findViewById(list);
    }

    /** The row showing the text. */
    static int row(ListView list, String text) {
        // Each row is built anew with getView(i, null), so rows not laid out are found too; the
        // first row whose texts contain the text wins.
        for (int i = 0; i < list.getCount(); i++) if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        throw new AssertionError("no row " + text);
    }

    static String texts(View v) {
        // Depth-first, each TextView's text followed by a newline: a row with a name and a VIN
        // gives "name\nVIN\n".
        String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** Long-presses the row; returns its context menu. */
    static AlertDialog menu(ListView list, int row) {
        Host.idle();
        // getChildAt counts only laid-out children, so the row index is made relative to the first
        // visible position; the row must be on screen.
        list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition()));
        Host.idle();
        // The context menu is shown as a dialog, so the latest dialog is that menu.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static MenuItem item(AlertDialog menu, int index) {
        return (MenuItem) menu.getListView().getAdapter().getItem(index);
    }

    static void pick(AlertDialog menu, int index) {
        // The index is passed both as position and as id; the clicked view is null.
        menu.getListView().performItemClick(null, index, index);
        Host.idle();
    }

    static EditText edit(View v) {
        // Returns the first EditText found depth-first, or null when there is none.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Types the name into the rename dialog and presses Rename; returns what the field took. */
    static String rename(String name) throws Exception {
        until("rename dialog", new Callable<Boolean>() {
            // Waits until a dialog is showing and holds an input field, since the rename dialog
            // may appear after a delay.
            public Boolean call() {
                return ShadowDialog.getLatestDialog().isShowing() && edit(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null;
            }
        });
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = edit(d.getWindow().getDecorView());
        field.setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Half a second lets the rename reach the dongle and the lists before the field is read.
        Host.run(500);
        // The field's text after typing is returned, so a length limit shows as a cut name.
        return field.getText().toString();
    }

    /** From Adapters, the user taps the other dongle in the available list: the app switches to it. */
    static DongleSim switchTo(String name) throws Exception {
        // The other dongle has to come in range and be listed as available before its row can be
        // tapped.
        DongleStandIn.get(name).comeInRange();
        DongleSim other = DongleStandIn.get(name).sim;
        shows(other.adapterName);
        ListView available = (ListView) Host.current().findViewById(R.id.available_devices_list);
        int at = row(available, other.address);
        // The row is found by its address; its position also serves as the id.
        available.performItemClick(available.getChildAt(at), at, at);
        return identified(other);
    }

    @Test
    public void adaptersListConnectAnotherDeleteAndDisconnect() throws Exception {
        DongleSim first = connected("j1850");
        SettingsTest.settings();
        // The summary lists account, adapter address and vehicle VIN, each under its heading.
        assertTrue(Host.screenText().contains("Account\nrider@example.com\nAdapters\n" + first.address + "\nVehicles\n" + first.vin));
        ListView paired = open(1, R.id.paired_devices_list);
        // No demo mode entry is offered in the options menu here.
        assertNull(shadowOf(Host.current()).getOptionsMenu().findItem(R.id.demo_mode));
        DongleSim can = switchTo("can");
        assertFalse(DongleStandIn.get("j1850").isConnected());
        // The paired row of the connected dongle shows its address, three spaces and its firmware
        // version.
        shows(can.address + "   " + can.fwVersion);
        AlertDialog m = menu(paired, row(paired, first.address));
        // For a dongle that is not connected, the first menu entry is Connect; entry 1 deletes it
        // from the screen and the stored devices.
        assertEquals("Connect", item(m, 0).getTitle().toString());
        pick(m, 1);
        assertFalse(Host.screenText().contains(first.adapterName));
        assertFalse(PreferencesManager.getInstance().IsStoredDevice(first.address));
        m = menu(paired, row(paired, can.address));
        // For the connected dongle the first entry is Disconnect, which ends the link and drops
        // the firmware version from the screen.
        assertEquals("Disconnect", item(m, 0).getTitle().toString());
        pick(m, 0);
        until("disconnected", new Callable<Boolean>() {
            public Boolean call() {
                return !ActiveSession.IsDongleConnected();
            }
        });
        assertFalse(DongleStandIn.get("can").isConnected());
        assertFalse(Host.screenText().contains(can.fwVersion));
    }

    @Test
    public void anAdapterGoneAfterTheScreenCameBackLeavesTheAvailableList() throws Exception {
        connected("j1850");
        open(1, R.id.paired_devices_list);
        final DongleStandIn can = DongleStandIn.get("can");
        can.comeInRange();
        shows(can.sim.adapterName);
        // Another activity is started over Settings and closed again, so the adapter leaves range
        // only after the screen came back.
        Host.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        Host.back();
        can.leaveRange();
        // The list's scan timer counts in real time (ten one-second ticks), so the wait is on the wall clock.
        DfuTest.until("the gone adapter dropped", () -> !Host.screenText().contains(can.sim.adapterName));
    }

    @Test
    public void adapterRenameGoesThroughTheDongleAndItsVehicleIsIdentifiedAgainAfter() throws Exception {
        final DongleSim bike = connected("j1850");
        ListView paired = open(1, R.id.paired_devices_list);
        // Entry 2 of the adapter menu is rename.
        pick(menu(paired, 0), 2);
        // The field keeps 20 characters: "Garage " (7) and "7890123456789" (13), the rest of the
        // typed text is dropped.
        assertEquals("Garage 7890123456789", rename("Garage 78901234567890 too long"));
        shows("Garage 7890123456789");
        assertTrue(bike.log.toString(), bike.log.toString().endsWith(
                "GETP OBDHD_HOST_PARAM_DEVNAMELEN, SETS OBDHD_HOST_PARAM_DEVNAME Garage 7890123456789]"));
        assertEquals("Garage 7890123456789", bike.adapterName);
        assertEquals("Garage 7890123456789", PreferencesManager.getInstance().GetDevice(bike.address).getName());
        bike.log.clear();
        DongleStandIn.get("j1850").dropLink();
        until("vehicle identified again", new Callable<Boolean>() {
            public Boolean call() {
                // Requiring a CMD in the cleared log ties the wait to traffic after the drop, not
                // just to the session flag.
                return bike.log.toString().contains("CMD") && ActiveSession.IsActiveSession();
            }
        });
        // The reconnect after a rename repeats the reconnect sequence without a DETECT step.
        assertEquals("[RESET, SETP OBDHD_HOST_MODE_DEMO 0, CMD ADELPHI INJ_ECU_023]", bike.log.toString());
    }

    @Test
    public void adapterRenameWithTheSameNameSendsNothing() throws Exception {
        DongleSim bike = connected("j1850");
        ListView paired = open(1, R.id.paired_devices_list);
        pick(menu(paired, 0), 2);
        rename(bike.adapterName);
        // Renaming to the current name sends no SETS command to the dongle.
        assertFalse(bike.log.toString().contains("SETS"));
    }

    @Test
    public void vehiclesShowSystemsRenameAndRescan() throws Exception {
        DongleSim bike = connected("j1850");
        ListView list = open(2, android.R.id.list);
        shows("Harley-Davidson\n" + bike.vin);
        // Tapping a vehicle shows its systems fragment with the VIN and the four detected systems.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.idle();
        assertTrue(Host.current().getFragmentManager().findFragmentById(R.id.fragmentCont) instanceof MotorcycleSystemsFragment);
        shows(bike.vin + "\nIgnition Delphi ICM\nInjection Delphi ECM\nABS Brembo Bosch ABS8M\nImmobilizer TSSM");
        Host.back();
        list = (ListView) Host.current().findViewById(android.R.id.list);
        // Entry 1 of the vehicle menu renames; the new name shows before the VIN and is stored for
        // the VIN.
        pick(menu(list, 0), 1);
        assertEquals("Road Glide", rename("Road Glide"));
        shows("Road Glide\n" + bike.vin);
        assertEquals("Road Glide", PreferencesManager.getInstance().GetMoto(bike.vin).getName());
        bike.log.clear();
        AlertDialog m = menu(list, 0);
        // Entry 2 rescans the connected vehicle: a detecting dialog shows until the rescan ends,
        // and the only command sent is DETECT 255.
        assertTrue(item(m, 2).isEnabled());
        pick(m, 2);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Detecting vehicle systems"));
        until("rescan", new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals("[DETECT 255]", bike.log.toString());
        Host.back();
        // After going back, the new name and the VIN show as "name - VIN".
        assertTrue(Host.screenText().contains("Road Glide - " + bike.vin));
    }

    @Test
    public void vehicleDeleteOnlyWhenNotConnected() throws Exception {
        DongleSim first = connected("j1850");
        open(1, R.id.paired_devices_list);
        DongleSim can = switchTo("can");
        Host.back();
        ListView list = open(2, android.R.id.list);
        AlertDialog m = menu(list, row(list, can.vin));
        // For the connected vehicle, delete (entry 0) is disabled and rescan (entry 2) enabled;
        // picking the disabled delete leaves it stored and listed.
        assertFalse(item(m, 0).isEnabled());
        assertTrue(item(m, 2).isEnabled());
        pick(m, 0);
        assertTrue(PreferencesManager.getInstance().IsStoredMoto(can.vin));
        assertTrue(Host.screenText().contains(can.vin));
        m = menu(list, row(list, first.vin));
        // For the vehicle whose dongle is no longer connected it is the other way round, and
        // delete removes it from the screen and from the stored motorcycles.
        assertTrue(item(m, 0).isEnabled());
        assertFalse(item(m, 2).isEnabled());
        pick(m, 0);
        assertFalse(PreferencesManager.getInstance().IsStoredMoto(first.vin));
        assertFalse(Host.screenText().contains(first.vin));
    }
}
