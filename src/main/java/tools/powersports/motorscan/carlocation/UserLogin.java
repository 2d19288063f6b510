package tools.powersports.motorscan.carlocation;

import android.content.Context;
import android.net.Uri;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

/**
 * User login class
 *
 */
public class UserLogin {

  /** Listener for user login event */
  public interface OnLoginListener {

    /**
     * Login success callback
     *
     * @param statusCode  status code
     * @param response    data
     * @param user        user
     * @param password    password
     */
    void onLoginSuccess(int statusCode, String response, String user, String password);

    /**
     * Login failure callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onLoginFailure(int statusCode, String response);
  }

  /** Listener for password reset event */
  public interface OnPasswordResetListener {

    /**
     * Password reset success callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onPasswordResetSuccess(int statusCode, String response);

    /**
     * Password reset failure callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onPasswordResetFailure(int statusCode, String response);
  }

  /**
   * One listener per event kind for the whole app, and each setter replaces the previous one. A
   * response goes to the listener set when it arrives, not when the request was made.
   */
  private static OnLoginListener mListener;
  private static OnPasswordResetListener mPasswordResetListener;

  /**
   * Set event listener for login events
   *
   * @param listener  to be set
   */
  public static void setOnLoginListener(OnLoginListener listener) {
    mListener = listener;
  }

  /**
   * Set event listener for password reset events
   *
   * @param listener  to be set
   */
  public static void setOnPasswordResetListener(OnPasswordResetListener listener) {
    mPasswordResetListener = listener;
  }

  /**
   * Login user
   *
   * @param context   app context
   * @param user      user
   * @param password  password
   */
  public static void loginUser(Context context, final String user, final String password) {
    // appendQueryParameter percent-encodes each value, so user and password may hold any
    // characters. lang is the device locale, for example "en_US".
    Uri.Builder builder = Uri.parse(CarLocationRequest.getApiUrl()).buildUpon();
    builder
        .appendQueryParameter("command", "login-user")
        .appendQueryParameter("user", user)
        .appendQueryParameter("password", password)
        .appendQueryParameter("lang", Locale.getDefault().toString());
    // Offline is detected before anything is sent. In that case the failure callback runs at once
    // on the calling thread and no request is made.
    if (CarLocationRequest.isNetworkAvailable(context)) {
      CarLocationRequest.getClient().get(builder.build().toString(), new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
          if (mListener != null) {
            // Called for any 2xx reply with the body unread. user and password are handed back so
            // the caller can keep the credentials that were sent.
            mListener.onLoginSuccess(statusCode, responseString, user, password);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (mListener != null) {
            mListener.onLoginFailure(statusCode, responseString);
          }
        }
      });
    } else {
      if (mListener != null) {
        // -1 is not an HTTP status; it marks the offline case.
        mListener.onLoginFailure(-1, "Check internet connection");
      }
    }
  }

  /**
   * Reset user password
   *
   * @param context   app context
   * @param user      user
   */
  public static void resetUserPasswordEmail(Context context, String user) {
    Uri.Builder builder = Uri.parse(CarLocationRequest.getApiUrl()).buildUpon();
    builder
        .appendQueryParameter("command", "reset-user-password-email")
        .appendQueryParameter("user", user)
        .appendQueryParameter("lang", Locale.getDefault().toString());
    // Same offline rule as loginUser: failure with -1 and no request sent.
    if (CarLocationRequest.isNetworkAvailable(context)) {
      CarLocationRequest.getClient().get(builder.build().toString(), new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
          if (mPasswordResetListener != null) {
            // Any 2xx reply lands here, and the body is passed on unread.
            mPasswordResetListener.onPasswordResetSuccess(statusCode, responseString);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (mPasswordResetListener != null) {
            mPasswordResetListener.onPasswordResetFailure(statusCode, responseString);
          }
        }
      });
    } else {
      if (mPasswordResetListener != null) {
        mPasswordResetListener.onPasswordResetFailure(-1, "Check internet connection");
      }
    }
  }
}
