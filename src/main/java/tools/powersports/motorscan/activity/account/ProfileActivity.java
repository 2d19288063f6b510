/*
 * Shows the signed-in user's profile and keeps it in step with the server, using TinyDB keys as a
 * cache that views are filled from and written back to. Without a stored session ID it hands off
 * to RegistrationActivity at once. Otherwise it fills the views from the cache, then loadProfile
 * asks the server for activation status and profile fields, and those callbacks update the cache
 * and views. Editing first logs in again with the stored credentials and only opens the update
 * dialog once a new session ID arrives. Each server call registers this activity on a class-level
 * listener just before the request and clears it in both callbacks.
 */
package tools.powersports.motorscan.activity.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.activity.CommonActivity;
import tools.powersports.motorscan.carlocation.CarLocationRequest;
import tools.powersports.motorscan.carlocation.UserLogin;
import tools.powersports.motorscan.carlocation.UserProfile;
import tools.powersports.motorscan.helper.TinyDB;

public class ProfileActivity extends CommonActivity
        implements
        UserLogin.OnLoginListener,
        UserProfile.OnProfileFetchListener,
        UserProfile.OnActivationListener,
        UserProfile.OnActivationResentListener {

    private TinyDB tinyDB;
    private TextView tv_email, tv_firstname, tv_lastname, tv_country;
    private UpdateProfileDialog updateProfileDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tinyDB = TinyDB.getInstance(this);

        // An empty session ID means nobody is logged in, so the profile layout is never inflated
        // and the views stay null.
        if (tinyDB.getString("Motorscan.sessionID").equals("")) {
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
        } else {
            setContentView(R.layout.activity_profile);
            setUpToolbar();

            initViews();

            // The cached values appear at once, before the server replies.
            checkCache();
            loadProfile();
        }
    }

    private void initViews() {
        tv_email = (TextView) findViewById(R.id.tv_email);
        tv_firstname= (TextView) findViewById(R.id.tv_fistName);
        tv_lastname= (TextView) findViewById(R.id.tv_lastname);
        tv_country= (TextView) findViewById(R.id.tv_country);
    }

    private void checkCache() {
        tv_email.setText(tinyDB.getString("Motorscan.email"));
        tv_firstname.setText(tinyDB.getString("Motorscan.firstname"));
        tv_lastname.setText(tinyDB.getString("Motorscan.lastname"));
        tv_country.setText(tinyDB.getString("Motorscan.country"));
    }

    /**
     * Saving the shown values first keeps the cache current before the dialog and the new login
     * read it.
     */
    public void editProfile(View v) {
        saveValuesToDB();
        updateProfileDialog = new UpdateProfileDialog(this);
        updateProfileDialog.setCancelable(true);

        // The dialog is shown from onLoginSuccess, not here, so it opens only after a fresh
        // session ID has been stored.
        UserLogin.setOnLoginListener(this);
        UserLogin.loginUser(
                ProfileActivity.this,
                tinyDB.getString("Motorscan.email"),
                tinyDB.getString("Motorscan.password")
        );

        // Closing the dialog reloads the profile so any saved edits come back from the server.
        updateProfileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loadProfile();
            }
        });
    }

    public void changePassword(View v) {
        new PasswordChangeDialog(this).show();
    }

    /**
     * The view argument is unused, which lets the activation dialog call this with null. No
     * request is sent while the stored email is empty.
     */
    public void resendActivation(View v) {

        if (!tinyDB.getString("Motorscan.email").equals("")) {
            UserProfile.setOnActivationResentListener(this);
            UserProfile.resendAccountActivationEmail(ProfileActivity.this,
                    tinyDB.getString("Motorscan.email")
            );
        }
    }

    @Override
    public void onActivationResentSuccess(int statusCode, String responseString) {
        if (CarLocationRequest.isOK(responseString)) {
            showMessage(getString(R.string.activity_profile_activation_email_sent));
        } else {
            showMessage(getString(R.string.activity_profile_activation_email_not_sent));
        }
        UserProfile.setOnActivationResentListener(null);
    }

    @Override
    public void onActivationResentFailure(int statusCode, String responseString) {
        showMessage(responseString);
        UserProfile.setOnActivationResentListener(null);
    }

    /**
     * A true disconnectDongleOnCancel extra makes RegistrationActivity finish after a login
     * instead of opening a new profile screen.
     */
    public void logout(View v) {
        clearProfile();

        finish();

        Intent intent = new Intent(this, RegistrationActivity.class);
        intent.putExtra("disconnectDongleOnCancel", true);
        startActivity(intent);
    }

    private void clearProfile() {
        tinyDB.putString("Motorscan.sessionID", "");
        // The password stays only for the login screen's remember-me fill.
        if (!tinyDB.getBoolean("rememberMe")) tinyDB.putString("Motorscan.password", "");
        // The email and names shown on screen stay cached after logout, so the next login can tell
        // whether the same user returned.
        saveValuesToDB();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The views show cached values, so pausing writes them back to the same keys.
        saveValuesToDB();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onLoginSuccess(int statusCode, String responseString, String user, String password) {
        // A trimmed response counts as a session ID only if it holds at least one digit: "a1b2" is
        // stored, while "Error" is ignored and no dialog opens.
        String s = CarLocationRequest.trimResult(responseString);

        if (s.matches(".*\\d.*")) {
            tinyDB.putString("Motorscan.sessionID", s);

            // The dialog is shown only if editProfile built it and it is not already open.
            if (updateProfileDialog != null && !updateProfileDialog.isShowing()) {
                updateProfileDialog.show();
            }
        }

        UserLogin.setOnLoginListener(null);
    }

    @Override
    public void onLoginFailure(int statusCode, String responseString) {
        showMessage(responseString);
        UserLogin.setOnLoginListener(null);
    }

    /**
     * This is the reverse of updateViews: the text in each view goes into the matching TinyDB key.
     */
    private void saveValuesToDB() {
        tinyDB.putString("Motorscan.email", tv_email.getText().toString());
        tinyDB.putString("Motorscan.firstname", tv_firstname.getText().toString());
        tinyDB.putString("Motorscan.lastname", tv_lastname.getText().toString());
        tinyDB.putString("Motorscan.country", tv_country.getText().toString());
    }

    private void loadProfile() {
        updateViews();

        // The activation check is skipped once the status is "Activated". This screen never writes
        // that key, so the status is read as stored elsewhere.
        if (!tinyDB.getString("Motorscan.activationStatus").equals("Activated")) {
            UserProfile.setOnActivationListener(this);
            UserProfile.getAccountActivationStatus(ProfileActivity.this, tinyDB.getString("Motorscan.email"), true);
        }

        UserProfile.setOnProfileFetchListener(this);
        // The profile fetch runs on every load, whatever the activation status.
        UserProfile.getUserProfileAllKeys(ProfileActivity.this, tinyDB.getString("Motorscan.sessionID"));
    }

    @Override
    public void onActivationSuccess(int statusCode, String responseString) {
        String s = CarLocationRequest.trimResult(responseString);

        // Only the two non-activated states open the alert. Any other reply, such as "Activated",
        // does nothing.
        switch (s) {
            case "NotActivated":
                activationAlertBox(getString(R.string.activity_profile_activation_expired));
                break;
            case "ActivationPending":
                activationAlertBox(getString(R.string.activity_profile_account_is_not_yet_activated));
                break;
            default:
                break;
        }
        UserProfile.setOnActivationListener(null);
    }

    @Override
    public void onActivationFailure(int statusCode, String responseString) {
        showMessage(getString(R.string.activity_profile_server_error));
        UserProfile.setOnActivationListener(null);
    }

    @Override
    public void onProfileFetchSuccess(int statusCode, String responseString) {
        if (CarLocationRequest.isOK(responseString)) {
            String s = CarLocationRequest.trimResult(responseString);

            JSONObject jobj;

            try {
                jobj = new JSONObject(s);

                // Each field is copied only when its name appears somewhere in the text. If the
                // name appears only inside a value, getString throws, the catch skips the
                // remaining fields, and updateViews is not reached. The email is never replaced
                // from this reply.
                if (s.contains("firstname")) { tinyDB.putString("Motorscan.firstname", jobj.getString("firstname")); }
                if (s.contains("lastname")) { tinyDB.putString("Motorscan.lastname", jobj.getString("lastname")); }
                if (s.contains("country")) { tinyDB.putString("Motorscan.country", jobj.getString("country")); }

                updateViews();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        UserProfile.setOnProfileFetchListener(null);
    }

    @Override
    public void onProfileFetchFailure(int statusCode, String responseString) {
        showMessage(responseString);
        UserProfile.setOnProfileFetchListener(null);
    }

    /**
     * The positive button resends the activation email, and the neutral button only closes the
     * dialog.
     */
    void activationAlertBox(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(ProfileActivity.this).create();

        if (alertDialog != null) {
            alertDialog.setTitle(getString(R.string.activity_profile_activation_alert_dialog));
            alertDialog.setMessage(msg);

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.activity_profile_resend_activation_email),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which
                        ) {
                            resendActivation(null);
                            dialog.dismiss();
                        }
                    });

            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which
                        ) {
                            dialog.dismiss();
                        }
                    });

            // The check runs because the activation reply may arrive after the activity has begun
            // finishing.
            if (!isFinishing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Fills the four views from TinyDB. loadProfile and the profile fetch both call it to show
     * what is in the cache.
     */
    private void updateViews() {
        tv_email.setText(tinyDB.getString("Motorscan.email"));
        tv_firstname.setText(tinyDB.getString("Motorscan.firstname"));
        tv_lastname.setText(tinyDB.getString("Motorscan.lastname"));
        tv_country.setText(tinyDB.getString("Motorscan.country"));
    }

    void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_profile));
        }

    }
}
