/*
 * Stub backend: the HTTP side.
 *
 * A stand-in for the Veldevex app's backend, for running and testing the app on this machine.
 * It serves the paths of VeldevexRestService over plain http on 127.0.0.1 only, using the JDK's
 * com.sun.net.httpserver and the app's DTOs with Gson; the state and the rules are in
 * Backend.java. Start it as its own process with `java -cp <classes>:<gson jar> server.StubServer
 * [port]` (or -Dstubserver.port=PORT), or in-process with StubServer.start(0) and getPort().
 * See README.md in this folder.
 */
package server;

import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.business.dtos.ContactDto;
import com.veldevex.androidapp.business.dtos.CreditCheckDto;
import com.veldevex.androidapp.business.dtos.CreditTransactionDto;
import com.veldevex.androidapp.business.dtos.FriendGroupDto;
import com.veldevex.androidapp.business.dtos.LoginDto;
import com.veldevex.androidapp.business.dtos.PasswordResetRequestDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private static final Type CONTACT_LIST = new TypeToken<List<ContactDto>>() {}.getType();
    private static final Type INTEGER_LIST = new TypeToken<List<Integer>>() {}.getType();
    private static final String SECURE = "/secure/rest/person";
    private static final String PUBLIC = "/public/rest/";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Backend backend = new Backend();
    private final HttpServer http;
    private final ExecutorService pool;
    private volatile boolean log;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port (see getPort). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        // The dispatcher thread takes its daemon flag from the thread that starts it: started from
        // a daemon thread, a test that never calls stop() does not keep the JVM alive.
        Thread starter = new Thread(s.http::start, "stubserver-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base URL for the app's endpoint setting, e.g. http://127.0.0.1:8080 */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Prints one line per request to stdout. */
    public void setLog(boolean log) {
        this.log = log;
    }

    /** Forgets every session (as a server restart would), so the app's next /secure call gets 401. */
    public void expireSessions() {
        synchronized (backend) {
            backend.expireSessions();
        }
    }

    public static void main(String[] args) throws Exception {
        String p = args.length > 0 ? args[0] : System.getProperty("stubserver.port", "8080");
        final StubServer s = start(Integer.parseInt(p.trim()));
        s.setLog(true);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Veldevex stub server listening on " + s.getUrl());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- request handling

    private static class Request {
        String method, contentType;
        byte[] body;
        List<String> rest;   // path segments after /secure/rest/person/{partyId}
        Integer actor;       // the session's person
        int partyId;
    }

    private static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod().toUpperCase();
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            r.body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            synchronized (backend) {
                reply = route(r, path, sessionToken(ex));
            }
        } catch (Backend.ApiException e) {
            reply = json(e.status, Backend.status(String.valueOf(e.status), e.getMessage()));
        } catch (JsonParseException e) {
            reply = json(400, Backend.status("400", "Body is not the expected JSON: " + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, Backend.status("500", e.toString()));
        }
        if (log) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private Reply route(Request r, String path, String token) {
        if (path.startsWith(PUBLIC) && r.method.equals("POST")) {
            switch (path.substring(PUBLIC.length())) {
                case "person": return ok(backend.register(body(r, ContactDto.class)));
                case "login": return ok(backend.login(body(r, LoginDto.class)));
                case "forgotPassword": return ok(backend.forgotPassword(body(r, PasswordResetRequestDto.class)));
                default: break;
            }
        }
        if (!path.equals(SECURE) && !path.startsWith(SECURE + "/")) {
            throw new Backend.ApiException(404, "No endpoint " + r.method + " " + path);
        }
        r.actor = backend.sessionPerson(token);
        if (r.actor == null) {
            throw new Backend.ApiException(401, "No session; log in first");
        }
        List<String> segs = segments(path.substring(SECURE.length()));
        if (segs.isEmpty()) {
            if (r.method.equals("PUT")) return ok(backend.setPerson(r.actor, body(r, ContactDto.class)));
            throw new Backend.ApiException(405, r.method + " not allowed on " + path);
        }
        r.partyId = number(segs.get(0));
        r.rest = segs.subList(1, segs.size());
        return routePerson(r, path);
    }

    private Reply routePerson(Request r, String path) {
        int a = r.actor, p = r.partyId;
        List<String> c;
        if ((c = match(r, "GET")) != null) return ok(backend.getPerson(a, p));
        if ((c = match(r, "POST changePassword")) != null)
            return ok(backend.changePassword(a, p, body(r, PasswordResetRequestDto.class)));
        if ((c = match(r, "POST contactmatch")) != null)
            return ok(backend.contactMatch(a, p, this.<List<ContactDto>>body(r, CONTACT_LIST)));
        if ((c = match(r, "GET friends")) != null) return ok(backend.friends(a, p));
        if ((c = match(r, "GET friends/group/*")) != null) return ok(backend.groupMembers(a, p, number(c.get(0))));
        if ((c = match(r, "POST friend")) != null) return ok(backend.addFriend(a, p, body(r, ContactDto.class)));
        if ((c = match(r, "DELETE friend/*")) != null) return ok(backend.deleteFriend(a, p, number(c.get(0))));
        if ((c = match(r, "GET picture/PORTRAIT")) != null) return blob(backend.picture(p));
        if ((c = match(r, "POST picture/PORTRAIT/name/*")) != null)
            return ok(backend.uploadPicture(a, p, c.get(0), filePart(r)));
        if ((c = match(r, "GET groups")) != null) return ok(backend.groups(a, p));
        if ((c = match(r, "POST group")) != null) return ok(backend.createGroup(a, p, body(r, FriendGroupDto.class)));
        if ((c = match(r, "DELETE group/*")) != null) return ok(backend.deleteGroup(a, p, number(c.get(0))));
        if ((c = match(r, "PUT group/*")) != null)
            return ok(backend.addToGroup(a, p, number(c.get(0)), this.<List<Integer>>body(r, INTEGER_LIST)));
        if ((c = match(r, "DELETE group/*/friend/*")) != null)
            return ok(backend.removeFromGroup(a, p, number(c.get(0)), number(c.get(1))));
        if ((c = match(r, "GET alarms")) != null) return ok(backend.tones(a, p));
        if ((c = match(r, "GET alarm/*")) != null) return blob(backend.toneAudio(number(c.get(0))));
        if ((c = match(r, "DELETE alarm/*")) != null) return ok(backend.deleteTone(a, p, number(c.get(0))));
        if ((c = match(r, "POST alarm/*/duration/*")) != null)
            return ok(backend.uploadTone(a, p, c.get(0), c.get(1), filePart(r)));
        if ((c = match(r, "POST event")) != null) return ok(backend.createEvent(a, p, body(r, AlarmEventDto.class)));
        if ((c = match(r, "PUT event")) != null) return ok(backend.updateEvent(a, p, body(r, AlarmEventDto.class)));
        if ((c = match(r, "GET events")) != null) return ok(backend.events(a, p));
        if ((c = match(r, "GET event/*")) != null) return ok(backend.event(a, p, number(c.get(0))));
        if ((c = match(r, "DELETE event/*")) != null) return ok(backend.deleteEvent(a, p, number(c.get(0))));
        if ((c = match(r, "POST event/*/scheduled")) != null) return ok(backend.reportEvent(a, p, number(c.get(0)), false));
        if ((c = match(r, "POST event/*/fired")) != null) return ok(backend.reportEvent(a, p, number(c.get(0)), true));
        if ((c = match(r, "GET credit")) != null) return ok(backend.credit(a, p));
        if ((c = match(r, "POST creditCheck")) != null) return ok(backend.creditCheck(a, p, body(r, CreditCheckDto.class)));
        if ((c = match(r, "POST creditTransaction/CREDIT")) != null)
            return ok(backend.addCredit(a, p, body(r, CreditTransactionDto.class)));
        if ((c = match(r, "POST triggabomb")) != null) return ok(backend.triggabomb(a, p, body(r, AlarmEventDto.class)));
        if ((c = match(r, "GET timeline")) != null) return ok(backend.timeline(a, p));
        throw new Backend.ApiException(404, "No endpoint " + r.method + " " + path);
    }

    /** Matches "METHOD seg/seg/*" against the request; answers the '*' segments, or null. */
    private static List<String> match(Request r, String pattern) {
        int sp = pattern.indexOf(' ');
        String method = sp < 0 ? pattern : pattern.substring(0, sp);
        List<String> want = sp < 0 ? new ArrayList<String>() : Arrays.asList(pattern.substring(sp + 1).split("/"));
        if (!method.equals(r.method) || want.size() != r.rest.size()) return null;
        List<String> caps = new ArrayList<String>();
        for (int i = 0; i < want.size(); i++) {
            if (want.get(i).equals("*")) caps.add(r.rest.get(i));
            else if (!want.get(i).equals(r.rest.get(i))) return null;
        }
        return caps;
    }

    private static List<String> segments(String rawPath) {
        List<String> out = new ArrayList<String>();
        for (String s : rawPath.split("/")) {
            if (s.isEmpty()) continue;
            try {
                // Path segments: '+' is a plus sign, not a space.
                out.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
            } catch (Exception e) {
                throw new Backend.ApiException(400, "Bad path segment " + s);
            }
        }
        return out;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Backend.ApiException(404, "Not an id: " + s);
        }
    }

    private static String sessionToken(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies) {
            for (String part : header.split(";")) {
                String kv = part.trim();
                if (kv.startsWith("JSESSIONID=")) return kv.substring("JSESSIONID=".length()).trim();
            }
        }
        return null;
    }

    private <T> T body(Request r, Type type) {
        return gson.fromJson(new String(r.body, StandardCharsets.UTF_8), type);
    }

    private <T> T body(Request r, Class<T> type) {
        return gson.fromJson(new String(r.body, StandardCharsets.UTF_8), type);
    }

    private Reply ok(Object o) {
        return json(200, o);
    }

    private Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=UTF-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply blob(Backend.Blob b) {
        return new Reply(200, b.contentType == null ? "application/octet-stream" : b.contentType, b.data);
    }

    // ---------------------------------------------------------------- bodies

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The multipart/form-data part named "file", or null when there is none. */
    static Backend.Blob filePart(Request r) {
        String ct = r.contentType;
        if (ct == null || !ct.toLowerCase().startsWith("multipart/")) return null;
        String boundary = null;
        for (String param : ct.split(";")) {
            String p = param.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                boundary = p.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) return null;
        byte[] body = r.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlfDelim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) break;
            int next = indexOf(body, crlfDelim, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = null, type = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    int i = lower.indexOf(" name=\"");
                    if (i < 0) i = lower.indexOf(";name=\"");
                    if (i >= 0) {
                        int from = i + 7;
                        name = line.substring(from, line.indexOf('"', from));
                    }
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring("content-type:".length()).trim();
                }
            }
            if ("file".equals(name)) {
                return new Backend.Blob(Arrays.copyOfRange(body, headersEnd + 4, next), type);
            }
            pos = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
