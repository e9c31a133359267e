/*
 * Each request passes through handle, which dispatches on the URI path alone, without checking the
 * HTTP method. The concurrent set and maps hold its state, which lasts across requests and which
 * the caller reads through the public fields.
 */
package stubs.cloud;

import com.obrorix.empalink.HashUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the cloud service, which can't be reached from here: a plain HTTP server on a
 * loopback port answering the paths the app posts to. It logs in the accounts it was started
 * with (session cookie "session_id" for every path), checks that session, keeps uploaded chunks
 * and answers their MD5, and creates remote sessions from the chunks joined in name order. The
 * API-key login is the licence server of the SDK's API-key mode: it always refuses. Start it with
 * {@link #start}, which points the app at it through the system property obrorix.server.
 */
public class CloudStub {

    private final HttpServer server;
    private final Map<String, String> accounts;
    private final Set<String> liveSessions = ConcurrentHashMap.newKeySet();
    /** Chunks by session timestamp, each by its file name. */
    public final Map<String, SortedMap<String, byte[]>> chunks = new ConcurrentHashMap<>();
    /** Created sessions by their "when": the joined chunks. */
    public final Map<String, byte[]> sessions = new ConcurrentHashMap<>();
    /** Created sessions by their "when": the request that created them. */
    public final Map<String, JSONObject> sessionInfos = new ConcurrentHashMap<>();
    /** Called with each chunk's file name once it is kept, before the reply. */
    public volatile Consumer<String> onChunk;

    private CloudStub(int port, Map<String, String> accounts) throws IOException {
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("obrorix.server", getBaseUrl());
    }

    /**
     * Starts the server on the port (0 for any free one) with the given accounts, e-mail to
     * password, and points the app at it.
     */
    public static CloudStub start(int port, Map<String, String> accounts) throws IOException {
        return new CloudStub(port, accounts);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Ends every live session, as a server does when it revokes them. */
    public void revokeSessions() {
        liveSessions.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String cookieSession = cookie(exchange, "session_id");
        try {
            switch (path) {
                case "/app_moodtracker/check_app_login-J.php": {
                    JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    String password = accounts.get(request.optString("user"));
                    if (password != null && password.equals(request.optString("password"))) {
                        String session = UUID.randomUUID().toString();
                        liveSessions.add(session);
                        exchange.getResponseHeaders().add("Set-Cookie", "session_id=" + session + "; Path=/");
                        reply(exchange, 200, status("ok"));
                    } else {
                        reply(exchange, 200, status("wrong_credentials"));
                    }
                    break;
                }
                case "/obrorix_moodtracker/check_authentication.php":
                    reply(exchange, 200, status(isLive(cookieSession) ? "authenticated" : "not_authenticated"));
                    break;
                case "/obrorix/upload_session_chunk.php": {
                    Map<String, Part> parts = parseMultipart(exchange, body);
                    Part sessionField = parts.get("session");
                    Part file = parts.get("file");
                    Part timestamp = parts.get("timestamp");
                    boolean live = isLive(cookieSession) || (sessionField != null && isLive(sessionField.text()));
                    if (!live || file == null || timestamp == null) {
                        reply(exchange, 200, "-403");
                        break;
                    }
                    chunks.computeIfAbsent(timestamp.text(), k -> new TreeMap<>()).put(file.fileName, file.content);
                    Consumer<String> listener = onChunk;
                    if (listener != null) {
                        listener.accept(file.fileName);
                    }
                    reply(exchange, 200, md5(file.content));
                    break;
                }
                case "/obrorix_moodtracker/new_signal_session.php": {
                    JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    String when = request.getString("when");
                    if (!isLive(cookieSession)) {
                        reply(exchange, 200, status("unauthorized"));
                    } else if (sessions.containsKey(when)) {
                        reply(exchange, 200, status("duplicate"));
                    } else {
                        ByteArrayOutputStream joined = new ByteArrayOutputStream();
                        SortedMap<String, byte[]> parts = chunks.remove(when);
                        if (parts != null) {
                            for (byte[] part : parts.values()) {
                                joined.write(part);
                            }
                        }
                        sessionInfos.put(when, request);
                        sessions.put(when, joined.toByteArray());
                        reply(exchange, 200, status("ok"));
                    }
                    break;
                }
                case "/connect/empalink/api_login.php":
                    reply(exchange, 200, "{\"status\":\"refused\"}");
                    break;
                default:
                    reply(exchange, 404, "");
            }
        } catch (JSONException e) {
            reply(exchange, 400, "");
        }
    }

    private boolean isLive(String session) {
        return session != null && liveSessions.contains(session);
    }

    private static String status(String status) {
        return "{\"header\":{\"status\":\"" + status + "\"}}";
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String pair : header.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(name)) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            return HashUtils.bytesToHex(MessageDigest.getInstance("MD5").digest(bytes)).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Part {
        String fileName;
        byte[] content;

        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    /** multipart/form-data: the parts by name. */
    private static Map<String, Part> parseMultipart(HttpExchange exchange, byte[] body) {
        Map<String, Part> parts = new TreeMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            Part part = new Part();
            part.content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            part.fileName = attribute(headers, "filename");
            String name = attribute(headers, "name");
            if (name != null) {
                parts.put(name, part);
            }
            start = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        int i = headers.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
