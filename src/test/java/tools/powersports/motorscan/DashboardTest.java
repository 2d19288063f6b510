/*
 * Checks the dashboard on the J1850 bike from DongleSim: gauges that follow live values, a
 * check-engine icon tied to stored faults, refilling after a reconnect, and the no-answer dialog.
 * Each test connects through DiagSteps.connect, opens the dashboard from the drawer and waits with
 * shows for the expected screen text. Changes to the bike's values, faults or answering show up on
 * later reads. Teardown checks that no dongle stays connected.
 */
package tools.powersports.motorscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tools.powersports.motorscan.DiagSteps.connect;
import static tools.powersports.motorscan.DiagSteps.noAnswerDialogShows;
import static tools.powersports.motorscan.DiagSteps.shows;
import static tools.powersports.motorscan.DiagSteps.tap;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DongleSim;
import stubs.DongleStandIn;
import stubs.Host;
import tools.powersports.motorscan.activity.DiagnosticActivity;
import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.adapter.MotoItem;
import tools.powersports.motorscan.ecu.j1850.ABSBremboBoschABS8M;
import tools.powersports.motorscan.ecu.j1850.InjectionDelphiECM;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.PreferencesManager;
import tools.powersports.motorscan.obdhd.OBDHDDriver;

/** The dashboard's gauges and check-engine icon on the stand-in's J1850 motorcycle. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @After
    public void noDongleLeft() throws Exception {
        new DongleConnectTest().noDongleLeft();
    }

    @Test
    public void gaugesFollowTheVehicleAndTheCheckEngineIconOpensTheStoredFaults() throws Exception {
        DongleSim bike = connect("j1850");
        // Metric units, so the expected gauge texts are the metric readings.
        PreferencesManager.getInstance().SetUnits(PreferencesManager.UNIT_METRIC);
        DiagSteps.drawer(R.id.nav_dashboard);
        shows("Dashboard\n0.0\n1000\n90\n5.0\n26\n47.2");
        View engine = Host.current().findViewById(R.id.iv_dashboard_check_engine);
        assertEquals(View.VISIBLE, engine.getVisibility());
        // New values for three of the bike's parameters; the first three readings after the title
        // must change to the numbers below.
        bike.values.put("INJ2_PAR_098", "0x50");
        bike.values.put("INJ2_PAR_010", "0x0bb8");
        bike.values.put("INJ2_PAR_036", "0x70");
        shows("Dashboard\n80\n3000\n96\n");

        // The icon opens DiagnosticActivity listing each system with its stored fault count.
        engine.performClick();
        Host.idle();
        Host.await(DiagnosticActivity.class, 2000);
        shows(InjectionDelphiECM.getUXName() + "\n2\n", ABSBremboBoschABS8M.getUXName() + "\n1\n");
        Host.back();

        // With the faults cleared, leaving the dashboard and reopening it hides the icon while the
        // gauges keep reading.
        bike.faults.clear();
        DiagSteps.drawer(R.id.nav_diagnostic);
        DiagSteps.drawer(R.id.nav_dashboard);
        shows("Dashboard\n80\n3000");
        assertEquals(View.GONE, Host.current().findViewById(R.id.iv_dashboard_check_engine).getVisibility());
    }

    @Test
    public void aVehicleConnectingWhileTheDashboardIsOpenFillsItAndAReconnectAfterLeavingItGoesOn() throws Exception {
        DongleSim bike = connect("j1850");
        PreferencesManager.getInstance().SetUnits(PreferencesManager.UNIT_METRIC);
        DongleStandIn dongle = DongleStandIn.get(bike.name);
        // The session must be down before the screens change, so the reconnect below happens with
        // the dashboard already open.
        dongle.leaveRange();
        DiagSteps.until("link down", () -> !ActiveSession.IsActiveSession());
        DiagSteps.drawer(R.id.nav_settings);
        DiagSteps.drawer(R.id.nav_dashboard);
        reconnect(dongle);
        shows("Dashboard\n0.0\n1000\n90\n5.0\n26\n47.2");

        // A reconnect after leaving the dashboard must not bring it back: Settings stays on
        // screen.
        DiagSteps.drawer(R.id.nav_settings);
        dongle.leaveRange();
        DiagSteps.until("link down again", () -> !ActiveSession.IsActiveSession());
        reconnect(dongle);
        shows("Settings");
    }

    /** The dongle is back in range and the user turns Bluetooth off and on, which restarts the scan for it. */
    private static void reconnect(DongleStandIn dongle) throws Exception {
        dongle.comeInRange();
        // Only the STATE_OFF broadcast is sent; the idle lets the app handle it before
        // Host.prepare.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Host.idle();
        Host.prepare();
        DiagSteps.until("reconnected", ActiveSession::IsActiveSession);
    }

    @Test
    public void aVehicleWithNoDashboardSystemStillGetsTheNoAnswerDialog() throws Exception {
        DongleSim bike = connect("j1850");
        MotoItem moto = PreferencesManager.getInstance().GetMoto(bike.vin);
        // Keeps only the system with the module id of "ABABSHD", so no dashboard system remains.
        moto.getSystems().removeIf(s -> s.moduleID() != OBDHDDriver.getModuleId("ABABSHD"));
        PreferencesManager.getInstance().UpdateMoto(moto);
        DiagSteps.drawer(R.id.nav_dashboard);
        DiagSteps.until("faults read", () -> Host.current().findViewById(R.id.iv_dashboard_check_engine).getVisibility() == View.VISIBLE);
        DiagSteps.result("ABABSHD", "INJ_ECU_021", 9);
        noAnswerDialogShows();
    }

    @Test
    public void vehicleThatDoesNotAnswerLeavesTheGaugesAndShowsTheNoAnswerDialog() throws Exception {
        DongleSim bike = connect("j1850");
        // While the bike does not answer, no gauge value appears; after Cancel the shared dialog
        // reference is cleared and answering again fills the gauges.
        bike.noAnswer = true;
        DiagSteps.drawer(R.id.nav_dashboard);
        noAnswerDialogShows();
        assertFalse(Host.screenText().contains("1000"));
        tap("Cancel");
        assertNull(MotoControl.mNoAnswerDialog);
        bike.noAnswer = false;
        shows("1000");
        assertEquals(View.VISIBLE, Host.current().findViewById(R.id.iv_dashboard_check_engine).getVisibility());
    }
}
