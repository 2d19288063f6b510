/*
 * Stand-in for the OBD-HD dongle's Nordic Secure DFU bootloader, played through Robolectric's Bluetooth shadows;
 * not part of the app. On OBDHD_HOST_MODE_DFU_START the dongle (DongleStandIn) leaves and this advertises as
 * "DFU HD6" (CAN) or "DFU H-D" (J1850) at the dongle's address plus one, offers the Secure DFU service (0xFE59:
 * control point with notifications, packet) and takes the upload as the bootloader does: command and data
 * objects, CRC32 and offset over what it received, execute. The init packet names the image size and CRC32
 * (FirmwareHost makes such packages); once that image has arrived whole it resets and the dongle comes back.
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
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

public class DfuBootloader implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    static final UUID SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    static final UUID CONTROL_POINT = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    static final UUID PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** How long writing a data object to flash takes before Execute is answered; tests slow the bootloader with it. */
    public static long flashMillis = 50;

    public final String name, address;
    /** The image the bootloader took and checked, once the upload is complete. */
    public byte[] image;
    /** Every control point request received, as its op code ("1 2" = create data object, ...). */
    public final ArrayList<String> log = new ArrayList<>();

    private final DongleStandIn dongle;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(CONTROL_POINT,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic packet = new BluetoothGattCharacteristic(PACKET,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothDevice device;
    private boolean inRange, notifying;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    // The objects as received: the init packet (command) and the image so far (data), each with its CRC32.
    private final ByteArrayOutputStream command = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
    private final CRC32 commandCrc = new CRC32(), dataCrc = new CRC32();
    private int type, prn, packets, size, crc;

    DfuBootloader(DongleStandIn dongle) {
        this.dongle = dongle;
        DongleSim sim = dongle.sim;
        name = "CAN".equals(sim.bus) ? "DFU HD6" : "DFU H-D";
        String hex = String.format("%012X", Long.parseLong(sim.address.replace(":", ""), 16) + 1);
        address = hex.replaceAll("(..)(?!$)", "$1:");
        control.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(control);
        service.addCharacteristic(packet);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        inRange = true;
        main.post(advertise);
    }

    /** Powered off (the dongle unplugged): stops advertising and drops the link. */
    void off() {
        inRange = false;
        if (gatt != null) shadowOf(gatt).notifyDisconnection(address);
    }

    public boolean isConnected() {
        return gatt != null;
    }

    private final Runnable advertise = new Runnable() {
        public void run() {
            if (!inRange) return;
            main.postDelayed(this, 500);
            if (gatt != null) return;
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            byte[] adv = Arrays.copyOf(new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, 0x59, (byte) 0xfe, (byte) (n.length + 1), 0x09}, 9 + n.length);
            System.arraycopy(n, 0, adv, 9, n.length);
            DongleStandIn.advertise(device, adv, dongle.sim.rssi);
        }
    };

    @Override
    public void onNewGattConnection(BluetoothGatt g) {
        if (inRange) app = DongleStandIn.accept(g, service, control, new Link(), address);
    }

    private synchronized void take(byte[] chunk) {
        (type == 1 ? command : data).write(chunk, 0, chunk.length);
        (type == 1 ? commandCrc : dataCrc).update(chunk);
        if (prn > 0 && ++packets % prn == 0) answer(3, 1, checksum());
    }

    private byte[] checksum() {
        return le(type == 1 ? command.size() : data.size(), (int) (type == 1 ? commandCrc : dataCrc).getValue());
    }

    private synchronized void request(byte[] v) {
        int op = v[0] & 0xff;
        log.add(op + (v.length > 1 ? " " + v[1] : ""));
        ByteBuffer in = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        switch (op) {
            case 1:
                // A create request also carries the object size, which is ignored here; the Nordic
                // bootloader checks it against the maximum object size and rejects a request that
                // exceeds it.
                type = v[1];
                if (type == 1) {
                    command.reset();
                    commandCrc.reset();
                }
                answer(op, 1);
                break;
            case 2:
                prn = in.getShort(1) & 0xffff;
                packets = 0;
                answer(op, 1);
                break;
            case 3:
                answer(op, 1, checksum());
                break;
            case 4:
                execute();
                break;
            case 6:
                type = v[1];
                answer(op, 1, le(type == 1 ? 256 : 4096), checksum());
                break;
            default:
                answer(op, 2);
        }
    }

    /** A command object holds the init packet; a data object goes to flash, and a whole, matching image is activated. */
    private void execute() {
        if (type == 1) {
            ByteBuffer init = ByteBuffer.wrap(command.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            // Only an 8-byte init packet of image size and CRC32 is taken here; the Nordic
            // bootloader expects a protobuf-encoded init command, which it decodes and validates
            // before answering Execute.
            if (init.remaining() != 8) {
                answer(4, 5);
                return;
            }
            size = init.getInt();
            crc = init.getInt();
            data.reset();
            dataCrc.reset();
            answer(4, 1);
            return;
        }
        final boolean whole = data.size() == size;
        final boolean valid = whole && (int) dataCrc.getValue() == crc;
        final BluetoothGatt g = gatt;
        main.postDelayed(new Runnable() {
            public void run() {
                if (g != gatt) return;
                answer(4, whole && !valid ? 5 : 1);
                if (valid) {
                    image = data.toByteArray();
                    main.postDelayed(reset, 100);
                }
            }
        }, flashMillis);
    }

    private final Runnable reset = new Runnable() {
        public void run() {
            off();
            main.postDelayed(new Runnable() {
                public void run() {
                    dongle.comeInRange();
                }
            }, 1000);
        }
    };

    private void answer(final int op, final int status, final byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x60);
        out.write(op);
        out.write(status);
        for (byte[] p : parts) out.write(p, 0, p.length);
        final byte[] value = out.toByteArray();
        final BluetoothGatt g = gatt;
        main.post(new Runnable() {
            public void run() {
                if (g != gatt || !notifying) return;
                control.setValue(value);
                app.onCharacteristicChanged(g, control, value);
            }
        });
    }

    private static byte[] le(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    /**
     * Sits between the shadow GATT and the DFU library's callback: takes what the library writes and passes every
     * event on later, from the main looper, as the radio's events come (the shadow would call back at once).
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
            } else if (g == gatt) {
                gatt = null;
                notifying = false;
            }
            main.post(new Runnable() {
                public void run() {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            main.post(new Runnable() {
                public void run() {
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt g, final int mtu, final int status) {
            main.post(new Runnable() {
                public void run() {
                    app.onMtuChanged(g, mtu, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            notifying = d.getCharacteristic() == control && d.getValue() != null && d.getValue().length > 0 && (d.getValue()[0] & 1) != 0;
            main.post(new Runnable() {
                public void run() {
                    app.onDescriptorWrite(g, d, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            byte[] v = c.getValue();
            if (c == packet) take(v);
            main.post(new Runnable() {
                public void run() {
                    app.onCharacteristicWrite(g, c, status);
                }
            });
            if (c == control) request(v);
        }
    }
}
