/*
 * Saves diagnostic fault reports as JSON files in the app's private files directory and keeps an
 * index of them in a file named report_list. A singleton made by initializeInstance loads that
 * index into mReportsList. Each saved report gets a file named by the SHA-1 hex digest of its
 * timestamp, plus an index entry with that name, the time, VIN, system and type. SaveFaultsReport
 * takes its entry out of the list again when a write fails, and DeleteReport puts the list back
 * when the report file cannot be deleted. GetFaultReport reads one report back by its file name.
 */
package tools.powersports.motorscan.helper;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import tools.powersports.motorscan.adapter.ErrorItem;

public class Reports {
    private static final String TAG = Reports.class.getName();
    /**
     * Type codes kept in each index entry's type field; SaveFaultsReport uses TYPE_FAULTS.
     */
    static final int TYPE_PARAMETERS = 1;
    private static final int TYPE_FAULTS = 0;
    private static Reports sInstance;
    private final String NAME_FILE_REPORTS_LIST = "report_list";
    private List<Item> mReportsList;
    private File mFileDir;

    /**
     * A missing or unreadable index makes getReportsList return null, so the list starts empty
     * rather than null.
     */
    private Reports(Context context) {
        mFileDir = context.getFilesDir();

        mReportsList = getReportsList(NAME_FILE_REPORTS_LIST);
        if (mReportsList == null)
            mReportsList = new ArrayList<>();
    }

    public static synchronized void initializeInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Reports(context);
        }
    }

    public static synchronized Reports getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(PreferencesManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return sInstance;
    }

    /**
     * Returns false and writes nothing when the fault list is empty or the hash cannot be made.
     * Every FaultReport in one file shares the same system id and name.
     */
    public boolean SaveFaultsReport(String vin, String systemId, String systemName, List<ErrorItem> faultList) {
        boolean result = false;

        FaultReport[] report = null;

        if (faultList.size() > 0) {
            report = new FaultReport[faultList.size()];
            for (int i = 0; i < faultList.size(); i++) {
                FaultReport faultReport = new FaultReport();
                faultReport.fault = faultList.get(i);
                faultReport.system = systemId;
                faultReport.systemName = systemName;
                report[i] = faultReport;
            }
        }

        if (report != null) {
            // The file name is the 40-character hex SHA-1 of the current time in milliseconds,
            // written as a decimal string.
            long time = new Date().getTime();
            String timeStr = String.valueOf(time);

            String name = null;
            try {
                name = makeSHA1Hash(timeStr);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (name != null) {
                Item item = new Item();
                item.name = name;
                item.timeInMillis = time;
                item.vin = vin;
                item.system = systemId;
                item.systemName = systemName;
                item.type = TYPE_FAULTS;
                // The entry is added before the writes because storeReportsList serializes
                // mReportsList itself. It is taken out again if either write fails, so the
                // in-memory index keeps only reports whose file and index were both written.
                mReportsList.add(item);

                // && short-circuits, so the index is not rewritten when the report file could not
                // be written.
                if (storeFaultReport(name, report) && storeReportsList(NAME_FILE_REPORTS_LIST, mReportsList)) {
                    result = true;
                }

                if (result == false) {
                    mReportsList.remove(item);
                }
            }
        }

        return result;
    }

    private boolean storeFaultReport(final String name, final FaultReport[] report) {
        boolean ret = false;
        if (name != null && report != null) {
            Gson gson = new Gson();
            String jsonOutput = gson.toJson(report);
            ret = storeFile(name, jsonOutput);
        }
        return ret;
    }

    /**
     * Returns null when the name is null, the file is missing or reading fails. Lines are joined
     * without newlines, which leaves the meaning of the JSON unchanged.
     */
    public Reports.FaultReport[] GetFaultReport(final String name) {
        Reports.FaultReport[] result = null;
        if (name != null) {
            try {
                File file = new File(mFileDir, name);
                if (file.exists()) {
                    BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    StringBuilder buffer = new StringBuilder();
                    String line;
                    while ((line = input.readLine()) != null) {
                        buffer.append(line);
                    }
                    input.close();

                    Log.d(TAG, buffer.toString());

                    Gson gson = new Gson();
                    String json = buffer.toString();
                    result = gson.fromJson(json, Reports.FaultReport[].class);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The list is copied first so it can be put back if the file cannot be deleted. A name not in
     * the index returns false without touching the disk, and the index is rewritten only after the
     * file is gone.
     */
    public boolean DeleteReport(final String reportName) {
        boolean result = false;

        List<Item> reportsList_backup = new ArrayList<>(mReportsList);
        boolean deleted = deleteReportFromList(reportName);

        if (deleted) {
            File file = new File(mFileDir, reportName);
            if (file.exists() && file.delete()) {
                result = true;
            }

            if (result) {
                storeReportsList(NAME_FILE_REPORTS_LIST, mReportsList);
            } else {
                mReportsList = reportsList_backup;
            }

        }
        return result;
    }

    /**
     * Removes only the first entry with that name; the break right after remove ends the for-each
     * before its iterator sees the changed list.
     */
    private boolean deleteReportFromList(final String reportName) {
        boolean result = false;
        for (Item item : mReportsList) {
            if (item.name.equals(reportName)) {
                mReportsList.remove(item);
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean storeReportsList(final String name, final List<Item> reportsList) {
        boolean ret = false;
        if (name != null && reportsList != null) {
            Gson gson = new Gson();
            String jsonOutput = gson.toJson(reportsList);
            ret = storeFile(name, jsonOutput);
        }
        return ret;
    }

    /**
     * Returns null for a null name, a missing file, a read error or malformed JSON. Otherwise the
     * array is copied into an ArrayList so entries can be added and removed.
     */
    private List<Item> getReportsList(final String name) {
        List<Item> listData = null;
        if (name != null) {
            try {
                File file = new File(mFileDir, name);
                if (file.exists()) {
                    BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    while ((line = input.readLine()) != null) buffer.append(line);
                    input.close();

                    Log.d(TAG, buffer.toString());

                    Gson gson = new Gson();
                    String json = buffer.toString();
                    Item[] items = gson.fromJson(json, Item[].class);
                    // An empty index file gives null; it leaves the list empty, as a missing one does.
                    if (items != null) {
                        listData = Arrays.asList(items);
                        listData = new ArrayList<>(listData);
                    }
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
            }
        }
        return listData;
    }

    /**
     * Returns the live list, so a caller's changes alter the index held here and are written out
     * on the next save or delete.
     */
    public List<Item> GetReportsList() {
        return mReportsList;
    }

    public boolean IsStoredReports() {
        return (mReportsList != null && mReportsList.size() > 0);
    }

    /**
     * Deletes every file directly inside the app's files directory, report_list and files this
     * class did not write included, then empties the in-memory index. With no index file left, the
     * next construction starts with an empty list.
     */
    public void CleanReportsList() {
        File[] content = mFileDir.listFiles();
        if (content != null) {
            for (final File file : content) {
                if (file != null) {
                    if (file.exists())
                        file.delete();
                }
            }
        }

        mReportsList.clear();
    }

    /**
     * Creates or overwrites the file with the string's bytes in the platform default charset, the
     * same charset the readers above use through InputStreamReader. Returns false for a null
     * argument or an IOException.
     */
    private boolean storeFile(final String name, final String data) {
        boolean ret = false;

        if (name != null && data != null) {
            try {
                File file = new File(mFileDir, name);
                FileOutputStream outputStream = new FileOutputStream(file);
                outputStream.write(data.getBytes());
                outputStream.close();
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Each digest byte becomes two lowercase hex digits: masking with 0xff gives 0 to 255, adding
     * 0x100 forces three hex digits, and substring(1) drops the leading 1. Example: byte 0x0a
     * gives 266, "10a", then "0a"; byte -1 gives 255 + 256 = 511, "1ff", then "ff".
     */
    private String makeSHA1Hash(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.reset();
        byte[] buffer = input.getBytes("UTF-8");
        md.update(buffer);
        byte[] digest = md.digest();

        String hexStr = "";
        for (int i = 0; i < digest.length; i++) {
            hexStr += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
        }
        return hexStr;
    }

    /**
     * One fault in a saved report file. Gson writes all three fields, the package-private ones
     * included.
     */
    public class FaultReport {
        public ErrorItem fault;
        String system;
        String systemName;
    }
}
