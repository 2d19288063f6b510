/*
 * Runs the sign-up screen and the login that follows it, and it is also where the profile screen
 * lands when no session exists. On tapping the button, the form is checked for matching passwords,
 * sent as a new user, and a "Registered" reply triggers a login with the same credentials. A
 * successful login stores the session ID and credentials in TinyDB, then either opens
 * ProfileActivity or simply finishes when the screen was started with the disconnectDongleOnCancel
 * extra. Leaving the email field sends an existence check, and the text links lead to the policy
 * pages or the login screen. Leaving the screen without a session turns off dongle auto-connect
 * and disconnects any connected dongle.
 */
package tools.powersports.motorscan.activity.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.activity.CommonActivity;
import tools.powersports.motorscan.carlocation.CarLocationRequest;
import tools.powersports.motorscan.carlocation.UserLogin;
import tools.powersports.motorscan.carlocation.UserRegistration;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.TinyDB;
import tools.powersports.motorscan.obdhd.uart.UartDriver;

public class RegistrationActivity extends CommonActivity
        implements
        UserRegistration.OnRegistrationListener,
        UserRegistration.OnUserExistenceListener,
        UserLogin.OnLoginListener {

    private EditText et_email, et_password, et_password2, et_firstname, et_lastname;
    private Spinner sp_country;
    private Button btn_signUp;
    /**
     * A single progress dialog is built once and reused. It covers only the registration request,
     * not the login that follows.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        init();
    }

    /**
     * setCountrySpinner must run after sp_country is found, and the listener setters must run
     * after the views they test for null are found.
     */
    private void init() {

        progressDialog = new ProgressDialog(RegistrationActivity.this);
        progressDialog.setCancelable(true);

        et_email = (EditText) findViewById(R.id.et_email);
        et_password = (EditText) findViewById(R.id.et_password);
        et_password2 = (EditText) findViewById(R.id.et_password2);
        et_firstname = (EditText) findViewById(R.id.et_firstname);
        et_lastname = (EditText) findViewById(R.id.et_lastname);

        sp_country = (Spinner) findViewById(R.id.sp_country);
        setCountrySpinner(sp_country);

        btn_signUp = (Button) findViewById(R.id.btn_signup);

        setUpToolbar();
        setPrivacyPolicyLinks();
        setAlreadyUserLink();

        setSignUpListener();
        setUserExistenceCheck();
    }

    private void registration(String email, String password, String password2, String firstname, String lastname, String country) {

        // On a mismatch nothing is sent, so the progress dialog opened by the click must be closed
        // here as well.
        if (!password.equals(password2)) {
            et_password2.setError(getString(R.string.activity_registration_passwords_have_to_match));
            showMessage(getString(R.string.activity_registration_passwords_do_not_match));
            progressDialog.dismiss();
        } else {

            UserRegistration.setOnRegistrationListener(this);
            UserRegistration.newUser(
                    RegistrationActivity.this,
                    email,
                    password,
                    firstname,
                    lastname,
                    country
            );
        }
    }

    @Override
    public void onRegistrationSuccess(int statusCode, String responseString, String user, String password) {
        // The progress dialog is closed first in both callbacks, whatever the reply.
        progressDialog.dismiss();
        String response = CarLocationRequest.trimResult(responseString);

        // "Registered" goes straight to login with the credentials the request carried.
        // "AlreadyRegistered" sends the user to the login screen. Any other reply only shows a
        // message and stays on the form.
        switch (response) {
            case "Registered":
                showMessage(getString(R.string.activity_registration_successful_registration));
                UserLogin.setOnLoginListener(this);
                UserLogin.loginUser(RegistrationActivity.this, user, password);
                break;

            case "AlreadyRegistered":
                showMessage(getString(R.string.activity_registration_user_already_exists));
                switchToLoginPage();
                break;

            default:
                showMessage(getString(R.string.activity_registration_unsuccessful_registration));
                break;
        }
        UserRegistration.setOnRegistrationListener(null);
    }

    @Override
    public void onRegistrationFailure(int statusCode, String responseString) {
        progressDialog.dismiss();
        showMessage(responseString);
        UserRegistration.setOnRegistrationListener(null);
    }

    @Override
    public void onLoginSuccess(int statusCode, String responseString, String user, String password) {
        String s = CarLocationRequest.trimResult(responseString);

        // As in ProfileActivity, a reply counts as a session ID only if it holds a digit. Without
        // one, nothing is stored and the screen stays open.
        if (s.matches(".*\\d.*")) {
            TinyDB tinyDB = TinyDB.getInstance(RegistrationActivity.this);
            tinyDB.putString("Motorscan.sessionID", s);

            // A different user logged in: drop the cached profile of the previous one
            if (!(tinyDB.getString("Motorscan.email").equals(user))) {
                tinyDB.putString("Motorscan.email", "");
                tinyDB.putString("Motorscan.activationStatus", "");
                tinyDB.putString("Motorscan.firstname", "");
                tinyDB.putString("Motorscan.lastname", "");
                tinyDB.putString("Motorscan.country", "");
                tinyDB.putString("Motorscan.phone", "");
                tinyDB.putString("Motorscan.address1", "");
            }

            // These are written after the check above, because the check compares against the
            // email of the previous user.
            tinyDB.putString("Motorscan.email", user);
            tinyDB.putString("Motorscan.password", password);

            // The extra is set by ProfileActivity's logout. In that case the login finishes this
            // screen instead of opening another profile screen.
            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("disconnectDongleOnCancel")) {
                finish();
            } else {
                Intent intent = new Intent(RegistrationActivity.this, ProfileActivity.class);
                startActivity(intent);
            }
        }
        UserLogin.setOnLoginListener(null);
    }

    @Override
    public void onLoginFailure(int statusCode, String responseString) {
        showMessage(responseString);
        UserLogin.setOnLoginListener(null);
    }

    private void setSignUpListener() {
        if (btn_signUp != null) {
            btn_signUp.setOnClickListener(new View.OnClickListener() {
                public void onClick(
                        View v
                ) {
                    // The progress dialog is shown before the request is sent. The registration
                    // callbacks or the password-mismatch branch close it.
                    progressDialog.setMessage(getString(R.string.activity_registration_creating_account));
                    progressDialog.show();

                    registration(
                            getEmail(),
                            getPassword(),
                            getPassword2(),
                            getfirstname(),
                            getlastname(),
                            getCountry()
                    );
                }
            });
        }
    }

    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_registration));
        }
    }

    /**
     * Drops empty entries and exact duplicates, then sorts without regard to case. For example,
     * "Canada", "", "canada", "Canada" becomes "Canada", "canada", because the duplicate test is
     * case-sensitive. The entry equal to the US country string is preselected.
     */
    void setCountrySpinner(
            Spinner sp
    ) {
        String Country;
        String[] country = getResources().getStringArray(R.array.activity_profile_countries);
        ArrayList<String> countries = new ArrayList<>();

        for (String loc : country) {
            if (loc.length() > 0 && !countries.contains(loc)) {
                countries.add(loc);
            }
        }
        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, countries);

        Country = getString(R.string.activity_profile_country_us);
        int position = adapter.getPosition(Country);

        sp.setAdapter(adapter);
        sp.setSelection(position);
    }

    /**
     * Both spans share one Intent, so each click sets the "intent" extra before starting
     * WebActivity.
     */
    void setPrivacyPolicyLinks() {
        SpannableString ss = new SpannableString(
                getResources().getString(R.string.activity_registration_policy_info)
        );

        // Lowercasing both texts makes the phrase lookup ignore case. The offsets still fit the
        // original text, since only the case changes here.
        String ssText = ss.toString().toLowerCase();

        final Intent intent = new Intent(this, WebActivity.class);

        ClickableSpan clickableSpanPolicy = new ClickableSpan() {

            @Override
            public void onClick(View textView) {

                intent.putExtra("intent", "privacy");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(
                    TextPaint ds
            ) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(RegistrationActivity.this, R.color.spanColor));
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan clickableSpanLicense = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                intent.putExtra("intent", "license_agreement");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(
                    TextPaint ds
            ) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(RegistrationActivity.this, R.color.spanColor));
                ds.setUnderlineText(false);
            }
        };

        // The lowercase privacy-policy phrase must occur in the policy text. The span covers its
        // first occurrence.
        String privacyPolicy = getResources().getString(R.string.activity_registration_privacy_policy).toLowerCase();
        ss.setSpan(
                clickableSpanPolicy,
                ssText.indexOf(privacyPolicy),
                ssText.indexOf(privacyPolicy) + privacyPolicy.length(),
                33
        );

        // The licence phrase is found and linked in the same way as the privacy-policy phrase,
        // within the same text.
        String license = getResources().getString(R.string.activity_registration_license_agreement).toLowerCase();
        ss.setSpan(
                clickableSpanLicense,
                ssText.indexOf(license),
                ssText.indexOf(license) + license.length(),
                33
        );

        TextView textView = (TextView) findViewById(R.id.tv_policyInfo);

        if (textView != null) {
            textView.setText(ss);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // A highlight colour of 0 removes the tint that LinkMovementMethod would show on a
            // tapped link.
            textView.setHighlightColor(0);
        }
    }

    private void setAlreadyUserLink() {

        SpannableString ss = new SpannableString(getResources().getString(R.string.activity_registration_alreadyUser));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                switchToLoginPage();
            }

            @Override
            public void updateDrawState(
                    TextPaint ds
            ) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.spanColor));
                ds.setUnderlineText(false);
            }
        };

        // The clickable part is the first case-insensitive match of the "log in" string inside the
        // already-a-user text.
        String logIn = getResources().getString(R.string.activity_registration_log_in).toLowerCase();
        String ss_string = ss.toString().toLowerCase();
        ss.setSpan(clickableSpan, ss_string.indexOf(logIn), ss_string.indexOf(logIn) + logIn.length(), 33);

        TextView textView = (TextView) findViewById(R.id.tv_alreadyUser);

        if (textView != null) {
            textView.setText(ss);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(0);
        }
    }

    private void setUserExistenceCheck() {
        if (et_email != null) {
            et_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The check runs each time the field loses focus, including when the email is
                    // empty or has not changed.
                    if (!hasFocus) {
                        checkUserExistence(getEmail());
                    }
                }
            });
        }
    }

    private void checkUserExistence(String email) {
        UserRegistration.setOnUserExistenceListener(this);
        UserRegistration.isUserExist(RegistrationActivity.this, email);
    }

    @Override
    public void onUserExistenceSuccess(int statusCode, String responseString) {
        // Only an exact "Exist" marks the field. Any other reply leaves the field as it is.
        if (CarLocationRequest.trimResult(responseString).equals("Exist")) {
            et_email.setError("User already exists");
        }
        UserRegistration.setOnUserExistenceListener(null);
    }

    @Override
    public void onUserExistenceFailure(int statusCode, String responseString) {
        showMessage(responseString);
        UserRegistration.setOnUserExistenceListener(null);
    }

    @Override
    public void onBackPressed() {

        TinyDB tinyDB = TinyDB.getInstance(RegistrationActivity.this);

        // Without a session, leaving this screen also gives up on the dongle, so auto-connect does
        // not bring it back. With a session, back behaves as usual.
        if (tinyDB.getString("Motorscan.sessionID").equals("")) {

            finish();

            ActiveSession.DisableAutoConnect();

            if (ActiveSession.IsDongleConnected()) {
                UartDriver.getInstance().disconnect();
            }

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The toolbar's up arrow goes through the same session check as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * This activity finishes before LoginActivity starts, so back from the login screen does not
     * return to the form.
     */
    void switchToLoginPage() {

        finish();

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Each field getter returns "" when its view was not found, so registration always gets
     * non-null strings.
     */
    private String getEmail() {
        return et_email == null ? "" : et_email.getText().toString();
    }

    private String getPassword() {
        return et_password == null ? "" : et_password.getText().toString();
    }

    private String getPassword2() {
        return et_password2 == null ? "" : et_password2.getText().toString();
    }

    private String getfirstname() {
        return et_firstname == null ? "" : et_firstname.getText().toString();
    }

    private String getlastname() {
        return et_lastname == null ? "" : et_lastname.getText().toString();
    }

    private String getCountry() {
        return sp_country == null ? "" : sp_country.getSelectedItem().toString();
    }

    void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
