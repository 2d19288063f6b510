/*
 * Keeps one shared link between the app and a bound UartService, turning the service's local
 * broadcasts into connection state, OBDHDDriver calls and listener callbacks. initialize must run
 * once with a Context before getInstance returns anything but null; the constructor binds the
 * service and registers the receiver. Outgoing bytes from onOBDWriteData are posted to the main
 * looper, where write sends the first chunk, no larger than the service's current MTU, and queues
 * the rest in mTxBuffer. Each ACTION_DATA_SENT broadcast then sends the next chunk until the queue
 * is empty and the busy flag is released. Incoming packets go to OBDHDDriver.load, and the onOBD*
 * methods pass decoded results on to whichever listener is set.
 */
package tools.powersports.motorscan.obdhd.uart;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Arrays;

import tools.powersports.motorscan.obdhd.OBDHDDriver;
import tools.powersports.motorscan.obdhd.R;

/**
 * This driver is singleton class to handle all bluetooth communications with
 * OBDHD.
 * <p>
 * The driver manages the connection to the OBDHD bluetooth module.
 */
public class UartDriver {
	// Log
	private final static String TAG = UartDriver.class.getSimpleName();

	// Constants
	public static final int UART_PROFILE_CONNECTED = 0;
	/**
	 * mState starts as this value; the GATT connect and disconnect broadcasts and connect() move
	 * it between the three values.
	 */
	public static final int UART_PROFILE_DISCONNECTED = 1;
	public static final int UART_PROFILE_CONNECTING = 2;

	/**
	 * Message.what code that mHandler turns into a write() call; any other code goes to the
	 * default Handler handling.
	 */
	private static final int UART_WRITE = 1;

	// Members
	private static UartDriver mUartDriver = null;
	/**
	 * Static so that the static getInstanceDeviceConnector can test it; null until
	 * onServiceConnected runs and again after onServiceDisconnected.
	 */
	private static UartService mService = null;
	private int mState = UART_PROFILE_DISCONNECTED;

	/**
	 * Set when the first chunk of a transfer is sent and cleared only when ACTION_DATA_SENT finds
	 * mTxBuffer empty; while it is set, write appends to the queue instead of sending.
	 */
	private boolean mTxBufferBusy = false;
	/**
	 * Bytes still waiting to be sent, in order; write appends to the end and each ACTION_DATA_SENT
	 * takes at most one MTU from the front.
	 */
	private byte[] mTxBuffer = new byte[0];

	/**
	 * The Handler that performs write requests on the main thread
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message inputMessage) {
			switch (inputMessage.what) {
				case UART_WRITE:
					write((byte[]) inputMessage.obj);
					break;
				default:
					super.handleMessage(inputMessage);
			}
		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The binder is cast to UartService.LocalBinder, so the bound service must return that
			// binder type.
			mService = ((UartService.LocalBinder) rawBinder).getService();

			Log.e(TAG, "mService is null: " + (mService == null));
			Log.d(TAG, "onServiceConnected mService = " + mService);
			// A failed initialize is only logged; the service stays assigned and the listener
			// below is still called.
			if (!mService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
			if (mOnServiceConnectedListener != null) mOnServiceConnectedListener.onServiceConnected();
		}

		public void onServiceDisconnected(ComponentName classname) {
			Log.e(TAG, "mService disconnected");
			// From here on, methods guarded by mService != null do nothing and
			// getInstanceDeviceConnector returns null.
			mService = null;
		}
	};

	private final BroadcastReceiver mUARTStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("tools.powersports.motorscan.UART.ACTION_TX_ENABLED")) {
				// OBDHDDriver is reset before the listener hears of the connection, so any parsing
				// starts from a fresh state.
				OBDHDDriver.reset();
				if (mOnConnectedListener != null) mOnConnectedListener.onConnected();
			} else if (action.equals("tools.powersports.motorscan.UART.ACTION_GATT_CONNECTED")) {
				Log.d(TAG, "UART_CONNECT_MSG");
				mState = UART_PROFILE_CONNECTED;
				final Toast toast = Toast.makeText(context, R.string.service_toast_connected, Toast.LENGTH_LONG);
				toast.show();
			} else if (action.equals("tools.powersports.motorscan.UART.ACTION_GATT_DISCONNECTED")) {
				Log.d(TAG, "UART_DISCONNECT_MSG");
				Log.d("obd_hd","Disconnected");
				mState = UART_PROFILE_DISCONNECTED;
				// Closes the service's link, then drops any queued bytes and clears busy so the
				// first write after reconnecting is sent at once rather than queued behind stale
				// data.
				mService.close();
				synchronized (this) { // clear current TX buffer
					mTxBufferBusy = false;
					mTxBuffer = new byte[0];
				}
				final Toast toast = Toast.makeText(context, R.string.service_toast_disconnected, Toast.LENGTH_LONG);
				toast.show();

				if (mOnDisconnectedListener != null) mOnDisconnectedListener.onDisconnected();

				// Scanning is restarted only while the connector reports that the app is in the
				// background.
				if (getInstanceDeviceConnector().IsAppInBackground()) {
					getInstanceDeviceConnector().StartScanInBackgroundApp();
				}

			} else if (action.equals("tools.powersports.motorscan.UART.ACTION_GATT_SERVICES_DISCOVERED")) {
				Log.d(TAG, "ACTION_GATT_SERVICES_DISCOVERED");

				mService.enableTXNotification();
			} else if (action.equals("tools.powersports.motorscan.UART.ACTION_DATA_AVAILABLE")) {
				final byte[] txValue = intent.getByteArrayExtra("tools.powersports.motorscan.UART.EXTRA_DATA");
				// Each received packet is handed to OBDHDDriver unchanged.
				OBDHDDriver.load(txValue);
			} else if (action.equals("tools.powersports.motorscan.UART.ACTION_DATA_SENT")) {
				// load next write-request from buffer
				synchronized (this) {
					// Example with an MTU of 20 and 45 queued bytes: this send takes 20 and keeps
					// 25, the next takes 20 and keeps 5, the next sends the last 5, and the
					// broadcast after that finds the queue empty and releases busy.
					if (mTxBuffer.length != 0) {
						// initiate next write-request
						final byte[] buffer = Arrays.copyOfRange(mTxBuffer, 0,
								Math.min(mTxBuffer.length, mService.getCurrentMtu())); // get buffer for next TX-request and copy it from buffer
						mTxBuffer = Arrays.copyOfRange(mTxBuffer, buffer.length, mTxBuffer.length); // remove applied data from buffer
						writeRXCharacteristic(buffer);
					} else {
						mTxBufferBusy = false; // nothing to write, release busy
					}
				}
			} else if (action.equals("tools.powersports.motorscan.UART.DEVICE_DOES_NOT_SUPPORT_UART")) {
				// The link is dropped first, then the error listener is told that the connection
				// attempt failed.
				mService.disconnect();
				if (mOnErrorConnectListener != null) mOnErrorConnectListener.onErrorConnect();
			}
		}
	};

	private OnServiceConnectedListener mOnServiceConnectedListener = null;
	private OnConnectedListener mOnConnectedListener = null;
	private OnErrorConnectListener mOnErrorConnectListener = null;
	private OnParameterReceivedListener mOnParameterReceivedListener = null;
	private OnErrorListener mOnErrorListener = null;
	private OnStatusReceivedListener mOnStatusReceivedListener = null;
	private OnDisconnectedListener mOnDisconnectedListener = null;
	private OnOBDSystemStatusListener mOnOBDSystemStatusListener = null;
	private OnOBDDataLoggedListener mOnOBDDataLoggedListener = null;

	// Driver Methods
	private UartDriver(Context context) {
		// Binding is asynchronous, so mService stays null, and connect, write and refresh do
		// nothing, until onServiceConnected runs.
		Intent bindIntent = new Intent(context, UartService.class);
		context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		LocalBroadcastManager.getInstance(context).registerReceiver(mUARTStatusChangeReceiver, makeGattUpdateIntentFilter()); // Handles GATT server events
	}

	public static void initialize(Context context) {
		// Only the first call creates the driver; later calls, and the Context they pass, are
		// ignored.
		if (mUartDriver == null) mUartDriver = new UartDriver(context);
	}

	public static UartDriver getInstance() {
		// Returns null until initialize has been called.
		return mUartDriver;
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// These actions must match the ones the service broadcasts; an action missing from this
		// filter never reaches onReceive.
		intentFilter.addAction("tools.powersports.motorscan.UART.ACTION_GATT_CONNECTED");
		intentFilter.addAction("tools.powersports.motorscan.UART.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("tools.powersports.motorscan.UART.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("tools.powersports.motorscan.UART.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("tools.powersports.motorscan.UART.ACTION_DATA_SENT");
		intentFilter.addAction("tools.powersports.motorscan.UART.DEVICE_DOES_NOT_SUPPORT_UART");
		intentFilter.addAction("tools.powersports.motorscan.UART.ACTION_TX_ENABLED");

		return intentFilter;
	}

	public int getState() {
		return mState;
	}


	public String getDeviceAddress() {
		return mService.getDeviceAddress();
	}

	// Device connect
	public boolean connect(String address) {
		Log.d(TAG, "connect()");
		boolean ret = false;
		if ((mService != null) && (!address.isEmpty())) {
			// When already connected, the service is not contacted again; onConnected is fired
			// once more and true is returned.
			if (mState == UART_PROFILE_CONNECTED) {
				if (mOnConnectedListener != null) mOnConnectedListener.onConnected();
				ret = true;
			} else {
				// mState becomes CONNECTED only when ACTION_GATT_CONNECTED is received. A connect
				// that could not be started goes back to DISCONNECTED.
				mState = UART_PROFILE_CONNECTING;
				ret = mService.connect(address);
				if (!ret) mState = UART_PROFILE_DISCONNECTED;
			}
		}
		// False when the service is not yet bound, the address is empty, or the service could not
		// start the connection.
		return ret;
	}

	/**
	 * A NullPointerException from the service means no write could be issued and no
	 * ACTION_DATA_SENT will come, so the unsent data is dropped and busy released.
	 */
	private void writeRXCharacteristic(byte[] value) {
		if (mService != null) {
			try {
				mService.writeRXCharacteristic(value);
			} catch (NullPointerException npe) {
				// write could not be issued: drop the unsent data, as a disconnect does
				mTxBufferBusy = false;
				mTxBuffer = new byte[0];
			}
		}
	}

	/**
	 * Runs on the main thread through mHandler. Example with an MTU of 20 while idle: a 50-byte
	 * value sends bytes 0 to 19 and queues 30; if another 10 bytes arrive while busy, the queue
	 * grows to 40 and nothing is sent until ACTION_DATA_SENT.
	 */
	private void write(byte[] value) {
		// While the service is unbound, the value is dropped without being queued.
		if (mService != null) {
			synchronized (this) {
				// Testing the queue length as well as busy keeps new bytes behind any bytes
				// already waiting, so the order of the stream is kept.
				if ((mTxBuffer.length != 0) || mTxBufferBusy) { // currently busy
					// add data to buffer
					final int len = mTxBuffer.length;
					mTxBuffer = Arrays.copyOf(mTxBuffer, mTxBuffer.length + value.length);
					System.arraycopy(value, 0, mTxBuffer, len, value.length);
				} else {
					// start async send routine
					mTxBufferBusy = true;

					final byte[] buffer = Arrays.copyOfRange(value, 0,
							Math.min(value.length, mService.getCurrentMtu())); // get buffer for next TX-request and copy it from buffer
					mTxBuffer = Arrays.copyOfRange(value, buffer.length, value.length); // remove applied data from buffer
					writeRXCharacteristic(buffer); // write first data
				}
			}
		}
	}

	public void onOBDWriteData(byte[] value) {
		Message msg = mHandler.obtainMessage(UART_WRITE);
		// The array reference itself is posted, so changes made to it before the handler runs are
		// what gets sent.
		msg.obj = value;
		msg.sendToTarget();
	}

	/**
	 * Each onOBD* method forwards to its single listener and drops the data when no listener is
	 * set.
	 */
	public void onOBDParameterUpdate(int moduleId, int commandId, byte[] data) {
		Log.d(TAG, "Module ID: " + moduleId);
		if (mOnParameterReceivedListener != null)
			mOnParameterReceivedListener.onParameterReceived(moduleId, commandId, data);
	}

	public void onOBDStatusUpdate(int paramId, byte[] value) {
		if (mOnStatusReceivedListener != null) mOnStatusReceivedListener.onStatusReceived(paramId, value);
	}


	public void onOBDSystemStatus(int systemId, int moduleId, int status) {
		if (mOnOBDSystemStatusListener != null) mOnOBDSystemStatusListener.onOBDSystemStatus(systemId, moduleId, status);
	}

	public void onOBDError(int moduleId, int commandId, int errorCode) {
		if (mOnErrorListener != null) mOnErrorListener.onError(moduleId, commandId, errorCode);
	}

	public void onOBDDataLogged(byte[] msg) {
		if (mOnOBDDataLoggedListener != null) mOnOBDDataLoggedListener.onOBDDataLogged(msg);
	}

	// Device disconnect
	public void disconnect() {
		// Does nothing while the service is unbound; mState changes only when the disconnect
		// broadcast arrives.
		if (mService != null) mService.disconnect();
	}

	public void refresh(String address) {
		// Also does nothing while unbound.
		if (mService != null) mService.startFetch(address);
	}

	// Listeners
	public interface OnServiceConnectedListener {
		void onServiceConnected();
	}

	/**
	 * Each setter replaces the one stored listener; passing null stops the callbacks.
	 */
	public void setOnServiceConnectedListener(OnServiceConnectedListener listener) {
		mOnServiceConnectedListener = listener;
	}

	public interface OnConnectedListener {
		void onConnected();
	}

	public void setOnConnectedListener(OnConnectedListener listener) {
		mOnConnectedListener = listener;
	}

	public interface OnErrorConnectListener {
		void onErrorConnect();
	}

	public void setOnErrorConnectListener(OnErrorConnectListener listener) {
		mOnErrorConnectListener = listener;
	}

	public interface OnParameterReceivedListener {
		void onParameterReceived(int moduleId, int commandId, byte[] value);
	}

	public void setOnParameterReceivedListener(OnParameterReceivedListener listener) {
		mOnParameterReceivedListener = listener;
	}

	public interface OnErrorListener {
		void onError(int moduleId, int commandId, int errorCode);
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public interface OnStatusReceivedListener {
		void onStatusReceived(int paramId, byte[] value);
	}

	public void setOnStatusReceivedListener(OnStatusReceivedListener listener) {
		mOnStatusReceivedListener = listener;
	}

	public interface OnDisconnectedListener {
		void onDisconnected();
	}

	public void setOnDisconnectedListener(OnDisconnectedListener listener) {
		mOnDisconnectedListener = listener;
	}


	public interface OnOBDSystemStatusListener {
		void onOBDSystemStatus(int systemId, int moduleId, int status);
	}

	public void setOnOBDSystemStatusListener(OnOBDSystemStatusListener listener) {
		mOnOBDSystemStatusListener = listener;
	}

	public static DeviceConnector getInstanceDeviceConnector() {
		// Returns null while the service is unbound, otherwise the connector held by UartService.
		return (mService != null) ? UartService.getInstanceDeviceConnector() : null;
	}


	public interface OnOBDDataLoggedListener {
		void onOBDDataLogged(byte[] msg);
	}

	public void setOnOBDDataLoggedListener(OnOBDDataLoggedListener listener) {
		mOnOBDDataLoggedListener = listener;
	}
}
