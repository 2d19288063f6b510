/*
 * Drives the app's account flows through their real screens under Robolectric, against
 * AccountServer, whose stored passwords and per-command request counts the tests assert on. Those
 * flows are registration, log-in, password reset, activation, profile update, password change,
 * log-out, session validation at start and the account gate on a vehicle connection. setUp blanks
 * every stored account preference, so each test begins logged out. Helpers such as openAccount and
 * signIn reach screens the way a user would, through the drawer and the settings list. Waits go
 * through until instead of asserting straight after a click, and teardown checks that no dongle
 * stays connected.
 */
package tools.powersports.motorscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import stubs.AccountServer;
import stubs.DongleStandIn;
import stubs.Host;
import tools.powersports.motorscan.activity.DiagnosticsScreenActivity;
import tools.powersports.motorscan.activity.account.LoginActivity;
import tools.powersports.motorscan.activity.account.ProfileActivity;
import tools.powersports.motorscan.activity.account.RegistrationActivity;
import tools.powersports.motorscan.carlocation.UserProfile;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.TinyDB;

/** The account jobs, driven through their screens against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The account signIn creates; PASSWORD is also compared with what the server and the
     * preferences end up holding.
     */
    private static final String EMAIL = "rider@example.com", PASSWORD = "s3cret";
    /**
     * Reassigned by restartProcess, so reads after a restart go through the instance fetched for
     * the new process.
     */
    private TinyDB db;

    @Before
    public void setUp() throws Exception {
        AccountServer.start();
        // Drops the previous test's users and requests; exact assertions such as count("new-user")
        // == 0 or count(...) == 1 depend on starting from zero.
        AccountServer.reset();
        Host.reset();
        Host.prepare();
        db = TinyDB.getInstance(RuntimeEnvironment.getApplication());
        // An empty sessionID is the logged-out state: openAccount then lands on Registration, and
        // failure tests assert the ID is still "".
        for (String key : new String[]{"sessionID", "email", "password", "firstname", "lastname", "country", "dongleID"}) {
            db.putString("Motorscan." + key, "");
        }
        // Keeps the login screen unfilled until a test ticks the remember box itself.
        db.putBoolean("rememberMe", false);
    }

    @After
    public void noDongleLeft() throws Exception {
        // Reuses DongleConnectTest's check that the test left no dongle connected.
        new DongleConnectTest().noDongleLeft();
    }

    @Test
    public void registerChecksTheEmailOnFocusLossThenLogsIn() throws Exception {
        // A user that already exists gives the focus-loss check an address to refuse.
        AccountServer.addUser("taken@example.com", "x", "Activated");
        Activity reg = openAccount();
        assertTrue(reg instanceof RegistrationActivity);

        EditText email = type(reg, R.id.et_email, "taken@example.com");
        // Focus goes into the e-mail field and then away; the existence check fires on losing
        // focus, not on typing.
        email.requestFocus();
        reg.findViewById(R.id.et_password).requestFocus();
        until("e-mail check", () -> "User already exists".equals(String.valueOf(email.getError())));

        type(reg, R.id.et_email, "new@example.com");
        type(reg, R.id.et_password, PASSWORD);
        // The mismatched confirmation is caught on the device, so the new-user count below stays
        // 0: no request was sent.
        type(reg, R.id.et_password2, "typo");
        click(reg.findViewById(R.id.btn_signup));
        assertEquals(reg.getString(R.string.activity_registration_passwords_have_to_match),
                ((EditText) reg.findViewById(R.id.et_password2)).getError().toString());
        assertEquals(0, AccountServer.count("new-user"));

        type(reg, R.id.et_password2, PASSWORD);
        type(reg, R.id.et_firstname, "Ann");
        type(reg, R.id.et_lastname, "Rider");
        Spinner country = (Spinner) reg.findViewById(R.id.sp_country);
        // indexOf finds the position by item text and throws an AssertionError if the country is
        // missing.
        country.setSelection(indexOf(country, "Germany"));
        click(reg.findViewById(R.id.btn_signup));
        ProfileActivity profile = Host.await(ProfileActivity.class, 5000);
        assertTrue(ShadowToast.showedToast(reg.getString(R.string.activity_registration_successful_registration)));
        // Only the form of the session ID is checked: it must contain at least one digit.
        assertTrue(db.getString("Motorscan.sessionID").matches(".*\\d.*"));
        assertEquals("new@example.com", db.getString("Motorscan.email"));
        assertEquals(PASSWORD, AccountServer.password("new@example.com"));
        // The profile fills only after its own fetch, so the test waits; tv_fistName is the view
        // id as declared.
        until("profile", () -> "Ann".equals(text(profile, R.id.tv_fistName)));
        assertEquals("Germany", text(profile, R.id.tv_country));
    }

    @Test
    public void registerWithAnEmptyOrTakenEmailFails() throws Exception {
        AccountServer.addUser(EMAIL, PASSWORD, "Activated");
        Activity reg = openAccount();
        type(reg, R.id.et_password, "pw");
        type(reg, R.id.et_password2, "pw");
        click(reg.findViewById(R.id.btn_signup));
        until("failure toast", () -> ShadowToast.showedToast(reg.getString(R.string.activity_registration_unsuccessful_registration)));
        assertTrue(Host.current() instanceof RegistrationActivity);

        // A taken address: the app moves on to LoginActivity, and the server's stored password and
        // the empty session stay unchanged.
        type(reg, R.id.et_email, EMAIL);
        click(reg.findViewById(R.id.btn_signup));
        Host.await(LoginActivity.class, 5000);
        assertTrue(ShadowToast.showedToast(reg.getString(R.string.activity_registration_user_already_exists)));
        assertEquals(PASSWORD, AccountServer.password(EMAIL));
        assertEquals("", db.getString("Motorscan.sessionID"));
    }

    @Test
    public void logInChecksItsFieldsAndRemembersTheUser() throws Exception {
        AccountServer.addUser(EMAIL, PASSWORD, "Activated");
        Activity login = openLogin();

        // No "@" in the address, so it is refused on the device; the sleep and idle give any stray
        // request time to arrive before the zero log-in count is checked.
        type(login, R.id.et_email, "rider.example.com");
        type(login, R.id.et_password, PASSWORD);
        click(login.findViewById(R.id.btn_signin));
        assertEquals(login.getString(R.string.activity_login_email_is_required), String.valueOf(((EditText) login.findViewById(R.id.et_email)).getError()));
        Thread.sleep(200);
        Host.idle();
        assertEquals(0, AccountServer.count("login-user"));

        type(login, R.id.et_email, EMAIL);
        type(login, R.id.et_password, "wrong");
        click(login.findViewById(R.id.btn_signin));
        // The refusal toast is the localized prefix, a newline, then the server's message.
        until("refusal", () -> ShadowToast.showedToast(login.getString(R.string.activity_login_unsuccessful_login) + "\nWrong e-mail or password"));
        assertEquals("", db.getString("Motorscan.sessionID"));

        type(login, R.id.et_password, PASSWORD);
        ((CheckBox) login.findViewById(R.id.cb_rememberUser)).setChecked(true);
        click(login.findViewById(R.id.btn_signin));
        until("log-in", login::isFinishing);
        assertTrue(db.getString("Motorscan.sessionID").startsWith("session"));
        assertEquals(PASSWORD, db.getString("Motorscan.password"));

        Activity again = Host.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        assertEquals(EMAIL, text(again, R.id.et_email));
        assertEquals(PASSWORD, text(again, R.id.et_password));
        // Back from the prefilled login finishes it and must not fall back to Registration.
        Host.back();
        assertTrue(again.isFinishing());
        assertFalse(Host.current() instanceof RegistrationActivity);
    }

    @Test
    public void resetPasswordNeedsAKnownEmail() throws Exception {
        AccountServer.addUser(EMAIL, PASSWORD, "Activated");
        Activity login = openLogin();
        // Reset with an empty field only sets an error and sends nothing.
        click(login.findViewById(R.id.tv_forgotPassword));
        assertEquals(login.getString(R.string.activity_login_enter_email_to_reset_password), String.valueOf(((EditText) login.findViewById(R.id.et_email)).getError()));

        type(login, R.id.et_email, "nobody@example.com");
        click(login.findViewById(R.id.tv_forgotPassword));
        // The server's message is shown as is.
        until("refusal", () -> ShadowToast.showedToast("Unknown user"));

        type(login, R.id.et_email, EMAIL);
        click(login.findViewById(R.id.tv_forgotPassword));
        until("reset", () -> ShadowToast.showedToast(login.getString(R.string.activity_login_password_reset_success)));
        // Two requests: the unknown address and the known one; the empty attempt sent none.
        assertEquals(2, AccountServer.count("reset-user-password-email"));
    }

    @Test
    public void profileShowsTheActivationStatusAndResendsTheEmail() throws Exception {
        signIn("Activated");
        ProfileActivity profile = (ProfileActivity) openAccount();
        // Both requests must be answered and both UserProfile listeners cleared, or a later
        // profile screen could receive this one's answer.
        until("profile", () -> AccountServer.count("get-user-profile-all-keys") == 1 && AccountServer.count("get-account-activation-status") == 1
                && answered("mActivationListener") && answered("mFetchListener"));
        Host.idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(EMAIL, text(profile, R.id.tv_email));
        // Back closes the profile, so the next openAccount reopens it through the drawer.
        Host.back();

        // Adding the same address again changes the user's activation status; the password tests
        // below rely on that replacement too.
        AccountServer.addUser(EMAIL, PASSWORD, "ActivationPending");
        openAccount();
        AlertDialog alert = awaitAlert();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activity_profile_account_is_not_yet_activated), shadowText(alert));
        // The positive button asks the server to resend the activation e-mail.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("resend", () -> ShadowToast.showedToast(profile.getString(R.string.activity_profile_activation_email_sent)));
        assertEquals(1, AccountServer.count("resend-account-activation-email"));
        Host.back();

        AccountServer.addUser(EMAIL, PASSWORD, "NotActivated");
        Activity p = openAccount();
        alert = awaitAlert();
        assertEquals(p.getString(R.string.activity_profile_activation_expired), shadowText(alert));
        // The neutral button dismisses the expired-activation alert, leaving the profile page's
        // own resend button reachable.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // With the server reset the user is gone, so the page's resend must be refused.
        AccountServer.reset();
        click(button(p, R.string.activity_profile_resend_activation_email));
        until("refusal", () -> ShadowToast.showedToast(p.getString(R.string.activity_profile_activation_email_not_sent)));
    }

    @Test
    public void updateProfileNeedsAValidSession() throws Exception {
        signIn("Activated");
        Activity profile = openAccount();
        // The first-name field comes back from the update dialog; the other fields are typed
        // through the latest dialog.
        EditText first = openUpdateDialog(profile);
        first.setText("Ben");
        type(ShadowDialog.getLatestDialog(), R.id.et_lastname_2, "Biker");
        Spinner country = (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sp_country_2);
        country.setSelection(indexOf(country, "France"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_update));
        until("update", () -> ShadowToast.showedToast(profile.getString(R.string.activity_profile_user_profile_updated)));
        until("reload", () -> "Ben".equals(text(profile, R.id.tv_fistName)) && "France".equals(text(profile, R.id.tv_country)));
        assertEquals("Biker", text(profile, R.id.tv_lastname));
        // No password was typed in the update dialog, so no password change is requested.
        assertEquals(0, AccountServer.count("change-user-password"));

        openUpdateDialog(profile).setText("Cid");
        // The reset invalidates the session: the update is refused, the dialog stays open and the
        // stored first name keeps the earlier successful value.
        AccountServer.reset();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_update));
        until("refusal", () -> ShadowToast.showedToast(profile.getString(R.string.activity_profile_user_profile_update_failure)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Ben", db.getString("Motorscan.firstname"));
    }

    @Test
    public void changePasswordChecksTheOldOne() throws Exception {
        signIn("Activated");
        Activity profile = openAccount();
        openUpdateDialog(profile);
        // A new password typed into the update dialog makes it request a password change; both the
        // server and the stored preference take it.
        type(ShadowDialog.getLatestDialog(), R.id.et_password_2, "n3w");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_update));
        until("change", () -> ShadowToast.showedToast(profile.getString(R.string.activity_profile_successful_password_change)));
        assertEquals("n3w", AccountServer.password(EMAIL));
        assertEquals("n3w", db.getString("Motorscan.password"));

        openUpdateDialog(profile);
        // The password changes on the server behind the app, so the app's stored old password no
        // longer matches and both values stay as they were.
        AccountServer.addUser(EMAIL, "changedElsewhere", "Activated");
        type(ShadowDialog.getLatestDialog(), R.id.et_password_2, "n4w");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_update));
        until("refusal", () -> ShadowToast.showedToast(profile.getString(R.string.activity_profile_unsuccessful_password_change)));
        assertEquals("changedElsewhere", AccountServer.password(EMAIL));
        assertEquals("n3w", db.getString("Motorscan.password"));
    }

    @Test
    public void logOutDropsTheSessionAndOpensRegistration() throws Exception {
        signIn("Activated");
        Activity profile = openAccount();
        // Log-out clears the session and password and opens Registration flagged to disconnect the
        // dongle on cancel.
        click(button(profile, R.string.label_logout));
        RegistrationActivity reg = Host.await(RegistrationActivity.class, 2000);
        assertTrue(profile.isFinishing());
        assertEquals("", db.getString("Motorscan.sessionID"));
        assertEquals("", db.getString("Motorscan.password"));
        assertTrue(reg.getIntent().getBooleanExtra("disconnectDongleOnCancel", false));
        Host.back();
        assertTrue(reg.isFinishing());
    }

    @Test
    public void sessionIsValidatedAtTheStartAndTheResultOnlyLogged() throws Exception {
        // The first restart clears preferences left by earlier tests before signing in.
        restartProcess();
        signIn("Activated");
        String session = db.getString("Motorscan.sessionID");
        restartProcess();
        // At start the app sends validate-session for the stored ID and logs the outcome under the
        // "Account" tag.
        until("validation", () -> validated(session) && logged("Session validated"));

        db.putString("Motorscan.sessionID", "stale1");
        restartProcess();
        until("refusal", () -> validated("stale1") && logged("Session validation failed"));
        // A failed validation is only logged: the stale ID stays stored.
        assertEquals("stale1", db.getString("Motorscan.sessionID"));
    }

    @Test
    public void vehicleConnectWithoutASessionOpensRegistrationAndBackDisconnects() throws Exception {
        restartProcess();
        DongleStandIn.install(DongleStandIn.DEFAULT);
        Host.launch();
        // With no session, a connecting dongle is gated by Registration while the session is
        // already active.
        until("account gate", () -> Host.current() instanceof RegistrationActivity);
        Activity reg = Host.current();
        assertTrue(reg.getIntent().getBooleanExtra("disconnectDongleOnCancel", false));
        assertTrue(ActiveSession.IsActiveSession());
        Host.back();
        // Cancelling Registration disconnects the dongle; the five seconds run after it check that
        // nothing reconnects and auto-connect stays off.
        until("disconnect", () -> !ActiveSession.IsDongleConnected() && !DongleStandIn.get(DongleStandIn.DEFAULT).isConnected());
        Host.run(5000);
        assertFalse(ActiveSession.IsDongleConnected() || DongleStandIn.get(DongleStandIn.DEFAULT).isConnected());
        assertFalse(ActiveSession.IsAutoConnect());
        assertTrue(Host.current() instanceof DiagnosticsScreenActivity);
    }

    @Test
    public void vehicleConnectWithASessionChecksTheActivation() throws Exception {
        restartProcess();
        signIn("NotActivated");
        restartProcess();
        DongleStandIn.install(DongleStandIn.DEFAULT);
        Host.launch();
        // A not-activated account gets an alert instead of Registration; the dongle is still
        // validated exactly once.
        AlertDialog alert = awaitAlert();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.active_session_not_activated), shadowText(alert));
        assertTrue(ActiveSession.IsActiveSession());
        assertFalse(Host.current() instanceof RegistrationActivity);
        until("dongle validation", () -> AccountServer.count("validate-dongle") > 0);
        assertEquals(1, AccountServer.count("validate-dongle"));
        assertFalse(db.getString("Motorscan.dongleID").contains("valid"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This toast text is matched literally, not through a string resource.
        until("resend", () -> ShadowToast.showedToast("Activation email sent"));
        assertEquals(1, AccountServer.count("resend-account-activation-email"));

        Activity profile = openAccount();
        // The profile raises its own activation alert; the neutral button dismisses it and the
        // test waits for that answer to clear the listener.
        awaitAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        until("profile's answer", () -> answered("mActivationListener"));
        Host.back();
        assertTrue(Host.current() instanceof DiagnosticsScreenActivity);
        assertTrue(profile.isFinishing());
        DongleStandIn.get(DongleStandIn.DEFAULT).dropLink();
        // Activation status requests so far: one at connect and one from the profile; the third,
        // after the link drops and reconnects, must bring the alert back.
        until("reconnect", () -> AccountServer.count("get-account-activation-status") >= 3);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.active_session_not_activated), shadowText(awaitAlert()));
    }

    @Test
    public void passwordChangeDialogChecksTheOldPassword() throws Exception {
        signIn("Activated");
        Activity profile = openAccount();
        click(button(profile, R.string.activity_profile_password_change));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // An empty old password is refused on the device, with no request sent.
        click(dialog.findViewById(R.id.btn_changePassword));
        assertEquals(profile.getString(R.string.activity_profile_must_not_be_empty), String.valueOf(((EditText) dialog.findViewById(R.id.et_oldPassword)).getError()));
        assertEquals(0, AccountServer.count("change-user-password"));

        type(dialog, R.id.et_oldPassword, "wrong");
        type(dialog, R.id.et_newPassword, "n3w");
        click(dialog.findViewById(R.id.btn_changePassword));
        until("refusal", () -> ShadowToast.showedToast(profile.getString(R.string.activity_profile_unsuccessful_password_change)));
        assertEquals(PASSWORD, AccountServer.password(EMAIL));
        // A wrong old password leaves the server unchanged and the dialog open for another try.
        assertTrue(dialog.isShowing());

        type(dialog, R.id.et_oldPassword, PASSWORD);
        click(dialog.findViewById(R.id.btn_changePassword));
        until("change", () -> ShadowToast.showedToast(profile.getString(R.string.activity_profile_successful_password_change)));
        assertEquals("n3w", AccountServer.password(EMAIL));
        assertFalse(dialog.isShowing());
        // The update dialog still opens afterwards; openUpdateDialog waits for one more log-in
        // request.
        openUpdateDialog(profile);
    }

    // ---------------------------------------------------------------------------------------------

    /** Launcher, drawer Settings, list item Account: Profile with a session, else Registration. */
    private Activity openAccount() {
        // Launches only when the main screen is not already current.
        if (!(Host.current() instanceof DiagnosticsScreenActivity)) {
            Host.launch();
            Host.await(DiagnosticsScreenActivity.class, 5000);
        }
        DiagnosticsScreenActivity main = (DiagnosticsScreenActivity) Host.current();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Host.idle();
        // The settings list sits in the fragment tagged "SETTINGS"; the Account entry is clicked
        // by position 0.
        ListView list = ((ListFragment) main.getFragmentManager().findFragmentByTag("SETTINGS")).getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.idle();
        return Host.current();
    }

    /** Registration's "Log in" link. */
    private Activity openLogin() {
        Activity reg = openAccount();
        TextView link = (TextView) reg.findViewById(R.id.tv_alreadyUser);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        return Host.await(LoginActivity.class, 2000);
    }

    /** Logs in through the login screen as EMAIL with the given activation status, then goes back to the main screen. */
    private void signIn(String activation) throws Exception {
        AccountServer.addUser(EMAIL, PASSWORD, activation);
        Activity login = openLogin();
        type(login, R.id.et_email, EMAIL);
        type(login, R.id.et_password, PASSWORD);
        click(login.findViewById(R.id.btn_signin));
        until("log-in", login::isFinishing);
        Host.idle();
    }

    private EditText openUpdateDialog(Activity profile) throws Exception {
        // The log-in count before the click lets the wait recognise the new request; the dialog is
        // ready only once btn_update exists.
        final int shown = AccountServer.count("login-user");
        click(button(profile, R.string.activity_profile_update_profile));
        until("update dialog", () -> AccountServer.count("login-user") > shown && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.btn_update) != null);
        return (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_firstname_2);
    }

    /** The app process starts anew with the stored preferences (see DongleConnectTest); the first call drops the last test's. */
    private void restartProcess() throws Exception {
        // Clears the log so logged() sees only messages from the restarted process.
        ShadowLog.clear();
        new DongleConnectTest().freshProcess();
        db = TinyDB.getInstance(RuntimeEnvironment.getApplication());
    }

    private static boolean validated(String session) {
        // True if any recorded request was validate-session carrying exactly this session ID.
        for (Map<String, String> r : AccountServer.requests()) {
            if ("validate-session".equals(r.get("command")) && session.equals(r.get("session"))) return true;
        }
        return false;
    }

    private static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Account")) {
            if (item.msg.equals(msg)) return true;
        }
        return false;
    }

    /** The app clears a UserProfile listener once its answer is handled; a later screen's request must not meet this one's answer. */
    private static boolean answered(String listener) throws Exception {
        // Reads the private static listener field by reflection; null means its answer has been
        // handled.
        java.lang.reflect.Field f = UserProfile.class.getDeclaredField(listener);
        f.setAccessible(true);
        return f.get(null) == null;
    }

    private static AlertDialog awaitAlert() throws Exception {
        // Waits until the positive button exists too, so callers can click it right away.
        until("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String shadowText(AlertDialog alert) {
        return String.valueOf(org.robolectric.Shadows.shadowOf(alert).getMessage());
    }

    private static EditText type(Activity a, int id, String s) {
        EditText field = (EditText) a.findViewById(id);
        field.setText(s);
        return field;
    }

    private static EditText type(android.app.Dialog d, int id, String s) {
        EditText field = (EditText) d.findViewById(id);
        field.setText(s);
        return field;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(View v) {
        // performClick returns false when the view has no click listener, so a dead button fails
        // here; idle then runs the posted work.
        assertTrue(v.performClick());
        Host.idle();
    }

    private static View button(Activity a, int textId) {
        View b = find(a.getWindow().getDecorView(), a.getString(textId));
        if (b == null) fail("no button " + a.getString(textId));
        return b;
    }

    private static View find(View v, String text) {
        // Depth-first search from the decor view; the label is compared ignoring case.
        if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int indexOf(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Compares items with equals, so the adapter's items must be the plain country
            // strings.
            if (item.equals(spinner.getItemAtPosition(i))) return i;
        }
        throw new AssertionError("no " + item);
    }

    /** Runs the main looper until the condition holds; loopj answers on its own threads and posts back. */
    private static void until(String what, Callable<Boolean> condition) throws Exception {
        Host.until(what, 100000, condition);
    }
}
