package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the app's own server (the "server" setting), which can't be reached from here:
 * GET /zzdata778.zip sends the database archive (the data folder zipped at request time),
 * POST /report records a blocked call's phone and timestamp, and /verify, the subscription
 * (licence) check, always refuses with "0". Listens on 127.0.0.1 only.
 *
 * Run by hand: java stubs/server/DataServer.java 8089 stubs/server/data
 */
public class DataServer {

    /** Reports received, each "phone,timestamp". */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    private final File dataDir;
    private final HttpServer server;

    /** Port 0 picks a free port; see port(). */
    public DataServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/zzdata778.zip", this::archive);
        server.createContext("/report", this::report);
        server.createContext("/verify", ex -> send(ex, 200, "0".getBytes(StandardCharsets.UTF_8)));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void archive(HttpExchange ex) throws IOException {
        File[] files = dataDir.listFiles(File::isFile);
        if (files == null) {
            send(ex, 404, new byte[0]);
            return;
        }
        Arrays.sort(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        send(ex, 200, bytes.toByteArray());
    }

    private void report(HttpExchange ex) throws IOException {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) {
            in.write(buf, 0, n);
        }
        String body = new String(in.toByteArray(), StandardCharsets.UTF_8);
        String phone = "";
        String timestamp = "";
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            if (kv[0].equals("phone")) {
                phone = value;
            } else if (kv[0].equals("timestamp")) {
                timestamp = value;
            }
        }
        reports.add(phone + "," + timestamp);
        System.out.println("report: phone=" + phone + " timestamp=" + timestamp);
        send(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: port, data folder. */
    public static void main(String[] args) throws IOException {
        DataServer s = new DataServer(Integer.parseInt(args[0]), new File(args[1]));
        s.start();
        System.out.println("DataServer on http://127.0.0.1:" + s.port() + "/ serving " + args[1]);
    }
}
