package tools.powersports.motorscan.carlocation;

import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

/**
 * Dongle validation class
 *
 */
public class DongleValidation {

  /** Listener for dongle validation events */
  public interface OnDongleValidationListener {

    /**
     * Dongle validation success callback
     *
     * @param statusCode  status code
     * @param response    data
     * @param dongleId    motorscan ID
     */
    void onDongleValidationSuccess(int statusCode, String response, String dongleId);

    /**
     * Dongle validation failure callback
     *
     * @param statusCode  status code
     * @param response    data
     */
    void onDongleValidationFailure(int statusCode, String response);
  }

  /**
   * One listener serves all validations and each setter call replaces it. A response goes to
   * whichever listener is set when it arrives, or nowhere if none is set.
   */
  private static OnDongleValidationListener mListener;

  /**
   * Set event listener for dongle validation
   *
   * @param listener  to be set
   */
  public static void setOnDongleValidationListener(OnDongleValidationListener listener) {
    mListener = listener;
  }

  /**
   * Validate motorscan dongle
   *
   * @param dongleID  ID
   * @param user      user
   */
  public static void validateDongle(final String dongleID, String user) {
    // Unlike the other request classes, there is no offline check here, so every outcome comes
    // only from the client's callbacks.
    Uri.Builder builder = Uri.parse(CarLocationRequest.getApiUrl()).buildUpon();
    builder
        .appendQueryParameter("command", "validate-dongle")
        .appendQueryParameter("dongle", "motorscan.dongle." + dongleID)
        .appendQueryParameter("user", user)
        .appendQueryParameter("lang", Locale.getDefault().toString());
    CarLocationRequest.getClient().get(builder.build().toString(), new TextHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String responseString) {
        if (mListener != null) {
          // Called for any 2xx reply, and the response text is passed on unread, so callers decide
          // the outcome from it.
          mListener.onDongleValidationSuccess(statusCode, responseString, dongleID);
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        if (mListener != null) {
          mListener.onDongleValidationFailure(statusCode, responseString);
          Log.e(DongleValidation.class.getSimpleName(), "onFailure: ", throwable);
        }
      }
    });
  }
}
