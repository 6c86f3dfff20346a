// Stand-in for Google Drive's files API, which these machines can't reach: a small server on
// loopback that lists and serves the files of one folder for the requests the app makes
// (files?..., files/{id}?alt=media with Range). The app's https://www.googleapis.com URLs reach it
// through a URL handler; https to any other host is refused, as there is no network here.
package com.bralatra.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DriveReplacement implements AutoCloseable {
    private static volatile int port;
    private final HttpServer server;
    private final File folder;
    private final String token;

    public DriveReplacement(File folder, String token) throws IOException {
        this.folder = folder;
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/drive/v3/files", this::handle);
        server.start();
        port = server.getAddress().getPort();
        installHandler();
    }

    private static synchronized void installHandler() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!"www.googleapis.com".equals(url.getHost())) {
                        throw new IOException("No network to " + url.getHost());
                    }
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // one factory a JVM: it stays pointed at the current port
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/drive/v3/files")) {
            send(exchange, 200, list().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            send(exchange, 206, Arrays.copyOfRange(content, Math.min(from, content.length), content.length));
        } else {
            send(exchange, 200, content);
        }
    }

    /**
     * The folder's files, newest first; a file's id is its name.
     */
    private String list() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        StringBuilder json = new StringBuilder("{\"files\":[");
        for (File f : files) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"id\":\"").append(f.getName()).append("\",\"name\":\"").append(f.getName())
                    .append("\",\"size\":\"").append(f.length()).append("\",\"createdTime\":\"")
                    .append(iso.format(new Date(f.lastModified()))).append("\",\"mimeType\":\"application/octet-stream\"}");
        }
        return json.append("]}").toString();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
