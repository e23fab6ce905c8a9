// Stand-in for the game's server: the misc endpoints (area misc), registered by StandInServer.start().
// The ad consent library's EEA check and version report, and the Hercules web page.
package server;

import com.sun.net.httpserver.Headers;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class MiscEndpoints {
    /** EEA countries (EU members, Iceland, Liechtenstein, Norway), ISO 3166 alpha-2. */
    private static final Set<String> EEA = new HashSet<>(Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
            "SI", "ES", "SE", "IS", "LI", "NO"));

    private final StandInServer server;
    /** Hercules session by user id. */
    private final Map<String, String> herculesSessions = new ConcurrentHashMap<>();

    MiscEndpoints(StandInServer server) {
        this.server = server;
        // A country that cannot be placed (none sent) counts as in the EEA.
        server.on("/ADXGDPR/checkInEEA", (request, headers) -> {
            String country = StandInServer.text(request, "country").toUpperCase();
            return new JSONObject().put("eea", country.isEmpty() || EEA.contains(country));
        });
        server.on("/ADXGDPR/sdkVersion", (request, headers) -> new JSONObject()
                .put("package", StandInServer.text(request, "package"))
                .put("sdk_version", StandInServer.text(request, "sdk_version")));
        server.onRaw("/Hercules/20200410", this::hercules);
    }

    /**
     * The Hercules page gets "user-id\nsession". A blank user id gets a new id; a session that is not
     * the one this server gave the user gets a new one. The page hands both to the app's
     * AndroidWebKit.setUserInfo(id, pw, session) bridge.
     */
    private byte[] hercules(byte[] body, Headers headers, Headers replyHeaders) {
        String[] lines = new String(body, StandardCharsets.UTF_8).split("\n", -1);
        String id = lines[0].trim();
        String session = lines.length > 1 ? lines[1].trim() : "";
        if (id.isEmpty()) id = String.valueOf(server.nextId());
        if (session.isEmpty() || !session.equals(herculesSessions.get(id))) session = UUID.randomUUID().toString();
        herculesSessions.put(id, session);
        replyHeaders.set("Content-Type", "text/html; charset=utf-8");
        return ("<html><body><script>window.AndroidWebKit.setUserInfo(" + JSONObject.quote(id) + ", \"\", "
                + JSONObject.quote(session) + ");</script></body></html>").getBytes(StandardCharsets.UTF_8);
    }
}
