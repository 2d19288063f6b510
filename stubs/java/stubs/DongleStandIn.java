/*
 * Stand-in for the OBD-HD dongle, played through Robolectric's Bluetooth shadows; not part of the app.
 * A dongle in range advertises the UART service UUID and its name to LE scans, accepts the GATT
 * connection, offers the UART service (RX write, TX notify + CCCD) and answers through DongleSim,
 * notifications split at the MTU payload size. The dongles are described in stubs/dongles.json.
 * On OBDHD_HOST_MODE_DFU_START it leaves and comes back as its bootloader (DfuBootloader).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.powersports.motorscan.obdhd.uart.UartService;

public class DongleStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    /** The dongle the start command puts in range. */
    public static final String DEFAULT = "j1850";

    private static final Map<String, DongleStandIn> dongles = new LinkedHashMap<>();

    /** The dongle and its motorcycle; tests read and change it. */
    public final DongleSim sim;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(UartService.UART_SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private BluetoothDevice device;
    private boolean inRange;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying;
    private int payload = 20;
    /** The dongle's DFU bootloader, since the app last sent OBDHD_HOST_MODE_DFU_START. */
    public DfuBootloader bootloader;

    private DongleStandIn(DongleSim sim) {
        this.sim = sim;
        tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
    }

    /** Takes the dongles installed before out of range, loads the data file fresh and puts the named dongles in range. Call before the app scans. */
    public static void install(String... names) throws Exception {
        for (DongleStandIn d : dongles.values()) d.leaveRange();
        dongles.clear();
        for (DongleSim sim : DongleSim.load()) dongles.put(sim.name, new DongleStandIn(sim));
        for (String name : names) get(name).comeInRange();
    }

    public static DongleStandIn get(String name) {
        DongleStandIn d = dongles.get(name);
        if (d == null) throw new IllegalArgumentException("no dongle " + name + " in stubs/dongles.json");
        return d;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** Powered and in range: advertises every half second while not connected. */
    public void comeInRange() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sim.address);
        shadowOf(device).setName(sim.adapterName);
        shadowOf(device).setGattConnectionInterceptor(this);
        inRange = true;
        main.removeCallbacks(advertise);
        main.post(advertise);
    }

    /** Out of range or unplugged: stops advertising and drops the link. */
    public void leaveRange() {
        inRange = false;
        dropLink();
        if (bootloader != null) bootloader.off();
    }

    private final Runnable advertise = new Runnable() {
        public void run() {
            if (!inRange) return;
            main.postDelayed(this, 500);
            if (gatt != null) return;
            byte[] name = sim.adapterName.getBytes(StandardCharsets.UTF_8);
            byte[] adv = Arrays.copyOf(new byte[]{0x11, 0x07, (byte) 0x85, (byte) 0xa8, 0x28, 0x37, 0x15, 0x1b, 0x2f, (byte) 0x88,
                    0x5c, 0x49, (byte) 0xed, (byte) 0xb8, 0x01, 0x00, 0x49, 0x2f, (byte) (name.length + 1), 0x09}, 20 + name.length);
            System.arraycopy(name, 0, adv, 20, name.length);
            advertise(device, adv, sim.rssi);
        }
    };

    /** Hands one advertisement of the device to the running LE scans whose filters it matches. */
    static void advertise(BluetoothDevice device, byte[] adv, int rssi) {
        ScanResult advert;
        try {
            advert = new ScanResult(device, (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                    .invoke(null, adv), rssi, System.nanoTime());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            boolean match = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            if (!match) for (ScanFilter f : scan.scanFilters()) match |= f.matches(advert);
            // Every match is reported as CALLBACK_TYPE_ALL_MATCHES, whatever callback type the
            // scan asked for; Android honours first-match and match-lost settings.
            if (match && scan.scanCallback() != null) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
        }
    }

    /** The dongle ends the link (reboot, supervision timeout). */
    public void dropLink() {
        if (gatt != null) shadowOf(gatt).notifyDisconnection(sim.address);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt g) {
        if (inRange) app = accept(g, service, tx, new Link(), sim.address);
    }

    /** Accepts the app's GATT connection with the service, notifying on the given characteristic; puts the link before the app's callback and returns that callback. */
    static BluetoothGattCallback accept(BluetoothGatt g, BluetoothGattService service, BluetoothGattCharacteristic notify,
                                        BluetoothGattCallback link, final String address) {
        final ShadowBluetoothGatt s = shadowOf(g);
        s.addDiscoverableService(service);
        s.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = s.getGattCallback();
        s.setGattCallback(link);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                s.notifyConnection(address);
            }
        });
        return app;
    }

    private void send(BluetoothGatt g, byte[] frame) {
        if (g != gatt || !notifying) return;
        for (int i = 0; i < frame.length; i += payload) {
            byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + payload));
            tx.setValue(chunk);
            app.onCharacteristicChanged(g, tx, chunk);
        }
    }

    /** Sits between the shadow GATT and the app's callback: sees what the app writes and passes everything on. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
                payload = 20;
            } else if (g == gatt) {
                gatt = null;
                notifying = false;
                sim.linkDown();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            payload = mtu - 3;
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = d.getCharacteristic() == tx && d.getValue() != null && d.getValue().length > 0 && (d.getValue()[0] & 1) != 0;
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c == rx) {
                final List<byte[]> answers = sim.feed(c.getValue());
                shadowOf(device).setName(sim.adapterName);
                main.post(new Runnable() {
                    public void run() {
                        for (byte[] frame : answers) send(g, frame);
                        if (sim.dfu) {
                            sim.dfu = false;
                            leaveRange();
                            bootloader = new DfuBootloader(DongleStandIn.this);
                        }
                    }
                });
            }
            // The app receives this callback synchronously, inside its own write call; on Android
            // it arrives later, on a binder thread or the callback's handler.
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
