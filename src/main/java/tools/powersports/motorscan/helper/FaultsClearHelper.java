/*
 * Asks the user to confirm clearing fault codes, then clears them one system at a time.
 * openClearFaultsDialogBySystemItem picks either one system or every system from
 * Faults.CreateSystems, and openClearFaultsDialog shows the confirmation. On OK an error listener
 * is set on MotoControl and the clear command goes to the first system. Each OK reply to
 * MSG_CANC_DTC from the current module advances mSystemIdx and clears the next system. After the
 * last system, or on a failure reply, onDTCClearingComplete closes the spinner and shows a toast.
 */
package tools.powersports.motorscan.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.adapter.SystemItem;
import tools.powersports.motorscan.adapter.SystemItemFaults;
import tools.powersports.motorscan.obdhd.OBDHDDriver;

public class FaultsClearHelper {

	public static final String TAG = FaultsClearHelper.class.getName();

	/**
	 * Created only once the first clear command has been sent; closed by onDTCClearingComplete or
	 * onDestroy.
	 */
	private ProgressDialog mProgressDialog;


	private Context mContext;
	private SystemItemFaults mSystem = null;
	/**
	 * Systems cleared in array order; mSystemIdx and mSystem track the one whose reply is awaited.
	 */
	private SystemItemFaults[] mSystemItemFaults;
	private int mSystemIdx = 0;
	/**
	 * Static, so shared by every instance; each constructor resets it to false.
	 */
	private static boolean mIsNoAnswerDialogIgnored = false;

	private OnOperationCompleteListener mOnOperationCompleteListener;

	private Faults mFaults;

	public FaultsClearHelper(Context context, OnOperationCompleteListener callback) {
		mContext = context;
		mOnOperationCompleteListener = callback;
		mFaults = new Faults(mContext);
		mIsNoAnswerDialogIgnored = false;
	}

	/**
	 * Prefix of the success toast: the module code of a single system, such as "JDELPHI", or "All"
	 * when several are cleared.
	 */
	private String mTextComplete;
	public void openClearFaultsDialogBySystemItem(SystemItem systemItem) {

		SystemItemFaults[] systemsForClear;
		// A null item means clear every system of the active motorcycle.
		if(null != systemItem) {
			systemsForClear = new SystemItemFaults[1];
			final SystemItemFaults system = new SystemItemFaults(systemItem.mId, systemItem.mText);
			systemsForClear[0] = system;
		} else {
			systemsForClear = mFaults.CreateSystems();
		}

		openClearFaultsDialog(systemsForClear);
	}
	public void openClearFaultsDialog(SystemItemFaults[] systems) {

		mSystemItemFaults = systems;

		// Nothing is shown for an empty list, which CreateSystems returns when no VIN is active.
		if (mSystemItemFaults == null || mSystemItemFaults.length <=0) {
			return;
		}
		if (mSystemItemFaults.length == 1) {
			mTextComplete = mSystemItemFaults[0].getId();
		} else {
			mTextComplete = "All";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(R.string.clear_fault_codes_ask)
				.setIcon(R.drawable.ic_error_outline_black_24dp)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Clearing restarts at the first system on each confirmation, and the
						// listener is set before the command is sent so its reply is handled.
						mSystemIdx = 0;
						mSystem = mSystemItemFaults[mSystemIdx];
						initDTCClearingListener();
						// False only when the first entry is null, in which case no command is
						// sent and no spinner appears.
						if (startDTCClearing(mSystem)) {
							mProgressDialog = startProgressDialog();
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void onDTCClearingComplete(boolean status) {

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		String text;

		if (status) {
			text = mTextComplete + " " + mContext.getResources().getString(R.string.fault_erased);
		} else {
			text = mContext.getResources().getString(R.string.faults_clear_failure);
		}

		Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();

		// The listener is notified only on success; a failure only produces the toast.
		if (mOnOperationCompleteListener != null && status) {
			mOnOperationCompleteListener.OnOperationComplete();
		}
	}

	/**
	 * Replaces any error listener already on MotoControl. With three systems, the third OK reply
	 * to MSG_CANC_DTC raises mSystemIdx to 3, which equals the length, so clearing completes with
	 * true.
	 */
	private void initDTCClearingListener() {
		if (MotoControl.getInstance() != null) {
			MotoControl.getInstance().setOnErrorListener(new MotoControl.OnErrorListener() {
				@Override
				public void OnError(int moduleId, int commandId, int errorCode) {

					// Only an OK reply from the current system's module counts as progress;
					// replies to other commands are ignored.
					if (OBDHDDriver.getModuleId(mSystem.getId()) == moduleId && errorCode == OBDHDDriver.OBDHD_RETURN_CODE_OK) {
						if (commandId == OBDHDDriver.getCommandId("MSG_CANC_DTC")) {
							mSystemIdx++;
							if (mSystemIdx < mSystemItemFaults.length) {
								mSystem = mSystemItemFaults[mSystemIdx];
								startDTCClearing(mSystem);
							} else {
								onDTCClearingComplete(true);
							}
						}
					} else {
						// NO_ANSWER to INJ_ECU_021 opens the no-answer dialog unless it is
						// ignored, then fails; NO_ANSWER to MSG_CANC_DTC fails with no dialog.
						if ( errorCode == OBDHDDriver.OBDHD_RETURN_CODE_NO_ANSWER ) {
							Log.e(TAG, "onError: NO_ANSWER moduleId=" + moduleId + " commandId=" + commandId);

							if (commandId == OBDHDDriver.getCommandId("INJ_ECU_021")) {
								if (!mIsNoAnswerDialogIgnored) {
									MotoControl.getInstance().openNoAnswerDialog(FaultsClearHelper.this);
								}
								onDTCClearingComplete(false);
							} else if (commandId == OBDHDDriver.getCommandId("MSG_CANC_DTC")) {
								onDTCClearingComplete(false);
							}
						} else {
							Log.d(TAG, "OnError moduleId = "+ moduleId + " + commandId "+ commandId + "errorCode" + errorCode);
							// Any other error code fails the run only when it answers the clear
							// command.
							if (commandId == OBDHDDriver.getCommandId("MSG_CANC_DTC")) {
								onDTCClearingComplete(false);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Sends for mSystem, not for the parameter; both callers pass mSystem, so the parameter only
	 * serves the null check.
	 */
	private boolean startDTCClearing(SystemItemFaults system) {
				
		boolean ret = false;
		if (system != null) {
			mFaults.SendCmdClearingDTC(mSystem.getId());
			ret = true;
		}

		return ret;
	}

	private ProgressDialog startProgressDialog() {
		ProgressDialog progressDialog = new ProgressDialog(mContext);
		// Not cancelable, so only completion or onDestroy can close it while clearing runs.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(mContext.getResources().getString(R.string.faults_clearing));
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * The owning screen should call this on teardown so the spinner is not left showing.
	 */
	public void onDestroy() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private static void setNoAnswerDialogIgnored(boolean isIgnored) {
		mIsNoAnswerDialogIgnored = isIgnored;
	}

	public interface OnOperationCompleteListener {
		public void OnOperationComplete();
	}


}
