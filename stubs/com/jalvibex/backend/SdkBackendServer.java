package com.jalvibex.backend;

/*
 * Replacement for the bug-reporting SDK's backend (which can't be had): a small JDK-only HTTP
 * server on 127.0.0.1 answering the four calls the SDK makes (serverapi.JalvibexService and
 * AmazonService). It keeps what it receives in a store folder:
 *   <store>/<issue_id>/issue.json   the create-issue request
 *   <store>/<issue_id>/bundle.zip   the uploaded bundle
 *   <store>/<issue_id>/status       the last recording status ("completed", "failed", ...)
 * Errors are answered with HTTP 200 and {"ok":false,"error":{"code":N}} as the client expects:
 *   14019 the app token is not in the apps file, 14002 the session is unknown.
 * Sessions live in memory, so a restarted server makes clients renew theirs.
 * Run: java stubs/com/jalvibex/backend/SdkBackendServer.java PORT APPS_FILE STORE_FOLDER
 * (APPS_FILE: one app token a line, '#' starts a comment).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdkBackendServer {
    static final int INVALID_APP_TOKEN = 14019, SESSION_NOT_FOUND = 14002;
    private static final Pattern UPLOAD = Pattern.compile("/upload/([\\w-]+)");
    private static final Pattern STATUS = Pattern.compile("/issues/([\\w-]+)/recordings/([\\w-]+)/status");

    private final HttpServer mServer;
    private final File mAppsFile;
    private final File mStore;
    // access token -> app token
    private final Map<String, String> mSessions = new HashMap<>();

    public SdkBackendServer(int port, File appsFile, File store) throws IOException {
        mAppsFile = appsFile;
        mStore = store;
        store.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    public SdkBackendServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        SdkBackendServer server = new SdkBackendServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2])).start();
        System.out.println("SDK backend replacement on http://127.0.0.1:" + server.getPort() + "/");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String answer;
        Matcher m;
        try {
            if (path.equals("/sessions") && ex.getRequestMethod().equals("POST")) {
                answer = createSession(json(body));
            } else if (path.equals("/issues") && ex.getRequestMethod().equals("POST")) {
                answer = createIssue(json(body), body);
            } else if ((m = UPLOAD.matcher(path)).matches() && ex.getRequestMethod().equals("PUT")) {
                File issue = new File(mStore, m.group(1));
                if (!issue.isDirectory()) {
                    reply(ex, 404, "");
                    return;
                }
                Files.write(new File(issue, "bundle.zip").toPath(), body);
                answer = "";
            } else if ((m = STATUS.matcher(path)).matches()) {
                Map<String, Object> req = json(body);
                File issue = new File(mStore, m.group(1));
                if (!issue.isDirectory() || !m.group(2).equals("r" + m.group(1).substring(1))) {
                    reply(ex, 404, "");
                    return;
                }
                answer = checkSession(req);
                if (answer == null) {
                    Files.write(new File(issue, "status").toPath(), String.valueOf(req.get("status")).getBytes(StandardCharsets.UTF_8));
                    answer = "{}";
                }
            } else {
                reply(ex, 404, "");
                return;
            }
        } catch (RuntimeException e) {
            reply(ex, 400, String.valueOf(e.getMessage()));
            return;
        }
        reply(ex, 200, answer);
    }

    private String createSession(Map<String, Object> req) throws IOException {
        String app = (String) req.get("app_token");
        if (!readApps().contains(app)) {
            return error(INVALID_APP_TOKEN);
        }
        String token = (String) req.get("access_token");
        if (token == null || !app.equals(mSessions.get(token))) {
            token = UUID.randomUUID().toString();
            mSessions.put(token, app);
        }
        return "{\"ok\":true,\"access_token\":\"" + token + "\"}";
    }

    private String createIssue(Map<String, Object> req, byte[] body) throws IOException {
        String err = checkSession(req);
        if (err != null) {
            return err;
        }
        String[] names = mStore.list();
        int n = (names == null ? 0 : names.length) + 1;
        File issue = new File(mStore, "i" + n);
        issue.mkdirs();
        Files.write(new File(issue, "issue.json").toPath(), body);
        String base = "http://127.0.0.1:" + getPort();
        return "{\"ok\":true,\"issue_id\":\"i" + n + "\",\"recording_id\":\"r" + n
                + "\",\"endpoint\":\"" + base + "/upload/i" + n + "\"}";
    }

    private String checkSession(Map<String, Object> req) throws IOException {
        String app = (String) req.get("app_token");
        if (!readApps().contains(app)) {
            return error(INVALID_APP_TOKEN);
        }
        return app.equals(mSessions.get(req.get("access_token"))) ? null : error(SESSION_NOT_FOUND);
    }

    private Set<String> readApps() throws IOException {
        Set<String> apps = new HashSet<>();
        for (String line : Files.readAllLines(mAppsFile.toPath())) {
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) {
                apps.add(line);
            }
        }
        return apps;
    }

    private static String error(int code) {
        return "{\"ok\":false,\"error\":{\"code\":" + code + "}}";
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> json(byte[] body) {
        Object value = new JsonReader(new String(body, StandardCharsets.UTF_8)).read();
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("JSON object expected");
        }
        return (Map<String, Object>) value;
    }

    /** Minimal JSON reader: objects, arrays, strings, numbers, true, false, null. */
    private static class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object read() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    skip();
                    String key = (String) read();
                    skip();
                    expect(':');
                    map.put(key, read());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("bad object at " + i);
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(read());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("bad array at " + i);
                return list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if (c == 'n') c = '\n';
                        else if (c == 't') c = '\t';
                        else if (c == 'r') c = '\r';
                        else if (c == 'b') c = '\b';
                        else if (c == 'f') c = '\f';
                    }
                    b.append(c);
                }
                return b.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("bad value at " + i);
            return Double.valueOf(s.substring(start, i));
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("'" + c + "' expected at " + i);
        }
    }
}
