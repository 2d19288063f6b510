/*
 * Signs a user in to the account service and keeps the session and credentials in TinyDB key-value
 * storage. onCreate builds the toolbar and views, prefills email and password when "rememberMe" is
 * set, then wires the sign-in and forgot-password clicks. Sign-in validates input, stores the
 * email, shows the progress dialog and hands off to UserLogin, whose callbacks store the session
 * ID on an OK response and close the screen. Each callback sets its listener back to null, so
 * login and passwordReset register it again before every request.
 */
package tools.powersports.motorscan.activity.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import tools.powersports.motorscan.Motorscan;
import tools.powersports.motorscan.R;
import tools.powersports.motorscan.activity.CommonActivity;
import tools.powersports.motorscan.carlocation.CarLocationRequest;
import tools.powersports.motorscan.carlocation.UserLogin;
import tools.powersports.motorscan.helper.TinyDB;

public class LoginActivity extends CommonActivity implements UserLogin.OnLoginListener, UserLogin.OnPasswordResetListener {

    private EditText et_email, et_password;
    private Button btn_signIn;
    private TextView tv_forgotPassword;
    private ProgressDialog progressDialog;
    /**
     * Holds the session ID, remembered credentials and profile fields; it is created in init.
     */
    private TinyDB tinyDB;
    private CheckBox cb_rememberUser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setUpToolbar();
        // init must run before the rememberMe check below, because it creates tinyDB and looks up
        // the views that the check fills.
        init();
        if (tinyDB.getBoolean("rememberMe")) {
            cb_rememberUser.setChecked(true);
            et_email.setText(tinyDB.getString("Motorscan.email"));
            et_password.setText(tinyDB.getString("Motorscan.password"));
        }

        setListeners();
    }

    private void setListeners() {
        setSignInListener();
        setForgotPasswordListener();
    }


    /**
     * Logs user into his/her account
     * @param email users email
     * @param password users password
     */
    private void login(String email, String password) {
        progressDialog.show();
        // The checkbox state is saved on every attempt, so the next onCreate prefills only if the
        // box was ticked at the last attempt.
        tinyDB.putBoolean("rememberMe", cb_rememberUser.isChecked());

        // Registered before loginUser, since each callback clears it afterwards.
        UserLogin.setOnLoginListener(this);
        UserLogin.loginUser(this, email, password);
    }




    @Override
    public void onLoginSuccess(int statusCode, String responseString, String user, String password){
        progressDialog.dismiss();

        // A response can reach this success callback and still be a refusal; isOK decides, and on
        // a refusal the trimmed server text is shown and the screen stays open.
        if (CarLocationRequest.isOK(responseString)) {
            tinyDB.putString("Motorscan.sessionID", CarLocationRequest.trimResult(responseString));

            // When the stored email differs from the signed-in user, the profile fields kept for
            // the previous account are blanked before the new email and password are written.
            if (!tinyDB.getString("Motorscan.email").equals(user)) {
                tinyDB.putString("Motorscan.email", "");
                tinyDB.putString("Motorscan.activationStatus", "");
                tinyDB.putString("Motorscan.firstname", "");
                tinyDB.putString("Motorscan.lastname", "");
                tinyDB.putString("Motorscan.country", "");
            }
            tinyDB.putString("Motorscan.email", user);
            tinyDB.putString("Motorscan.password", password);
            // The screen closes only after the session ID and credentials are saved.
            finish();
        }
        else
            showMessage(getString(R.string.activity_login_unsuccessful_login) + "\n" + CarLocationRequest.trimResult(responseString));

        UserLogin.setOnLoginListener(null);
    }

    @Override
    public void onLoginFailure(int statusCode, String responseString){
        showMessage(responseString);
        progressDialog.dismiss();
        UserLogin.setOnLoginListener(null);
    }


    /**
     * Sends password reset email
     * @param email user's email
     */
    private void passwordReset(String email) {
        // No progress dialog is shown for a reset; the outcome arrives only as a toast from one of
        // the two callbacks below.
        UserLogin.setOnPasswordResetListener(this);
        UserLogin.resetUserPasswordEmail(this, email);
    }


    @Override
    public void onPasswordResetFailure(int statusCode, String responseString) {
        showMessage(responseString);

        UserLogin.setOnPasswordResetListener(null);
    }

    @Override
    public void onPasswordResetSuccess(int statusCode, String responseString) {
        if (CarLocationRequest.isOK(responseString))
            showMessage(getString(R.string.activity_login_password_reset_success));
        else
            showMessage(CarLocationRequest.trimResult(responseString));

        UserLogin.setOnPasswordResetListener(null);
    }



    /*----------------------------------------------Look of the activity----------------------------------------------*/

    private void init() {

        tinyDB = TinyDB.getInstance(Motorscan.getActivity());

        // Initialize progress dialog
        progressDialog = new ProgressDialog(this);
        // Cancelable, so back closes the wait dialog; cancelling it does not clear the login
        // listener.
        progressDialog.setCancelable(true);

        et_email = (EditText) findViewById(R.id.et_email);
        et_password = (EditText) findViewById(R.id.et_password);
        btn_signIn = (Button) findViewById(R.id.btn_signin);
        tv_forgotPassword = (TextView) findViewById(R.id.tv_forgotPassword);
        cb_rememberUser = (CheckBox) findViewById(R.id.cb_rememberUser);
    }

    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setSignInListener() {
        if (btn_signIn != null) {

            btn_signIn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Email is invalid if it is empty or doesn't contain "@"
                    if (getEmail().equals("") || !getEmail().contains("@"))
                        et_email.setError(getString(R.string.activity_login_email_is_required));

                    // Password is invalid if it is empty
                    else if (getPassword().equals(""))
                        et_password.setError(getString(R.string.activity_login_password_is_required));

                    // Else show progress dialog and try sending a request
                    else {
                        // The typed email is stored before the request, even if login then fails.
                        // Validation accepts anything non-empty containing "@", so "ab" is
                        // rejected while "a@b" with password "x" reaches this line.
                        tinyDB.putString("Motorscan.email", getEmail());

                        // Show progress dialog and login
                        progressDialog.setMessage(getString(R.string.activity_login_logging_in));
                        login(getEmail(), getPassword());
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed(){
        // If user has a valid session, allow them to return to the application
        String sessionID = tinyDB.getString("Motorscan.sessionID");
        // An empty session ID means no successful login is stored, so back leads to
        // RegistrationActivity; any non-empty ID gives normal back behaviour.
        if (sessionID.equals("")){
            finish();
            startActivity(new Intent(LoginActivity.this, RegistrationActivity.class));
        }

        else
            super.onBackPressed();
    }

    private void setForgotPasswordListener() {
        if (tv_forgotPassword != null) {
            tv_forgotPassword.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only emptiness is checked here, unlike sign-in, so an address without "@" is
                    // still sent for reset.
                    if (getEmail().equals(""))
                        et_email.setError(getString(R.string.activity_login_enter_email_to_reset_password));
                    else
                        passwordReset(getEmail());
                }
            });
        }
    }


    private String getEmail() {
        // Returns "" when the view is missing, so the checks treat a missing field as empty input.
        return (et_email == null) ? "" : et_email.getText().toString();
    }

    private String getPassword() {
        return (et_password == null) ? "" : et_password.getText().toString();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow takes the same route as the back button, including the switch
            // to registration when no session exists.
            onBackPressed();
            result = true;
        } else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    void showMessage(String msg) {
        Toast.makeText(Motorscan.getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
