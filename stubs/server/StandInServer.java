// Stand-in for the game's server (the SDK's backend), which cannot be had: a small HTTP server on a free
// loopback port, started in-process by the tests and the example. It speaks each request family's envelope
// as the client in com.prilerex.hiveprotocol expects, and its endpoints compute their answers from the requests.
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServer {

    /** One endpoint: gets the decoded request JSON and its headers, returns the reply JSON. */
    public interface Handler {
        JSONObject answer(JSONObject request, Headers headers) throws Exception;
    }

    /** An endpoint outside any envelope (web pages, raw bytes): gets the request body, returns the reply body. */
    public interface RawHandler {
        byte[] answer(byte[] body, Headers headers, Headers replyHeaders) throws Exception;
    }

    /**
     * A web page that an SDK screen loads: gets the query parameters and the posted fields (a JSON body or
     * a form's) as one object, returns the page's HTML (page(), form()) or redirect()'s answer.
     */
    public interface PageHandler {
        String answer(JSONObject request, Headers replyHeaders) throws Exception;
    }

    /** Key under which a handler gets a request body that is not JSON. */
    public static final String RAW_BODY = "raw_body";
    /** The in-app purchase endpoints: their products and the purchase logs received. */
    public IapV4Endpoints iapV4;

    /** Players stored by any area, by player id. */
    public final Map<Long, JSONObject> players = new ConcurrentHashMap<>();

    /** Analytics logs received, oldest first, each with the appId and os of its upload. */
    public final List<JSONObject> analyticsLogs = new CopyOnWriteArrayList<>();
    /** The Auth v1 endpoints (notices, blocked devices and adult users are set through them). */
    public AuthEndpoints auth;
    /** The AuthV4 endpoints (terms, notices, offered IdPs and blocked players are set through them). */
    public AuthV4Endpoints authV4;
    /** The push endpoints (the token uploads received). */
    public PushEndpoints push;

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, RawHandler> rawHandlers = new ConcurrentHashMap<>();
    private final Map<String, PageHandler> pageHandlers = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong(System.currentTimeMillis() / 1000);
    private final HttpServer http;

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
    }

    /** Starts a new server with every area's endpoints and empty stores. */
    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        // One endpoint class per area; each registers its paths ("/" + UrlManager group + "/" + member).
        server.authV4 = new AuthV4Endpoints(server);
        server.push = new PushEndpoints(server);
        new AnalyticsEndpoints(server);
        new MiscEndpoints(server);
        server.auth = new AuthEndpoints(server);
        new SocialEndpoints(server);
        new PromotionEndpoints(server);
        server.iapV4 = new IapV4Endpoints(server);
        server.http.start();
        return server;
    }

    /** The base address to put in hivecore Configuration.serverUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    public void onRaw(String path, RawHandler handler) {
        rawHandlers.put(path, handler);
    }

    public void onPage(String path, PageHandler handler) {
        pageHandlers.put(path, handler);
    }

    /** A plain page: its title, then one button per link, given as label, link, label, link, ... */
    public static String page(String title, String... buttons) {
        StringBuilder html = new StringBuilder("<html><head><title>" + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>");
        for (int i = 0; i + 1 < buttons.length; i += 2) {
            html.append("<p><a href=\"").append(escape(buttons[i + 1])).append("\">").append(escape(buttons[i])).append("</a></p>");
        }
        return html.append("</body></html>").toString();
    }

    /** A page with a form: the user types the fields and the button sends them by GET to action. */
    public static String form(String title, String action, String button, String... fields) {
        StringBuilder html = new StringBuilder("<html><head><title>" + escape(title) + "</title></head><body><h1>" + escape(title)
                + "</h1><form method=\"get\" action=\"" + escape(action) + "\">");
        for (String field : fields) html.append("<p>").append(escape(field)).append(" <input name=\"").append(escape(field)).append("\"></p>");
        return html.append("<p><button type=\"submit\">").append(escape(button)).append("</button></p></form></body></html>").toString();
    }

    /** The answer of a page that sends the WebView on to link (a form's submission ending the screen). */
    public static String redirect(Headers replyHeaders, String link) {
        replyHeaders.set("Location", link);
        return "";
    }

    /** text as a URL's query value. */
    public static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A new id, unique on this server (player ids, dids, ...). */
    public long nextId() {
        return lastId.incrementAndGet();
    }

    /** A request field as text: "" when absent or JSON null (the client sends unset keys as null). */
    public static String text(JSONObject request, String key) {
        return request.isNull(key) ? "" : String.valueOf(request.opt(key));
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        try {
            Handler handler = handlers.get(exchange.getRequestURI().getPath());
            RawHandler raw = rawHandlers.get(exchange.getRequestURI().getPath());
            PageHandler page = pageHandlers.get(exchange.getRequestURI().getPath());
            if (page != null) {
                Headers replyHeaders = exchange.getResponseHeaders();
                replyHeaders.set("Content-Type", "text/html; charset=utf-8");
                reply = page.answer(pageRequest(exchange), replyHeaders).getBytes(StandardCharsets.UTF_8);
                if (replyHeaders.containsKey("Location")) status = 302;
            } else if (raw != null) {
                reply = raw.answer(exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders(), exchange.getResponseHeaders());
            } else if (handler == null) {
                status = 404;
                reply = ("no endpoint " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            } else {
                Headers headers = exchange.getRequestHeaders();
                Envelope envelope = Envelope.of(headers);
                byte[] plain = envelope.open(exchange.getRequestBody().readAllBytes(), headers);
                String text = new String(plain, StandardCharsets.UTF_8);
                // A body that is not JSON (socialapi's RSA-sealed guest calls) reaches the handler as RAW_BODY.
                JSONObject answer = handler.answer(text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject().put(RAW_BODY, text), headers);
                reply = envelope.seal(answer.toString().getBytes(StandardCharsets.UTF_8), exchange.getResponseHeaders());
            }
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** A page request's query parameters and posted fields: a JSON body's, or a form's (name=value&...). */
    private static JSONObject pageRequest(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        for (String query : new String[] {exchange.getRequestURI().getRawQuery(), body.startsWith("{") ? null : body}) {
            if (query == null || query.isEmpty()) continue;
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                request.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        if (body.startsWith("{")) {
            JSONObject posted = new JSONObject(body);
            for (Iterator<String> keys = posted.keys(); keys.hasNext(); ) {
                String key = keys.next();
                request.put(key, posted.get(key));
            }
        }
        return request;
    }

    /**
     * A request family's envelope, told by the headers the client sends. The encrypted ones carry a
     * timestamp header and a digest header (hex of the plain body's digest); the body is base64 of
     * AES/CBC/PKCS5Padding, key = IV = the first 16 chars of the hex digest of the timestamp.
     */
    enum Envelope {
        AUTHV4("TIMESTAMP", "SIGNATURE", "SHA-256"),     // AuthV4, Provision, Membership, ProfileApi
        LOGIN_CENTER("Timestamp", "Hash", "SHA-1"),
        DEVICE_USE_PGS("REQ-TIMESTAMP", "REQ-AUTHKEY", "MD5"),
        GZIP(null, null, null),                          // Analytics: gzip request, plain reply
        PLAIN(null, null, null);

        final String timestampHeader, digestHeader, digest;

        Envelope(String timestampHeader, String digestHeader, String digest) {
            this.timestampHeader = timestampHeader;
            this.digestHeader = digestHeader;
            this.digest = digest;
        }

        static Envelope of(Headers headers) {
            for (Envelope e : values()) {
                if (e.digestHeader != null && headers.containsKey(e.digestHeader)) return e;
            }
            return "gzip".equalsIgnoreCase(headers.getFirst("Content-Encoding")) ? GZIP : PLAIN;
        }

        byte[] open(byte[] body, Headers headers) throws Exception {
            if (this == GZIP) return new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            if (digest == null) return body;
            byte[] plain = aes(Cipher.DECRYPT_MODE, headers.getFirst(timestampHeader), Base64.getMimeDecoder().decode(body));
            if (!digestHex(plain).equals(headers.getFirst(digestHeader))) throw new IllegalArgumentException(digestHeader + " mismatch");
            return plain;
        }

        byte[] seal(byte[] plain, Headers replyHeaders) throws Exception {
            replyHeaders.set("Content-Type", "application/json; charset=utf-8");
            if (digest == null) return plain;
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            replyHeaders.set(timestampHeader, timestamp);
            replyHeaders.set(digestHeader, digestHex(plain));
            return Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, timestamp, plain));
        }

        private byte[] aes(int mode, String timestamp, byte[] data) throws Exception {
            byte[] key = digestHex(timestamp.getBytes(StandardCharsets.UTF_8)).substring(0, 16).getBytes(StandardCharsets.US_ASCII);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return cipher.doFinal(data);
        }

        private String digestHex(byte[] data) throws Exception {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(digest).digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        }
    }
}
