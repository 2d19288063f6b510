package tools.powersports.motorscan.carlocation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.UnsupportedEncodingException;

/**
 * CarLocation request
 *
 */
public class CarLocationRequest {

  /**
   * Created lazily by the synchronized getters below and shared by every request class in this
   * package, so all requests go through these two client instances.
   */
  private static AsyncHttpClient client;
  private static SyncHttpClient syncClient;

  /**
   * Timeout applied to both clients, in milliseconds: 10000 is 10 seconds.
   */
  private static final int DEFAULT_TIMEOUT = 10000;

  /**
   * Base address of the account server, from the system property "motorscan.api"
   *
   * @return  base address
   */
  static String getApiUrl() {
    // Read on every call, so changing the property affects only requests built after the change.
    return System.getProperty("motorscan.api", "https://carlocation.info/API.py");
  }

  /**
   * AsyncHttpClient instance for asynchronous requests
   *
   * @return  client
   */
  static synchronized AsyncHttpClient getClient() {
    // The getter is synchronized, so concurrent first calls still create a single client.
    if (client == null) {
      client = new AsyncHttpClient() {
        // The client runs all its requests in one HttpContext, where each request keeps its
        // connection; two requests at once would read each other's. Each gets its own context,
        // whose parent is the client's (cookies and the like).
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext,
            HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
          return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType,
              responseHandler, context);
        }
      };
      client.setTimeout(DEFAULT_TIMEOUT);
    }
    return client;
  }

  /**
   * SyncHttpClient instance for synchronous requests
   *
   * @return  synchronous client
   */
  static synchronized SyncHttpClient getSyncClient() {
    if (syncClient == null) {
      syncClient = new SyncHttpClient();
      syncClient.setTimeout(DEFAULT_TIMEOUT);
    }
    return syncClient;
  }

  /**
   * Check network availability status
   *
   * @param context app context
   * @return status
   */
  static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo returns null when there is no default network, and that counts as
    // unavailable.
    return connectivityManager.getActiveNetworkInfo() != null
        && connectivityManager.getActiveNetworkInfo().isConnected();
  }

  /**
   * Check if the part before the first ':' is "OK"
   *
   * @param res result string
   * @return yes or no
   */
  public static boolean isOK(String res) {
    boolean ok = false;
    // A string without ':' is never OK. For example, "OK : {a}" gives parts[0] "OK ", which is
    // true once trimmed, while "OK" alone gives false.
    if (res.contains(":")) {
      String parts[] = res.split(":");
      ok = parts[0].trim().equals("OK");
    }
    return ok;
  }

  /**
   * Extract the braced data after the first ':' without its braces
   *
   * @param res string
   * @return data, or an empty string if there is none
   */
  @NonNull
  public static String trimResult(String res) {
    // For example, "OK: {a:b}" splits into "OK", " {a" and "b}". Rejoining from index 1 with ':'
    // restores " {a:b}", which is then trimmed and unbraced to "a:b".
    if (res.contains(":")) {
      String parts[] = res.split(":");
      StringBuilder buffer = new StringBuilder();
      for (int i = 1; i < parts.length; i++) {
        if (buffer.length() > 0) {
          buffer.append(":");
        }
        buffer.append(parts[i]);
      }
      String result = buffer.toString().trim();
      try {
        byte[] bytes = result.getBytes("UTF-8");
        // In UTF-8 a brace is a single byte and never appears inside a multi-byte character, so
        // this tests the first and last characters.
        if (bytes.length > 0 && bytes[0] == '{' &&
            bytes[bytes.length - 1] == '}') {
          return result.substring(1, result.length() - 1);
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    // Also returned when the text after ':' is not wrapped in braces, so "OK: a" gives "".
    return "";
  }
}
