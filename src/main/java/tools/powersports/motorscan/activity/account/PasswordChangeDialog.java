/*
 * A dialog that lets the signed-in user change their password through UserProfile. The button
 * click reads both fields, sends the request only when both are non-empty, and marks each empty
 * field with an error. The email stored in TinyDB names the account; on an OK reply the new
 * password replaces the stored one and the dialog closes. Both callbacks clear the listener that
 * changePassword registers.
 */
package tools.powersports.motorscan.activity.account;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.carlocation.CarLocationRequest;
import tools.powersports.motorscan.carlocation.UserProfile;
import tools.powersports.motorscan.helper.TinyDB;

class PasswordChangeDialog extends Dialog implements UserProfile.OnPasswordChangeListener {

    private EditText et_oldPassword, et_newPassword;
    private Button btn_changePassword;
    private String oldPassword, newPassword;
    /**
     * The owning activity supplies strings, the TinyDB instance and the context for toasts.
     */
    public Activity activity;


    PasswordChangeDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_password_change);
        setTitle(R.string.activity_profile_password_change);
        initViews();

        btn_changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user isn't allowed to enter 0 characters for a password before hitting reset
                oldPassword = et_oldPassword.getText().toString();
                newPassword = et_newPassword.getText().toString();

                // If both passwords are non-empty, send a password change request
                if (!oldPassword.equals("") && !newPassword.equals("")) {
                    // The account is the email the login screen saved under "Motorscan.email".
                    String user = TinyDB.getInstance(activity).getString("Motorscan.email");
                    changePassword(user, oldPassword, newPassword);
                }
                if (oldPassword.equals(""))
                    et_oldPassword.setError(activity.getString(R.string.activity_profile_must_not_be_empty));
                if (newPassword.equals(""))
                    et_newPassword.setError(activity.getString(R.string.activity_profile_must_not_be_empty));
            }
        });
    }


    private void initViews() {
        et_oldPassword = (EditText) findViewById(R.id.et_oldPassword);
        et_newPassword = (EditText) findViewById(R.id.et_newPassword);
        btn_changePassword = (Button) findViewById(R.id.btn_changePassword);
    }


    /**
     * Sends a request to change the user's password
     */
    private void changePassword(String user, String old, String newPW) {
        UserProfile.setOnPasswordChangeListener(this);
        UserProfile.changeUserPassword(getContext(), user, old, newPW);
    }


    @Override
    public void onPasswordChangeSuccess(int statusCode, String responseString, String newPassword) {
        // This executes in response to onPasswordChangeListener
        // Display a different message for a successful and unsuccessful attempt to change password
        if (CarLocationRequest.isOK(responseString)) {
            Toast.makeText(activity, R.string.activity_profile_successful_password_change, Toast.LENGTH_SHORT).show();
            // Keeps the remembered credentials in step, so a remembered login prefills the new
            // password.
            TinyDB.getInstance(activity).putString("Motorscan.password", newPassword);
            dismiss();
        }
        else
            Toast.makeText(activity, R.string.activity_profile_unsuccessful_password_change, Toast.LENGTH_SHORT).show();

        UserProfile.setOnPasswordChangeListener(null);
    }

    @Override
    public void onPasswordChangeFailure(int statusCode, String responseString) {
        // If changing the user's password results in a failure, show an informative message
        Toast.makeText(activity, responseString, Toast.LENGTH_SHORT).show();
        // On failure the dialog stays open; the message is both toasted and logged.
        Log.e("changePassword", responseString);

        UserProfile.setOnPasswordChangeListener(null);
    }
}
