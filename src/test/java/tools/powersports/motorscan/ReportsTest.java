/*
 * Checks saved fault reports from the save API through the report list screen, including the share
 * intent and both delete jobs, and how the report store recovers from a damaged index file.
 * Reports is a singleton, so setUp resets the host and empties its list before each test. Reports
 * are saved first and the app is launched only after. The index-file test restarts the process so
 * the singleton reads its file again.
 */
package tools.powersports.motorscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tools.powersports.motorscan.DiagSteps.shows;
import static tools.powersports.motorscan.DiagSteps.tap;

import android.content.Intent;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubs.Host;
import tools.powersports.motorscan.activity.DiagnosticActivity;
import tools.powersports.motorscan.activity.DiagnosticsScreenActivity;
import tools.powersports.motorscan.adapter.ErrorItem;
import tools.powersports.motorscan.helper.Reports;

/** Saved fault reports: list, open, share, delete one, delete all; no dongle needed. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Before
    public void setUp() {
        Host.reset();
        Host.prepare();
        // Emptying the list here keeps reports from an earlier test out of every count below.
        Reports.getInstance().CleanReportsList();
    }

    @Test
    public void savedReportsListOpenShareDeleteOneAndDeleteAll() throws Exception {
        Reports reports = Reports.getInstance();
        assertTrue(reports.SaveFaultsReport("1HD1FCW146Y612345", "JDELPHI", "Injection",
                Arrays.asList(new ErrorItem("P0131", "Front O2 sensor low", "Current"))));
        // Keeps the two saves at least two milliseconds apart, so anything taken from the clock
        // differs between them.
        Thread.sleep(2);
        assertTrue(reports.SaveFaultsReport("1HD1FCW146Y612345", "ABABSHD", "ABS",
                Arrays.asList(new ErrorItem("C1014", "Front wheel speed sensor fault", "Historic"))));
        Host.launch();

        DiagSteps.task("Saved reports");
        shows("1HD1FCW146Y612345", "JDELPHI", "ABABSHD");
        tap("ABABSHD");
        shows("ABS", "C1014", "Front wheel speed sensor fault", "Historic");

        tap("Share report");
        // Host.outside collects intents sent out of the app; the share intent is the latest one.
        Intent send = Host.outside.get(Host.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Fault code: C1014") && text.contains("Description: Front wheel speed sensor fault")
                && text.contains("Status: Historic") && text.contains("System: ABS"));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("1HD1FCW146Y612345: ABS - fault report"));
        assertEquals("support@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap("Delete report");
        assertTrue(ShadowToast.showedToast("Fault report deleted"));
        // After deleting, the list returns with only the injection report, and the store agrees
        // with a count of one.
        String list = shows("JDELPHI");
        assertFalse(list, list.contains("ABABSHD"));
        assertEquals(1, reports.GetReportsList().size());

        tap("JDELPHI");
        shows("P0131", "Front O2 sensor low", "Current");
        Host.back();
        // Delete all leaves the report screens for the main screen, which must appear within two
        // seconds, and the store then holds none.
        tap("Delete all reports");
        assertTrue(ShadowToast.showedToast("All fault reports deleted"));
        Host.await(DiagnosticsScreenActivity.class, 2000);
        assertFalse(reports.IsStoredReports());
    }

    @Test
    public void anEmptyOrCutIndexFileLeftByAnInterruptedWriteStartsAnEmptyList() throws Exception {
        File index = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report_list");
        // An empty file and a JSON array cut off mid-string, as an interrupted write could leave;
        // each is followed by a fresh process so the singleton reads the file again.
        for (String left : new String[]{"", "[{\"name\":\"4f2a"}) {
            FileUtils.writeStringToFile(index, left, StandardCharsets.UTF_8);
            new DongleConnectTest().freshProcess();
            assertFalse(Reports.getInstance().IsStoredReports());
        }
        // Saving over the damaged file must still work and start a list of exactly one.
        assertTrue(Reports.getInstance().SaveFaultsReport("1HD1FCW146Y612345", "JDELPHI", "Injection",
                Arrays.asList(new ErrorItem("P0131", "Front O2 sensor low", "Current"))));
        assertEquals(1, Reports.getInstance().GetReportsList().size());
    }

    @Test
    public void withNoStoredReportTheTaskStaysShut() {
        // setUp already emptied the list, so the Saved reports task has nothing to open and
        // DiagnosticActivity must still not be current after 300 ms.
        Host.launch();
        DiagSteps.drawer(R.id.nav_diagnostic);
        tap("Saved reports");
        Host.run(300);
        assertFalse(Host.current() instanceof DiagnosticActivity);
    }
}
