/*
 * Stand-in for the servers the library talks to (upload collector, settings server, speed-test and
 * portal servers), for tests on 127.0.0.1. A test starts it, points the library's URL settings at
 * url(...), sets the bodies and error statuses it answers with, and reads what it received:
 * GET /download?bytes=N sends N bytes; GET of another path sends the body set for it, else 404;
 * PUT or POST stores a multipart/form-data file part under its file name, or a raw body under the
 * last segment of its path, and counts the bytes of every body.
 */
package de.garrotec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalServer implements AutoCloseable {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Received files: multipart file name, or last path segment of a raw body, to its bytes. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** "METHOD /path" of every request, in the order received. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Bytes of all request bodies received. */
    public final AtomicLong uploadedBytes = new AtomicLong();
    /** Bytes sent by /download. */
    public final AtomicLong downloadedBytes = new AtomicLong();

    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Binds to a free port on 127.0.0.1 and starts serving. */
    public static LocalServer start() throws IOException {
        LocalServer localServer = new LocalServer();
        localServer.server.start();
        return localServer;
    }

    /** The URL of the path (with any query) on this server, e.g. url("/download?bytes=1000"). */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** GET of the path (without query) answers 200 with this body, e.g. a settings file or portal JSON. */
    public void setResponse(String path, String body) {
        bodies.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Every request to the path answers with this status and an empty body, until clearStatus. */
    public void setStatus(String path, int status) {
        statuses.put(path, status);
    }

    public void clearStatus(String path) {
        statuses.remove(path);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + path);
            byte[] body = exchange.getRequestBody().readAllBytes();
            uploadedBytes.addAndGet(body.length);
            Integer status = statuses.get(path);
            if (status != null) {
                exchange.sendResponseHeaders(status, -1);
            } else if (method.equals("GET") && path.equals("/download")) {
                sendDownload(exchange, Long.parseLong(queryValue(exchange.getRequestURI().getQuery(), "bytes")));
            } else if (method.equals("GET")) {
                byte[] response = bodies.get(path);
                if (response == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, response.length);
                    exchange.getResponseBody().write(response);
                }
            } else {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null && contentType.startsWith("multipart/form-data")) {
                    Matcher boundary = BOUNDARY.matcher(contentType);
                    if (!boundary.find()) {
                        exchange.sendResponseHeaders(400, -1);
                        return;
                    }
                    storeParts(body, boundary.group(1));
                } else {
                    files.put(path.substring(path.lastIndexOf('/') + 1), body);
                }
                exchange.sendResponseHeaders(200, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void sendDownload(HttpExchange exchange, long size) throws IOException {
        exchange.sendResponseHeaders(200, size);
        OutputStream out = exchange.getResponseBody();
        byte[] chunk = new byte[64 * 1024];
        for (long left = size; left > 0; ) {
            int count = (int) Math.min(chunk.length, left);
            out.write(chunk, 0, count);
            left -= count;
            downloadedBytes.addAndGet(count);
        }
    }

    /** Keeps each part that has a file name: its bytes run from after the blank line to the next delimiter. */
    private void storeParts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int part = indexOf(body, delimiter, 0);
        while (part >= 0) {
            int headersEnd = indexOf(body, blankLine, part);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), part + delimiter.length);
            if (headersEnd < 0 || next < 0 || headersEnd > next)
                return;
            Matcher name = FILE_NAME.matcher(new String(body, part, headersEnd - part, StandardCharsets.ISO_8859_1));
            if (name.find()) {
                byte[] content = new byte[next - headersEnd - blankLine.length];
                System.arraycopy(body, headersEnd + blankLine.length, content, 0, content.length);
                files.put(name.group(1), content);
            }
            part = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static String queryValue(String query, String name) {
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(name + "="))
                    return pair.substring(name.length() + 1);
        return "0";
    }
}
