/*
 * Stand-in for the OBD-HD dongle, not part of the app: one dongle and the motorcycle it is plugged into,
 * read from stubs/dongles.json. It takes the host's frames and answers them as the dongle
 * would; ids are resolved through the app's own OBDHDDriver name tables.
 */
package stubs;

import com.google.gson.Gson;

import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import tools.powersports.motorscan.obdhd.OBDHDDriver;

public class DongleSim {

    static final String[] MODULES = {"ABABSHD", "ADELPHI", "IHFSMHD", "ITSSMHD", "JDELPHI", "QDELTHD", "QDELRHD",
            "QIMHD", "RRADHD", "ABHDLAN", "BCHDLAN", "HCMHAR", "JHARCAN", "QHDLAN", "RRADHDC"};
    static final String[] PARAMS = {"OBDHD_HOST_PARAM_HWVER", "OBDHD_HOST_PARAM_FWVER", "OBDHD_HOST_PARAM_DEVICE_ID",
            "OBDHD_HOST_PARAM_DEVNAMELEN", "OBDHD_HOST_PARAM_DEVNAME", "OBDHD_HOST_MODE_DEMO", "OBDHD_HOST_MODE_DFU_START"};
    static final String[] COMMANDS = {"START_COMM", "INJ_ECU_023", "MSG_MEM_DTC", "MSG_CANC_DTC"};

    // From the data file.
    public String name, address, adapterName, bus, hwVersion, fwVersion, deviceId, vin;
    public int rssi, nameMaxLength;
    /** The vehicle does not answer (ignition off, cable loose): every command gets NO_ANSWER. */
    public boolean noAnswer;
    /** Present module -> its system. */
    public Map<String, Integer> modules;
    /** Module -> stored fault codes, 3 bytes in hex each. */
    public Map<String, List<String>> faults;
    /** Command name -> answer: "0x" and hex digits, or ASCII. */
    public Map<String, String> values;

    // Run time.
    public transient int demo;
    public transient boolean dfu;
    /** Every request received, as "TYPE arg...". */
    public transient List<String> log = new ArrayList<>();
    private transient byte[] rx = new byte[0];

    static List<DongleSim> load() throws Exception {
        try (Reader in = new FileReader("stubs/dongles.json")) {
            return new ArrayList<>(Arrays.asList(new Gson().fromJson(in, DongleSim[].class)));
        }
    }

    void linkDown() {
        rx = new byte[0];
    }

    /** Takes written bytes, returns the answer frames of every request completed by them. */
    List<byte[]> feed(byte[] chunk) {
        List<byte[]> out = new ArrayList<>();
        int start = rx.length;
        rx = Arrays.copyOf(rx, start + chunk.length);
        System.arraycopy(chunk, 0, rx, start, chunk.length);
        for (;;) {
            int s = 0;
            while (s < rx.length && rx[s] != 0x55) s++;
            rx = Arrays.copyOfRange(rx, s, rx.length);
            if (rx.length < 2) break;
            int n = rx[1] & 0xff;
            if (rx.length < n + 3) break;
            int chk = 0;
            for (int i = 1; i < n + 2; i++) chk ^= rx[i];
            if (n == 0 || (chk & 0xff) != (rx[n + 2] & 0xff)) {
                rx = Arrays.copyOfRange(rx, 1, rx.length);
                continue;
            }
            answer(Arrays.copyOfRange(rx, 2, n + 2), out);
            rx = Arrays.copyOfRange(rx, n + 3, rx.length);
        }
        return out;
    }

    private void answer(byte[] f, List<byte[]> out) {
        switch (f[0]) {
            case 0x01:
                log.add("RESET");
                hostp(out, "OBDHD_HOST_PARAM_HWVER");
                hostp(out, "OBDHD_HOST_PARAM_FWVER");
                hostp(out, "OBDHD_HOST_PARAM_DEVICE_ID");
                break;
            case 0x02:
                command(f[1] & 0xff, (f[2] & 0xff) << 8 | (f[3] & 0xff), out);
                break;
            case 0x03:
                detect(f[1] & 0xff, out);
                break;
            case 0x04: {
                String par = param(f[1]);
                int v = (f[2] & 0xff) << 24 | (f[3] & 0xff) << 16 | (f[4] & 0xff) << 8 | (f[5] & 0xff);
                log.add("SETP " + par + " " + v);
                if ("OBDHD_HOST_MODE_DEMO".equals(par)) {
                    demo = v;
                    hostp(out, par);
                } else if ("OBDHD_HOST_MODE_DFU_START".equals(par)) {
                    dfu = true;
                }
                break;
            }
            case 0x05: {
                String par = param(f[1]);
                byte[] v = Arrays.copyOfRange(f, 2, f.length);
                log.add("SETS " + par + " " + new String(v, StandardCharsets.UTF_8));
                if ("OBDHD_HOST_PARAM_DEVNAME".equals(par)) {
                    adapterName = new String(v, StandardCharsets.UTF_8);
                    hostp(out, par);
                }
                break;
            }
            case 0x06:
                log.add("GETP " + param(f[1]));
                hostp(out, param(f[1]));
                break;
        }
    }

    private void command(int mod, int cmd, List<byte[]> out) {
        String module = null;
        for (String m : MODULES) if (OBDHDDriver.getModuleId(m) == mod) module = m;
        String command = null;
        for (String c : COMMANDS) if (OBDHDDriver.getCommandId(c) == cmd) command = c;
        for (String c : values.keySet()) if (OBDHDDriver.getCommandId(c) == cmd) command = c;
        log.add("CMD " + module + " " + command);
        byte[] head = {(byte) mod, (byte) (cmd >> 8), (byte) cmd};
        if (noAnswer || module == null || !modules.containsKey(module)) {
            out.add(frame(0x82, head, new byte[]{9}));
        } else if ("START_COMM".equals(command)) {
            out.add(frame(0x82, head, new byte[]{(byte) ("CAN".equals(bus) ? 0 : 9)}));
        } else if ("INJ_ECU_023".equals(command)) {
            out.add(frame(0x81, head, vin.getBytes(StandardCharsets.US_ASCII)));
        } else if ("MSG_MEM_DTC".equals(command)) {
            if (faults.containsKey(module)) {
                for (String dtc : faults.get(module)) out.add(frame(0x81, head, bytes("0x" + dtc)));
            }
            out.add(frame(0x82, head, new byte[]{0}));
        } else if ("MSG_CANC_DTC".equals(command)) {
            faults.remove(module);
            out.add(frame(0x82, head, new byte[]{0}));
        } else if (command != null && values.containsKey(command)) {
            out.add(frame(0x81, head, bytes(values.get(command))));
        } else {
            out.add(frame(0x82, head, new byte[]{3}));
        }
    }

    private void detect(int sys, List<byte[]> out) {
        log.add("DETECT " + sys);
        int all = OBDHDDriver.getSystemId("All");
        if (!noAnswer) {
            for (Map.Entry<String, Integer> e : modules.entrySet()) {
                if (sys == all || sys == e.getValue()) {
                    out.add(frame(0x84, new byte[]{(byte) (int) e.getValue(), (byte) OBDHDDriver.getModuleId(e.getKey()), 1}));
                }
            }
        }
        out.add(frame(0x84, new byte[]{(byte) all, 0, 0}));
    }

    private void hostp(List<byte[]> out, String par) {
        String v = null;
        if ("OBDHD_HOST_PARAM_HWVER".equals(par)) v = hwVersion;
        else if ("OBDHD_HOST_PARAM_FWVER".equals(par)) v = fwVersion;
        else if ("OBDHD_HOST_PARAM_DEVICE_ID".equals(par)) v = deviceId;
        else if ("OBDHD_HOST_PARAM_DEVNAME".equals(par)) v = adapterName;
        else if ("OBDHD_HOST_MODE_DEMO".equals(par)) v = String.valueOf(demo);
        byte[] value = "OBDHD_HOST_PARAM_DEVNAMELEN".equals(par) ? new byte[]{(byte) nameMaxLength}
                : v == null ? null : v.getBytes(StandardCharsets.UTF_8);
        if (value != null) out.add(frame(0x83, new byte[]{(byte) OBDHDDriver.getParameterId(par)}, value));
    }

    private static String param(byte id) {
        for (String p : PARAMS) if (OBDHDDriver.getParameterId(p) == (id & 0xff)) return p;
        return null;
    }

    static byte[] bytes(String value) {
        if (!value.startsWith("0x")) return value.getBytes(StandardCharsets.US_ASCII);
        String hex = value.substring(2).replace(" ", "");
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static byte[] frame(int type, byte[]... parts) {
        int n = 1;
        for (byte[] p : parts) n += p.length;
        byte[] f = new byte[n + 3];
        f[0] = 0x55;
        f[1] = (byte) n;
        f[2] = (byte) type;
        int at = 3;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, f, at, p.length);
            at += p.length;
        }
        int chk = 0;
        for (int i = 1; i < n + 2; i++) chk ^= f[i];
        f[n + 2] = (byte) chk;
        return f;
    }
}
