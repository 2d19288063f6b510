/*
 * Reads every ECU information item of all system modules of the connected motorcycle in turn and
 * shows the values in one list. Module names come from the session VIN and their items are merged
 * into mECUList. Polling then walks that list round-robin: sendRequest asks for the current item,
 * and the parameter callback stores the decoded value, refreshes the list on the UI thread and
 * calls sendNextRequest, which advances and sends again. onResume starts this chain and onStop
 * ends it by clearing isRefreshing, which each sending step checks. Error callbacks either resend
 * the current item or skip to the next.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUGlobalItemAdapter;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.ECUs;
import tools.powersports.motorscan.helper.Motorcycle;
import tools.powersports.motorscan.obdhd.OBDHDDriver;

public class ECUGlobalFragment extends ListFragment {

	private final static String TAG = ECUGlobalFragment.class.getSimpleName();
	/**
	 * Static, so shared by all instances of this class, and reset to false each time the
	 * fragment's activity is created. While it is false, a no-answer error for INJ_ECU_021 opens
	 * the no-answer dialog.
	 */
	private static boolean mIsNoAnswerDialogIgnored = false;
	private ECUs mECUsHelper;
	private ECUGlobalItemAdapter mECUInfoItemAdapter = null;
	private String mSystemModuleNames[] = null;
	private List<ECUInfoItem> mECUList = null;
	private ECUInfoItem mCurrentECUItem = null;
	private int mCurrentCommandIdx = 0;
	private boolean isRefreshing = false;
	/**
	 * Counts errors for the current item; sendNextRequest resets it to 0.
	 */
	private int countError = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setNoAnswerDialogIgnored(false);
		// Without an active session no listeners, list or adapter are set up, and onResume also
		// skips polling.
		if (ActiveSession.IsActiveSession()) {
			mECUsHelper = new ECUs();
			if (MotoControl.getInstance() != null) {
				// These listeners route MotoControl's response and error callbacks into this
				// fragment's handlers. The response handler posts its list update to the UI thread
				// with runOnUiThread.
				MotoControl.getInstance().setOnParameterReceivedListener(
						new MotoControl.OnParameterReceivedListener() {

							@Override
							public void OnParameterReceived(int moduleId,
									int commandId, byte[] data) {
								Log.d(TAG, "onParameterReceived moduleId="
										+ moduleId + " commandId=" + commandId);
								processingOnParameterReceived(moduleId,
										commandId, data);
							}
						});
				MotoControl.getInstance().setOnErrorListener(
						new MotoControl.OnErrorListener() {
							@Override
							public void OnError(int moduleId, int commandId,
									int errorCode) {
								Log.d(TAG, "OnError() moduleId = " + moduleId
										+ " commandId = " + commandId
										+ " errorCode = " + errorCode);
								processingOnError(moduleId, commandId,
										errorCode);
							}
						});
			}
			String motoVIN = ActiveSession.GetMotoVIN();
			if (motoVIN != null) {
				Motorcycle moto = new Motorcycle();
				mSystemModuleNames = moto.getSystemModuleNames(motoVIN);
			}
			if (mSystemModuleNames != null && mSystemModuleNames.length > 0) {
				mECUList = new ArrayList<ECUInfoItem>();
				ECUInfoItem[] current = null;
				// Null module names are skipped, and the items of each other module are appended
				// in module order. For example, module A with 2 items and module B with 3 give a
				// 5-item list, with B's items at indexes 2 to 4.
				for (int i = 0; i < mSystemModuleNames.length; i++) {
					String module = mSystemModuleNames[i];
					if (module != null) {
						current = mECUsHelper.getECUList(module);
						mECUList.addAll(Arrays.asList(current));
					}
				}
				mECUInfoItemAdapter = new ECUGlobalItemAdapter(getActivity(),
						mECUList);
				setListAdapter(mECUInfoItemAdapter);

				// Polling starts at the first item. If the modules yield no items, there is no
				// current item and nothing is polled.
				mCurrentCommandIdx = 0;
				if (!mECUList.isEmpty()) mCurrentECUItem = mECUList.get(mCurrentCommandIdx);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ecu_info_fragment, container,
				false);
		TextView header = (TextView) view.findViewById(R.id.system_name);
		// The header is hidden because the list mixes items from several systems.
		header.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		if (ActiveSession.IsActiveSession()) {
			// Guards against a second request chain when onResume runs again while one is already
			// running, and against polling with no item.
			if (isRefreshing == false && mCurrentECUItem != null) {
				isRefreshing = true;
				sendRequest();
			}
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		// Clearing the flag stops the chain: sendRequest and sendNextRequest send nothing more,
		// and later responses are ignored.
		isRefreshing = false;
		super.onStop();
	}

	private void processingOnParameterReceived(int moduleId, int commandId,
			byte[] data) {
		// A response is accepted only while refreshing and only if its command id matches the item
		// currently being read. The module id is not compared here.
		if (isRefreshing
				&& (OBDHDDriver.getCommandId(mCurrentECUItem.mId) == commandId)) {
			mCurrentECUItem.mValue = mECUsHelper
					.getOutData(mCurrentECUItem.SystemId, mCurrentECUItem.mId,
							data);
			Activity activity = getActivity();
			// Without an activity the value is still stored, but the list is not refreshed and no
			// next request is sent, so polling stops.
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mECUInfoItemAdapter.notifyDataSetChanged();
						sendNextRequest();
					}
				});
			}

		}
	}

	private void processingOnError(int moduleId, int commandId, int errorCode) {
		if ((OBDHDDriver.getModuleId(mCurrentECUItem.SystemId) == moduleId)
				&& (commandId == OBDHDDriver.getCommandId(mCurrentECUItem.mId))) {
			// After the increment countError is at least 1, so the same item is resent only when
			// the driver reports it is still waiting for a response. Any other error for the
			// current item moves on to the next one.
			countError++;
			if ((countError < 1) || (errorCode == OBDHDDriver.OBDHD_RETURN_CODE_WAITING_RESPONSE)) {
				sendRequest();
			} else {
				sendNextRequest();
			}
		}
		// 9: no answer from the ECU
		if (errorCode == OBDHDDriver.OBDHD_RETURN_CODE_NO_ANSWER) {
			if (commandId == OBDHDDriver.getCommandId("INJ_ECU_021")) {
				Log.e(TAG, "onError: NO_ANSWER moduleId=" + moduleId
						+ " commandId=" + commandId);
				if (mIsNoAnswerDialogIgnored == false) {
					MotoControl.getInstance().openNoAnswerDialog(this);
				}
			}
		}
	}

	private void sendRequest() {
		if (isRefreshing) {
			mECUsHelper.startECUInfoReading(mCurrentECUItem.SystemId,
					mCurrentECUItem.mId);
		}
	}

	private void sendNextRequest() {
		countError = 0;
		if (isRefreshing) {
			// The index wraps to the start so polling cycles through the list until onStop. For
			// example, with 5 items index 4 becomes 5 and then 0.
			mCurrentCommandIdx++;
			if (mCurrentCommandIdx >= mECUList.size()) {
				mCurrentCommandIdx = 0;
			}
			mCurrentECUItem = mECUList.get(mCurrentCommandIdx);
			sendRequest();
		}
	}

	private static void setNoAnswerDialogIgnored(boolean isIgnored) {
		mIsNoAnswerDialogIgnored = isIgnored;
	}
}
