/*
 * Reads the ECU information items of one system module, named by the SYSTEM_ITEM argument, and
 * shows them under a header taken from the SYSTEM_ITEM_NAME argument. Polling runs as a chain:
 * sendRequest asks for the current item, and the parameter callback decodes and stores the value,
 * refreshes the list on the UI thread and calls sendNextRequest, which moves round-robin to the
 * next item and asks again. onResume starts the chain and onStop ends it by clearing isRefreshing.
 * Error callbacks resend or skip the current item and can open a no-answer dialog.
 */
package tools.powersports.motorscan.fragment;

import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ECUItemAdapter;
import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.ECUs;
import tools.powersports.motorscan.obdhd.OBDHDDriver;

public class ECUInfoFragment extends ListFragment {
	private final static String TAG = ECUInfoFragment.class.getSimpleName();
	/**
	 * Static, so shared by all instances of this class, and reset to false on each
	 * onActivityCreated. While it is false, a no-answer error for INJ_ECU_021 opens the dialog.
	 */
	private static boolean mIsNoAnswerDialogIgnored = false;
	private ECUs mECUsHelper;
	private ECUItemAdapter mECUInfoItemAdapter = null;
	private ECUInfoItem mCurrentECUList[] = null;
	private ECUInfoItem mCurrentECUItem = null;
	private int mCurrentCommandIdx = 0;
	private String mModule = null;
	private boolean isRefreshing = false;
	private int countError = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setNoAnswerDialogIgnored(false);
		if (ActiveSession.IsActiveSession()) {
			mECUsHelper = new ECUs();
			if (MotoControl.getInstance() != null) {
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
			Bundle b = this.getArguments();
			// The module id is the system id that BrowseBySystemsFragment stored under SYSTEM_ITEM
			// when the system was tapped. It is used for every read and decode in this fragment.
			mModule = b.getString(BrowseBySystemsFragment.SYSTEM_ITEM);
			mCurrentECUList = mECUsHelper.getECUList(mModule);

			mECUInfoItemAdapter = new ECUItemAdapter(getActivity(),
					mCurrentECUList);
			setListAdapter(mECUInfoItemAdapter);
			// The first item becomes current only when the module has items; otherwise
			// mCurrentECUItem stays null.
			if (mCurrentECUList != null && mCurrentECUList.length > 0) {
				mCurrentCommandIdx = 0;
				mCurrentECUItem = mCurrentECUList[mCurrentCommandIdx];
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ecu_info_fragment, container,
				false);
		Bundle b = this.getArguments();
		String system = b.getString(BrowseBySystemsFragment.SYSTEM_ITEM_NAME);
		TextView header = (TextView) view.findViewById(R.id.system_name);
		header.setText(system);
		return view;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		if (ActiveSession.IsActiveSession()) {
			// The flag keeps a repeated onResume from starting a second request chain while one is
			// running.
			if (isRefreshing == false) {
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

	private void processingOnParameterReceived(int moduleId, int commandId,
			byte[] data) {
		if (isRefreshing
				&& (OBDHDDriver.getCommandId(mCurrentECUItem.mId) == commandId)) {
			// Only responses whose command id matches the current item are decoded. Decoding uses
			// this fragment's module rather than the module id from the callback.
			mCurrentECUItem.mValue = mECUsHelper.getOutData(mModule,
					mCurrentECUItem.mId, data);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mECUInfoItemAdapter.notifyDataSetChanged();
					sendNextRequest();
				}
			});
		}
	}

	private void processingOnError(int moduleId, int commandId, int errorCode) {
		// Errors count only when both module and command match the current read. Since countError
		// is at least 1 after the increment, the item is resent only for a waiting-response code
		// and skipped otherwise.
		if ((OBDHDDriver.getModuleId(mModule) == moduleId)
				&& (commandId == OBDHDDriver.getCommandId(mCurrentECUItem.mId))) {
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
			mECUsHelper.startECUInfoReading(mModule, mCurrentECUItem.mId);
		}
	}

	private void sendNextRequest() {
		// Resetting the counter gives the next item a fresh error count, even when refreshing has
		// stopped.
		countError = 0;
		if (isRefreshing) {
			mCurrentCommandIdx++;
			// Wraps to the first item: for example, with 3 items index 2 goes to 3 and then back
			// to 0.
			if (mCurrentCommandIdx >= mCurrentECUList.length) {
				mCurrentCommandIdx = 0;
			}
			mCurrentECUItem = mCurrentECUList[mCurrentCommandIdx];
			sendRequest();
		}
	}
	private static void setNoAnswerDialogIgnored(boolean isIgnored) {
		mIsNoAnswerDialogIgnored = isIgnored;
	}
}
