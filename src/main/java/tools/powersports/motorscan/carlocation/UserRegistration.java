package tools.powersports.motorscan.carlocation;

import android.content.Context;
import android.net.Uri;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

/**
 * User registration class
 *
 */
public class UserRegistration {

  /** Listener for user registration event */
  public interface OnRegistrationListener {

    /**
     * Registration success callback
     *
     * @param statusCode  status code
     * @param response    data
     * @param user        user
     * @param password    password
     */
    void onRegistrationSuccess(int statusCode, String response, String user, String password);

    /**
     * Registration failure callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onRegistrationFailure(int statusCode, String response);
  }

  /** Listener for user existence event */
  public interface OnUserExistenceListener {

    /**
     * User existence success callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onUserExistenceSuccess(int statusCode, String response);

    /**
     * User existence failure callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onUserExistenceFailure(int statusCode, String response);
  }

  /**
   * One listener per event kind, replaced by each setter. A response goes to whichever listener is
   * set when it arrives, or is dropped if none is.
   */
  private static OnRegistrationListener mListener;
  private static OnUserExistenceListener mUserExistenceListener;

  /**
   * Set event listener for user registration events
   *
   * @param listener  to be set
   */
  public static void setOnRegistrationListener(OnRegistrationListener listener) {
    mListener = listener;
  }

  /**
   * Set event listener for user existence events
   *
   * @param listener  to be set
   */
  public static void setOnUserExistenceListener(OnUserExistenceListener listener) {
    mUserExistenceListener = listener;
  }

  /**
   * Register new motorscan user on CarLocation server
   *
   * @param context   app context
   * @param user      user
   * @param password  password
   * @param firstName user first name
   * @param lastName  user last name
   * @param country   user country
   */
  public static void newUser(Context context, final String user, final String password,
                             String firstName, String lastName, String country) {
    Uri.Builder builder = Uri.parse(CarLocationRequest.getApiUrl()).buildUpon();
    // usertype is fixed to "motorscan" for every account created here. The other values are passed
    // through as given and percent-encoded, and lang is the device locale, for example "en_US".
    builder
        .appendQueryParameter("command", "new-user")
        .appendQueryParameter("usertype", "motorscan")
        .appendQueryParameter("user", user)
        .appendQueryParameter("password", password)
        .appendQueryParameter("firstname", firstName)
        .appendQueryParameter("lastname", lastName)
        .appendQueryParameter("country", country)
        .appendQueryParameter("lang", Locale.getDefault().toString());
    // Offline is detected before sending, so the failure callback gets -1 at once and no request
    // is made.
    if (CarLocationRequest.isNetworkAvailable(context)) {
      CarLocationRequest.getClient().get(builder.build().toString(), new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
          if (mListener != null) {
            // Called for any 2xx reply with the body unread. user and password are handed back so
            // the caller can keep or reuse the credentials that were registered.
            mListener.onRegistrationSuccess(statusCode, responseString, user, password);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (mListener != null) {
            mListener.onRegistrationFailure(statusCode, responseString);
          }
        }
      });
    } else {
      if (mListener != null) {
        // -1 is not an HTTP status; it marks the offline case.
        mListener.onRegistrationFailure(-1, "Check internet connection");
      }
    }
  }

  /**
   * Check whether user exists
   *
   * @param context   app context
   * @param user      user
   */
  public static void isUserExist(Context context, String user) {
    // Whether the user exists is carried in the response body. The success callback only means the
    // request got a 2xx reply.
    Uri.Builder builder = Uri.parse(CarLocationRequest.getApiUrl()).buildUpon();
    builder
        .appendQueryParameter("command", "is-user-exist")
        .appendQueryParameter("user", user)
        .appendQueryParameter("lang", Locale.getDefault().toString());
    // With no network the failure callback gets -1 and nothing is sent.
    if (CarLocationRequest.isNetworkAvailable(context)) {
      CarLocationRequest.getClient().get(builder.build().toString(), new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
          if (mUserExistenceListener != null) {
            mUserExistenceListener.onUserExistenceSuccess(statusCode, responseString);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (mUserExistenceListener != null) {
            mUserExistenceListener.onUserExistenceFailure(statusCode, responseString);
          }
        }
      });
    } else {
      if (mUserExistenceListener != null) {
        mUserExistenceListener.onUserExistenceFailure(-1, "Check internet connection");
      }
    }
  }
}
