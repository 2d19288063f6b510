package tools.powersports.motorscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tools.powersports.motorscan.DiagSteps.connect;
import static tools.powersports.motorscan.DiagSteps.noAnswerDialogShows;
import static tools.powersports.motorscan.DiagSteps.shows;
import static tools.powersports.motorscan.DiagSteps.tap;
import static tools.powersports.motorscan.DiagSteps.task;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.DongleSim;
import stubs.Host;
import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.adapter.SystemItemAdapter;
import tools.powersports.motorscan.ecu.j1850.ABSBremboBoschABS8M;
import tools.powersports.motorscan.ecu.j1850.InjectionDelphiECM;
import tools.powersports.motorscan.helper.Reports;

/** Reading and clearing fault codes on the stand-in's motorcycles (J1850: JDELPHI 013101 011201, ABABSHD 501402). */
@RunWith(RobolectricTestRunner.class)
public class FaultsTest {

    @After
    public void noDongleLeft() throws Exception {
        new DongleConnectTest().noDongleLeft();
    }

    /**
     * The systems' UI names are the row texts tapped and matched on screen.
     */
    private static final String ECM = InjectionDelphiECM.getUXName(), ABS = ABSBremboBoschABS8M.getUXName();

    @Test
    public void readBySystemAndAllSystemsWithDescriptionsAndSaveReports() throws Exception {
        connect("j1850");
        // Emptying the list first makes the count of 2 below hold only this test's reports.
        Reports.getInstance().CleanReportsList();
        task("Fault code search");
        tap("Read by system");
        tap(ECM);
        shows("P0131", "Front O2 sensor low", "P0112", "Intake air temperature sensor low", "Current");
        tap("Save report");
        assertTrue(ShadowToast.showedToast("Fault report saved"));

        // Two backs return to the task's menu with Read by system and Read all systems.
        Host.back();
        Host.back();
        tap("Read all systems");
        // The screen text puts each row's name and count on their own lines, so "name\n2\n" ties
        // the count to that system's row.
        String counts = shows(ECM + "\n2\n", ABS + "\n1\n");
        assertTrue(counts, counts.contains("Ignition Delphi ICM\n0\n"));
        tap(ABS);
        shows(ABS, "C1014", "Front wheel speed sensor fault", "Historic");
        tap("Save report");
        // Reports keep save order: index 0 is the JDELPHI report, index 1 the ABS one whose first
        // fault is C1014.
        assertEquals(2, Reports.getInstance().GetReportsList().size());
        assertEquals("JDELPHI", Reports.getInstance().GetReportsList().get(0).system);
        assertEquals("C1014", Reports.getInstance().GetFaultReport(Reports.getInstance().GetReportsList().get(1).name)[0].fault.mId);
    }

    @Test
    public void clearOneSystemThenAllAfterWhichANewReadFindsNone() throws Exception {
        DongleSim bike = connect("j1850");
        task("Clear fault codes");
        tap("Clear by system");
        tap(ABS);
        shows("Clear fault codes?");
        tap("OK");
        DiagSteps.until("erased", () -> ShadowToast.showedToast("ABABSHD fault codes erased"));
        assertFalse(bike.faults.containsKey("ABABSHD"));
        assertTrue(bike.faults.containsKey("JDELPHI"));

        Host.back();
        tap("Clear all systems");
        tap("OK");
        DiagSteps.until("all erased", () -> ShadowToast.showedToast("All fault codes erased"));
        assertTrue(bike.faults.isEmpty());

        Host.back();
        task("Fault code search");
        tap("Read all systems");
        shows(ECM + "\n0\n", ABS + "\n0\n");
        Host.back();
        tap("Read by system");
        tap(ECM);
        String none = shows("Save report");
        // An extra second gives late fault rows time to show before asserting that none did.
        Host.run(1000);
        assertFalse(none, Host.screenText().contains("P0131") || Host.screenText().contains("P0112"));
    }

    @Test
    public void aRecycledRowOfTheGreyedKnobsSystemShowsTheNextSystemNormally() throws Exception {
        connect("can");
        task("Fault code search");
        tap("Read by system");
        ListView list = (ListView) Host.current().findViewById(android.R.id.list);
        SystemItemAdapter adapter = (SystemItemAdapter) list.getAdapter();
        // other ends as the last row that is not HCMHAR.
        int knobs = -1, other = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).mId.equals("HCMHAR")) knobs = i;
            else other = i;
        }
        int normal = ((TextView) adapter.getView(other, null, list).findViewById(R.id.item_name)).getCurrentTextColor();
        // The HCMHAR row's view is passed back as convertView for another position, as a ListView
        // does when recycling, and must show that system with the normal colour and a visible
        // icon.
        View row = adapter.getView(other, adapter.getView(knobs, null, list), list);
        assertEquals(normal, ((TextView) row.findViewById(R.id.item_name)).getCurrentTextColor());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_icon).getVisibility());
    }

    @Test
    public void vehicleThatDoesNotAnswerGivesTheNoAnswerDialogWithRepeatAndCancel() throws Exception {
        // With noAnswer set, reading all systems brings up the no-answer dialog; OK and Cancel
        // both must close it and clear MotoControl.mNoAnswerDialog.
        DongleSim bike = connect("j1850");
        bike.noAnswer = true;
        task("Fault code search");
        tap("Read all systems");
        noAnswerDialogShows();
        tap("OK");
        assertNull(MotoControl.mNoAnswerDialog);

        bike.noAnswer = false;
        Host.back();
        tap("Read all systems");
        shows(ECM + "\n2\n");

        bike.noAnswer = true;
        Host.back();
        tap("Read all systems");
        noAnswerDialogShows();
        tap("Cancel");
        assertNull(MotoControl.mNoAnswerDialog);
        assertFalse(Host.screenText().contains("No connection to the vehicle"));

        Host.back();
        Host.back();
        task("Clear fault codes");
        tap("Clear all systems");
        tap("OK");
        DiagSteps.until("failure", () -> ShadowToast.showedToast("Fault codes could not be cleared"));
        assertEquals(2, bike.faults.size());
        // A late no-answer on the part-number read reaches the clearing, which opens the dialog; Cancel closes it.
        DiagSteps.result("JDELPHI", "INJ_ECU_021", 9);
        noAnswerDialogShows();
        tap("Cancel");
        assertNull(MotoControl.mNoAnswerDialog);
    }
}
