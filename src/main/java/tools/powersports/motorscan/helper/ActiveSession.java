/*
 * Keeps app-wide dongle and motorcycle connection state in static fields, updated by UartDriver
 * and MotoControl callbacks that the constructor registers. initialize creates the single instance
 * once, and getInstance returns null until then. A dongle connection stores its address, reorders
 * the saved-device queue through Dongle, and starts moto initialization. The VIN that the moto
 * then reports enables auto-connect and triggers the account and dongle checks against the server.
 * A disconnect clears the address, VIN and demo mode, and may rescan the saved dongles.
 */
package tools.powersports.motorscan.helper;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tools.powersports.motorscan.Motorscan;
import tools.powersports.motorscan.R;
import tools.powersports.motorscan.activity.account.RegistrationActivity;
import tools.powersports.motorscan.adapter.MotoControl;
import tools.powersports.motorscan.carlocation.CarLocationRequest;
import tools.powersports.motorscan.carlocation.DongleValidation;
import tools.powersports.motorscan.carlocation.UserProfile;
import tools.powersports.motorscan.obdhd.uart.UartDriver;

public class ActiveSession implements UserProfile.OnActivationListener, DongleValidation.OnDongleValidationListener {

    public static final String TAG = ActiveSession.class.getSimpleName();

    /**
     * Time in ms after an open first-start scan (no dongle saved) before the timeout listener is
     * called, whatever the scan found.
     */
    private static final int TIMEOUT_SCANNING_FIRST_START = 10000;  // ms
    /**
     * Time in ms that only the first saved dongle is scanned for before the scan widens to every
     * saved address.
     */
    private static final int TIMEOUT_SCANNING_LATEST_DONGLE = 5000;     // ms

    public static final String DONGLE_TYPE_J1850 = "J1850";
    public static final String DONGLE_TYPE_CAN   = "CAN";

    /**
     * Set once by initialize. The static fields below are shared by all code, independent of any
     * instance.
     */
    private static ActiveSession mActiveSession = null;
    private static String firmareVersion = "";
    private static String addressDongle;
    /**
     * Set when a moto reports its VIN, and cleared on dongle disconnect or by ResetMotoVIN.
     */
    private static String motoVIN;

    private static TinyDB tinyDB;

    private OnConnectedDongleListener mOnConnectedDongleListener = null;
    private OnErrorConnectDongleListener mOnErrorConnectDongleListener = null;
    private OnDisconnectedDongleListener mOnDisconnectedDongleListener = null;

    private OnConnectedMotoListener mOnConnectedMotoListener = null;
    private OnTimeoutScanningFirstStartListener mOnTimeoutScanningFirstStartListener = null;

    private static boolean isDemoMode;
    /**
     * Turned on by a moto connection and off by a new dongle connection or DisableAutoConnect. It
     * decides whether a disconnect with no listener rescans.
     */
    private static boolean isAutoConnect = false;

    /**
     * Stays empty until setDongleType runs. getModuleName treats anything other than CAN,
     * including empty, as the J1850 case.
     */
    private static String dongleType = "";


    public interface OnConnectedDongleListener {
        void OnConnectedDongle();
        void OnDongleType();
    }

    public interface OnTimeoutScanningFirstStartListener {
        void OnTimeout();
    }

    public interface OnDisconnectedDongleListener {
        void OnDisconnectedDongle();
    }

    public interface OnErrorConnectDongleListener {
        void OnErrorConnect();
    }

    public interface OnConnectedMotoListener {
        void OnConnectedMoto();
    }

    public void setOnConnectedDongleListener(OnConnectedDongleListener listener){
        mOnConnectedDongleListener = listener;
    }

    public void setOnErrorConnectDongleListener(OnErrorConnectDongleListener listener){
        mOnErrorConnectDongleListener = listener;;
    }

    public void setOnDisconnectedDongleListener(OnDisconnectedDongleListener listener){
        if (listener == null){
            Log.d(TAG, "setOnDisconnectedDongleListener() set listener = null");
        }
        mOnDisconnectedDongleListener = listener;
    }

    public void setOnConnectedMotoListener(OnConnectedMotoListener listener){
        mOnConnectedMotoListener = listener;
    }

    public void setOnTimeoutScanningFirstStartListener(OnTimeoutScanningFirstStartListener listener){
        mOnTimeoutScanningFirstStartListener = listener;;
    }

    public static String GetFirmwareVersion(){
        return firmareVersion;
    }
    public static String GetAddessDongle(){
        return addressDongle;
    }
    public static String GetMotoVIN(){
        return motoVIN;
    }

    public static boolean IsDemoMode() {
        return isDemoMode;
    }

    public static boolean IsAutoConnect(){return isAutoConnect; }

    public static void DisableAutoConnect(){ isAutoConnect = false; }

    public static void ResetMotoVIN() {
        motoVIN = null;
    }

    /**
     * Stores the type in the shared static field and marks the module name as set on MotoControl,
     * so getModuleName is meaningful from here on. Only then is the dongle listener told that the
     * type is known.
     */
    public void setDongleType(String dongleType) {
        mActiveSession.dongleType = dongleType;
        MotoControl.mIsModuleNameSet = true;
        Log.d(TAG, "Dongle Type is known now");
        if (mOnConnectedDongleListener != null){
            mOnConnectedDongleListener.OnDongleType();
        }
    }

    public String getDongleType() { return dongleType; }

    public static String getModuleName() {
        // "CAN" gives "JHARCAN", while "J1850" or an unset type gives "ADELPHI". These are keys
        // that ECUs.getECUList maps to the CAN injection ECU and the J1850 ignition ECU.
        return dongleType.equals(DONGLE_TYPE_CAN) ? "JHARCAN" : "ADELPHI";
    }

    public static void SetFirmwareVersion(String newVersion){
        firmareVersion = newVersion;
    }

    public static void SetDemoMode(boolean state){
        isDemoMode = state;
    }

    /**
     * The instance is created only on the first call, but every call resets demo mode to false.
     */
    public static void initialize(Context context){
        if (mActiveSession == null) {
            mActiveSession = new ActiveSession(context);
        }
        SetDemoMode(false);
    }

    public static ActiveSession getInstance(){
        return mActiveSession;
    }

    /**
     * Registers the driver callbacks, then clears the address and VIN, so IsDongleConnected and
     * IsActiveSession read false until a callback fires. It also becomes the listener for
     * activation and dongle-validation results, and loads the TinyDB that accountVerification
     * reads.
     */
    public ActiveSession (Context context){
        SetListeners(context);
        addressDongle = null;
        motoVIN = null;

        UserProfile.setOnActivationListener(this);
        DongleValidation.setOnDongleValidationListener(this);
        tinyDB = TinyDB.getInstance(context);
    }

    public static boolean IsActiveSession(){
        // A session counts as active only when both a dongle address and a moto VIN are known.
        return ((addressDongle != null) && (motoVIN != null));
    }

    public static boolean IsDongleConnected(){
        return (addressDongle != null);
    }

    /**
     * Each group of callbacks is registered only if its driver singleton already exists when the
     * session is constructed. Otherwise nothing here ever updates the connection state.
     */
    private void SetListeners(final Context mContext){
        if (UartDriver.getInstanceDeviceConnector() != null) {
            UartDriver.getInstance().setOnConnectedListener(new UartDriver.OnConnectedListener() {
                @Override
                public void onConnected() {
                    Log.d(TAG, "onConnected() Dongle");

                    // The address is stored before the listener is notified, so IsDongleConnected
                    // is already true inside OnConnectedDongle.
                    addressDongle = UartDriver.getInstance().getDeviceAddress();

                    // A fresh dongle connection disables auto-connect until a moto connects
                    // through it.
                    isAutoConnect = false;

                    //Add auto connection device
                    Dongle dongle = new Dongle();
                    // Records this address as the most recent connection in the saved device order
                    // that later scans read.
                    dongle.setConnectionQueue(mContext, addressDongle);

                    if (mOnConnectedDongleListener != null){
                        mOnConnectedDongleListener.OnConnectedDongle();
                    }
                    // The VIN from this initialization arrives later through the OnConnectedMoto
                    // callback registered below.
                    MotoControl.getInstance().startMotoInitialize();
                }
            });

            UartDriver.getInstance().setOnErrorConnectListener(new UartDriver.OnErrorConnectListener() {
                @Override
                public void onErrorConnect() {
                    Log.d(TAG, "onErrorConnect() Dongle");
                    if (mOnErrorConnectDongleListener != null){
                        mOnErrorConnectDongleListener.OnErrorConnect();
                    }
                }
            });

            UartDriver.getInstance().setOnDisconnectedListener(new UartDriver.OnDisconnectedListener() {
                @Override
                public void onDisconnected() {
                    Log.d(TAG, "onDisconnected() Dongle");
                    // State is cleared before any listener runs, so listeners already see no
                    // dongle, no VIN and demo mode off.
                    addressDongle = null;
                    motoVIN = null;
                    isDemoMode = false;
                    MotoControl.mIsModuleNameSet = false;
                    if (mOnDisconnectedDongleListener != null) {
                        mOnDisconnectedDongleListener.OnDisconnectedDongle();
                    }else{
                        Log.d(TAG, "onDisconnected() Dongle mOnDisconnectedDongleListener == null");
                        // Rescans only when no disconnect listener is set and a moto had connected
                        // since the last dongle connection. The false argument limits the scan to
                        // saved dongles.
                        if (isAutoConnect) {
                            StartScan(false);
                        }
                    }
                }
            });
        }

        if (  MotoControl.getInstance() != null) {
            MotoControl.getInstance().setOnConnectedMotoListener(new MotoControl.OnConnectedMotoListener() {
                @Override
                public void OnConnectedMoto(String vin) {

                    Log.d(TAG, "Connected Moto");

                    motoVIN = vin;

                    // Arms automatic rescanning for the next disconnect that has no listener.
                    isAutoConnect = true;

                    // The account and dongle checks start asynchronously before the moto listener
                    // is notified, so their results may arrive after it.
                    accountVerification(mContext, true);

                    if (mOnConnectedMotoListener != null) {
                        mOnConnectedMotoListener.OnConnectedMoto();
                    }
                }
            });
        }
    }


    /**
     * Scans the saved addresses when at least one exists. With anyDongles true it scans even when
     * the saved list is empty or null, passing that list through unchanged. Otherwise it does
     * nothing.
     */
    public void StartScan(boolean anyDongles){
        // Get all Motor Scan devices
        PreferencesManager prefs = PreferencesManager.getInstance();
        List<String> connectingAddressList = prefs.GetAddressDeviceList();

        if ( anyDongles || ( (connectingAddressList != null) && (connectingAddressList.size() > 0) ) ) {
            Log.d(TAG, "Start Scan");
            UartDriver.getInstanceDeviceConnector().StartScan(connectingAddressList);
        }
    }

    public void StartScanControl(){
        PreferencesManager prefs = PreferencesManager.getInstance();
        List<String> connectingAddressList = prefs.GetAddressDeviceList();

        scanControl(connectingAddressList);
    }

    /**
     * With no saved dongle, it runs an open scan and fires the first-start timeout later. With
     * exactly one, it scans for that one. With more, it tries only the first saved address, then
     * widens the scan if no dongle connects in time.
     */
    private void scanControl(List<String> connectingAddressList){
        if ( (connectingAddressList == null) || (connectingAddressList.size() <= 0) ) {
            UartDriver.getInstanceDeviceConnector().StartScan(null);

            // new Handler() binds to the calling thread's Looper, so this path must run on a
            // looper thread such as the main thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Log.d(TAG, "Finish first start delay");
                    if (mOnTimeoutScanningFirstStartListener != null) {
                        mOnTimeoutScanningFirstStartListener.OnTimeout();;
                    }
                }
            }, TIMEOUT_SCANNING_FIRST_START);
            return;
        }

        if (connectingAddressList.size() > 1){//check if more than 1 dongle had been paired
            final List<String> addressList = new ArrayList<>();
            addressList.add(connectingAddressList.get(0));//get first paired dongle
            UartDriver.getInstanceDeviceConnector().StartScan(addressList);

            // Polls every 100 ms whether a dongle has connected within the 5000 ms window.
            new CountDownTimer(TIMEOUT_SCANNING_LATEST_DONGLE, 100) {


                public void onTick(long millisUntilFinished) {
                    Log.i(TAG, "onTick  Timer");
                    if (ActiveSession.IsDongleConnected()){
                        // Cancelling stops the timer before onFinish, so the scan is never widened
                        // once the first dongle connects.
                        this.cancel();
                    }
                }

                public void onFinish() {
                    Log.i(TAG, "onFinish Timer ");
                    PreferencesManager prefs = PreferencesManager.getInstance();
                    // Re-reads the saved list when the timer finishes instead of reusing the list
                    // captured when it started.
                    List<String> connectingAddressList = prefs.GetAddressDeviceList();
                    UartDriver.getInstanceDeviceConnector().UpdateScanConnectingDeviceList(connectingAddressList);
                }

            }.start();

        }else {
            UartDriver.getInstanceDeviceConnector().StartScan(connectingAddressList);
        }
    }

    public void StopScan(){
        UartDriver.getInstanceDeviceConnector().StopScan();
    }


    /**
     * When a session ID is stored, it starts dongle validation and queries account activation for
     * the stored email. Otherwise, if an activity is showing, it brings up registration, flagged
     * to disconnect the dongle if the user cancels.
     */
    public static void accountVerification(Context context, boolean isAsync) {
        if (!tinyDB.getString("Motorscan.sessionID").equals("")) {
            dongleValidationStatus(tinyDB.getString("Motorscan.dongleID"));

            // Re-registering routes the result of the following query to this instance's
            // onActivationSuccess.
            UserProfile.setOnActivationListener(mActiveSession);
            UserProfile.getAccountActivationStatus(context, tinyDB.getString("Motorscan.email"), isAsync);
        } else {
            if (Motorscan.getActivity() != null) {
                Intent intent = new Intent(Motorscan.getActivity(), RegistrationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("disconnectDongleOnCancel", true);
                Motorscan.getActivity().startActivity(intent);
            }
        }
    }

    @Override
    public void onActivationSuccess(int statusCode, String responseString) {

        String userRegistrationStatus = CarLocationRequest.trimResult(responseString);

        // Only a "NotActivated" result raises the alert. Every other status is ignored, as are
        // failures.
        if (userRegistrationStatus.equals("NotActivated")) {
            if (Motorscan.getActivity() != null) {
                String message = Motorscan.getActivity().getString(R.string.active_session_not_activated);
                MotoControl.validationFailAlertDialog(Motorscan.getActivity(), message, "account");
            }
        }
    }



    @Override
    public void onActivationFailure(int statusCode, String responseString) {

    }



    /**
     * The ID is sent for server validation only while it lacks the "valid" marker that
     * onDongleValidationSuccess appends. The contains check matches the marker anywhere in the
     * string.
     */
    private static void dongleValidationStatus(String dongleID) {
        String validCode = "valid";

        if (!dongleID.contains(validCode)) {
            DongleValidation.validateDongle(dongleID, "");
        }
    }

    @Override
    public void onDongleValidationSuccess(int statusCode, String responseString, String dongleID) {

        String userRegistrationStatus = CarLocationRequest.trimResult(responseString);

        if (Motorscan.getActivity() != null) {
            if (userRegistrationStatus.equals("Valid")) {
                // Appending "valid" makes later dongleValidationStatus calls skip the request. It
                // is stored only while an activity exists.
                tinyDB.putString("Motorscan.dongleID", dongleID + "valid");
            }
        }
    }

    @Override
    public void onDongleValidationFailure(int statusCode, String responseString) {

    }


    /**
     * Shows the toast only while an activity is available, using the application context.
     */
    private void showMessage(String msg) {
        if (Motorscan.getActivity() != null) {
            Toast.makeText(Motorscan.getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
