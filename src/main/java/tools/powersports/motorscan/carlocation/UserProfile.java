package tools.powersports.motorscan.carlocation;

import android.content.Context;
import android.net.Uri;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

/**
 * User profile class
 *
 */
public class UserProfile {

  /** Listener for user profile fetch event */
  public interface OnProfileFetchListener {

    /**
     * User profile fetch success callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onProfileFetchSuccess(int statusCode, String response);

    /**
     * User profile fetch failure callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onProfileFetchFailure(int statusCode, String response);
  }

  /** Listener for user profile set event */
  public interface OnProfileSetListener {

    /**
     * Set user profile success callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onProfileSetSuccess(int statusCode, String response);

    /**
     * Set user profile failure callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onProfileSetFailure(int statusCode, String response);
  }

  /** Listener for user password change event */
  public interface OnPasswordChangeListener {

    /**
     * User password change success callback
     *
     * @param statusCode  status code
     * @param response    data
     * @param newPassword to be set
     */
    void onPasswordChangeSuccess(int statusCode, String response, String newPassword);

    /**
     * User password change failure callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onPasswordChangeFailure(int statusCode, String response);
  }

  /** Listener for user account activation status event */
  public interface OnActivationListener {

    /**
     * User account activation status success callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onActivationSuccess(int statusCode, String response);

    /**
     * User account activation status failure callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onActivationFailure(int statusCode, String response);
  }

  /** Listener for user activation resent event */
  public interface OnActivationResentListener {

    /**
     * User activation resent success callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onActivationResentSuccess(int statusCode, String response);

    /**
     * User activation resent failure callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onActivationResentFailure(int statusCode, String response);
  }

  /**
   * One listener per event kind, shared app-wide, and each setter replaces the previous one. A
   * response goes to whichever listener is set when it arrives, or is dropped if none is.
   */
  private static OnProfileFetchListener mFetchListener;
  private static OnProfileSetListener mSetListener;
  private static OnPasswordChangeListener mPasswordChangeListener;
  private static OnActivationListener mActivationListener;
  private static OnActivationResentListener mActivationResentListener;

  /**
   * Set event listener for user profile fetch events
   *
   * @param listener  to be set
   */
  public static void setOnProfileFetchListener(OnProfileFetchListener listener) {
    mFetchListener = listener;
  }

  /**
   * Set event listener for user profile events
   *
   * @param listener  to be set
   */
  public static void setOnProfileSetListener(OnProfileSetListener listener) {
    mSetListener = listener;
  }

  /**
   * Set event listener for user password change events
   *
   * @param listener  to be set
   */
  public static void setOnPasswordChangeListener(OnPasswordChangeListener listener) {
    mPasswordChangeListener = listener;
  }

  /**
   * Set user account activation status event listener
   *
   * @param listener  to be set
   */
  public static void setOnActivationListener(OnActivationListener listener) {
    mActivationListener = listener;
  }

  /**
   * Set user activation email resent event listener
   *
   * @param listener  to be set
   */
  public static void setOnActivationResentListener(OnActivationResentListener listener) {
    mActivationResentListener = listener;
  }

  /**
   * Get user profile keys
   *
   * @param context   app context
   * @param session   session needs to be obtained before
   */
  public static void getUserProfileAllKeys(Context context, String session) {
    Uri.Builder builder = Uri.parse(CarLocationRequest.getApiUrl()).buildUpon();
    // Only the session identifies the user here; no user name is sent. lang is the device locale,
    // for example "en_US".
    builder
        .appendQueryParameter("command", "get-user-profile-all-keys")
        .appendQueryParameter("session", session)
        .appendQueryParameter("lang", Locale.getDefault().toString());
    // With no network the failure callback runs at once with -1 and nothing is sent.
    if (CarLocationRequest.isNetworkAvailable(context)) {
      CarLocationRequest.getClient().get(builder.build().toString(), new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
          if (mFetchListener != null) {
            // Called for any 2xx reply, and the profile data in response is passed on unparsed.
            mFetchListener.onProfileFetchSuccess(statusCode, responseString);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (mFetchListener != null) {
            mFetchListener.onProfileFetchFailure(statusCode, responseString);
          }
        }
      });
    } else {
      if (mFetchListener != null) {
        mFetchListener.onProfileFetchFailure(-1, "Check internet connection");
      }
    }
  }

  /**
   * Set user profile keys
   *
   * @param context   app context
   * @param session   unique current user session
   * @param firstName user first name
   * @param lastName  user last name
   * @param country   user country
   */
  public static void setUserProfileAllKeys(Context context, String session,
                                           String firstName, String lastName, String country) {
    Uri.Builder builder = Uri.parse(CarLocationRequest.getApiUrl()).buildUpon();
    // All three profile fields go out in one request, and this method offers no way to send only
    // one of them.
    builder
        .appendQueryParameter("command", "set-user-profile-all-keys")
        .appendQueryParameter("session", session)
        .appendQueryParameter("firstname", firstName)
        .appendQueryParameter("lastname", lastName)
        .appendQueryParameter("country", country)
        .appendQueryParameter("lang", Locale.getDefault().toString());
    // Offline handling matches the other calls: failure with -1 and no request.
    if (CarLocationRequest.isNetworkAvailable(context)) {
      CarLocationRequest.getClient().get(builder.build().toString(), new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
          if (mSetListener != null) {
            // A 2xx reply lands here whatever the body says, and the body is passed on unread.
            mSetListener.onProfileSetSuccess(statusCode, responseString);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (mSetListener != null) {
            mSetListener.onProfileSetFailure(statusCode, responseString);
          }
        }
      });
    } else {
      if (mSetListener != null) {
        mSetListener.onProfileSetFailure(-1, "Check internet connection");
      }
    }
  }

  /**
   * Change user password
   *
   * @param context     app context
   * @param user        user
   * @param oldPassword old password
   * @param newPassword new password
   */
  public static void changeUserPassword(Context context, String user, String oldPassword, final String newPassword) {
    Uri.Builder builder = Uri.parse(CarLocationRequest.getApiUrl()).buildUpon();
    // Both passwords travel as query values, percent-encoded by the builder.
    builder
        .appendQueryParameter("command", "change-user-password")
        .appendQueryParameter("user", user)
        .appendQueryParameter("oldpassword", oldPassword)
        .appendQueryParameter("newpassword", newPassword)
        .appendQueryParameter("lang", Locale.getDefault().toString());
    // With no network the failure callback gets -1 and no request is made.
    if (CarLocationRequest.isNetworkAvailable(context)) {
      CarLocationRequest.getClient().get(builder.build().toString(), new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
          if (mPasswordChangeListener != null) {
            // newPassword is handed back so the caller can replace the password it keeps. The body
            // is passed unread, so any 2xx reply arrives here.
            mPasswordChangeListener.onPasswordChangeSuccess(statusCode, responseString, newPassword);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (mPasswordChangeListener != null) {
            mPasswordChangeListener.onPasswordChangeFailure(statusCode, responseString);
          }
        }
      });
    } else {
      if (mPasswordChangeListener != null) {
        mPasswordChangeListener.onPasswordChangeFailure(-1, "Check internet connection");
      }
    }
  }

  /**
   * Get user account activation status
   *
   * @param context   app context
   * @param user      user
   * @param isAsync   set true to perform asynchronous call
   */
  public static void getAccountActivationStatus(Context context, String user, boolean isAsync) {
    // Both modes build the same URL; only the client that sends it differs.
    Uri.Builder builder = Uri.parse(CarLocationRequest.getApiUrl()).buildUpon();
    builder
        .appendQueryParameter("command", "get-account-activation-status")
        .appendQueryParameter("user", user)
        .appendQueryParameter("lang", Locale.getDefault().toString());
    if (CarLocationRequest.isNetworkAvailable(context)) {
      // With isAsync true this returns at once and the callbacks run later. With false it blocks
      // the calling thread until a reply or the 10 second timeout, and the callback runs on that
      // thread before this method returns, so that path belongs off the main thread.
      if (isAsync) {
        CarLocationRequest.getClient().get(builder.build().toString(), new TextHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, String responseString) {
            if (mActivationListener != null) {
              mActivationListener.onActivationSuccess(statusCode, responseString);
            }
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if (mActivationListener != null) {
              mActivationListener.onActivationFailure(statusCode, responseString);
            }
          }
        });
      } else {
        // The sync client is its own shared instance, separate from the async one, with the same
        // timeout.
        CarLocationRequest.getSyncClient().get(builder.build().toString(), new TextHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, String responseString) {
            if (mActivationListener != null) {
              mActivationListener.onActivationSuccess(statusCode, responseString);
            }
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if (mActivationListener != null) {
              mActivationListener.onActivationFailure(statusCode, responseString);
            }
          }
        });
      }
    } else {
      if (mActivationListener != null) {
        // -1 marks the offline case in both modes, and it is reported before any request is made.
        mActivationListener.onActivationFailure(-1, "Check internet connection");
      }
    }
  }

  /**
   * Resend user account activation email
   *
   * @param context   app context
   * @param user      user
   */
  public static void resendAccountActivationEmail(Context context, String user) {
    Uri.Builder builder = Uri.parse(CarLocationRequest.getApiUrl()).buildUpon();
    builder
        .appendQueryParameter("command", "resend-account-activation-email")
        .appendQueryParameter("user", user)
        .appendQueryParameter("lang", Locale.getDefault().toString());
    // Offline handling matches the other calls: failure with -1 and nothing sent.
    if (CarLocationRequest.isNetworkAvailable(context)) {
      CarLocationRequest.getClient().get(builder.build().toString(), new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
          if (mActivationResentListener != null) {
            // Any 2xx reply lands here, and the body is passed on unread.
            mActivationResentListener.onActivationResentSuccess(statusCode, responseString);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (mActivationResentListener != null) {
            mActivationResentListener.onActivationResentFailure(statusCode, responseString);
          }
        }
      });
    } else {
      if (mActivationResentListener != null) {
        mActivationResentListener.onActivationResentFailure(-1, "Check internet connection");
      }
    }
  }
}
