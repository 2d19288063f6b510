/*
 * Exercises the main screen's navigation drawer: the settings list with its language and units
 * dialogs, the terms and privacy pages, help, the demo tour, the feedback mail and crash reporting
 * setup. start resets the host and launches through the splash to the main screen, and drawer
 * fires a menu item by id. settings opens the settings list and returns its ListView; click picks
 * a row and choose picks an entry of the dialog it opens. Rows are addressed by position, so the
 * tests depend on the settings order: 3 language, 4 units, 5 terms, 6 privacy.
 */
package tools.powersports.motorscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ListFragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;
import java.util.Scanner;

import stubs.Host;
import tools.powersports.motorscan.activity.DemoActivity;
import tools.powersports.motorscan.activity.DiagnosticsScreenActivity;
import tools.powersports.motorscan.activity.account.WebActivity;
import tools.powersports.motorscan.fragment.HelpFragment;
import tools.powersports.motorscan.fragment.demo.BitmapCache;
import tools.powersports.motorscan.helper.PreferencesManager;
import tools.powersports.motorscan.helper.TinyDB;

/** The drawer's settings, help, demo tour and feedback jobs, and crash reporting, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The launcher is the splash, so after a fresh host and launch the main screen is awaited for
     * up to five seconds and returned.
     */
    static DiagnosticsScreenActivity start() {
        Host.reset();
        Host.prepare();
        Host.launch();
        return Host.await(DiagnosticsScreenActivity.class, 5000);
    }

    static void drawer(int id) {
        ((NavigationView) Host.current().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Idling lets the fragment change or activity start set off by the menu action run before
        // the caller inspects the screen.
        Host.idle();
    }

    static ListView settings() {
        drawer(R.id.nav_settings);
        // The settings list is found by its fragment tag, which exists only after the drawer
        // action above has been idled.
        return ((ListFragment) Host.current().getFragmentManager().findFragmentByTag("SETTINGS")).getListView();
    }

    static void click(ListView list, int position) {
        // A row view is built from the adapter for the click, as a real tap would pass one; the
        // row index is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle();
    }

    /**
     * Checks the latest dialog offers exactly the given labels in order, picks the one at index
     * which, and requires the dialog to close on the pick.
     */
    static void choose(int which, String... offered) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.getListView();
        assertEquals(offered.length, items.getCount());
        for (int i = 0; i < offered.length; i++) assertEquals(offered[i], items.getAdapter().getItem(i).toString());
        items.performItemClick(null, which, which);
        Host.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsShowTheirSummaries() {
        start();
        settings();
        String screen = Host.screenText();
        for (String s : new String[] {"Account", "Adapters", "Vehicles", "Language", "English", "Units", "Imperial",
                "Terms of use", "Privacy policy"}) assertTrue(s, screen.contains(s));
        // The not-logged-in summary is expected only when no session id is stored, so the test
        // also passes on a host with a saved login.
        if (TinyDB.getInstance(Host.current()).getString("Motorscan.sessionID").isEmpty()) assertTrue(screen.contains("Not logged in"));
    }

    @Test
    public void languageOffersTheLanguagesOfResAndAppliesTheChoice() {
        start();
        ListView list = settings();
        DiagnosticsScreenActivity before = (DiagnosticsScreenActivity) Host.current();
        // Row 3 is Language, and English is its only offered choice.
        click(list, 3);
        choose(0, "English");
        assertEquals("English", PreferencesManager.getInstance().GetLanguage());
        assertEquals("en", Locale.getDefault().getLanguage());
        assertEquals("en", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
        // Applying a language replaces the current activity, so it differs from the one before;
        // back still lands on the diagnostic fragment.
        assertTrue(Host.current() != before);
        assertTrue(Host.screenText().contains("Language\nEnglish"));
        Host.back();
        assertTrue(Host.current().getFragmentManager().findFragmentByTag("DIAGNOSTIC").isVisible());
    }

    @Test
    public void unitsShowInTheSummaryAndOnTheDashboard() {
        start();
        // Row 4 is Units; index 1 picks Metric, after which the dashboard speedometer must use the
        // kph picture, and picking Imperial again switches it to mph.
        click(settings(), 4);
        choose(1, "Imperial", "Metric");
        assertEquals("Metric", PreferencesManager.getInstance().GetUnits());
        assertTrue(Host.screenText().contains("Metric"));
        drawer(R.id.nav_dashboard);
        ImageView speed = (ImageView) Host.current().findViewById(R.id.iv_dashboard_speedometer);
        assertEquals(R.drawable.ic_dashboard_speedometer_kph, shadowOf(speed.getDrawable()).getCreatedFromResId());
        click(settings(), 4);
        choose(0, "Imperial", "Metric");
        drawer(R.id.nav_dashboard);
        speed = (ImageView) Host.current().findViewById(R.id.iv_dashboard_speedometer);
        assertEquals(R.drawable.ic_dashboard_speedometer_mph, shadowOf(speed.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void termsAndPrivacyShowTheirPages() throws Exception {
        start();
        // Each entry holds the settings row, the asset file name and a title that must appear on
        // screen.
        String[][] pages = {{"5", "license_agreement", "License Agreement"}, {"6", "privacy", "Privacy Policy"}};
        for (String[] page : pages) {
            click(settings(), Integer.parseInt(page[0]));
            WebActivity web = Host.await(WebActivity.class, 1000);
            String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
            assertEquals("file:///android_asset/" + page[1] + ".html", url);
            // The \A delimiter makes Scanner return the whole asset as one token, so the check
            // reads the same file the page loaded.
            String html = new Scanner(web.getAssets().open(page[1] + ".html"), "UTF-8").useDelimiter("\\A").next();
            assertTrue(html.contains("<html"));
            assertTrue(Host.screenText().contains(page[2]));
            Host.back();
            // Waiting for the main screen before the next row makes the second click land on the
            // settings list again.
            Host.await(DiagnosticsScreenActivity.class, 1000);
        }
    }

    @Test
    public void helpOpensFromTheDrawer() {
        start();
        drawer(R.id.Help);
        assertTrue(Host.current().getFragmentManager().findFragmentByTag("HELP") instanceof HelpFragment);
        assertTrue(Host.screenText().contains(Host.current().getString(R.string.help_text)));
    }

    @Test
    public void demoTourShowsThePicturesTheFirstPreloadedBySplash() {
        start();
        // Bitmap cache keys are the resource ids as strings, and the first picture must already be
        // cached before the tour opens.
        String first = String.valueOf(DemoActivity.imageResIds[0]);
        assertNotNull(BitmapCache.getInstance().getBitmapFromMemCache(first));
        drawer(R.id.nav_demo);
        DemoActivity demo = Host.await(DemoActivity.class, 1000);
        ImageView image = (ImageView) demo.findViewById(R.id.demo_image);
        // assertSame requires the very bitmap object from the cache, not a fresh decode of the
        // same picture.
        assertSame(BitmapCache.getInstance().getBitmapFromMemCache(first), ((BitmapDrawable) image.getDrawable()).getBitmap());
        // Previous is off on the first picture and next is off after the last, with each next tap
        // showing that picture's cached bitmap.
        assertFalse(demo.findViewById(R.id.demo_previous).isEnabled());
        for (int i = 1; i < DemoActivity.imageResIds.length; i++) {
            demo.findViewById(R.id.demo_next).performClick();
            assertSame(BitmapCache.getInstance().getBitmapFromMemCache(String.valueOf(DemoActivity.imageResIds[i])),
                    ((BitmapDrawable) image.getDrawable()).getBitmap());
        }
        assertFalse(demo.findViewById(R.id.demo_next).isEnabled());
        Host.back();
        Host.await(DiagnosticsScreenActivity.class, 1000);
    }

    @Test
    public void feedbackOpensTheMailChooserWithVersionAndAccount() {
        DiagnosticsScreenActivity main = start();
        TinyDB db = TinyDB.getInstance(main);
        // The stored session and email are kept here and put back in finally, so later tests see
        // the values they had before.
        String session = db.getString("Motorscan.sessionID"), email = db.getString("Motorscan.email");
        db.putString("Motorscan.sessionID", "S-1");
        db.putString("Motorscan.email", "rider@example.com");
        try {
            Application app = RuntimeEnvironment.getApplication();
            main.findViewById(R.id.send_feedback_layout).performClick();
            Host.idle();
            Intent chooser = Host.outside.get(Host.outside.size() - 1);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            String body = mail.getStringExtra(Intent.EXTRA_TEXT);
            String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            assertNotNull(version);
            // Body lines end in CRLF, so each check includes the line break after its value.
            assertTrue(body, body.contains("App version: " + version + "\r\n"));
            assertTrue(body, body.contains("Account email: rider@example.com\r\n"));
        } catch (Exception e) {
            // Checked exceptions, such as the one getPackageInfo declares, become an assertion
            // failure.
            throw new AssertionError(e);
        } finally {
            db.putString("Motorscan.sessionID", session);
            db.putString("Motorscan.email", email);
        }
    }

    @Test
    public void crashReportingStartsWithTheApp() {
        start();
        assertTrue(ACRA.isInitialised());
        assertEquals(ReportingInteractionMode.TOAST, ACRA.getConfig().mode());
        assertEquals("crashreports@app.example", ACRA.getConfig().mailTo());
        assertEquals("Sorry, MotorScan crashed. A crash report will be sent.",
                RuntimeEnvironment.getApplication().getString(ACRA.getConfig().resToastText()));
        // ACRA's reporter must be the default uncaught exception handler, which is how a crash on
        // any thread reaches it.
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
    }
}
