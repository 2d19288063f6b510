/*
 * Drives the app's screens against a simulated J1850 bike returned by connect, checking live data
 * values and units, ECU information, the browse-by-system jobs and what happens when the bike
 * stops answering. Each test connects first, then moves between screens with the DiagSteps helpers
 * task, tap and shows. It changes or inspects the bike through the DongleSim fields values,
 * faults, log and noAnswer. After each unit change a list is left and reopened before its values
 * are checked.
 */
package tools.powersports.motorscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tools.powersports.motorscan.DiagSteps.connect;
import static tools.powersports.motorscan.DiagSteps.noAnswerDialogShows;
import static tools.powersports.motorscan.DiagSteps.shows;
import static tools.powersports.motorscan.DiagSteps.tap;
import static tools.powersports.motorscan.DiagSteps.task;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.DongleSim;
import stubs.Host;
import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.adapter.MotoItem;
import tools.powersports.motorscan.ecu.j1850.InjectionDelphiECM;
import tools.powersports.motorscan.helper.Parameter;
import tools.powersports.motorscan.helper.PreferencesManager;

/** Live data, ECU information and browse by system on the stand-in's J1850 motorcycle. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataEcuTest {

    /**
     * Display name of the injection module, used both as the tap target and as the heading text
     * expected on its screens.
     */
    private static final String ECM = InjectionDelphiECM.getUXName();

    @After
    public void noDongleLeft() throws Exception {
        // Runs DongleConnectTest's leftover-dongle check after every test in this class.
        new DongleConnectTest().noDongleLeft();
    }

    @Test
    public void liveDataOfOneSystemAndAllSystemsInImperialAndMetric() throws Exception {
        DongleSim bike = connect("j1850");
        // Imperial comes first, so the first screens read mph, °F and psi; the same readings are
        // checked in metric further down, where 194 °F shows as 90 °C (90 × 1.8 + 32 = 194).
        PreferencesManager.getInstance().SetUnits(PreferencesManager.UNIT_IMPERIAL);
        task("View live data parameters");
        tap("Live data by system");
        tap(ECM);
        shows("Vehicle speed\n0\nmph", "Engine speed\n1000\nrpm", "Engine temperature\n194\n°F", "Intake air temperature\n78\n°F",
                "Battery voltage\n5.0\nV", "Manifold absolute pressure\n6.8\npsi", "Throttle angle\n90.2\n°");
        // Changing the simulated value while the screen is open must update it: 0x0bb8 is 3000,
        // shown as 3000 rpm.
        bike.values.put("INJ2_PAR_010", "0x0bb8");
        shows("Engine speed\n3000\nrpm");
        // Two backs leave the ECM screen and the system list, returning to the menu that offers
        // both live data views.
        Host.back();
        Host.back();
        tap("Live data of all systems");
        // The all-systems view also lists the ignition module and shows pressure with two decimals
        // (6.85 psi), where the single-system view above showed one (6.8).
        shows("Ignition Delphi ICM", "Engine speed\n3000\nrpm", "Manifold absolute pressure\n6.85\npsi");

        // The units switch happens while a list is open, so the list is left and reopened before
        // metric values are checked.
        PreferencesManager.getInstance().SetUnits(PreferencesManager.UNIT_METRIC);
        Host.back();
        tap("Live data of all systems");
        // 47.20 kPa is the same pressure as 6.85 psi, again with two decimals here and one (47.2)
        // in the per-system view below.
        shows("Engine speed\n3000\nrpm", "Manifold absolute pressure\n47.20\nkPa");
        Host.back();
        tap("Live data by system");
        tap(ECM);
        shows("Vehicle speed\n0\nkm/h", "Engine temperature\n90\n°C", "Intake air temperature\n26\n°C",
                "Manifold absolute pressure\n47.2\nkPa");
    }

    @Test
    public void quarterStepFormatterGivesFahrenheitForImperialUnits() {
        Parameter parameter = new Parameter(RuntimeEnvironment.getApplication());
        // Byte 40 times 0.25 gives 10.00 for metric, and 10 degrees Celsius in Fahrenheit (10 ×
        // 1.8 + 32) gives 50.00 for imperial.
        assertEquals("50.00", parameter.format_mp025_1f_1byte(new byte[]{40}, PreferencesManager.UNIT_IMPERIAL));
        assertEquals("10.00", parameter.format_mp025_1f_1byte(new byte[]{40}, PreferencesManager.UNIT_METRIC));
    }

    @Test
    public void ecuInformationOfAllModulesAndBrowseBySystemWithEachScreenItOpens() throws Exception {
        DongleSim bike = connect("j1850");
        task("View ECU information");
        // ECU information of all modules puts each module under its own heading with its VIN and
        // identifiers.
        shows("Ignition Delphi ICM\nVIN\n1HD1FCW146Y612345", "Calibration number\n1234",
                ECM + "\nVIN\n1HD1FCW146Y612345\nECM part number\n32413-06A\nSoftware version\n1.2.3\nProgramming date\n2006-05-12");
        Host.back();

        task("Browse by system");
        tap(ECM);
        // A system chosen from browse by system offers the same four jobs, which the rest of the
        // test opens in turn.
        shows(ECM + "\nView ECU information\nView live data parameters\nFault code search\nClear fault codes");
        tap("View ECU information");
        shows(ECM, "ECM part number\n32413-06A", "Software version\n1.2.3", "Programming date\n2006-05-12", "Calibration number\n1234");
        Host.back();
        tap("View live data parameters");
        shows(ECM, "Engine speed\n1000\nrpm");
        Host.back();
        tap("Fault code search");
        shows("P0131", "Front O2 sensor low");
        Host.back();
        tap("Clear fault codes");
        // OK confirms the erase; DiagSteps.until waits for the confirmation toast so the fault
        // table is checked only after the erase has been reported.
        tap("OK");
        DiagSteps.until("erased", () -> ShadowToast.showedToast("JDELPHI fault codes erased"));
        // The JDELPHI key gone from the simulator's faults shows the clear command reached the
        // bike.
        assertTrue(!bike.faults.containsKey("JDELPHI"));
        Host.back();
        // A second system, the radio, offers the same four jobs.
        tap("Radio Harman Kardon");
        shows("Radio Harman Kardon\nView ECU information\nView live data parameters\nFault code search\nClear fault codes");
    }

    @Test
    public void ecuInformationOfAStoredVehicleWithNoSystemsAsksNothing() throws Exception {
        DongleSim bike = connect("j1850");
        // The stored vehicle record is fetched by VIN, emptied of systems and written back, so the
        // next task finds nothing to ask.
        MotoItem moto = PreferencesManager.getInstance().GetMoto(bike.vin);
        moto.getSystems().clear();
        PreferencesManager.getInstance().UpdateMoto(moto);
        // Clearing the log after connecting leaves only traffic caused by the task, and one second
        // later it must still be empty.
        bike.log.clear();
        task("View ECU information");
        Host.run(1000);
        assertTrue(bike.log.toString(), bike.log.isEmpty());
    }

    @Test
    public void ecuInformationWhenTheVehicleStopsAnsweringStepsOnceAndOffersRepeatAndCancel() throws Exception {
        DongleSim bike = connect("j1850");
        task("Browse by system");
        tap(ECM);
        tap("View ECU information");
        shows("ECM part number\n32413-06A");
        // Once the bike stops answering, the information screen keeps polling and the no-answer
        // dialog appears.
        bike.noAnswer = true;
        bike.log.clear();
        noAnswerDialogShows();
        Host.run(1000);
        List<String> asked = new ArrayList<>(bike.log);
        // The five ECU information requests in the order the screen sends them; the log may start
        // anywhere in this cycle.
        String[] cycle = {"INJ_ECU_023", "INJ_ECU_021", "INJ_ECU_009", "INJ_ECU_003", "INJ_ECU_034"};
        // Finds where the logged requests start in the cycle, then checks each later request
        // follows with wrap-around: if the first is INJ_ECU_009 (index 2), the fourth must be
        // INJ_ECU_023 (index (2 + 3) % 5 = 0).
        int at = java.util.Arrays.asList(cycle).indexOf(asked.get(0).substring("CMD JDELPHI ".length()));
        for (int i = 0; i < asked.size(); i++) assertEquals(asked.toString(), "CMD JDELPHI " + cycle[(at + i) % 5], asked.get(i));
        // The first dialog is kept so that after OK it can be shown closed while a new one appears
        // for the next failure.
        android.app.Dialog first = MotoControl.mNoAnswerDialog;
        tap("OK");
        assertTrue(!first.isShowing());
        noAnswerDialogShows();
        // Cancel clears the static dialog reference, and once the bike answers again the values
        // come back on screen.
        tap("Cancel");
        assertNull(MotoControl.mNoAnswerDialog);
        bike.noAnswer = false;
        shows("ECM part number\n32413-06A");
    }
}
