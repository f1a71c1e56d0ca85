/*
 * Stand-in for the update server, which can't be had here; not part of the library.
 * Plain JDK HTTP server on 127.0.0.1 serving the APKs of one folder, named P-N.apk (package P, versionCode N):
 *   POST .../QueryApkInfo.do, form package=P&version=V -> {"apkname","apkurl","apkversion"} of the newest P-N.apk,
 *        404 without one; apkurl is /apk/P/N, relative to the server URL
 *   GET .../apk/P/N -> that file; with "Range: bytes=A-B", 206 and its bytes from A on
 * Run by itself: java stubs/UpdateServer.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

    private static final Pattern APK_PATH = Pattern.compile(".*/apk/([^/]+)/(\\d+)$");

    /**
     * The end of a range is matched but never used: the reply always runs from A to the end of the
     * file, whereas a standard HTTP range stops at B. Forms such as bytes=-N don't match and get
     * the whole file with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-\\d*");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                Matcher apk = APK_PATH.matcher(path);
                if (path.endsWith("/QueryApkInfo.do") && exchange.getRequestMethod().equals("POST")) {
                    query(exchange, folder);
                } else if (apk.matches()) {
                    download(exchange, new File(folder, apk.group(1) + "-" + apk.group(2) + ".apk"));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void query(HttpExchange exchange, File folder) throws IOException {
        String pkg = null;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.startsWith("package=")) {
                pkg = URLDecoder.decode(pair.substring("package=".length()), StandardCharsets.UTF_8);
            }
        }
        int newest = -1;
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names) {
            if (pkg != null && name.startsWith(pkg + "-") && name.endsWith(".apk")) {
                try {
                    newest = Math.max(newest, Integer.parseInt(name.substring(pkg.length() + 1, name.length() - 4)));
                } catch (NumberFormatException e) {
                    // not P-N.apk
                }
            }
        }
        if (newest < 0) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String json = "{\"apkname\":\"" + pkg + "-" + newest + ".apk\",\"apkurl\":\"/apk/" + pkg + "/" + newest
                + "\",\"apkversion\":\"" + newest + "\"}";
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void download(HttpExchange exchange, File apk) throws IOException {
        if (!apk.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(apk.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m == null || !m.matches()) {
            send(exchange, 200, data);
            return;
        }
        // A start past the end is cut to the file length, giving 206 with an empty body, where the
        // HTTP standard answers 416.
        int from = (int) Math.min(Long.parseLong(m.group(1)), data.length);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        send(exchange, 206, Arrays.copyOfRange(data, from, data.length));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
