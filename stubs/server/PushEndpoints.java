// Stand-in for the game's server: the push endpoints (area push), registered by StandInServer.start().
package server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushEndpoints {
    /** Push consent (agreement, ad_push, night_push) by appid and user (vid, else did). */
    private final Map<String, JSONObject> agreements = new ConcurrentHashMap<>();
    /** The last token upload (v4) by appid and device. */
    public final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();

    PushEndpoints(StandInServer server) {
        // Each app gets one sender id of its own, derived from its appid.
        server.on("/Push/sender", (request, headers) -> ok().put("sender",
                String.valueOf(StandInServer.text(request, "appid").hashCode() & 0x7fffffffL)));
        server.on("/PushV4/tokens", (request, headers) -> {
            if (StandInServer.text(request, "device_token").isEmpty()) {
                return new JSONObject().put("errno", 1).put("error", "device_token is empty");
            }
            tokens.put(StandInServer.text(request, "appid") + "/" + StandInServer.text(request, "did"), request);
            return ok();
        });
        server.on("/Push/agreeV1Set", (request, headers) -> {
            agreements.put(user(request), new JSONObject().put("agreement", 1)
                    .put("ad_push", flag(request, "ad_push")).put("night_push", flag(request, "night_push")));
            return ok();
        });
        server.on("/Push/agreeV1Get", (request, headers) -> {
            JSONObject saved = agreements.get(user(request));
            JSONObject reply = ok();
            // Not set yet: no agreement, ad push on, night push off.
            return saved == null ? reply.put("agreement", 0).put("ad_push", 1).put("night_push", 0)
                    : reply.put("agreement", saved.getInt("agreement")).put("ad_push", saved.getInt("ad_push"))
                            .put("night_push", saved.getInt("night_push"));
        });
    }

    private static String user(JSONObject request) {
        String vid = StandInServer.text(request, "vid");
        return StandInServer.text(request, "appid") + "/" + (vid.isEmpty() ? StandInServer.text(request, "did") : vid);
    }

    /** 1 or 0 from a boolean, number or numeric text. */
    private static int flag(JSONObject request, String key) {
        Object value = request.opt(key);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : request.optInt(key);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("errno", 0).put("error", "");
    }
}
