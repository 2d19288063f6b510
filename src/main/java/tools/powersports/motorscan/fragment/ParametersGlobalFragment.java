/*
 * Reads every parameter of every system in turn and shows the live values in one list.
 * onActivityCreated registers the answer and error listeners on the MotoControl singleton and
 * builds mParameters from all systems. onResume sets isRefreshing and sends the first request.
 * Each matching answer stores the value and asks for the next parameter, wrapping at the end,
 * while errors either resend the same request or move on. onStop clears isRefreshing, and
 * sendRequest and sendNextRequest then send nothing, so the chain ends. mParametersIdx, mParameter
 * and the counters are shared by both listener paths.
 */
package tools.powersports.motorscan.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.adapter.ParametersGlobalItemAdapter;
import tools.powersports.motorscan.adapter.SystemItem;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.Parameter;
import tools.powersports.motorscan.helper.Parameters;
import tools.powersports.motorscan.helper.PreferencesManager;
import tools.powersports.motorscan.helper.Systems;
import tools.powersports.motorscan.obdhd.OBDHDDriver;

public class ParametersGlobalFragment extends ListFragment {
    private static final String TAG = ParametersGlobalFragment.class.getSimpleName();

    /**
     * Static, so it is shared by every instance; it only stops openNoAnswerDialog from being
     * called and is reset to false on each onActivityCreated.
     */
    private static boolean mIsNoAnswerDialogIgnored = false;

    private ParametersGlobalItemAdapter mParametersItemAdapter = null;
    private ParameterItem[] mParameters;
    private ParameterItem mParameter;
    private String mUnits;

    private int mParametersIdx = 0;
    /**
     * Errors for the current parameter; sendNextRequest resets it, so it is a per-parameter count.
     */
    private int countError = 0;
    /**
     * Counts NO_ANSWER errors across the whole loop, not only consecutive ones; it is cleared only
     * by the restart below or by the NO_ANSWER branch for the "INJ_ECU_021" command.
     */
    private int countNoAnswer = 0;
    /**
     * Guards both the request senders and the answer handler, so answers that arrive after onStop
     * are dropped.
     */
    private boolean isRefreshing = false;

    // Registers the module listeners and collects the parameters of all systems into one list.
    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // Clears the static dialog flag so a newly created screen can show the no-answer dialog
        // again.
        ParametersGlobalFragment.setNoAnswerDialogIgnored(false);
        countError = 0;
        if (ActiveSession.IsActiveSession()) {

            if (MotoControl.getInstance() != null) {
                MotoControl.getInstance().setOnParameterReceivedListener(new MotoControl.OnParameterReceivedListener() {
                    @Override
                    public void OnParameterReceived(int moduleId, int commandId, byte[] data){
                        Log.d(TAG, "OnParameterReceived() +");
                        processingOnParameterReceived(moduleId, commandId, data);

                    }
                });

                MotoControl.getInstance().setOnErrorListener(new MotoControl.OnErrorListener(){
                    @Override
                    public void OnError(int moduleId, int commandId, int errorCode) {
                        Log.d(TAG, "OnError() +");
                        processingOnError(moduleId, commandId, errorCode);
                    }
                });
            }
            List<SystemItem> systemItems = new Systems().GetSystems(true);
            ParameterItem[] parameters;
            if (systemItems != null && systemItems.size() > 0) {
                mUnits = PreferencesManager.getInstance().GetUnits();
                List<ParameterItem> parameterList = new ArrayList<>();
                for (SystemItem system : systemItems) {
                    // Each system contributes its parameters in order, so list positions follow
                    // the system order and then the parameter order within each system.
                    parameters = new Parameters().GetParameterList(system.mId, mUnits);
                    parameterList.addAll(Arrays.asList(parameters));
                }
                // When no system yields any parameters, mParameters and mParameter stay null and
                // no adapter is set.
                if (parameterList.size() > 0) {
                    mParameters = parameterList.toArray(new ParameterItem[parameterList.size()]);
                    mParametersIdx = 0;
                    mParameter = mParameters[mParametersIdx];
                    mParametersItemAdapter = new ParametersGlobalItemAdapter(getActivity(), mParameters);
                    setListAdapter(mParametersItemAdapter);
                }
            }
        }
    }

    // This is where we perform layout instantiation.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        //Here we inflate the fragment from our layout .xml
        View view = inflater.inflate(R.layout.parameters_fragment, container, false);

        TextView header = (TextView) view.findViewById(R.id.system_name);
        header.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // The flag check keeps a second onResume without an onStop from starting a second chain of
        // requests.
        if (ActiveSession.IsActiveSession() && !isRefreshing) {
            isRefreshing = true;
            sendRequest();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        isRefreshing = false;
        super.onStop();
    }

    private void processingOnParameterReceived(int moduleId, int commandId, byte[] data) {
        String value = "";
        if (isRefreshing) {
            // An answer counts only if its module and command both match the parameter being read;
            // any other answer is logged and ignored without a new request.
            if (OBDHDDriver.getModuleId(mParameter.mSystemId) == moduleId && commandId == OBDHDDriver.getCommandId(mParameter.mId)) {
                try {
                    value = formatData(data);
                    // formatData returns "" for an empty format, so the hex fallback is used only
                    // when the named format method itself returns null.
                    if (value == null) {
                        value = rawData(data);
                    }
                    Log.d(TAG, "OnParameterReceived() value = " + value);
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    // Returns without storing a value or sending a request, so this path does not
                    // advance the loop.
                    return;
                }
                catch (Exception e) {
                    // The value stays blank, but the loop still moves on to the next parameter.
                    Log.e(TAG, "OnParameterReceived() in formatData() Exception");
                }

                mParameters[mParametersIdx].mValue = value;
                final Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mParametersItemAdapter.notifyDataSetChanged();
                        }
                    });
                    // sendNextRequest runs only while the fragment has an activity, so a detached
                    // fragment sends no next request from here.
                    sendNextRequest();
                }
            } else {
                Log.d(TAG, "OnParameterReceived() ERROR");
            }
        }
    }

    private void processingOnError(int moduleId, int commandId, int errorCode) {
        if (OBDHDDriver.getModuleId(mParameter.mSystemId) == moduleId && commandId == OBDHDDriver.getCommandId(mParameter.mId)) {
            Log.d(TAG, "OnError() moduleId = " + moduleId + " commandId = " + commandId + " errorCode = " + errorCode);
            countError++;
            // After repeated "no answer" errors the reading restarts from the first parameter
            if (commandId != OBDHDDriver.getCommandId("INJ_ECU_021") && errorCode == OBDHDDriver.OBDHD_RETURN_CODE_NO_ANSWER
            && ++countNoAnswer > 2) {
                countNoAnswer = 0;
                countError = 0;
                mParametersIdx = 0;
                mParameter = mParameters[mParametersIdx];
                sendRequest();
                return;
            }
            // Any error except WAITING_RESPONSE moves on to the next parameter, and the row is
            // refreshed with its old value; WAITING_RESPONSE resends the same request.
            if (countError >= 1 && errorCode != OBDHDDriver.OBDHD_RETURN_CODE_WAITING_RESPONSE) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mParametersItemAdapter.notifyDataSetChanged();
                        }
                    });
                    sendNextRequest();
                }
            } else {
                sendRequest();
            }
        }
        // This check does not depend on the current parameter, so a NO_ANSWER for this command
        // opens the dialog even when that command is not the one being read.
        if (errorCode == OBDHDDriver.OBDHD_RETURN_CODE_NO_ANSWER && commandId == OBDHDDriver.getCommandId("INJ_ECU_021")) {
            Log.e(TAG, "onError: NO_ANSWER moduleId=" + moduleId + " commandId=" + commandId);
            countNoAnswer = 0;
            if (!mIsNoAnswerDialogIgnored) {
                MotoControl.getInstance().openNoAnswerDialog(this);
            }
        }
    }

    /**
     * Each byte is written as unpadded hex, and negative bytes wrap to 0–255: {0x0A, 0x05, (byte)
     * 0xFF} gives "a5ff".
     */
    private String rawData(byte[] data) {
        String value = "";
        for (byte aData : data) {
            value = value + String.format("%x", aData);
        }
        return value;
    }

    // Calls the Parameter method named by the parameter's format to convert the raw data
    private String formatData(byte[] data) throws Exception {
        // The format string must be the name of a public Parameter method taking (byte[], String)
        // and returning a String; a missing name throws NoSuchMethodException, which the caller
        // catches.
        String format = mParameters[mParametersIdx].mFormat;

        String result;
        if (format.isEmpty()) {
            result = "";
        } else {
            Parameter parameter = new Parameter(getActivity());
            Class<?>[] argsClass = {byte[].class, String.class};
            Method func = Parameter.class.getMethod(format, argsClass);
            // A new Parameter is built for each answer and receives the current unit setting with
            // the raw bytes.
            result = (String) func.invoke(parameter, data, mUnits);
        }
        return result;
    }

    private void sendRequest() {
        if (isRefreshing) {
            if (mParameter != null) {
                new Parameters().startParametersReading(mParameter.mSystemId, mParameter.mId);
            }
        }
    }

    private void sendNextRequest() {
        countError = 0;
        if (isRefreshing) {
            // The index wraps: with 5 parameters, index 4 steps to 5 and is reset to 0, so reading
            // loops until isRefreshing is cleared.
            mParametersIdx++;
            if (mParametersIdx >= mParameters.length) {
                mParametersIdx = 0;
            }
            this.mParameter = this.mParameters[mParametersIdx];
            if (mParameter != null) {
                new Parameters().startParametersReading(mParameter.mSystemId, mParameter.mId);
            }
        }
    }

    private static void setNoAnswerDialogIgnored(boolean isIgnored) {
        mIsNoAnswerDialogIgnored = isIgnored;
    }
}
