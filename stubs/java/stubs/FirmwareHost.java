/*
 * Stand-in for the firmware host (DFU_PATH), not part of the app: the JDK's HTTP server on 127.0.0.1 serving the
 * two firmware packages the app asks for under /media/uploads/. Each is made at run time as a Nordic DFU package
 * without manifest: application.bin, a small placeholder image (its name, zero-padded to whole words), and application.dat, the init packet the
 * bootloader stand-in (DfuBootloader) reads: the image size and its CRC32, little-endian.
 * start() sets the system property "motorscan.dfu", the app's firmware address, to this server.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FirmwareHost {

    public static final String[] PACKAGES = {"obdhd_6pin_fw_1.0.zip", "obdhd_micro_fw_1.1.zip"};

    private static HttpServer server;
    private static String url;

    /** Starts the server once, points the app at it and returns its base address. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/media/uploads/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String name = exchange.getRequestURI().getPath().substring("/media/uploads/".length());
                    byte[] body = image(name) == null ? null : zip(name);
                    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        if (body != null) out.write(body);
                    }
                }
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/uploads/";
        }
        System.setProperty("motorscan.dfu", url);
        return url;
    }

    /** The placeholder image inside the named package, or null if the host has no such package. */
    public static byte[] image(String name) {
        for (String p : PACKAGES) {
            if (p.equals(name)) {
                byte[] text = ("OBD-HD firmware " + name).getBytes(StandardCharsets.US_ASCII);
                return Arrays.copyOf(text, (text.length + 4) / 4 * 4);
            }
        }
        return null;
    }

    /** The named package as the host serves it. */
    public static byte[] zip(String name) throws IOException {
        byte[] image = image(name);
        CRC32 crc = new CRC32();
        crc.update(image);
        byte[] init = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(image.length).putInt((int) crc.getValue()).array();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            entry(zip, "application.bin", image);
            entry(zip, "application.dat", init);
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(0);
        zip.putNextEntry(e);
        zip.write(content);
    }
}
