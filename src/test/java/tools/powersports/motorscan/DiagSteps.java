package tools.powersports.motorscan;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import stubs.AccountServer;
import stubs.DongleSim;
import stubs.DongleStandIn;
import stubs.Host;
import tools.powersports.motorscan.activity.DiagnosticActivity;
import tools.powersports.motorscan.activity.DiagnosticsScreenActivity;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.TinyDB;
import tools.powersports.motorscan.obdhd.OBDHDDriver;

/** What the user does on the diagnostic screens: taps a text, opens a task or a drawer item, waits for a screen. */
final class DiagSteps {

    private DiagSteps() {
    }

    /**
     * Starts the app with the named stand-in dongle in range and an account session stored as the app's login
     * stores it, and waits for the connected, identified motorcycle.
     */
    static DongleSim connect(String dongle) throws Exception {
        // Drops the singletons of an earlier test first, so the TinyDB taken below is the new
        // instance and what it stores is read by this launch.
        new DongleConnectTest().freshProcess();
        AccountServer.start();
        AccountServer.addUser("rider@example.com", "s3cret", "Activated");
        TinyDB db = TinyDB.getInstance(RuntimeEnvironment.getApplication());
        // Stored before the launch so the app starts with a session; without one the first connect
        // test ends at the account gate.
        db.putString("Motorscan.sessionID", "session-diag");
        db.putString("Motorscan.email", "rider@example.com");
        DongleStandIn.install(dongle);
        Host.launch();
        until("a connected, identified motorcycle", new Callable<Boolean>() {
            public Boolean call() {
                // Both are needed: the session can be active while another screen is still on top.
                return ActiveSession.IsActiveSession() && Host.current() instanceof DiagnosticsScreenActivity;
            }
        });
        return DongleStandIn.get(dongle).sim;
    }

    /** The dongle reports a late RESULT frame for a command of a module. */
    static void result(String module, String command, int code) {
        // The command id goes high byte first and only its low 16 bits are kept; the module id and
        // the code are cut to one byte.
        int mod = OBDHDDriver.getModuleId(module), cmd = OBDHDDriver.getCommandId(command);
        byte[] f = {0x55, 5, (byte) 0x82, (byte) mod, (byte) (cmd >> 8), (byte) cmd, (byte) code, 0};
        // The last byte is the XOR of bytes 1 to 6, leaving byte 0 out. For module 3, command
        // 0x0102 and code 9: 5^0x82^3^1^2^9 = 0x8E.
        for (int i = 1; i < 7; i++) f[7] ^= f[i];
        OBDHDDriver.load(f);
        // Lets the frame's handlers run before the next step looks at the screen.
        Host.idle();
    }

    static void noAnswerDialogShows() throws Exception {
        shows("No connection to the vehicle", "No answer from the vehicle.");
    }

    /** Taps the row, button or menu entry showing this text, in a showing dialog first, else on the top activity. */
    static void tap(String text) {
        View v = null;
        Dialog d = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first, so a label that is also on the screen underneath
        // resolves to the dialog's control. A dismissed or absent dialog is skipped.
        if (d != null && d.isShowing()) v = find(d.getWindow().getDecorView(), text);
        if (v == null) v = find(Host.current().getWindow().getDecorView(), text);
        if (v == null) fail("nothing shows \"" + text + "\" on\n" + Host.screenText());
        // Text inside a list row goes through performItemClick, because a click on the row's own
        // view would not reach the list's item listener.
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int at = list.getPositionForView(c);
                list.performItemClick(c, at, list.getItemIdAtPosition(at));
                Host.idle();
                return;
            }
        }
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        Host.idle();
    }

    private static View find(View v, String text) {
        // Hidden and gone views are skipped with their whole subtree, so text under a hidden
        // ancestor never matches.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Matches only the whole text, depth first, and the first match in child order wins.
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks a drawer entry on the main screen. */
    static void drawer(int itemId) {
        DiagnosticsScreenActivity main = Host.await(DiagnosticsScreenActivity.class, 5000);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        Host.idle();
    }

    /** Opens a row of the diagnostic task list on the main screen. */
    static DiagnosticActivity task(String row) {
        // Goes through the drawer first, so the task list shows whatever screen was open.
        drawer(R.id.nav_diagnostic);
        tap(row);
        return Host.await(DiagnosticActivity.class, 2000);
    }

    /** Runs the looper (and the stand-ins' threads) until the screen shows all the texts. */
    static String shows(final String... texts) throws Exception {
        until("screen showing " + String.join(", ", texts), new Callable<Boolean>() {
            public Boolean call() {
                String screen = Host.screenText();
                for (String t : texts) if (!screen.contains(t)) return false;
                return true;
            }
        });
        // Returns the screen at the moment all texts were found, for callers that assert on more
        // of it.
        return Host.screenText();
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        // 300 rounds of 100 ms gives 30 s of looper time. The condition is checked only after each
        // run, so every wait costs at least 100 ms.
        for (int i = 0; i < 300; i++) {
            Host.run(100);
            if (condition.call()) return;
        }
        fail("timed out waiting for " + what + "; on screen:\n" + Host.screenText());
    }

    static Activity top() {
        return Host.current();
    }
}
