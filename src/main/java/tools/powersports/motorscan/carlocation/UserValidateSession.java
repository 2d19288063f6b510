package tools.powersports.motorscan.carlocation;

import android.content.Context;
import android.net.Uri;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

/**
 * Session validation
 *
 */
public class UserValidateSession {

  /** Validation listener for user session */
  public interface OnValidationListener {

    /**
     * Validation failure callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onValidationFailure(int statusCode, String response);

    /**
     * Validation success callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onValidationSuccess(int statusCode, String response);
  }

  /**
   * One listener for all session checks, replaced by each setter call, and a response is dropped
   * if none is set.
   */
  private static OnValidationListener mListener;

  /**
   * Set event listener for user session validation events
   *
   * @param listener  to be set
   */
  public static void setOnValidationListener(OnValidationListener listener) {
    mListener = listener;
  }

  /**
   * Validate user session synchronously
   *
   * @param context   app context
   * @param session   unique current user session
   */
  public static void validateSession(Context context, String session) {
    Uri.Builder builder = Uri.parse(CarLocationRequest.getApiUrl()).buildUpon();
    builder
        .appendQueryParameter("command", "validate-session")
        .appendQueryParameter("session", session)
        .appendQueryParameter("lang", Locale.getDefault().toString());
    // Offline is detected first, so the failure callback gets -1 and no request is made.
    if (CarLocationRequest.isNetworkAvailable(context)) {
      // Uses the sync client, so this blocks the caller until a reply or the 10 second timeout. A
      // callback has run by the time the method returns, so it belongs off the main thread.
      CarLocationRequest.getSyncClient().get(builder.build().toString(), new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
          if (mListener != null) {
            // Called for any 2xx reply with the body unread, so whether the session is valid is
            // read from response.
            mListener.onValidationSuccess(statusCode, responseString);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          if (mListener != null) {
            mListener.onValidationFailure(statusCode, responseString);
          }
        }
      });
    } else {
      if (mListener != null) {
        mListener.onValidationFailure(-1, "Check internet connection");
      }
    }
  }
}
