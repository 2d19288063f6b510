/*
 * Shows a dialog where the signed-in user edits first name, last name, country and, optionally,
 * password, with the fields prefilled from values kept in TinyDB. onCreate builds the views and
 * country spinner, then fills them. The update button sends the profile with the stored session
 * ID. When a new password was typed, it also sends a password change with the stored email and
 * stored password. Replies arrive through the listener methods, which the dialog registers on
 * UserProfile just before each request and clears after each outcome.
 */
package tools.powersports.motorscan.activity.account;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.carlocation.CarLocationRequest;
import tools.powersports.motorscan.carlocation.UserProfile;
import tools.powersports.motorscan.helper.TinyDB;

/**
 * Updates the user firstname and lastname, country and password.
 *
 */

class UpdateProfileDialog extends Dialog implements
        UserProfile.OnProfileSetListener,
        UserProfile.OnPasswordChangeListener {

    public Activity activity;
    private Spinner sp_country;
    private EditText et_firstname, et_lastname, et_password;
    private Button btn_update;
    private ArrayAdapter<String> adapter;

    private String firstname, lastname, country, password;
    private TinyDB tinyDB;


    UpdateProfileDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        tinyDB = TinyDB.getInstance(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_profile);
        setTitle(R.string.activity_profile_update_profile);
        initViews();
        // Must run after initViews, because the country lookup uses the adapter that
        // setCountrySpinner builds.
        setCurrentValues();
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstname = et_firstname.getText().toString();
                lastname = et_lastname.getText().toString();
                password = et_password.getText().toString();
                country = sp_country.getSelectedItem().toString();
                // The profile request is sent on every press, whatever the password field holds.
                updateProfile(tinyDB.getString("Motorscan.sessionID"), firstname, lastname, country);
                // An empty field keeps the current password; otherwise the stored email and stored
                // password are sent as user and old password.
                if (!password.equals(""))
                    changePassword(tinyDB.getString("Motorscan.email"), tinyDB.getString("Motorscan.password"), password);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // With no window there is nothing to size, so the default layout stays.
        if (getWindow() == null) {
            return;
        }

        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Makes the dialog span the full width while its height follows its content.
        getWindow().setLayout(width, height);
    }

    private void setCurrentValues() {
        et_firstname.setText(tinyDB.getString("Motorscan.firstname"));
        et_lastname.setText(tinyDB.getString("Motorscan.lastname"));
        // getPosition returns -1 when the stored country is not in the spinner's list.
        sp_country.setSelection(adapter.getPosition((tinyDB.getString("Motorscan.country"))));
    }

    private void updateProfile(String sessionID, String firstname, String lastname, String country) {
        // The listener is held on UserProfile itself, so it is set right before the request and
        // cleared in both profile callbacks.
        UserProfile.setOnProfileSetListener(this);
        UserProfile.setUserProfileAllKeys(getContext(), sessionID, firstname, lastname, country);
    }

    /**
     *
     * @param responseString must contain 'firstname' string
     */
    @Override
    public void onProfileSetSuccess(int statusCode, String responseString) {

        String s = CarLocationRequest.trimResult(responseString);
        // The reply is parsed only when it mentions firstname; any other reply counts as a failed
        // update.
        if (s.contains("firstname")) {
            try {
                JSONObject jobj = new JSONObject(s);
                tinyDB.putString("Motorscan.firstname", jobj.getString("firstname"));
                tinyDB.putString("Motorscan.lastname", jobj.getString("lastname"));
                tinyDB.putString("Motorscan.country", jobj.getString("country"));
                Toast.makeText(activity, R.string.activity_profile_user_profile_updated, Toast.LENGTH_SHORT).show();
                // The dialog closes only after all three values are stored; a JSONException leaves
                // it open and shows no message.
                UpdateProfileDialog.this.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();

            }
        } else
            Toast.makeText(this.activity, R.string.activity_profile_user_profile_update_failure, Toast.LENGTH_SHORT).show();
        // Runs after both branches and after a caught JSONException, so the listener is cleared
        // once a reply is handled.
        UserProfile.setOnProfileSetListener(null);
    }

    @Override
    public void onProfileSetFailure(int statusCode, String responseString) {

        // Shows the raw response text rather than a string resource.
        Toast.makeText(this.activity, responseString, Toast.LENGTH_SHORT).show();
        UserProfile.setOnProfileSetListener(null);
    }

    private void changePassword(String user, String oldPassword, String newPassword) {
        UserProfile.setOnPasswordChangeListener(this);
        UserProfile.changeUserPassword(getContext(), user, oldPassword, newPassword);
    }

    @Override
    public void onPasswordChangeSuccess(int statusCode, String responseString, String newPassword) {
        // A successful call is not enough: the reply itself must pass isOK before the new password
        // replaces the stored one.
        if (CarLocationRequest.isOK(responseString)) {
            Toast.makeText(this.activity, R.string.activity_profile_successful_password_change, Toast.LENGTH_SHORT).show();
            // Keeps the stored password current, because the next password change sends it as the
            // old password.
            tinyDB.putString("Motorscan.password", newPassword);
        } else
            Toast.makeText(this.activity, R.string.activity_profile_unsuccessful_password_change, Toast.LENGTH_SHORT).show();
        UserProfile.setOnPasswordChangeListener(null);
    }

    @Override
    public void onPasswordChangeFailure(int statusCode, String responseString) {
        Toast.makeText(this.activity, responseString, Toast.LENGTH_SHORT).show();
        Log.e("changePassword", responseString);
        UserProfile.setOnPasswordChangeListener(null);
    }

    private void initViews() {
        et_firstname = findViewById(R.id.et_firstname_2);
        et_lastname = findViewById(R.id.et_lastname_2);
        et_password = findViewById(R.id.et_password_2);
        sp_country = findViewById(R.id.sp_country_2);
        btn_update = findViewById(R.id.btn_update);
        setCountrySpinner(sp_country);
    }

    private void setCountrySpinner(Spinner sp) {
        String[] country = activity.getResources().getStringArray(R.array.activity_profile_countries);
        ArrayList<String> countries = new ArrayList<>();
        for (String loc : country) {
            // Drops empty and repeated entries, so a, B, an empty entry and a again give a and B
            // before sorting.
            if (loc.length() > 0 && !countries.contains(loc))
                countries.add(loc);
        }
        // Case-insensitive order puts b between A and C instead of after every capital letter.
        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, countries);
        // Looked up before setAdapter; if the US label is not in the list, position is -1.
        int position = adapter.getPosition(activity.getString(R.string.activity_profile_country_us));
        sp.setAdapter(adapter);
        sp.setSelection(position);
    }

}
