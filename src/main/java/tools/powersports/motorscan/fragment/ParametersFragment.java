/*
 * Reads the parameters of one system from the vehicle one at a time and shows their values. With
 * an active session, onActivityCreated registers MotoControl listeners, loads the parameter list
 * for the "SYSTEM_ITEM" argument and points mParameter at its first entry. onResume sets
 * isRefreshing and sends the first request; onStop clears it, and then no further requests go out.
 * Each reply for the current parameter is formatted, stored in that entry and redrawn, and the
 * next request follows. Errors either resend the same request, skip to the next parameter, or
 * restart from the first one after repeated no-answer results.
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

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.adapter.ParametersItemAdapter;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.Parameter;
import tools.powersports.motorscan.helper.Parameters;
import tools.powersports.motorscan.helper.PreferencesManager;
import tools.powersports.motorscan.obdhd.OBDHDDriver;

public class ParametersFragment extends ListFragment {

	private static final String TAG = ParametersFragment.class.getSimpleName();

	private ParametersItemAdapter mParametersItemAdapter = null;

	/**
	 * Filled from Parameters.GetParameterList. mParametersIdx points at the entry being read, and
	 * mParameter is kept equal to mParameters[mParametersIdx].
	 */
	private ParameterItem[] mParameters = null;
	private ParameterItem mParameter;
	private int mParametersIdx = 0;

	/**
	 * Gates every request: while it is false, sendRequest, sendNextRequest and reply handling do
	 * nothing.
	 */
	private boolean isRefreshing = false;
	private String mUnits;

	/**
	 * countError counts errors for the current parameter and is reset on moving on. countNoAnswer
	 * counts no-answer results across parameters until it passes 2.
	 */
	private int countError = 0;
	private int countNoAnswer = 0;

	/**
	 * Static, so it is shared by all instances; it is reset to false each time the activity is
	 * created.
	 */
	private static boolean mIsNoAnswerDialogIgnored = false;

	private boolean mIsLiveData = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mIsNoAnswerDialogIgnored = false;
		countError = 0;
		if (ActiveSession.IsActiveSession()) {
			// Register listeners for received parameters and errors
			// and call corresponding methods on this class
			if (MotoControl.getInstance() != null) {
				MotoControl.getInstance().setOnParameterReceivedListener(new MotoControl.OnParameterReceivedListener() {
					@Override
					public void OnParameterReceived(int moduleId, int commandId, byte[] resultBytes) {
						Log.d(TAG, "onParameterReceived moduleId=" + moduleId + " commandId=" + commandId);
						processingOnParameterReceived(moduleId, commandId, resultBytes);
					}
				});
				MotoControl.getInstance().setOnErrorListener(new MotoControl.OnErrorListener() {
					@Override
					public void OnError(int moduleId, int commandId, int resultCode) {
						Log.d(TAG, "OnError() +");
						processingOnError(moduleId, commandId, resultCode);
					}
				});
			}

			mUnits = PreferencesManager.getInstance().GetUnits();

			// Read list of parameters
			Bundle bundle = getArguments();
			// Always true here, so sendNextRequest takes the wrapping branch and polling loops.
			mIsLiveData = true;
			String systemId = bundle.getString("SYSTEM_ITEM");
			mParameters = new Parameters().GetParameterList(systemId, mUnits);
			mParametersIdx = 0;
			// The first entry becomes the request target, so the list must hold at least one
			// entry.
			mParameter = mParameters[mParametersIdx];
			// Create parameters adapter
			mParametersItemAdapter = new ParametersItemAdapter(getActivity(), mParameters);
			setListAdapter(mParametersItemAdapter);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.parameters_fragment, container, false);

		String title = getArguments().getString("SYSTEM_ITEM_NAME");

		TextView sysTitle = (TextView) v.findViewById(R.id.system_name);
		sysTitle.setText(title);

		return v;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		if (ActiveSession.IsActiveSession()) {
			// Keeps a second resume from starting another request chain while one is already
			// running.
			if (!isRefreshing) {
				isRefreshing = true;
				sendRequest();
			}
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		isRefreshing = false;
		super.onStop();
	}

	private void processingOnParameterReceived(int moduleId, int commandId, byte[] resultBytes) {
		if (isRefreshing) {
			// Replies are matched to the current parameter by module and command id. Any other
			// reply is only logged, and no next request is sent for it.
			if (OBDHDDriver.getModuleId(mParameter.mSystemId) == moduleId
					&& commandId == OBDHDDriver.getCommandId(mParameter.mId)) {

				String formatedData = "";
				try {
					formatedData = formatData(resultBytes);
					// Reached only when formatData returns null. An empty format gives "" rather
					// than null, so it stays empty.
					if (formatedData == null) {
						formatedData = rawData(resultBytes);
					}
					Log.d(TAG, "OnParameterReceived() value = " + formatedData);
				} catch (ArrayIndexOutOfBoundsException e) {
					return;
				} catch (Exception e) {
					Log.e(TAG, "OnParameterReceived() in formatData() Exception");
				}
				// After any other exception the value stored is whatever formatedData held when it
				// was thrown.
				mParameters[mParametersIdx].mValue = formatedData;
				Activity a = getActivity();
				if (a != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mParametersItemAdapter.notifyDataSetChanged();
						}
					});
				}
				// The next request is sent from inside the reply callback, which chains the
				// polling.
				sendNextRequest();
			} else {
				Log.d(TAG, "OnParameterReceived() ERROR");
			}
		}
	}

	private void processingOnError(int moduleId, int commandId, int resultCode) {
		// Only errors for the current parameter drive the retry logic below.
		if (OBDHDDriver.getModuleId(mParameter.mSystemId) == moduleId
				&& commandId == OBDHDDriver.getCommandId(mParameter.mId)) {
			Log.d(TAG, "OnError() moduleId = " + moduleId + " commandId = " + commandId + " errorCode = " + resultCode);
			countError++;
			// 9: no answer
			if (commandId != OBDHDDriver.getCommandId("INJ_ECU_021") && resultCode == OBDHDDriver.OBDHD_RETURN_CODE_NO_ANSWER) {
				countNoAnswer++;
				if (countNoAnswer > 2) {
					countNoAnswer = 0;
					countError = 0;
					mParametersIdx = 0;
					mParameter = mParameters[mParametersIdx];
					sendRequest();
					return;
				}
			}
			// countError is at least 1 after the increment, so any code other than
			// WAITING_RESPONSE skips to the next parameter (only while an activity exists), and
			// WAITING_RESPONSE resends the same request.
			if (countError >= 1 && resultCode != OBDHDDriver.OBDHD_RETURN_CODE_WAITING_RESPONSE) {
				Activity a = getActivity();
				if (a != null) {
					a.runOnUiThread(new Runnable() {
						@Override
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
		// Checked apart from the current parameter: a no-answer on the "INJ_ECU_021" command
		// resets countNoAnswer and opens the no-answer dialog unless it has been set to be
		// ignored.
		if (resultCode == OBDHDDriver.OBDHD_RETURN_CODE_NO_ANSWER && commandId == OBDHDDriver.getCommandId("INJ_ECU_021")) {

			Log.e(TAG, "onError: NO_ANSWER moduleId=" + moduleId + " commandId=" + commandId);
			countNoAnswer = 0;

			if (!mIsNoAnswerDialogIgnored) {

				MotoControl.getInstance().openNoAnswerDialog(this);
			}
		}
	}

	private String rawData(byte[] data) {
		String result = new String();
		for (int i = 0; i < data.length; i++) {
			// Writes each byte as hex without padding, so the digits run together; for example
			// {0x0A, 0xFF} gives "aff".
			result += String.format("%x", data[i]);
		}
		return result;
	}

	private String formatData(byte[] dataBytes) throws Exception {

		// mFormat names a public Parameter method taking (byte[], String) and returning String. It
		// is looked up by reflection and called with the reply bytes and the units.
		String format = mParameters[mParametersIdx].mFormat;

		Parameter formatParameter = new Parameter(getActivity());
		@SuppressWarnings("rawtypes")
		Class c = Parameter.class;
		String result = "";

		if (!format.isEmpty()) {
			// The format names a formatting method of Parameter
			Method method = c.getMethod(format, byte[].class, String.class);
			result = (String) (method.invoke(formatParameter, dataBytes, mUnits));
		}

		return result;
	}

	private void sendRequest() {
		Log.v(TAG, "SendRequest");
		if (isRefreshing) {
			// Only asks for the current parameter; the reply comes back later through the
			// registered listeners.
			new Parameters().startParametersReading(mParameter.mSystemId, mParameter.mId);
		}
	}

	private void sendNextRequest() {
		// The error count belongs to a single parameter, so it restarts for the next one.
		countError = 0;
		if (isRefreshing) {
			mParametersIdx++;

			// Live Data (flow)
			if (mIsLiveData) {
				// Wraps the index: with 3 parameters it goes 2, then 3, which becomes 0.
				if (mParametersIdx >= mParameters.length) {
					mParametersIdx = 0;
				}
				mParameter = mParameters[mParametersIdx];
				new Parameters().startParametersReading(mParameter.mSystemId, mParameter.mId);
			}
			// If data are not a flow, then sequential queries are stopped
			// after all parameters have been read
			else {
				// Outside live data, reading stops once the index passes the last parameter.
				if (mParametersIdx < mParameters.length) {
					mParameter = mParameters[mParametersIdx];
					new Parameters().startParametersReading(mParameter.mSystemId, mParameter.mId);
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private static void setNoAnswerDialogIgnored(boolean isNoAnswerDialogIgnored) {
		mIsNoAnswerDialogIgnored = isNoAnswerDialogIgnored;
	}

}
