// Stand-in for the game's server: the AuthV4 and Provision endpoints (area authv4), registered by StandInServer.start().
package server;

import com.sun.net.httpserver.Headers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class AuthV4Endpoints {
    /** The IdPs this server offers (idp_id values): guest and the ones whose SDKs the build has. */
    private static final JSONArray IDP_LIST = new JSONArray().put("guest").put("google").put("facebook");

    private final StandInServer server;
    /** Guest player id by appid and did. */
    private final Map<String, Long> guests = new ConcurrentHashMap<>();

    AuthV4Endpoints(StandInServer server) {
        this.server = server;
        server.on("/AuthV4/signIn", this::signIn);
        server.on("/AuthV4/signInPlayer", this::signInPlayer);
        server.on("/AuthV4/idp", (request, headers) -> ok(request).put("data", new JSONObject().put("idp_list", IDP_LIST)));
        // Setup: this server keeps no terms, blocks no country and has no maintenance.
        server.on("/Provision/addDownload", (request, headers) -> ok(request));
        server.on("/Provision/addSetInfo", (request, headers) -> ok(request));
        server.on("/Provision/getBlockedCountry", (request, headers) -> provision(request));
        server.on("/Provision/getAgreement", (request, headers) -> {
            String country = StandInServer.text(request, "device_country");
            JSONObject reply = provision(request);
            reply.getJSONObject("data").put("agreement", new JSONArray())
                    .put("hive_country", country.isEmpty() ? StandInServer.text(request, "country") : country);
            return reply;
        });
        // Registers the device: keeps its did, or hands out one.
        server.on("/Provision/integration", (request, headers) -> {
            String did = StandInServer.text(request, "did");
            JSONObject reply = provision(request);
            reply.getJSONObject("data").put("did", did.isEmpty() ? String.valueOf(server.nextId()) : did);
            return reply;
        });
    }

    /** Guest sign-in: the device's guest player, made on its first sign-in. */
    private JSONObject signIn(JSONObject request, Headers headers) throws Exception {
        String guest = StandInServer.text(request, "appid") + "/" + StandInServer.text(request, "did");
        long playerId = guests.computeIfAbsent(guest, key -> newPlayer(request));
        return ok(request).put("data", server.players.get(playerId));
    }

    /** Signs a saved player in again: its token goes in the Authorization header; data = its IdP links. */
    private JSONObject signInPlayer(JSONObject request, Headers headers) throws Exception {
        JSONObject player = server.players.get(request.optLong("player_id"));
        if (player == null || !player.getString("player_token").equals(headers.getFirst("Authorization"))) {
            return new JSONObject().put("result_code", 7001).put("result_msg", "invalid session");
        }
        return ok(request).put("data", player.getJSONArray("list"));
    }

    private long newPlayer(JSONObject request) {
        long playerId = server.nextId();
        try {
            server.players.put(playerId, new JSONObject()
                    .put("player_id", playerId)
                    .put("player_token", UUID.randomUUID().toString().replace("-", ""))
                    .put("did", StandInServer.text(request, "did"))
                    .put("player_name", "")
                    .put("player_img_url", "")
                    .put("list", new JSONArray()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return playerId;
    }

    /** A setup reply with no maintenance entries. */
    private static JSONObject provision(JSONObject request) throws Exception {
        return ok(request).put("data", new JSONObject().put("maintenance", new JSONArray()));
    }

    /** A success reply; the policy repeats the age gate that the client declared. */
    private static JSONObject ok(JSONObject request) throws Exception {
        return new JSONObject().put("result_code", 0).put("result_msg", "success")
                .put("policy", new JSONObject().put("age_gate_u13", request.optBoolean("age_gate_u13")));
    }
}
