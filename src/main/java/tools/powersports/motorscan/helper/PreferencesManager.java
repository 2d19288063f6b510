/*
 * Persists the app's settings, paired scan devices and known motorcycles in one private
 * SharedPreferences file, and mirrors them in memory for fast reads. It is a process-wide
 * singleton: initializeInstance must run once with a Context before getInstance, and the
 * constructor's call to Initialize writes first-run defaults and fills every cache. Device and
 * motorcycle lists are stored as Gson JSON arrays; each change loads a fresh copy from storage,
 * edits it, and writes it back through storeMotos or StoreDevices, which also replace the cache.
 * Lookups such as IsStoredMoto, GetDevice and GetAmountDevices read only the caches, while the
 * Load methods and GetAddressDeviceList read storage directly.
 */
package tools.powersports.motorscan.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.DeviceItem;
import tools.powersports.motorscan.adapter.MotoItem;

public class PreferencesManager {
    public static final String TAG = PreferencesManager.class.getName();
    /**
     * Master switch for demo mode: while it is false, getDemoMode and IsDemoMode report false, and
     * SetDemoMode stores false whatever it is asked for. Nothing in this class changes it.
     */
    public static Boolean PREFS_DEMO_MODE_OPTION = false;
    private static final String PREFS_NAME = "tools.powersports.motorscan.settings_file";
    /**
     * Set from the first two entries of R.array.units each time Initialize runs, so both are null
     * until the singleton has been created.
     */
    public static String UNIT_IMPERIAL;
    public static String UNIT_METRIC;

    private static final String PREFS_FIRST_RUN = "FirstRun";
    private static final String PREFS_DEMO_MODE = "DemoMode";
    private static final String PREFS_DEVICES = "MotorscanDevices";
    private static final String PREFS_MOTO = "Moto";
    private static String PREFS_UNITS = "Units";
    private static String PREFS_LANGUAGE = "Language";
    private static PreferencesManager sInstance;
    private final SharedPreferences mPref;
    private List<DeviceItem> mDeviceListCache;
    private List<MotoItem> mMotoListCache;
    private String mLanguageCache;
    private String mUnitCache;
    private boolean isDemoModeCache;

    private PreferencesManager(Context context) {
        mPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Initialize(context);
    }

    /**
     * The first Context wins and later calls do nothing, even with a different Context. The method
     * is synchronized so two threads cannot build two instances.
     */
    public static synchronized void initializeInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PreferencesManager(context);
        }
    }

    public static synchronized PreferencesManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(PreferencesManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return sInstance;
    }

    /**
     * The first-run flag defaults to true when absent, so the defaults are written only while it
     * is missing or true: demo mode off, the first entry of R.array.languages, and imperial units.
     * It is public and can be run again, which reloads the unit names and every cache from
     * storage.
     */
    public void Initialize(Context context) {
        final String[] unitsNames = context.getResources().getStringArray(R.array.units);

        UNIT_IMPERIAL = unitsNames[0];
        UNIT_METRIC = unitsNames[1];

        if (mPref.getBoolean(PREFS_FIRST_RUN, true)) {
            SharedPreferences.Editor edit = mPref.edit();
            edit.putBoolean(PREFS_FIRST_RUN, false);
            edit.putBoolean(PREFS_DEMO_MODE, false);

            final String[] languages = context.getResources().getStringArray(R.array.languages);
            String language = languages[0];
            edit.putString(PREFS_LANGUAGE, language);
            edit.putString(PREFS_UNITS, UNIT_IMPERIAL);
            edit.commit();
        }

        // Loading comes after the first-run block, so on a fresh install the caches pick up the
        // defaults just written, and GetLanguage and GetUnits return them until changed.
        mDeviceListCache = LoadDevices();
        mMotoListCache = LoadMotos();
        isDemoModeCache = getDemoMode();
        mLanguageCache = getLanguage();
        mUnitCache = getUnits();
    }

    /**
     * Sole writer of the motorcycle key. The list passed in becomes the cache itself, so the
     * caller's list and the cache are then the same object.
     */
    private void storeMotos(List<MotoItem> motoList) {
        SharedPreferences.Editor editor = mPref.edit();
        Gson gson = new Gson();
        String jsonMotos = gson.toJson(motoList);
        editor.putString(PREFS_MOTO, jsonMotos);
        editor.commit();
        mMotoListCache = motoList;
    }

    /**
     * Returns null when nothing has ever been stored, not an empty list. Arrays.asList gives a
     * fixed-size view, so it is copied into an ArrayList that the edit methods can add to and
     * remove from.
     */
    public List<MotoItem> LoadMotos() {
        List<MotoItem> motoList = null;
        if (mPref.contains(PREFS_MOTO)) {
            String jsonMotos = mPref.getString(PREFS_MOTO, null);
            Gson gson = new Gson();
            MotoItem[] motoItems = gson.fromJson(jsonMotos, MotoItem[].class);
            motoList = Arrays.asList(motoItems);
            motoList = new ArrayList<>(motoList);
        }
        return motoList;
    }

    /**
     * Removes only the first motorcycle whose VIN matches. The break right after remove is needed,
     * because going on with the for-each over a list that has just shrunk can throw
     * ConcurrentModificationException. No match, or no stored list, leaves storage untouched.
     */
    public void RemoveMoto(String VIN) {
        List<MotoItem> motoList = LoadMotos();
        if (motoList != null) {
            for (MotoItem item : motoList) {
                if (item.getVIN().equals(VIN)) {
                    motoList.remove(item);
                    storeMotos(motoList);
                    break;
                }
            }
        }
    }

    /**
     * Adds or replaces by VIN. On a match the stored name is copied onto the incoming item, so an
     * update keeps a user-chosen name: stored "My bike" stays "My bike" whatever name the new item
     * carries. This changes the caller's object. With no match, or nothing stored yet, the item is
     * appended, and a new list is made in the second case.
     */
    public void UpdateMoto(MotoItem motoItem) {
        List<MotoItem> motoList = LoadMotos();
        if (motoList != null) {
            for (int i = 0; i < motoList.size(); i++) {
                MotoItem item = motoList.get(i);
                if (item.getVIN().equals(motoItem.getVIN())) {
                    motoItem.setName(item.getName());

                    motoList.set(i, motoItem);
                    storeMotos(motoList);

                    Log.d(TAG, "UpdateMoto VIN=" + motoItem.getVIN());
                    return;
                }
            }
        } else {
            motoList = new ArrayList<>();
        }

        motoList.add(motoItem);
        storeMotos(motoList);

        Log.d(TAG, "AddMoto VIN=" + motoItem.getVIN());
    }

    /**
     * Unlike UpdateMoto, this does nothing when the VIN is not already stored. The caller's item,
     * with the new name set on it, replaces the stored entry whole, so its other fields replace
     * the stored ones too.
     */
    public void RenameMoto(MotoItem motoItem, String name) {
        List<MotoItem> motoList = LoadMotos();
        if (motoList != null) {
            for (int i = 0; i < motoList.size(); i++) {
                MotoItem item = motoList.get(i);
                if (item.getVIN().equals(motoItem.getVIN())) {
                    motoItem.setName(name);

                    motoList.set(i, motoItem);
                    storeMotos(motoList);

                    Log.d(TAG, "RenameMoto VIN=" + motoItem.getVIN());
                    return;
                }
            }
        }
    }

    /**
     * Reads only the cache, so the answer reflects the last store or Initialize. VINs are compared
     * with String.equals, which is case-sensitive.
     */
    public boolean IsStoredMoto(String motoVIN) {
        boolean result = false;
        if (mMotoListCache != null) {
            for (MotoItem item : mMotoListCache) {
                if (item.getVIN().equals(motoVIN)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the cached instance itself, or null for an unknown VIN. Changes made to it are not
     * saved until it is passed to UpdateMoto or RenameMoto.
     */
    public MotoItem GetMoto(String motoVIN) {
        MotoItem result = null;
        if (mMotoListCache != null) {
            for (MotoItem item : mMotoListCache) {
                if (item.getVIN().equals(motoVIN)) {
                    result = item;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Public, unlike storeMotos, so callers can replace the whole device list. The list passed in
     * becomes the cache.
     */
    public void StoreDevices(List<DeviceItem> list) {
        SharedPreferences.Editor editor = mPref.edit();
        Gson gson = new Gson();
        String jsonDevices = gson.toJson(list);
        editor.putString(PREFS_DEVICES, jsonDevices);
        editor.commit();
        mDeviceListCache = list;
    }

    /**
     * Same contract as LoadMotos: null when never stored, otherwise a list that can be changed.
     */
    public List<DeviceItem> LoadDevices() {
        List<DeviceItem> deviceList = null;
        if (mPref.contains(PREFS_DEVICES)) {
            String jsonDevices = mPref.getString(PREFS_DEVICES, null);
            Gson gson = new Gson();
            DeviceItem[] deviceItems = gson.fromJson(jsonDevices, DeviceItem[].class);
            deviceList = Arrays.asList(deviceItems);
            deviceList = new ArrayList<>(deviceList);
        }
        return deviceList;
    }

    /**
     * Matches on address and replaces only the first hit. An address that is not stored is
     * ignored, not added; AddDevice is the path for new devices.
     */
    public void UpdateDevice(DeviceItem deviceItem) {
        List<DeviceItem> deviceList = LoadDevices();
        if (deviceList != null) {
            for (int i = 0; i < deviceList.size(); i++) {
                DeviceItem item = deviceList.get(i);
                if (item.getAddress().equals(deviceItem.getAddress())) {
                    deviceList.set(i, deviceItem);
                    StoreDevices(deviceList);
                    return;
                }
            }
        }
    }

    /**
     * Reads storage rather than the cache. It returns null when no device has ever been stored,
     * but an empty list when the stored array is empty.
     */
    public List<String> GetAddressDeviceList() {
        List<String> addressList = null;
        if (mPref.contains(PREFS_DEVICES)) {
            String jsonDevices = mPref.getString(PREFS_DEVICES, null);
            Gson gson = new Gson();
            DeviceItem[] deviceItems = gson.fromJson(jsonDevices, DeviceItem[].class);
            List<DeviceItem> deviceList = Arrays.asList(deviceItems);
            deviceList = new ArrayList<>(deviceList);
            addressList = new ArrayList<>();
            for (DeviceItem item : deviceList) {
                addressList.add(item.getAddress());
            }
        }
        return addressList;
    }

    /**
     * Counts the cache, giving 0 both when nothing is stored and when the stored list is empty.
     */
    public int GetAmountDevices() {
        int numDevices = 0;
        if (mDeviceListCache != null) {
            numDevices = mDeviceListCache.size();
        }
        return numDevices;
    }

    /**
     * Appends with no check for an entry with the same address, so duplicates are possible;
     * IsStoredDevice can be checked beforehand.
     */
    public void AddDevice(DeviceItem item) {
        List<DeviceItem> deviceList = LoadDevices();
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }
        deviceList.add(item);
        StoreDevices(deviceList);
    }

    public void RemoveDevice(DeviceItem item) {
        List<DeviceItem> deviceList = LoadDevices();
        // Only the first stored device is removed
        if (deviceList != null && !deviceList.isEmpty()) {
            DeviceItem firstDevice = deviceList.get(0);
            if (firstDevice.equals(item)) {
                boolean removed = deviceList.remove(item);
                if (removed == true) {
                    StoreDevices(deviceList);
                }
            }
        }
    }

    /**
     * Same single-removal pattern as RemoveMoto: the loop breaks right after remove, so the
     * iterator never moves on over the changed list.
     */
    public void RemoveDevice(String address) {
        List<DeviceItem> deviceList = LoadDevices();
        if (deviceList != null) {
            for (DeviceItem item : deviceList) {
                if (item.getAddress().equals(address)) {
                    deviceList.remove(item);
                    StoreDevices(deviceList);
                    break;
                }
            }
        }
    }

    public boolean IsStoredDevice(String address) {
        boolean result = false;

        if (mDeviceListCache != null) {
            for (DeviceItem item : mDeviceListCache) {
                if (item.getAddress().equals(address)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the cached object, or null when the address is unknown; addresses are compared with
     * String.equals.
     */
    public DeviceItem GetDevice(String address) {
        DeviceItem result = null;

        if (mDeviceListCache != null) {
            for (DeviceItem item : mDeviceListCache) {
                if (item.getAddress().equals(address)) {
                    result = item;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Private and used by Initialize. The stored flag is ignored while PREFS_DEMO_MODE_OPTION is
     * false.
     */
    private boolean getDemoMode() {
        boolean demoMode = false;
        if (PREFS_DEMO_MODE_OPTION) {
            demoMode = mPref.getBoolean(PREFS_DEMO_MODE, false);
        }
        return demoMode;
    }

    /**
     * The cache takes the requested value even when false is what gets stored. IsDemoMode still
     * returns false in that case, because it checks the option again.
     */
    public void SetDemoMode(boolean demoMode) {
        SharedPreferences.Editor edit = mPref.edit();
        if (PREFS_DEMO_MODE_OPTION) {
            edit.putBoolean(PREFS_DEMO_MODE, demoMode);
        } else {
            edit.putBoolean(PREFS_DEMO_MODE, false);
        }
        edit.commit();
        isDemoModeCache = demoMode;
    }

    public boolean IsDemoMode() {
        boolean result = false;
        if (PREFS_DEMO_MODE_OPTION) {
            result = isDemoModeCache;
        }
        return result;
    }

    /**
     * apply writes in the background, unlike the commit calls elsewhere, but the cache changes at
     * once, so GetLanguage sees the new value straight away.
     */
    public void SetLanguage(String language) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putString(PREFS_LANGUAGE, language);
        edit.apply();
        mLanguageCache = language;
    }

    /**
     * The lower-case getter reads storage and returns "" when unset; GetLanguage returns the
     * cached copy instead.
     */
    public String getLanguage() {
        return mPref.getString(PREFS_LANGUAGE, "");
    }

    public String GetLanguage() {
        return mLanguageCache;
    }

    /**
     * Same pattern as SetLanguage: the write is asynchronous and the cache changes at once. Any
     * string is stored; the first-run default is UNIT_IMPERIAL.
     */
    public void SetUnits(String units) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putString(PREFS_UNITS, units);
        edit.apply();
        mUnitCache = units;
    }

    public String getUnits() {
        return mPref.getString(PREFS_UNITS, "");
    }

    public String GetUnits() {
        return mUnitCache;
    }
}
