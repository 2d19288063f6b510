/*
 * Runs a Bluetooth firmware update of the connected dongle from a dialog. When the view is
 * created, it picks a firmware package and a bootloader name by dongle type, then downloads the
 * package into the app's private firmware directory in the background. Pressing start sends the
 * dongle a host parameter that switches it to DFU mode. The dongle then drops its connection, and
 * the disconnect listener set in onResume starts an LE scan for the bootloader address, which is
 * the dongle MAC plus one. The first batched scan result stops the scan and hands the device to
 * the DFU service, whose progress callbacks drive the progress bar, the status text and the final
 * message. mStatus and mIsScanning are shared between these paths and decide whether disconnects,
 * scan results and the scan timeout still act.
 */
package tools.powersports.motorscan.fragment;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.apache.commons.io.FileUtils;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.dfu.DfuService;
import tools.powersports.motorscan.dfu.DfuUploadCancelFragment;
import tools.powersports.motorscan.helper.ActiveSession;
import tools.powersports.motorscan.obdhd.OBDHDDriver;

/**
 * FW update instance
 */

public class FWUpdateDialogFragment extends DialogFragment {
    private final static String TAG = FWUpdateDialogFragment.class.getSimpleName();
    /**
     * Lets the host learn when the dialog is dismissed; it is called from onDismiss after the
     * disconnect listener is cleared and scanning is stopped.
     */
    public interface OnDismissDialogListener {
        void OnDismissDialog();
    }
    private OnDismissDialogListener mOnDismissDialogListener = null;
    public void setOnDismissDialogListener(OnDismissDialogListener onDismissDialogListener)
    {
        mOnDismissDialogListener = onDismissDialogListener;
    }

    /**
     * NOT_STARTED on view creation, STARTED once the DFU command is sent, ABORTED on close or scan
     * timeout; disconnects and scan results act only while STARTED.
     */
    private enum STATUS {
        NOT_STARTED, STARTED, ABORTED
    }

    /**
     * Base download location, which the motorscan.dfu system property can override; the firmware
     * file name is appended directly, so the value must end with a slash.
     */
    static final String DFU_PATH = System.getProperty("motorscan.dfu", "https://firmware-host.example/media/uploads/");
    private final static String DEVICE_NAME_DFU_J1850 = "DFU H-D";
    private final static String DEVICE_NAME_DFU_CAN = "DFU HD6";
    private final static String DFU_FILE_CAN = "obdhd_6pin_fw_1.0.zip";
    private final static String DFU_FILE_J1850 = "obdhd_micro_fw_1.1.zip";
    /**
     * Milliseconds the bootloader scan may run before the timeout posted in startScan reports the
     * device as not found.
     */
    private final static long SCAN_DURATION = 8000;

    /**
     * Argument key for the dongle's Bluetooth MAC in colon-separated hex; onActivityCreated reads
     * it and derives the bootloader address from it.
     */
    public final static String BT_DEVICE_ADDRESS = "BT_DEVICE_ADDRESS";
    public final static String BT_DEVICE_NAME = "BT_DEVICE_NAME";

    private String mFirmwareFileName,mBtDeviceName;

    private ProgressBar mProgressBar;
    private TextView mUploadPercentageView;
    private TextView mUploadStatusView;
    private Button mUploadButton;
    /**
     * Address of the DFU bootloader, the dongle MAC plus one; it is null until onActivityCreated
     * has run, and startScan refuses to scan without it.
     */
    private String mBtDeviceAddress;

    /**
     * True from a successful startScan until the first result, stopScan or the timeout; each of
     * these checks it, so only the first of them acts.
     */
    private boolean mIsScanning;
    private STATUS mStatus = STATUS.NOT_STARTED;

    private ScanCallback mScanCallback;
    private BluetoothLeScannerCompat mLEScanner;
    /**
     * Downloaded firmware package; the background download sets it only after the copy succeeds,
     * so it stays null while downloading or after a failure.
     */
    private File fileWithinMyDir;

    @Override
    public void onResume() {
        super.onResume();

        // The dongle drops its link after it switches to DFU mode, and that disconnect, only while
        // an update is STARTED, is the cue to look for the bootloader.
        ActiveSession.getInstance().setOnDisconnectedDongleListener(new ActiveSession.OnDisconnectedDongleListener() {
            @Override
            public void OnDisconnectedDongle() {
                Log.d(TAG, "Disconnected");
                if (mStatus == STATUS.STARTED) {
                    if (!startScan())
                        showErrorMessage(getResources().getString(R.string.dfu_error_bt_scan));
                }
            }
        });
        // The progress listener is registered while the fragment is resumed and unregistered on pause.
        DfuServiceListenerHelper.registerProgressListener(getActivity(), mDfuProgressListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        DfuServiceListenerHelper.unregisterProgressListener(getActivity(), mDfuProgressListener);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the listener so later disconnects no longer trigger a scan once this dialog is
        // gone, and stops a bootloader scan, so its timeout does nothing.
        ActiveSession.getInstance().setOnDisconnectedDongleListener(null);
        stopScan();
        if (mOnDismissDialogListener != null)
            mOnDismissDialogListener.OnDismissDialog();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fw_update_dialog, container, false);
        getDialog().setTitle(getResources().getString(R.string.dfu_title));

        // Initializations
        mStatus = STATUS.NOT_STARTED;
        mUploadButton = (Button) view.findViewById(R.id.start);
        mUploadButton.setEnabled(true);
        mUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The button doubles as start and close: while it shows the start label a click
                // begins the update, and once clearUI or showErrorMessage relabels it, a click
                // marks the run ABORTED and dismisses.
                if (mUploadButton.getText().equals(getResources().getString(R.string.dfu_action_start)))
                    onUploadClicked(view);
                else {
                    mStatus = STATUS.ABORTED;
                    dismiss();
                }
            }
        });

        mUploadPercentageView = (TextView) view.findViewById(R.id.progress_percentage);
        mUploadStatusView = (TextView) view.findViewById(R.id.progress_status);
        mUploadStatusView.setVisibility(View.VISIBLE);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);

        // Picks the firmware package and bootloader name for the dongle type; any other type gets
        // a placeholder file name, and the download of that name is still attempted.
        if (ActiveSession.getInstance().getDongleType() == "CAN") {
            mFirmwareFileName = DFU_FILE_CAN;
            mBtDeviceName = DEVICE_NAME_DFU_CAN;
        } else if (ActiveSession.getInstance().getDongleType() == "J1850") {
            mFirmwareFileName = DFU_FILE_J1850;
            mBtDeviceName = DEVICE_NAME_DFU_J1850;
        } else {
            mFirmwareFileName = "file_for_dongle_not_found";
            mBtDeviceName = "";
        }

        // Download the current firmware file
        DownloadFileAsync fileDownloader = new DownloadFileAsync();
        // Starts as soon as the dialog opens, so the package is usually on disk before the user
        // presses start; StartFwUpdate checks whether it arrived.
        fileDownloader.execute(DFU_PATH + mFirmwareFileName);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Makes the dialog fill the screen width while its height follows its content.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Delete firmware files
        Log.d(TAG, "Delete FW files here");
        // Empties the private firmware directory so the downloaded package is not kept; the next
        // dialog downloads it again.
        File mydir = getActivity().getDir("firmware", Context.MODE_PRIVATE); //Creating an internal dir;
        try {
            FileUtils.cleanDirectory(mydir);
        } catch (IOException e) {

        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle arguments = getArguments();

        // The address argument must be present: a null value makes setNordicDFU_MAC throw before
        // the bootloader address is set.
        String btDeviceAddress = arguments.getString(BT_DEVICE_ADDRESS);
        setNordicDFU_MAC(btDeviceAddress);
        mProgressBar.setVisibility(View.VISIBLE);
        mUploadPercentageView.setVisibility(View.VISIBLE);
        mUploadStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * Shown instead of starting a second upload when a DfuService is already running.
     */
    private void showUploadCancelDialog() {
        final DfuUploadCancelFragment fragment = DfuUploadCancelFragment.getInstance();
        fragment.show(getChildFragmentManager(), null);
    }

    /**
     * Used after a completed transfer, from the delayed runnable in onDfuCompleted.
     */
    private void showFileTransferSuccessMessage() {
        clearUI(true);
        mUploadStatusView.setText(R.string.dfu_status_completed);
        showToast(R.string.dfu_success);
    }

    /**
     * Called when the DFU process has been aborted.
     */
    private void onUploadCanceled() {
        // Used from the delayed runnable in onDfuAborted; it leaves the button as a close button.
        clearUI(false);
        showToast(R.string.dfu_aborted);
    }

    /**
     * Shows that the upload is being aborted.
     */
    public void onCancelUpload() {
        // The bar goes indeterminate because no percentage applies while aborting.
        mProgressBar.setIndeterminate(true);

        mUploadStatusView.setText(R.string.dfu_status_aborting);
        mUploadPercentageView.setText(null);
    }

    /**
     * Only asks the dongle to enter DFU mode; the upload itself starts later, from the disconnect
     * listener, the scan and StartFwUpdate. With no dongle connected it shows an error and leaves
     * mStatus unchanged.
     */
    private void onUploadClicked(final View view) {
        if(ActiveSession.IsDongleConnected()) {
            mStatus = STATUS.STARTED;
            mUploadStatusView.setText(R.string.dfu_disconnecting_label);
            showProgressBar();
            OBDHDDriver.setHostParameter(OBDHDDriver.getParameterId("OBDHD_HOST_MODE_DFU_START"), 1); // Enable BT DFU service
        } else
            showErrorMessage(getResources().getString(R.string.dfu_error_adapter_disconnected));
    }

    /**
     * Called with the bootloader found by the scan. It fails when no package has been downloaded
     * and shows the cancel dialog when a DFU service is already running. Otherwise, only while
     * STARTED, it starts DfuService with the zip and the device's address and name, keeping the
     * bond.
     */
    private void StartFwUpdate(BluetoothDevice btDevice){
        if(fileWithinMyDir==null)
            showErrorMessage(getResources().getString(R.string.dfu_error_adapter_error_downloading_fw_file));
        else {
            if (isDfuServiceRunning()) {
                showUploadCancelDialog();
            } else if (mStatus == STATUS.STARTED) {
                mUploadStatusView.setText(R.string.dfu_updating_label);
                showProgressBar();
                final DfuServiceInitiator starter = new DfuServiceInitiator(btDevice.getAddress()).setDeviceName(btDevice.getName()).setKeepBond(true);
                starter.setZip(fileWithinMyDir.toString()); // Firmware package to upload
                starter.start(getActivity(), DfuService.class);
            }
        }
    }

    /**
     * Shows the error label, a colon and the message in red, turns the button into a close button
     * and repeats the text in a toast; download, scan, adapter and DFU errors all end here.
     */
    private void showErrorMessage(final String message) {
        clearUI(false);
        mUploadStatusView.setTextColor(Color.RED);
        mUploadStatusView.setText(R.string.dfu_error_label);
        mUploadStatusView.setText(mUploadStatusView.getText() + ": " + message);
        mUploadButton.setEnabled(true);
        mUploadButton.setText(R.string.dfu_action_upload_close);
        showToast(getResources().getString(R.string.dfu_error_upload_failed) + ": " + message);
    }

    /**
     * Hides the progress views and turns the button into a close button.
     * @param success true if the file was uploaded successfully.
     */
    private void clearUI(final boolean success) {
        mProgressBar.setVisibility(View.INVISIBLE);
        mUploadPercentageView.setVisibility(View.INVISIBLE);
        mUploadButton.setEnabled(true);
        mUploadButton.setText(success ? R.string.dfu_action_upload_close : R.string.dfu_action_upload_close);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mUploadPercentageView.setVisibility(View.VISIBLE);
        mUploadStatusView.setVisibility(View.VISIBLE);
        mUploadButton.setEnabled(false);
    }

    private void showToast(final int messageResId) {
        Toast.makeText(getActivity(), messageResId, Toast.LENGTH_SHORT).show();
    }

    private void showToast(final String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks whether DfuService is among the services ActivityManager reports as running, matching
     * by class name.
     */
    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    // The DFU bootloader advertises with the dongle's MAC address plus one
    private void setNordicDFU_MAC(String mac) {
        // Strips the colons, parses the 48-bit hex value and adds one, so a carry moves up through
        // the bytes: AA:BB:CC:DD:EE:FF becomes AA:BB:CC:DD:EF:00.
        mBtDeviceAddress = macLongToString(Long.parseLong(mac.replaceAll(":", ""), 16) + 1);
    }

    /**
     * Formats the low six bytes of a long as a colon-separated uppercase MAC. Bytes are appended
     * from the least significant up, each with its two hex digits reversed, and the whole string
     * is reversed at the end, which restores both byte order and digit order. For 0xAABBCCDDEF00
     * the loop builds 00:FE:DD:CC:BB:AA, which reverses to AA:BB:CC:DD:EF:00; anything above six
     * bytes is dropped.
     */
    private String macLongToString(long longMAC) {
        byte macBytes[] = new byte[6];
        StringBuilder strMAC = new StringBuilder();

        for (byte i = 0; i <= 5; i++) {
            macBytes[i] = (byte) (longMAC >> 8 * i);
            // For a Byte argument %02X prints the unsigned value, so a negative byte such as 0xEF
            // still gives two digits.
            String macChunk = String.format("%02X", macBytes[i]);
            StringBuilder swapMac = new StringBuilder(macChunk);
            strMAC.append(swapMac.reverse());
            if (i != 5) strMAC.append(":");
        }
        strMAC.reverse();
        return strMAC.toString();
    }

    /**
     * Acts on the first result only while scanning and STARTED. It clears mIsScanning before
     * stopping the scanner, so the timeout and later results do nothing, then starts the update.
     */
    private void processingScanResult(ScanResult result) {
        Log.i(TAG, "result " + result.toString());
        if(mIsScanning) {
            if (mStatus == STATUS.STARTED) {
                String btMac = result.getDevice().getAddress();
                String btName = result.getDevice().getName();
                mIsScanning = false;
                Log.d(TAG, "STOP SCAN");
                mLEScanner.stopScan(mScanCallback);
                StartFwUpdate(result.getDevice());
            }
        }
    }

    /**
     * Initialize callback for BT scan
     */
    private void initCallbackBLE(){
        // The scan uses a report delay, so results arrive batched in onBatchScanResults.
        // onScanResult only logs, and a scan failure is also only logged, leaving the timeout to
        // report it to the user.
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                Log.i(TAG, "result " + result.toString());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult sr : results) {
                    Log.i("ScanResult - Results", sr.toString());
                    processingScanResult(sr);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e("Scan Failed", "Error Code: " + errorCode);
            }
        };
    }

    /**
     * Returns true when a scan is running after the call, including when one already was. It
     * returns false without scanning when Bluetooth or the bootloader address is unavailable, and
     * the disconnect listener then shows an error.
     */
    private boolean startScan(){
        boolean ret = false;
        if (!mIsScanning){
            final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return ret;
            }
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                return ret;
            }
            if(mBtDeviceAddress==null){
                Log.e(TAG, "Unknown address BT Device");
                return ret;
            }

            // -- Scan for Bluetooth devices
            initCallbackBLE();
            mUploadStatusView.setText(R.string.dfu_scanning_label);
            if(mScanCallback != null) {
                mLEScanner = BluetoothLeScannerCompat.getScanner();
                // Low latency mode, with results delivered in batches once a second and without
                // hardware batching; the filter passes only the bootloader address.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000).setUseHardwareBatchingIfSupported(false).build();

                List<ScanFilter> filters = new ArrayList<>();
                filters.add(new ScanFilter.Builder().setDeviceAddress(mBtDeviceAddress).build());

                mLEScanner.startScan(filters, settings, mScanCallback);
                ret = true;
            }
            else
                Log.e("StartScan", "mScanCallback is null");

            if(ret == true) {
                mIsScanning = true;
                // Timeout: if nothing stopped the scan within SCAN_DURATION, the run becomes
                // ABORTED and a device-not-found error is shown. The Handler is bound to the
                // calling thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsScanning) {
                            mStatus = STATUS.ABORTED;
                            stopScan();
                            showErrorMessage(getResources().getString(R.string.dfu_error_bt_device_not_found));
                        }
                    }
                 }, SCAN_DURATION);
            }
        }else
            ret = true;
        return ret;
    }

    /**
     * Clears mIsScanning first, so a pending timeout finds it false; it does nothing when no scan
     * runs.
     */
    private void stopScan(){
        if(mIsScanning) {
            mIsScanning = false;
            Log.d(TAG, "STOP SCAN");
            if (mScanCallback != null)
                mLEScanner.stopScan(mScanCallback);
        }
    }

    /**
     * Downloads the URL in params[0] into the private firmware directory on a background thread
     * and returns the file path, or null when the copy throws IOException.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String zipFilePath = null;
            try {
                File file = new File(getActivity().getDir("firmware", Context.MODE_PRIVATE), mFirmwareFileName);
                FileUtils.copyURLToFile(new URL(params[0]), file);
                // Assigned on the background thread and read later on the UI thread by
                // StartFwUpdate.
                fileWithinMyDir = file;
                zipFilePath = file.toString();
            } catch (IOException e) {
                Log.e(TAG, "Download failed: " + e.getMessage());
            }
            return zipFilePath;
        }

        @Override
        protected void onPostExecute(String zipFilePath) {
            Log.d(TAG, "Download finished");
        }
    }

    /**
     * Registered only between onResume and onPause, so events while paused do not reach the views.
     * Each step callback switches the bar to indeterminate and names the step in the percentage
     * view.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mUploadPercentageView.setText(R.string.dfu_status_connecting);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mUploadPercentageView.setText(R.string.dfu_status_starting);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mUploadPercentageView.setText(R.string.dfu_status_switching_to_dfu);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mUploadPercentageView.setText(R.string.dfu_status_validating);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mUploadPercentageView.setText(R.string.dfu_status_disconnecting);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            mUploadPercentageView.setText(R.string.dfu_status_completed);
            // Cancel the DFU notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs after the 200 ms delay: it shows the completed state, then cancels
                    // DfuService's notification.
                    showFileTransferSuccessMessage();
                    final NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuService.NOTIFICATION_ID);
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            mUploadPercentageView.setText(R.string.dfu_status_aborted);
            // Cancel the DFU notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs after the 200 ms delay, shows the aborted state, then cancels
                    // DfuService's notification.
                    onUploadCanceled();
                    final NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuService.NOTIFICATION_ID);
                }
            }, 200);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            mProgressBar.setIndeterminate(false);
            // The bar takes the percentage, and the text view ends up naming the part being
            // uploaded when the package has more than one part, for example part 2 of 3.
            mProgressBar.setProgress(percent);
            mUploadPercentageView.setText(getString(R.string.progress, percent));
            if (partsTotal > 1)
                mUploadPercentageView.setText(getString(R.string.dfu_status_uploading_part, currentPart, partsTotal));
            else
                mUploadPercentageView.setText(R.string.dfu_status_uploading);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Shows the service's message as an error at once; only the notification cancel waits
            // 200 ms.
            showErrorMessage(message);

            // Cancel the DFU notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuService.NOTIFICATION_ID);
                }
            }, 200);
        }
    };
}
