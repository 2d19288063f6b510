/*
 * Polls the vehicle for dashboard parameters one at a time, in a repeating loop, and writes each
 * decoded value onto the dashboard widgets. The constructor registers response and error listeners
 * on the MotoControl singleton. It then builds a flat array of dashboard parameters from the
 * systems whose id is ADELPHI, JDELPHI or JHARCAN, and sends the first request after a 100 ms
 * delay. Each matching response or error leads to sendNextRequest, which advances mParametersIdx
 * and requests the next parameter, so the loop keeps itself going while isRefreshing is true.
 * onPause and onDestroy clear that flag, and the chain stops at the next callback.
 */
package tools.powersports.motorscan.fragment.dashboard;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.adapter.SystemItem;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.Parameter;
import tools.powersports.motorscan.helper.Parameters;
import tools.powersports.motorscan.helper.PreferencesManager;
import tools.powersports.motorscan.helper.Systems;
import tools.powersports.motorscan.obdhd.OBDHDDriver;

class CommandsHandler {
    private static final String TAG = CommandsHandler.class.getSimpleName();
    private Activity mActivity;
    /**
     * Flat array of every dashboard parameter from the supported systems; mParametersIdx indexes
     * into it and wraps back to 0 past the end.
     */
    private ParameterItem[] mParameters;
    private int mParametersIdx = 0;
    /**
     * Parameter whose request is outstanding; a response or error is acted on only when its module
     * id and command id match this parameter's.
     */
    private ParameterItem mParameter;
    /**
     * Errors counted for the current parameter; sendNextRequest resets it to 0 whenever the loop
     * moves on.
     */
    private int countError = 0;
    /**
     * Gates both sending and handling; it becomes true only after a non-empty parameter array is
     * built, and false after onPause or onDestroy.
     */
    private boolean isRefreshing = false;
    /**
     * Units preference, read once when the array is built; it is passed to the parameter list
     * lookup and to every format method.
     */
    private String mUnits;

    /**
     * Static, so every handler shares it; each constructor resets it to false, so the no-answer
     * dialog can open again for a new handler.
     */
    static private boolean mIsNoAnswerDialogIgnored = false;
    private ArrayList<DashboardArrow> mArrows;
    private ArrayList<DashboardDigits> mDigits;
    private ArrayList<DashboardIndicator> mIndicators;

    CommandsHandler(Activity activity,
                    ArrayList<DashboardArrow> arrows,
                    ArrayList<DashboardDigits> digits,
                    ArrayList<DashboardIndicator> indicators) {

                        setNoAnswerDialogIgnored(false);
                        mActivity = activity;
                        mArrows = arrows;
                        mDigits = digits;
                        mIndicators = indicators;
        // Registers the listeners and starts polling straight away; with no active session it
        // returns before doing either.
        readDashboardValues(activity);
    }

    private void readDashboardValues(final Activity mActivity) {
        countError = 0;
        if (!(ActiveSession.IsActiveSession())) return; // If not active session
        if (MotoControl.getInstance() != null)
        {
            MotoControl.getInstance().setOnParameterReceivedListener(new MotoControl.OnParameterReceivedListener() {
                @Override
                public void OnParameterReceived(int systemId, int commandId, byte[] result) {
                    processingOnParameterReceived(mActivity, systemId, commandId, result);
                }
            });

            MotoControl.getInstance().setOnErrorListener(new MotoControl.OnErrorListener() {
                @Override
                public void OnError(int systemId, int commandId, int error) {
                    processingOnError(systemId, commandId, error);
                }
            });
        }

        Systems systems = new Systems();
        List<SystemItem> systemItems = systems.GetSystems(true);
        if (systemItems != null && systemItems.size() > 0) {
            mUnits = PreferencesManager.getInstance().GetUnits();
            List<ParameterItem> parameterList = new ArrayList<>();
            for (SystemItem systemItem : systemItems) {
                // Only these three system ids add parameters; any other system returned by
                // GetSystems is skipped.
                if (systemItem.mId.equals("ADELPHI") || systemItem.mId.equals("JDELPHI") || systemItem.mId.equals("JHARCAN")) {
                    Parameters parameters = new Parameters();
                    ParameterItem[] items = parameters.getParameterListDashboard(systemItem.mId, mUnits);
                    List<ParameterItem> list = Arrays.asList(items);

                    parameterList.addAll(list);
                }
            }
            // With an empty list, mParameter stays null and isRefreshing stays false, so no
            // request is ever sent.
            if (parameterList.size() > 0) {
                mParameters = parameterList.toArray(new ParameterItem[parameterList.size()]);
                mParametersIdx = 0;
                mParameter = mParameters[mParametersIdx];
                isRefreshing = true;

                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendRequest();
                    }
                }, 100);
            }
        }
    }

    private void processingOnParameterReceived(final Activity mActivity, int systemId, int commandId, byte[] result) {
        // Responses that arrive after onPause or onDestroy are dropped, and because no next
        // request is sent, the polling chain ends here.
        if (!isRefreshing) return;

        // Only a response for the outstanding module and command advances the loop; any other
        // response is logged and ignored, and the current request stays pending.
        if (OBDHDDriver.getModuleId(mParameter.mSystemId) == systemId &&
                commandId == OBDHDDriver.getCommandId(mParameter.mId)) {
            try {
                // formatData gives null only when the format method itself returns null, and gives
                // an empty string when no format is set or no method is found; only null falls
                // back to hex.
                String value = formatData(result);
                if (value == null) {
                    value = rawData(result);
                }

                // A value with no digit in it, for example the empty string from a missing format,
                // is not shown, but the loop still advances.
                if (value.matches(".*\\d.*")) {
                    // Skips the UI update when the value is unchanged; mValue is stored only
                    // inside updateDashboard.
                    if (!value.equals(mParameters[mParametersIdx].mValue)) {
                        final String valueUpdate = value;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This runnable is posted before the sendNextRequest runnable
                                // below, so on the UI queue it runs first and still sees the
                                // current mParametersIdx.
                                updateDashboard(mParametersIdx, valueUpdate);
                            }
                        });
                    }

                    Log.d(TAG, "OnParameterReceived() value = " + value);
                }
            }
            catch (ArrayIndexOutOfBoundsException dummy)
            {
                // Returns before the next request is queued, so this callback sends no further
                // request.
                return;
            }
            catch (Exception e) {
                // Any other failure is logged, and the loop still moves on to the next parameter.
                Log.e(TAG, "OnParameterReceived() in formatData() Exception");
                e.printStackTrace();
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread, after any dashboard update posted above.
                    sendNextRequest();
                }
            });
        } else Log.d(TAG, "OnParameterReceived() ERROR");
    }

    /**
     * Writes one value onto the widgets chosen by the parameter id; for an id with no case, mValue
     * is still stored but no widget changes.
     */
    private void updateDashboard(int mIdx, String value) {
        // 0 - Speedometer
        // 1 - Tachometer
        // 2 - Engine Temperature
        // 3 - Battery
        // 4 - Air Temperature
        // 5 - Air Pressure

        if(value.length() == 1) value = value + ".0"; // single digit gets a decimal part
        // Commas become periods, so a locale-formatted "12,5" parses as 12.5.
        float fValue = Float.parseFloat(value.replace(",", "."));
        // Needs at least 2 arrows, 6 digit fields and 4 indicators, which are the counts
        // DashboardFragment.init creates; with fewer, the value is not even stored.
        if(mArrows.size() > 1 && mDigits.size() > 5 && mIndicators.size() > 3) {
            // Stored before the switch so that the change check in processingOnParameterReceived
            // compares against it.
            mParameters[mIdx].mValue = value;
            // Digit fields 0 to 5 follow the order listed above; the indicators leave out the two
            // needle gauges, so indicator n pairs with digit n+2.
            switch (mParameters[mIdx].mId) {
                case "INJ2_PAR_098": // Speedometer value
                    mDigits.get(0).setText(value);
                    mArrows.get(0).rotate(fValue);
                    break;
                case "INJ2_PAR_010": // Tachometer value
                    mDigits.get(1).setText(value);
                    mArrows.get(1).rotate(fValue);
                    break;
                case "INJ2_PAR_036": // Engine temperature value
                    mDigits.get(2).setText(value);
                    mIndicators.get(0).setProgress(fValue);
                    break;
                case "INJ2_PAR_040": // Battery value
                case "INJ_DTC_157": // Battery value
                    mDigits.get(3).setText(value);
                    mIndicators.get(1).setProgress(fValue);
                    break;
                case "INJ2_PAR_034": // Air temperature value
                    mDigits.get(4).setText(value);
                    mIndicators.get(2).setProgress(fValue);
                    break;
                case "INJ2_PAR_100": // Pressure value
                    mDigits.get(5).setText(value);
                    mIndicators.get(3).setProgress(fValue);
                    break;
            }
        }
    }

    private void processingOnError(int systemId, int commandId, int error) {
        // mParameter stays null when the vehicle has no system with dashboard parameters.
        if (mParameter != null && OBDHDDriver.getModuleId(mParameter.mSystemId) == systemId &&
                commandId == OBDHDDriver.getCommandId(mParameter.mId)) {

            Log.d(TAG, "OnError() moduleId = " + systemId + " commandId = " + commandId + " errorCode = " + error);

            // If error reading continue to read next or again current command
            countError++;
            if (countError < 1) sendRequest();
            else sendNextRequest();
        }

        // This check does not depend on the parameter match: any NO_ANSWER for the INJ_ECU_021
        // command opens the dialog, with this handler passed to MotoControl.
        if (error == OBDHDDriver.OBDHD_RETURN_CODE_NO_ANSWER && commandId == OBDHDDriver.getCommandId("INJ_ECU_021"))
        {
            Log.e(TAG, "onError: NO_ANSWER moduleId=" + systemId + " commandId=" + commandId);


            if (!mIsNoAnswerDialogIgnored)
            MotoControl.getInstance().openNoAnswerDialog(this);

        }
    }

    /**
     * Looks up a public Parameter method named by the current parameter's mFormat and taking
     * (byte[], String), then invokes it on a new Parameter with the raw bytes and mUnits.
     */
    private String formatData(byte[] data) throws InvocationTargetException, IllegalAccessException {
        String format = mParameters[mParametersIdx].mFormat;
        Parameter param = new Parameter(mActivity);
        Method method = null;

        try {
            // An empty format skips the lookup, and a missing method is only printed; both leave
            // method null, so the result is the empty string.
            if (!format.isEmpty())
                method = Parameter.class.getMethod(format, byte[].class, String.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        Object value = "";
        if (method != null)
            value = method.invoke(param, data, mUnits);

        // The cast expects each format method to return a String; any other result throws
        // ClassCastException, which the caller's generic catch logs.
        return (String) value;
    }

    /**
     * Joins the bytes as unpadded lowercase hex, with a negative byte printed as its unsigned
     * value; for example {0x0A, (byte) 0xFF} gives "aff".
     */
    private String rawData(byte[] data) {

        String value = "";

        for (int i = 0; i < data.length; i++) {
            value += String.format("%x", data[i]);
        }
        return value;
    }

    /**
     * Requests the current parameter again without advancing; the result comes back through the
     * listeners registered in readDashboardValues.
     */
    private void sendRequest() {
        if (!isRefreshing) return;
        Parameters parameters = new Parameters();
        parameters.startParametersReading(mParameter.mSystemId, mParameter.mId);
    }

    /**
     * Advances in a repeating loop, for example with 6 parameters index 5 wraps to 0, and resets
     * the error count for the new parameter.
     */
    private void sendNextRequest() {

        countError = 0;
        if (!isRefreshing) return;
        mParametersIdx++;
        if (mParametersIdx >= mParameters.length) mParametersIdx = 0;
        mParameter = mParameters[mParametersIdx];
        Parameters parameters = new Parameters();
        parameters.startParametersReading(mParameter.mSystemId, mParameter.mId);
    }

    /**
     * Stops polling and resets the widgets: digits and indicators are hidden, and the needles
     * animate back to 0.
     */
    void onDestroy() {
        isRefreshing = false;
        if(mIndicators != null) for(DashboardIndicator indicator : mIndicators) {
            indicator.setVisibilityGone();
        }
        if(mDigits != null) for(DashboardDigits digit : mDigits) {
            digit.setVisibilityGone();
        }
        if(mArrows != null) for(DashboardArrow arrow : mArrows) {
            arrow.rotate(0);
        }

    }
    /**
     * Only stops polling; DashboardFragment creates a new handler after the next successful fault
     * read.
     */
    void onPause() {
        isRefreshing = false;
    }

    static private void setNoAnswerDialogIgnored(boolean isIgnored) {
        mIsNoAnswerDialogIgnored = isIgnored;
    }
}
