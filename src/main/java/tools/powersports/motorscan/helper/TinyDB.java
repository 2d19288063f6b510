/*
 * Wraps one private SharedPreferences file, named by Motorscan.USER_LOGIN, behind a lazily built
 * singleton. Reads return an empty string or false for missing keys. Writes use apply, so they
 * return before the value reaches disk.
 */
package tools.powersports.motorscan.helper;

import android.content.Context;
import android.content.SharedPreferences;

import tools.powersports.motorscan.Motorscan;

public class TinyDB {
    private static TinyDB sInstance;
    private final SharedPreferences mPref;

    private TinyDB(Context context) {
        mPref = context.getSharedPreferences(Motorscan.USER_LOGIN, Context.MODE_PRIVATE);
    }

    public static synchronized TinyDB getInstance(Context context) {
        if (sInstance == null) {
            // Keeps only the application context, so the singleton never holds on to the activity
            // that first asked for it.
            sInstance = new TinyDB(context.getApplicationContext());
        }
        return sInstance;
    }

    public String getString(String key) {
        return mPref.getString(key, "");
    }

    public void putString(String key, String value) {
        mPref.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return mPref.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        mPref.edit().putBoolean(key, value).apply();
    }
}
