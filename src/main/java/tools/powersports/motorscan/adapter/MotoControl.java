/*
 * Drives the connection handshake with an OBD adapter and tracks which vehicle and control systems
 * it finds. A single instance, created by initialize, registers four callbacks on the UART driver.
 * Host status replies set the dongle type, demo flag, device ID and firmware version, and the
 * demo-mode reply starts either a VIN read or a start-communication request. The VIN reply either
 * reports a stored vehicle or starts system detection. Per-system statuses then fill
 * mConnectedMoto or mRescannedMoto until the all-systems status saves the result and notifies
 * listeners. The class also shows a no-answer dialog, a validation alert and activation-email
 * toasts.
 */
package tools.powersports.motorscan.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

import tools.powersports.motorscan.Motorscan;
import tools.powersports.motorscan.R;
import tools.powersports.motorscan.carlocation.CarLocationRequest;
import tools.powersports.motorscan.carlocation.UserProfile;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.helper.PreferencesManager;
import tools.powersports.motorscan.helper.TinyDB;
import tools.powersports.motorscan.obdhd.OBDHDDriver;
import tools.powersports.motorscan.obdhd.uart.UartDriver;

public class MotoControl implements UserProfile.OnActivationResentListener {
    public final static String TAG = MotoControl.class.getName();
	public static boolean mIsModuleNameSet = false;
    /**
     * Vehicle being detected for the first time: set by the VIN reply and held until detection
     * ends, and while it is non-null RescanSystems does nothing.
     */
    private MotoItem mConnectedMoto = null;
    /**
     * Already-known vehicle whose systems are being detected again; status callbacks fill it only
     * when mConnectedMoto is null.
     */
    private MotoItem mRescannedMoto = null;

    private OnConnectedMotoListener mOnConnectedMotoListener;
    private OnParameterReceivedListener mOnParameterReceivedListener;
    private OnSystemDetectErrorListener mOnSystemDetectErrorListener;
    private OnErrorListener mOnErrorListener;
    
    private static MotoControl mMotoControl;
    /**
     * Static, but assigned only in the constructor, so validationFailAlertDialog and
     * resendActivationLink need initialize to have run first.
     */
    private static TinyDB tinyDB;
	/**
	 * Shared across calls so that at most one no-answer dialog exists at a time; it is reset to
	 * null whenever the dialog is dismissed.
	 */
	public static Dialog mNoAnswerDialog;
    
    /**
     * Registering the UART callbacks here means a second instance would replace the first one's
     * handlers on the driver singleton; initialize prevents that by creating only one.
     */
    public MotoControl(Context context) {
        super();
		tinyDB = TinyDB.getInstance(context);
        setListeners(context);
        UserProfile.setOnActivationResentListener(this);
    }
    
    public interface OnConnectedMotoListener {
        void OnConnectedMoto(String vin);
    }

    public void setOnConnectedMotoListener(OnConnectedMotoListener listener) {
        mOnConnectedMotoListener = listener;
    }

    public interface OnParameterReceivedListener {
        void OnParameterReceived(int moduleId, int commandId, byte[] result);
    }

    public void setOnParameterReceivedListener(OnParameterReceivedListener listener) {
        mOnParameterReceivedListener = listener;
    }

    public interface OnErrorListener { 
		void OnError(int moduleId, int commandId, int errorCode); }

    public void setOnErrorListener(OnErrorListener listener) { 
		mOnErrorListener = listener; }
    
    public interface OnSystemDetectErrorListener {
        void OnSuccess();
        
        void OnError();
    }

    public void setOnSystemDetectErrorListener(OnSystemDetectErrorListener listener) {
        mOnSystemDetectErrorListener = listener;
    }
    
    /**
     * Creates the instance only on the first call; later calls ignore their context. getInstance
     * returns null until this has run.
     */
    public static void initialize(Context context) {
        if (mMotoControl == null) {
            mMotoControl = new MotoControl(context);
        }       
    }
    
    public static MotoControl getInstance() {
        return mMotoControl;
    }    
    
    /**
     * The context argument is not read; the handlers below rely on ActiveSession,
     * PreferencesManager and the static tinyDB.
     */
    public void setListeners(Context mContext) {
        UartDriver.getInstance().setOnStatusReceivedListener(new UartDriver.OnStatusReceivedListener() {
            @Override
            public void onStatusReceived(int paramId, byte[] result) {
                // Status payloads are treated as text, and paramId is matched against host
                // parameter ids looked up by name.
                String paramData = new String(result);
                if (paramId == OBDHDDriver.getParameterId("OBDHD_HOST_PARAM_HWVER")) {
                    Log.d(TAG, "HWVER: " + paramData);
                    // The second character of the hardware version picks the bus: 'J' gives J1850,
                    // 'C' gives CAN, and any other character leaves the previous dongle type
                    // unchanged.
                    switch(paramData.charAt(1)){
                        case 'J':
                            ActiveSession.getInstance().setDongleType("J1850");
                            break;
                        case 'C':
                            ActiveSession.getInstance().setDongleType("CAN");
                            break;
                        default:
                            break;
                    }
                    Log.d(TAG, "Dongle type: " + ActiveSession.getInstance().getDongleType());
                } else if (paramId == OBDHDDriver.getParameterId("OBDHD_HOST_MODE_DEMO")) {
                    Log.d(TAG, "Demo mode: " + paramData);
                	// Any payload other than exactly "1" turns demo mode off, both in the session
                	// and in stored preferences.
                	if (paramData.equals("1")) {
						ActiveSession.SetDemoMode(true);
						PreferencesManager.getInstance().SetDemoMode(true);
                	} else {
						ActiveSession.SetDemoMode(false);
						PreferencesManager.getInstance().SetDemoMode(false);
                	}
                	// This reply moves the handshake forward. A J1850 adapter reads the VIN
                	// directly, while a CAN adapter first sends START_COMM and reads the VIN only
                	// after the error callback reports that command succeeded. With any other
                	// dongle type nothing further is sent.
                	if (ActiveSession.getInstance().getDongleType().equals("J1850")) {
                    	startVINReading();
                	} else if(ActiveSession.getInstance().getDongleType().equals("CAN")) {
                    	startECMCommunication();
                	}
                } else if (paramId == OBDHDDriver.getParameterId("OBDHD_HOST_PARAM_DEVICE_ID")) {
                	// Expects at least three space-separated tokens and joins the first three in
                	// reverse order, so "AA BB CC" is stored as "CCBBAA".
                	String[] tokens = paramData.split(" ");
                	String dongleID = tokens[2] + tokens[1] + tokens[0];
                	tinyDB.putString("Motorscan.dongleID", dongleID);
                } else if (paramId == OBDHDDriver.getParameterId("OBDHD_HOST_PARAM_FWVER")) {
                    Log.d(TAG, "FWVER: " + paramData);
                    ActiveSession.SetFirmwareVersion(paramData);
                }
            }
        });

        UartDriver.getInstance().setOnParameterReceivedListener(new UartDriver.OnParameterReceivedListener(){
            @Override
            public void onParameterReceived(int moduleId, int commandId, byte[] result){
                // During an active session every parameter goes straight to the external listener.
                // Outside one, only the VIN reply from the session module is acted on and all
                // others are dropped.
                if (ActiveSession.IsActiveSession()) {
                    if (mOnParameterReceivedListener != null) {
                        mOnParameterReceivedListener.OnParameterReceived(moduleId, commandId, result);
                    }
                } else {
                    if (OBDHDDriver.getCommandId("INJ_ECU_023") == commandId &&
                        OBDHDDriver.getModuleId(ActiveSession.getModuleName()) == moduleId) 
                    {
                        String vin = new String(result);
                        Log.d(TAG, "VIN: " + vin);

                        // Creating mConnectedMoto here is what makes the later system-status
                        // callbacks collect systems for a new vehicle.
                        mConnectedMoto = new MotoItem(vin);

                        PreferencesManager prefs = PreferencesManager.getInstance();
                        // Only a J1850 adapter may skip detection for a known VIN; with CAN the
                        // systems are re-detected even for a stored vehicle.
                        if (prefs.IsStoredMoto(vin) && ActiveSession.getInstance().getDongleType().equals("J1850")) {
                            if (mOnConnectedMotoListener != null) {
                                Log.d(TAG, "VIN is stored");
                                mOnConnectedMotoListener.OnConnectedMoto(vin);
                            }
                            // Clearing it keeps later system-status callbacks from adding to this
                            // vehicle and lets RescanSystems run.
                            mConnectedMoto = null;
                        }
                        else {
                        	startSystemsReading();	
                        }
                    }
                }
            }
        });
        
        UartDriver.getInstance().setOnErrorListener(new UartDriver.OnErrorListener(){
            @Override
            public void onError(int moduleId, int commandId, int errorCode){
                // Any error callback for the VIN command, whatever its code, is reported as a
                // detection error.
                if (OBDHDDriver.getCommandId("INJ_ECU_023") == commandId &&
                        OBDHDDriver.getModuleId(ActiveSession.getModuleName()) == moduleId)
                {
                    if (mOnSystemDetectErrorListener != null) {
                        mOnSystemDetectErrorListener.OnError();
                    }        
                }
                // The adapter answers START_COMM through this error callback. A return code of OK
                // continues the CAN handshake with the VIN read; any other code reports a
                // detection error.
                if (moduleId == OBDHDDriver.getModuleId("JHARCAN") &&
                commandId == OBDHDDriver.getCommandId("START_COMM")) {
                	Log.d(TAG, "Start Communication answer received");
                    if (errorCode == OBDHDDriver.OBDHD_RETURN_CODE_OK) {
                        startVINReading();
                    }
                    else {
                        if (mOnSystemDetectErrorListener != null) {
                            mOnSystemDetectErrorListener.OnError();
                        }
                    }
                }

				// Errors reach the external listener only during an active session, after the
				// handshake checks above have run.
				if (ActiveSession.IsActiveSession() && (mOnErrorListener != null)) { mOnErrorListener.OnError(moduleId, commandId, errorCode); }
            }
        });

        UartDriver.getInstance().setOnOBDSystemStatusListener(new UartDriver.OnOBDSystemStatusListener(){
            @Override
            public void onOBDSystemStatus(int systemId, int moduleId, int status){
                boolean needStoredSystem = false;
                // Single-system statuses only accumulate, and only when status is 1. The
                // HD_SYSTEM_ALL value marks the end of detection and triggers the save below. A
                // new detection takes priority over a rescan when both items are set.
                if (systemId != MotoItem.HD_SYSTEM.HD_SYSTEM_ALL) {
                    if (status == 1) {
                        if (mConnectedMoto != null) {
                            if (!mConnectedMoto.AddSystem(systemId, moduleId)) {
                                Log.e(TAG, "onOBDSystemStatus ERROR Add System: systemId=" + systemId + " moduleId=" + moduleId + " status=" + status);
                            }
                        }
                        else if (mRescannedMoto != null) {
                            if (!mRescannedMoto.AddSystem(systemId, moduleId)) {
                                Log.e(TAG, "onOBDSystemStatus Rescan ERROR Add System: systemId=" + systemId + " moduleId=" + moduleId + " status=" + status);
                            }
                        }
                    }
                } else { // "All systems"
                    // A new vehicle with at least one system is saved and announced by VIN, then
                    // cleared so the next VIN reply starts fresh.
                    if (mConnectedMoto != null && mConnectedMoto.getCountSystems() > 0) {
                        PreferencesManager prefs = PreferencesManager.getInstance();
                        prefs.UpdateMoto(mConnectedMoto);

                        if (mOnConnectedMotoListener != null) {
                            Log.d(TAG, "Moto added");
                            mOnConnectedMotoListener.OnConnectedMoto(mConnectedMoto.getVIN());
                        }
                        mConnectedMoto = null;
                    } else if (mConnectedMoto != null) {
                        if (mConnectedMoto.getCountSystems() > 0) {
                            PreferencesManager prefs = PreferencesManager.getInstance();
                            prefs.UpdateMoto(mConnectedMoto);

                            if (mOnConnectedMotoListener != null) {
                                mOnConnectedMotoListener.OnConnectedMoto(mConnectedMoto.getVIN());
                            }
                            mConnectedMoto = null;
                        } else {
                            // Detection finished without finding any system. The flag causes an
                            // error to be reported below; clearing mConnectedMoto lets RescanSystems
                            // run again.
                            needStoredSystem = true;
                            mConnectedMoto = null;
                        }
                    } else if (mRescannedMoto != null) {
                        if (mRescannedMoto.getCountSystems() > 0) {
                            PreferencesManager prefs = PreferencesManager.getInstance();
                            prefs.UpdateMoto(mRescannedMoto);

                            mRescannedMoto = null;
                            if (mOnSystemDetectErrorListener != null) {
                                mOnSystemDetectErrorListener.OnSuccess();
                            }
                        } else {
                            needStoredSystem = true;
                            mRescannedMoto = null;
                            if (mOnSystemDetectErrorListener != null) {
                                mOnSystemDetectErrorListener.OnError();
                            }
                        }
                    } 
                }if (needStoredSystem) {
                        Log.e(TAG, "onOBDSystemStatus Rescan ERROR Store system: systemId=" + systemId + " moduleId=" + moduleId + " status=" + status);

                        if (mOnSystemDetectErrorListener != null) {
                            mOnSystemDetectErrorListener.OnError();
                        }
                            
                }
            }
        });
        
    }
    
    /**
     * Detaches all four UART callbacks. The instance stays in mMotoControl, so it does not react
     * to the adapter again until setListeners is called.
     */
    private void clearListeners() {
        
        UartDriver.getInstance().setOnOBDSystemStatusListener(null);
        UartDriver.getInstance().setOnParameterReceivedListener(null);
        UartDriver.getInstance().setOnErrorListener(null);
        UartDriver.getInstance().setOnStatusReceivedListener(null);
    }
    
    /**
     * Starts the handshake by writing the demo flag from stored preferences to the adapter. The
     * demo-mode status handler above is where the VIN or START_COMM step begins.
     */
    public void startMotoInitialize() {
        Log.d(TAG, "StartMotoInitialize");
        PreferencesManager prefs = PreferencesManager.getInstance();
        if (prefs.IsDemoMode()) {
            getInstance().startDemoMode();
            ActiveSession.SetDemoMode(true);
        } else {
            StopDemoMode();
            ActiveSession.SetDemoMode(false);
        }
    }
    
    public void StopMotoControl() {
        clearListeners();
    }
    
    /**
     * Sends the driver command on a new thread so the caller is not blocked; the reply arrives
     * through the parameter or error callback.
     */
    private void startVINReading() {
        Log.d(TAG, "StartVINReading");
        Thread thread = new Thread() {
            public void run() {
                OBDHDDriver.command(
					OBDHDDriver.getModuleId(ActiveSession.getModuleName()), 
					OBDHDDriver.getCommandId("INJ_ECU_023"));

            }};
        thread.start();
    }
    
    /**
     * Uses the same threading as startVINReading; the START_COMM check in the error callback
     * handles the answer.
     */
    private void startECMCommunication() {
        Log.d(TAG, "StartECMCommunication");
        Thread thread = new Thread() {
            public void run() {
				OBDHDDriver.command(
					OBDHDDriver.getModuleId(ActiveSession.getModuleName()),
					OBDHDDriver.getCommandId("START_COMM"));

            }};
        thread.start();
    }
    
    private void startDemoMode() {
        Log.d(TAG, "StartDemoMode()");
        Thread thread = new Thread() {
            public void run() {
                OBDHDDriver.setHostParameter(OBDHDDriver.getParameterId("OBDHD_HOST_MODE_DEMO"), 1);
            }};
        thread.start();
    }
    
    public void StopDemoMode() {
        Log.d(TAG, "StopDemoMode");
        Thread thread = new Thread() {
			public void run() {
                OBDHDDriver.setHostParameter(OBDHDDriver.getParameterId("OBDHD_HOST_MODE_DEMO"), 0);
            }};
        thread.start();
    }
    
    /**
     * Unlike the other senders, this runs on the calling thread, which is the UART callback thread
     * when it is reached from the VIN reply.
     */
    private void startSystemsReading() {
                OBDHDDriver.systemDetect(OBDHDDriver.getSystemId("All"));
    }

    /**
     * Ignored while a new vehicle is being detected. It clears the passed item's system list in
     * place, so that list stays empty until statuses arrive.
     */
    public void RescanSystems(MotoItem moto) {
        if (mConnectedMoto == null) {
            mRescannedMoto = moto;
            mRescannedMoto.clearSystems();
            startSystemsReading();            
        }
    }
    
	/**
	 * Builds and shows the dialog on the UI thread, and only if none exists yet, so repeated calls
	 * while it is open do nothing. Without a current activity nothing happens.
	 */
	public void openNoAnswerDialog(final Object object) {
		final Activity activity = Motorscan.getActivity();
        if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mNoAnswerDialog == null) {
						mNoAnswerDialog = new Dialog(activity, R.style.CustomDialogNoTitle);
						mNoAnswerDialog.setContentView(R.layout.dialog_searching_error);
						mNoAnswerDialog.setCancelable(false);

						final TextView tvDialogTitle = (TextView) mNoAnswerDialog.findViewById(R.id.dialog_title);
						tvDialogTitle.setText(activity.getString(R.string.dlg_no_connection_to_the_vehicle_title));

						final TextView tvDialogText = (TextView) mNoAnswerDialog.findViewById(R.id.dialog_text);
						tvDialogText.setText(activity.getString(R.string.dlg_no_connection_to_the_vehicle_text));

						final Button dlgRepeatButton = (Button) mNoAnswerDialog.findViewById(R.id.btn_connect);
						dlgRepeatButton.setText(activity.getString(R.string.ok));
						dlgRepeatButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								mNoAnswerDialog.dismiss();
								mNoAnswerDialog = null;
							}
						});

						final Button dlgIgnoreButton = (Button) mNoAnswerDialog.findViewById(R.id.btn_cancel);
						dlgIgnoreButton.setText(activity.getString(R.string.cancel));
						dlgIgnoreButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								//To check if an object has a specific method.
								try { 
									// Looks up setNoAnswerDialogIgnored with a boolean parameter
									// on the passed object's own class, then invokes it with a
									// null receiver and the value true.
									Method m = object.getClass().getDeclaredMethod("setNoAnswerDialogIgnored", boolean.class);
									if (m != null) { 
										if (!m.isAccessible()) { m.setAccessible(true); } 
										m.invoke(null, true);
									}
									mNoAnswerDialog.dismiss();
									mNoAnswerDialog = null;
							    }
								//To catch if the method setNoAnswerDialogIgnored does not exist.
								catch (Exception e) {
									e.printStackTrace();
									// The dialog closes even when the flag could not be set.
									mNoAnswerDialog.dismiss();
									mNoAnswerDialog = null;
								}
							}
						});

						// Widens the dialog to the full screen width; it is shown only when it has
						// a window.
						final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
						if(mNoAnswerDialog.getWindow() != null) {
							lp.copyFrom(mNoAnswerDialog.getWindow().getAttributes());
							lp.width = WindowManager.LayoutParams.MATCH_PARENT;
							mNoAnswerDialog.getWindow().setAttributes(lp);
							if(!mNoAnswerDialog.isShowing()) { mNoAnswerDialog.show(); }
						} 
					}
				}
			});
		}
	}
    
    /**
     * Tapping OK resends the activation email only when mode is "account" and a session ID is
     * stored; the dialog is cancelled either way.
     */
    public static void validationFailAlertDialog(final Context context, String msg, String mode) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setMessage(msg)
    	.setCancelable(true)
    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, final int id) {
			if ( (mode.equals("account")) && !tinyDB.getString("Motorscan.sessionID").equals("") ) {
			    resendActivationLink(context);
			}
    		dialog.cancel();
    	}
    	});
		AlertDialog alert = builder.create();
		if (alert != null && alert.getWindow() != null) {
			alert.getWindow().setType(WindowManager.LayoutParams.FIRST_SUB_WINDOW);
	    	alert.show();
		}
    }
    
    /**
     * True when the stored device ID is non-empty.
     */
    public static boolean isDongleValid(Context context) {
    	return !TinyDB.getInstance(context).getString("Motorscan.dongleID").equals("") ? true : false;
    }
    
    private static void resendActivationLink(Context context) {
	    UserProfile.resendAccountActivationEmail(context, tinyDB.getString("Motorscan.email"));
    }

    
    @Override
    public void onActivationResentSuccess(int statusCode, String response) {
		// A success callback still checks the response body with CarLocationRequest.isOK before
		// confirming that the email was sent.
		if(CarLocationRequest.isOK(response)) {
			showMessage("Activation email sent");
		} else {
			showMessage("Activation email was not sent");
    	}
    }
    
    @Override
    public void onActivationResentFailure(int statusCode, String response) {
    	showMessage("Server error");
    }
    
    /**
     * Toasts are skipped silently when no activity is available.
     */
    private void showMessage(String msg) {
    	if (Motorscan.getActivity() != null) {
    		Toast.makeText(Motorscan.getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    	}
    }
}
