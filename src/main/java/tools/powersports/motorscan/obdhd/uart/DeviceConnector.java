/*
 * Runs Bluetooth LE scans filtered on one service UUID and decides, for each batched result,
 * whether to pass the device to a UI listener or to open the UART link itself. Flags shared across
 * calls steer that choice. mScanning gates result handling, and mAppInBackground selects
 * background mode, where only the address saved by AppGoToBackground is reconnected. In the
 * foreground with no listener, any address in the connecting list is connected. Adapter state
 * changes fed to UpdateStatusBT restart or stop scanning and notify the state listener.
 */
package tools.powersports.motorscan.obdhd.uart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class DeviceConnector {
    private static final String TAG = "DeviceConnector";
    /**
     * Adapter on/off flag, set in the constructor and afterwards only by UpdateStatusBT.
     */
    private boolean mIsEnabledBT;
    private boolean mAppInBackground;
    /**
     * Address of the dongle linked when the app went to the background; null means there is no
     * background reconnection target.
     */
    private String mAddressHoldConnection;
    /**
     * Addresses to auto-connect in the foreground when no scan listener is set; the lookup and
     * update methods read and replace it under synchronized(this).
     */
    private List<String> mConnectingAddressList;
    /**
     * True from StartScan until a stop; results arriving while it is false are ignored.
     */
    private boolean mScanning;
    private BluetoothLeScannerCompat mLEScanner;
    private ScanCallback mScanCallback;
    private final BluetoothAdapter mBluetoothAdapter;
    private OnScanResultListener mOnScanResultListener;
    private OnChangeStateBTListener mOnChangeStateBTListener;

    /**
     * Service UUID the scan filter matches; devices not advertising it are never reported.
     */
    private final String tagUUID = "2f490001-b8ed-495c-882f-1b153728a885";

    public interface OnScanResultListener {
        void onScanResult(BluetoothDevice device,  int rssi);
    }

    public interface OnChangeStateBTListener{
        void onChangeStateBT(boolean enabled);
    }

    public DeviceConnector(BluetoothAdapter adapter){
        this.mIsEnabledBT = false;
        this.mAppInBackground = false;
        mBluetoothAdapter = adapter;
        mScanning = false;
        initCallbackBLE();
        // The initial flag comes from the default adapter, not from the adapter argument.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled())
            mIsEnabledBT = true;
        else
            mIsEnabledBT = false;
    }

    public boolean IsEnabledBT(){
        return mIsEnabledBT;
    }

    public void setOnScanResultListener(OnScanResultListener onScanResultListener){
        mOnScanResultListener = onScanResultListener;
    }

    public void setOnChangeStateBTListener(OnChangeStateBTListener onChangeStateBTListener){
        mOnChangeStateBTListener = onChangeStateBTListener;
    }

    private void processingScanResult(ScanResult result){
        int status;
        Log.i(TAG, "result " + result.toString());
        // Batches delivered after the scan was stopped are dropped here.
        if (true == mScanning) {
            String devAddress = result.getDevice().getAddress();
            if (true == mAppInBackground) {
                // In background mode only the remembered address counts; other devices are ignored
                // and scanning continues.
                if (mAddressHoldConnection != null) {
                    if (devAddress.equals(mAddressHoldConnection)) {
                        Log.d(TAG, "Found dongle in App background mode");
                        status = UartDriver.getInstance().getState();
                        // 1: UART link is down
                        if (status == UartDriver.UART_PROFILE_DISCONNECTED) {
                            UartDriver.getInstance().connect(devAddress);
                        }
                        // Scanning stops once the target is seen, even when the UART was not
                        // disconnected and no connect was issued.
                        mScanning = false;
                        Log.d(TAG, "STOP SCAN");
                        mLEScanner.stopScan(mScanCallback);
                    }
                }
            } else {
                // With a listener set, results are forwarded and scanning keeps running.
                if (mOnScanResultListener != null){
                    mOnScanResultListener.onScanResult(result.getDevice(), result.getRssi());
                } else {
                    // Without a listener, the first device found in the connecting list is
                    // connected and the scan stops.
                    if (true == IsConnectingDevice(devAddress)) {
                        status = UartDriver.getInstance().getState();
                        if (status == UartDriver.UART_PROFILE_DISCONNECTED) {
                            UartDriver.getInstance().connect(devAddress);
                        }
                        mScanning = false;
                        Log.d(TAG, "STOP SCAN");
                        mLEScanner.stopScan(mScanCallback);
                    }
                }
            }
        }
    }

    private void initCallbackBLE(){
        mScanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Scan Failed" + " Error Code: " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                processingScanResult(sr);
            }
        }
    };
    }

    public boolean StartScanInBackgroundApp(){
        // Restarts with the last list given to StartScan.
        return StartScan(mConnectingAddressList);
    }

    /**
     * Returns true only when a scan was already running; starting a new scan or Bluetooth being
     * off both return false. The list is stored first even when Bluetooth is off, so
     * UpdateStatusBT can reuse it on STATE_ON.
     */
    public boolean StartScan(List<String> connectingAddressList) {
        boolean ret = false;

        mConnectingAddressList = connectingAddressList;
        if (mConnectingAddressList == null) {
            Log.d(TAG, "StartScan mConnectingAddressList is null");
        }

        if (mIsEnabledBT) {
            if (!mScanning) {
                if (mScanCallback != null) {
                    mLEScanner = BluetoothLeScannerCompat.getScanner();
                    // Low-latency mode with a 1000 ms report delay: results arrive in batches
                    // about once per second, without hardware batching.
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setReportDelay(1000)
                            .setUseHardwareBatchingIfSupported(false)
                            .build();
                    List<ScanFilter> filters = new ArrayList<>();
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(tagUUID))).build());
                    mLEScanner.startScan(filters, settings, mScanCallback);
                } else {
                    Log.e(TAG, "StartScan mScanCallback is null");
                }
                mScanning = true;
            } else {
                ret = true;
            }
        }
        return ret;
    }

    public void StopScan() {
        mScanning = false;
        Log.d(TAG, "STOP SCAN");
        // The null checks let this run before any scan was started.
        if ((mScanCallback != null) && (mLEScanner != null)) {
            mLEScanner.stopScan(mScanCallback);
        }
        // With the listener cleared, later foreground results take the auto-connect path.
        mOnScanResultListener = null;
    }

    public void AppGoToBackground() {
        Log.d(TAG, "AppInBackground");
        mAppInBackground = true;
        // UART state is read only at this moment; the remembered address is not refreshed if the
        // link changes later.
        int status = UartDriver.getInstance().getState();
        // 0: UART link is up, remember the dongle to reconnect to it
        if (status == UartDriver.UART_PROFILE_CONNECTED){
            mAddressHoldConnection = UartDriver.getInstance().getDeviceAddress();
        } else {
            mAddressHoldConnection = null;
        }
    }

    public void AppGoToForeground() {
        Log.d(TAG, "AppToForeground");
        mAppInBackground = false;
        // With the target cleared, a later foreground scan relies on the listener or the
        // connecting list.
        mAddressHoldConnection = null;
    }
    public boolean IsAppInBackground() {
        return mAppInBackground;
    }

    /**
     * Exact, case-sensitive match by linear search; a null list never matches.
     */
    private boolean IsConnectingDevice( String devAddress ) {
        boolean ret = false;
        synchronized (this){
            if (mConnectingAddressList != null) {
                Iterator itr = mConnectingAddressList.iterator();
                while (itr.hasNext()) {
                    String connectingDev = (String) itr.next();
                    if (connectingDev.equals(devAddress)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public void UpdateScanConnectingDeviceList( List<String> connectingAddressList ) {
        synchronized (this){
            // Replaces the list only when one is already stored, so this cannot set the first
            // list; StartScan does that.
            if (mConnectingAddressList != null ) {
                mConnectingAddressList = connectingAddressList;
            }
        }
    }

    /**
     * Takes BluetoothAdapter.STATE_* values; the state listener is notified only while the app is
     * in the foreground.
     */
    public void UpdateStatusBT( int status) {
        switch (status) {
            case BluetoothAdapter.STATE_ON:{
                mIsEnabledBT = true;
                if (!IsAppInBackground()) {
                    if (mOnChangeStateBTListener != null) mOnChangeStateBTListener.onChangeStateBT(true);
                }
                // Resumes scanning with the last connecting list now that mIsEnabledBT is true.
                StartScan(mConnectingAddressList);
                break;
            }
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:{
                // Flags are cleared first, so batches still in flight are dropped and StartScan is
                // refused until Bluetooth is on again.
                mScanning = false;
                mOnScanResultListener = null;
                mIsEnabledBT = false;
                if (!IsAppInBackground()) {
                    if (mOnChangeStateBTListener != null) mOnChangeStateBTListener.onChangeStateBT(false);
                }
                StopScan();
                break;
            }
            // Other states, such as STATE_TURNING_ON, change nothing.
            default:
                break;
        }
    }
}
