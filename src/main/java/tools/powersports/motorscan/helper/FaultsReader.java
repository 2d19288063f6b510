/*
 * Reads stored fault codes from a list of systems one at a time and collects them in each
 * SystemItemFaults. startRefreshingFaults loads the code-description table, sets MotoControl's
 * parameter and error listeners, clears old errors and sends the read command for the first system
 * 100 ms later. Each 3-byte parameter reply becomes an ErrorItem on the current system. An OK
 * reply to MSG_MEM_DTC moves on to the next system; after the last one, isRefreshing turns false
 * and the completion listener gets true. NO_ANSWER to the read command stops the run with false,
 * and stopRefreshing clears the flag and removes both listeners.
 */
package tools.powersports.motorscan.helper;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ErrorItem;
import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.adapter.SystemItemFaults;
import tools.powersports.motorscan.obdhd.OBDHDDriver;

public class FaultsReader {

	private static final String TAG = FaultsReader.class.getSimpleName();

	/**
	 * Static, reloaded by each constructor from fault_status_list; the third reply byte indexes
	 * it.
	 */
	private static String[] mStatusList;
	private SystemItemFaults[] SystemItems;
	private Faults mFaultsHelper;
	private SystemItemFaults mSystem = null;
	/**
	 * Blocks a second start during a run and makes later parameter replies and pending reads do
	 * nothing.
	 */
	private boolean isRefreshing = false;
	private HashMap<String, String> mErrorTable = null;
	private int mSystemIdx = 0;
	private static boolean mIsNoAnswerDialogIgnored = false;

	/**
	 * Indexed by the top two bits of the first reply byte: 0 gives P, 1 C, 2 B, 3 U.
	 */
	private static final char mLetterCode[] = {'P', 'C', 'B', 'U'};

	private OnDataChangedListener mOnDataChangedListener;
	private OnDataReceiveCompletedListener mOnDataReceiveCompletedListener;

	public FaultsReader(Context context) {
		mIsNoAnswerDialogIgnored = false;
		mStatusList = context.getResources().getStringArray(R.array.fault_status_list);
	}

	public void setOnDataChangedListener(OnDataChangedListener listener) {
		mOnDataChangedListener = listener;
	}

	public void setOnDataReceiveCompletedListener(OnDataReceiveCompletedListener listener) {
		mOnDataReceiveCompletedListener = listener;
	}

	public int getSystemIdx() {
		return mSystemIdx;
	}

	public boolean isRefreshing() {
		return isRefreshing;
	}

	public void startRefreshingFaults(SystemItemFaults[] systemItems, Faults faultsHelper) {
		Log.d(TAG, "startRefreshingFaults");
		if (!isRefreshing) {
			mFaultsHelper = faultsHelper;
			// A JHARCAN active module uses the CAN description table; any other module uses the
			// general table.
			mErrorTable = mFaultsHelper.InitErrorsTable(ActiveSession.getModuleName().equals("JHARCAN") ? R.array.errors_list_can : R.array.errors_list );

			initListeners();

			SystemItems = systemItems;
			for (SystemItemFaults item : SystemItems) {
				if (item != null) {
					item.clearErrorList();
				}
			}

			mSystemIdx = 0;
			// The array must hold at least one entry, since index 0 is read directly.
			mSystem = SystemItems[mSystemIdx];
			isRefreshing = true;

			// new Handler() binds to the calling thread's Looper, so this must run on such a
			// thread, for example the main thread; if stopRefreshing runs first, the delayed read
			// sends nothing because startDTCReading checks isRefreshing.
			new Handler().postDelayed(
					new Runnable() {
						public void run() {
							startDTCReading();
						}
					},
					100);
		}
	}

	public void stopRefreshing() {
		isRefreshing = false;
		deinitListeners();
	}

	/**
	 * Replaces whatever listeners MotoControl held, including one that FaultsClearHelper may have
	 * set.
	 */
	private void initListeners() {
		if (MotoControl.getInstance() != null) {
			MotoControl.getInstance().setOnParameterReceivedListener(new MotoControl.OnParameterReceivedListener() {
				@Override
				public void OnParameterReceived(int moduleId, int commandId, byte[] data) {
					Log.d(TAG, "onParameterReceived moduleId=" + moduleId + " commandId=" + commandId);
					processingOnParameterReceived(moduleId, commandId, data);
				}
			});

			MotoControl.getInstance().setOnErrorListener(new MotoControl.OnErrorListener() {
				@Override
				public void OnError(int moduleId, int commandId, int errorCode) {
					Log.d(TAG, "OnError()" + " moduleId = " + moduleId + " commandId = " + commandId + " errorCode = " + errorCode);
					processingOnError(moduleId, commandId, errorCode);
				}
			});
		}
	}

	private void deinitListeners() {
		if (MotoControl.getInstance() != null) {
			MotoControl.getInstance().setOnParameterReceivedListener(null);
			MotoControl.getInstance().setOnErrorListener(null);
		}
	}

	private void processingOnParameterReceived(int moduleId, int commandId, byte[] data) {
		// The module and command are not checked, so any 3-byte reply during a run goes to the
		// current system.
		if (isRefreshing && data.length == 3) {
			// Top two bits select the DTC letter, the remaining 14 bits form the code number
			int letterCode = ( data[0] & 0xff) >> 6;
			int codeNumber = ((data[0] & 0xff & 0x3f) << 8 ) | (data[1] & 0xff);
			// For bytes 0x41 0x23, 0x41 >> 6 is 1 giving 'C', and (0x41 & 0x3f) << 8 | 0x23 is
			// 0x0123, so the code is "C0123"; hex digits come out lowercase, so table keys must
			// use that form.
			String errorCode = mLetterCode[letterCode] + String.format("%04x", codeNumber);
			// The description is null when the code is missing from the table; the status byte
			// indexes mStatusList directly.
			ErrorItem item = new ErrorItem(errorCode, mErrorTable.get(errorCode), mStatusList[data[2]]);
			mSystem.addError(item);

			if (mOnDataChangedListener != null) {
				mOnDataChangedListener.OnChanged();
			}
		}
	}

	private void processingOnError(int moduleId, int commandId, int errorCode) {
		int memdtc_id = OBDHDDriver.getCommandId("MSG_MEM_DTC");
		// Only an OK reply to MSG_MEM_DTC from the current module advances to the next system.
		if (OBDHDDriver.getModuleId(mSystem.getId()) == moduleId && errorCode == OBDHDDriver.OBDHD_RETURN_CODE_OK ) {
			if(commandId == memdtc_id) {
				mSystemIdx++;
				if (mSystemIdx < SystemItems.length) {
					mSystem = SystemItems[mSystemIdx];
					startDTCReading();
				} else {
					isRefreshing = false;
					if (mOnDataReceiveCompletedListener != null) {
						mOnDataReceiveCompletedListener.OnCompleted(true);
					}
				}
			}
		}
		// This check ignores the module. NO_ANSWER to MSG_MEM_DTC ends the run with false;
		// NO_ANSWER to INJ_ECU_021 only opens the dialog and leaves the run waiting.
		if (errorCode == OBDHDDriver.OBDHD_RETURN_CODE_NO_ANSWER && (commandId == OBDHDDriver.getCommandId("INJ_ECU_021")
				|| commandId == memdtc_id )) {
			Log.e(TAG, "onError: NO_ANSWER moduleId=" + moduleId + " commandId=" + commandId);

			if (commandId == memdtc_id) {
				isRefreshing = false;
				if (mOnDataReceiveCompletedListener != null) {
					mOnDataReceiveCompletedListener.OnCompleted(false);
				}
			}
			if (!mIsNoAnswerDialogIgnored) {
				MotoControl.getInstance().openNoAnswerDialog(this);
			}
		}
	}

	private void startDTCReading() {
		if (mSystem != null && isRefreshing) {
			Log.d(TAG, "startDTCReading moduleId = " + mSystem.getId());
			mFaultsHelper.SendCmdReadingDTC(mSystem.getId());
		}
	}

	/**
	 * Sums the errors gathered so far across all systems; 0 before the first run.
	 */
	public int getCountFaults() {
		int count = 0;
		if (SystemItems != null) {
			for (SystemItemFaults item : SystemItems) {
				count += item.getErrorListSize();
			}
		}
		return count;
	}

	private static void setNoAnswerDialogIgnored(boolean isIgnored) {
		mIsNoAnswerDialogIgnored = isIgnored;
	}

	public interface OnDataChangedListener {
		public void OnChanged();
	}

	public interface OnDataReceiveCompletedListener {
		public void OnCompleted(boolean status);
	}
}
