/*
 * Binds as a local service and owns one BluetoothGatt connection to the dongle. A caller connects
 * with an address and waits for the connected and services-discovered broadcasts. It then calls
 * enableTXNotification and waits for ACTION_TX_ENABLED before sending with writeRXCharacteristic.
 * Each write ends with ACTION_DATA_SENT, and TX notifications arrive as ACTION_DATA_AVAILABLE with
 * the bytes under EXTRA_DATA. A static DeviceConnector, created in onCreate, hears Bluetooth on
 * and off changes.
 */
package tools.powersports.motorscan.obdhd.uart;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * Bluetooth LE UART link to the OBDHD dongle. Every GATT event is reported to UartDriver as a
 * local broadcast.
 */
public class UartService extends Service {
    private final static String TAG = UartService.class.getSimpleName();

    /**
     * The app writes to the RX characteristic and receives notifications on the TX characteristic
     * of this service.
     */
    public static final UUID UART_SERVICE_UUID = UUID.fromString("2f490001-b8ed-495c-882f-1b153728a885");
    public static final UUID RX_CHAR_UUID = UUID.fromString("2f490002-b8ed-495c-882f-1b153728a885");
    public static final UUID TX_CHAR_UUID = UUID.fromString("2f490003-b8ed-495c-882f-1b153728a885");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it switches TX notifications on.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final static String ACTION_GATT_CONNECTED = "tools.powersports.motorscan.UART.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "tools.powersports.motorscan.UART.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "tools.powersports.motorscan.UART.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "tools.powersports.motorscan.UART.ACTION_DATA_AVAILABLE";
    public final static String ACTION_DATA_SENT = "tools.powersports.motorscan.UART.ACTION_DATA_SENT";
    public final static String ACTION_TX_ENABLED = "tools.powersports.motorscan.UART.ACTION_TX_ENABLED";
    public final static String DEVICE_DOES_NOT_SUPPORT_UART = "tools.powersports.motorscan.UART.DEVICE_DOES_NOT_SUPPORT_UART";
    public final static String EXTRA_DATA = "tools.powersports.motorscan.UART.EXTRA_DATA";

    /**
     * These are ATT MTU values; the usable payload of one write is the MTU minus 3 bytes of ATT
     * header, so 23 gives 20 and 247 gives 244.
     */
    private static final int DEFAULT_MTU = 23;
    private static final int REQUESTED_MTU = 247;

    /**
     * Static and replaced in every onCreate, so getInstanceDeviceConnector returns the one from
     * the latest service instance, or null before any exists.
     */
    private static DeviceConnector mDeviceConnector = null;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    /**
     * Payload bytes per write; reset to 20 on every disconnect and raised only after a successful
     * MTU exchange.
     */
    private int mCurrentMtu = DEFAULT_MTU - 3;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a successful change to connected counts here; any error status goes to the
            // disconnect branch below, whatever newState says.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // MTU, then services, then the CCCD: one GATT operation at a time.
                if (!gatt.requestMtu(REQUESTED_MTU)) gatt.discoverServices();
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server, status " + status);
                // Resets the payload size, so a new connection starts from the default until its
                // own MTU exchange.
                mCurrentMtu = DEFAULT_MTU - 3;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // A failed exchange keeps the current value, but service discovery still follows, so
            // the connect sequence continues either way.
            if (status == BluetoothGatt.GATT_SUCCESS) mCurrentMtu = mtu - 3;
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The UART characteristics can be looked up only from this point on; a failed
                // discovery just logs and sends no broadcast.
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Writes to other descriptors, and failed CCCD writes, produce no broadcast.
            if (CCCD.equals(descriptor.getUuid()) && status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_TX_ENABLED);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Sent even after a failed write, so UartDriver's queue moves on.
            if (RX_CHAR_UUID.equals(characteristic.getUuid())) broadcastUpdate(ACTION_DATA_SENT);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The platform has two callback forms for notifications, with and without the value
            // argument; both overloads forward only TX notifications.
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) broadcastUpdate(ACTION_DATA_AVAILABLE, value);
        }
    };

    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards the new adapter state, or BluetoothAdapter.ERROR when the extra is missing.
            mDeviceConnector.UpdateStatusBT(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
        }
    };

    private void broadcastUpdate(final String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(final String action, final byte[] value) {
        final Intent intent = new Intent(action);
        // The bytes are cloned, so later changes to the source array cannot alter what receivers
        // read from the intent.
        intent.putExtra(EXTRA_DATA, value.clone());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
        mDeviceConnector = new DeviceConnector(mBluetoothAdapter);
        registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBluetoothStateReceiver);
        close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static DeviceConnector getInstanceDeviceConnector() {
        return mDeviceConnector;
    }

    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public boolean connect(final String address) {
        // Returns false without side effects when Bluetooth was not initialized or no address was
        // given.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothDeviceAddress = address;
        // From API M on, it asks for the LE transport, so a dual-mode device is not reached over
        // classic Bluetooth; autoConnect false makes a direct attempt now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }
        Log.d(TAG, "Trying to create a new connection.");
        // True only means the attempt started; the outcome arrives later through
        // onConnectionStateChange.
        return mBluetoothGatt != null;
    }

    public void startFetch(String address) {
        connect(address);
    }

    public void disconnect() {
        // Keeps the BluetoothGatt object; the disconnect broadcast comes later through the
        // callback, and close is still needed to release the object.
        if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
    }

    public void close() {
        // A second call returns at once because the field was cleared.
        if (mBluetoothGatt == null) return;
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    public String getDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    /**
     * Returns the payload size rather than the raw MTU, for example 244 after 247 was granted.
     */
    public int getCurrentMtu() {
        return mCurrentMtu;
    }

    /**
     * Returns the characteristic of the UART service, or null after reporting that the device has no
     * UART.
     */
    private BluetoothGattCharacteristic getUartCharacteristic(UUID uuid) {
        // Needs an open connection whose services were discovered; before discovery, getService
        // finds nothing and the device is reported as lacking UART.
        final BluetoothGattService service = mBluetoothGatt.getService(UART_SERVICE_UUID);
        final BluetoothGattCharacteristic characteristic = (service != null) ? service.getCharacteristic(uuid) : null;
        if (characteristic == null) broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
        return characteristic;
    }

    public void enableTXNotification() {
        final BluetoothGattCharacteristic txChar = getUartCharacteristic(TX_CHAR_UUID);
        if (txChar == null) return;
        final BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
        if (descriptor == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        // Turns notifications on locally first; the dongle starts sending only after the CCCD
        // write, which ACTION_TX_ENABLED confirms.
        mBluetoothGatt.setCharacteristicNotification(txChar, true);
        // From API TIRAMISU on, the value travels with the write call; older versions must set it
        // on the descriptor object first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mBluetoothGatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void writeRXCharacteristic(byte[] value) {
        final BluetoothGattCharacteristic rxChar = getUartCharacteristic(RX_CHAR_UUID);
        if (rxChar == null) return;
        final boolean started;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite reports
            // when it completes.
            started = mBluetoothGatt.writeCharacteristic(rxChar, value,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
        } else {
            rxChar.setValue(value);
            rxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            started = mBluetoothGatt.writeCharacteristic(rxChar);
        }
        // A write refused before it reaches the radio produces no callback, so the sent broadcast
        // is issued here instead.
        if (!started) {
            Log.w(TAG, "RX write not started");
            broadcastUpdate(ACTION_DATA_SENT);
        }
    }
}
