// Stand-in for the game's server: the AuthV4 endpoints (area authv4), registered by StandInServer.start().
// Provisioning (terms, maintenance, device id), players and their IdP links, blacklist, membership
// sessions and profiles, and the web pages of the AuthV4 screens (sign-in, conflict selection, profile,
// adult confirm, customer center, terms). Every answer comes from the request and what earlier requests
// stored; the notices, terms, blocked players and offered IdPs are the game's settings, which tests may change.
package server;

import com.sun.net.httpserver.Headers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AuthV4Endpoints {
    /** Result codes the client maps by their thousands (0 ok, 1002 conflict, 2xxx blacklist, 7xxx session). */
    static final int CONFLICT = 1002, BLACKLISTED = 2001, BAD_REQUEST = 3001, INVALID_SESSION = 7001;
    /** The link that closes an AuthV4 web screen (AuthFragmentManager's hiveauth scheme) without a result. */
    static final String CLOSE = "hiveauth://close";

    private final StandInServer server;
    /** Guest player id by appid and did. */
    private final Map<String, Long> guests = new ConcurrentHashMap<>();
    /** Player id by "idp_id/idp_user_id". */
    private final Map<String, Long> links = new ConcurrentHashMap<>();
    /** Device ids handed out, with the last download / set-info report of each. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

    /** The game's settings: the IdPs it offers, its terms, maintenance notices and blocked players. */
    public final List<String> idpList = new CopyOnWriteArrayList<>(List.of("guest", "google", "facebook", "hive"));
    public final JSONArray agreements = new JSONArray();
    public final JSONArray maintenance = new JSONArray();
    public final JSONArray blockedCountryNotices = new JSONArray();
    public final Set<Long> blacklist = ConcurrentHashMap.newKeySet();

    AuthV4Endpoints(StandInServer server) {
        this.server = server;
        server.on("/Provision/addDownload", this::report);
        server.on("/Provision/addSetInfo", this::report);
        server.on("/Provision/getAgreement", this::getAgreement);
        server.on("/Provision/getBlockedCountry", (request, headers) -> ok(request).put("data",
                new JSONObject().put("maintenance", blockedCountryNotices)));
        server.on("/Provision/getMaintenance", (request, headers) -> ok(request).put("data",
                new JSONObject().put("maintenance", maintenance)));
        server.on("/Provision/integration", this::integration);
        server.on("/AuthV4/idp", (request, headers) -> ok(request).put("data",
                new JSONObject().put("idp_list", new JSONArray(idpList))));
        server.on("/AuthV4/signIn", this::signIn);
        server.on("/AuthV4/signInPlayer", this::signInPlayer);
        server.on("/AuthV4/isGamerId", this::isGamerId);
        server.on("/AuthV4/signInIdp", this::signInIdp);
        server.on("/AuthV4/connect", this::connect);
        server.on("/AuthV4/disconnect", this::disconnect);
        server.on("/AuthV4/selectIdp", this::selectIdp);
        server.on("/AuthV4/getIdpUid", this::getIdpUid);
        server.on("/AuthV4/getPolicy", this::getPolicy);
        server.on("/AuthV4/blacklist", this::blacklist);
        server.on("/Membership/getSession", this::getSession);
        server.on("/ProfileApi/getPlayer", this::getPlayer);
        server.on("/ProfileApi/upload", this::upload);
        server.onPage("/AuthV4Web/signIn", this::signInPage);
        server.onPage("/AuthV4Web/hiveLogin", this::hiveLoginPage);
        server.onPage("/AuthV4Web/conflictSelection", this::conflictSelectionPage);
        server.onPage("/AuthV4Web/profile", (request, replyHeaders) -> StandInServer.page("Profile", "Close", CLOSE));
        server.onPage("/AuthV4Web/adultConfirm", (request, replyHeaders) -> StandInServer.page("Adult confirm", "Close", CLOSE));
        server.onPage("/CustomerCenter/inquiry", (request, replyHeaders) -> StandInServer.page("Inquiry", "Close", CLOSE));
        // The terms page that an agreement list names as "review_url" (the one to agree to is AuthEndpoints' /Web/agreement).
        server.onPage("/AuthV4Web/review", (request, replyHeaders) -> StandInServer.page("Terms", "Close", CLOSE));
    }

    /** add-download / add-set-info: the device's report is kept. */
    private JSONObject report(JSONObject request, Headers headers) throws Exception {
        devices.put(StandInServer.text(request, "did"), request);
        return ok(request);
    }

    /**
     * The terms of the game, in the hive country of the device's request (US when it sends none). Those the
     * device already agreed to (its agreed list, sent as "agreement": by type, terms by type and country)
     * are not shown again.
     */
    private JSONObject getAgreement(JSONObject request, Headers headers) throws Exception {
        String country = StandInServer.text(request, "country");
        String hiveCountry = country.isEmpty() ? "US" : country;
        JSONArray agreed = request.optJSONArray("agreement");
        JSONArray list = new JSONArray();
        for (int i = 0; i < agreements.length(); i++) {
            JSONObject terms = new JSONObject(agreements.getJSONObject(i).toString());
            for (int j = 0; agreed != null && j < agreed.length(); j++) {
                JSONObject done = agreed.getJSONObject(j);
                if (done.optString("type").equals(terms.optString("type"))
                        && (!"terms".equals(done.optString("type")) || hiveCountry.equals(done.optString("country")))) terms.put("show", false);
            }
            list.put(terms);
        }
        return ok(request).put("data", new JSONObject()
                .put("hive_country", hiveCountry)
                .put("agreement", list)
                .put("maintenance", maintenance));
    }

    /** Registers the device: a device without a known id gets a new one. */
    private JSONObject integration(JSONObject request, Headers headers) throws Exception {
        String did = StandInServer.text(request, "did");
        if (did.isEmpty() || !devices.containsKey(did)) {
            did = String.valueOf(server.nextId());
        }
        devices.put(did, request);
        return ok(request).put("data", new JSONObject().put("did", did).put("maintenance", maintenance));
    }

    /** Guest sign-in: the device's guest player, made on its first sign-in. */
    private JSONObject signIn(JSONObject request, Headers headers) throws Exception {
        String guest = StandInServer.text(request, "appid") + "/" + StandInServer.text(request, "did");
        long playerId = guests.computeIfAbsent(guest, key -> newPlayer(request));
        return signedIn(request, playerId);
    }

    /** Signs a saved player in again: its token goes in the Authorization header; data = its IdP links. */
    private JSONObject signInPlayer(JSONObject request, Headers headers) throws Exception {
        JSONObject player = authorized(request, headers);
        if (player == null) return fail(INVALID_SESSION, "invalid session");
        if (blacklist.contains(player.getLong("player_id"))) return blocked(player.getLong("player_id"));
        return ok(request).put("data", player.getJSONArray("list"));
    }

    /** Whether an IdP account may sign in: its signature, which signInIdp gets back as "player". */
    private JSONObject isGamerId(JSONObject request, Headers headers) throws Exception {
        String key = link(request);
        if (key.endsWith("/")) return fail(BAD_REQUEST, "idp_user_id is empty");
        return ok(request).put("data", new JSONObject().put("signature", sha256(key)).put("url", ""));
    }

    /** IdP sign-in: the player linked to the IdP account, or a new one linked to it. */
    private JSONObject signInIdp(JSONObject request, Headers headers) throws Exception {
        String key = link(request);
        if (key.endsWith("/") || StandInServer.text(request, "idp_token").isEmpty()) return fail(BAD_REQUEST, "no idp account or token");
        JSONObject gamer = new JSONObject(StandInServer.text(request, "player").isEmpty() ? "{}" : StandInServer.text(request, "player"));
        if (!sha256(key).equals(gamer.optString("signature"))) return fail(BAD_REQUEST, "idp account not checked");
        Long playerId = links.get(key);
        if (playerId == null) {
            playerId = newPlayer(request);
            addLink(playerId, request);
        }
        return signedIn(request, playerId);
    }

    /** Links an IdP account to the signed-in player; an account of another player is a conflict. */
    private JSONObject connect(JSONObject request, Headers headers) throws Exception {
        JSONObject player = authorized(request, headers);
        if (player == null) return fail(INVALID_SESSION, "invalid session");
        String key = link(request);
        if (key.endsWith("/") || StandInServer.text(request, "idp_token").isEmpty()) return fail(BAD_REQUEST, "no idp account or token");
        Long owner = links.get(key);
        if (owner != null && owner != player.getLong("player_id")) {
            return fail(CONFLICT, "idp account belongs to another player").put("data", withoutToken(server.players.get(owner)));
        }
        if (owner == null) addLink(player.getLong("player_id"), request);
        return ok(request).put("data", player);
    }

    private JSONObject disconnect(JSONObject request, Headers headers) throws Exception {
        JSONObject player = authorized(request, headers);
        if (player == null) return fail(INVALID_SESSION, "invalid session");
        String key = link(request);
        Long owner = links.get(key);
        if (owner == null || owner != player.getLong("player_id")) return fail(BAD_REQUEST, "idp account not linked to this player");
        removeLink(owner, key);
        return ok(request);
    }

    /** Bind after a conflict: the conflict player's IdP account moves to the signed-in player. */
    private JSONObject selectIdp(JSONObject request, Headers headers) throws Exception {
        JSONObject player = authorized(request, headers);
        if (player == null) return fail(INVALID_SESSION, "invalid session");
        JSONObject conflict = request.optJSONObject("player");
        String key = link(request);
        Long owner = links.get(key);
        if (conflict == null || owner == null || owner != conflict.optLong("player_id")) return fail(BAD_REQUEST, "no such conflict");
        removeLink(owner, key);
        addLink(player.getLong("player_id"), request);
        return ok(request).put("data", player);
    }

    /** The players that IdP accounts (idp_user_id, comma-separated) belong to. */
    private JSONObject getIdpUid(JSONObject request, Headers headers) throws Exception {
        if (authorized(request, headers) == null) return fail(INVALID_SESSION, "invalid session");
        JSONObject data = new JSONObject();
        for (String id : StandInServer.text(request, "idp_user_id").split(",")) {
            Long owner = links.get(StandInServer.text(request, "idp_id") + "/" + id.trim());
            if (owner != null) data.put(id.trim(), owner.longValue());
        }
        return ok(request).put("data", data);
    }

    private JSONObject getPolicy(JSONObject request, Headers headers) throws Exception {
        if (authorized(request, headers) == null) return fail(INVALID_SESSION, "invalid session");
        return ok(request).put("data", new JSONObject().put("policy_type", StandInServer.text(request, "policy_type"))
                .put("player_id", request.optLong("player_id")));
    }

    private JSONObject blacklist(JSONObject request, Headers headers) throws Exception {
        long playerId = request.optLong("player_id");
        return blacklist.contains(playerId) ? blocked(playerId) : ok(request);
    }

    /** Membership sessions of a player linked to HIVE. */
    private JSONObject getSession(JSONObject request, Headers headers) throws Exception {
        JSONObject player = authorized(request, headers);
        if (player == null) return fail(INVALID_SESSION, "invalid session");
        String hiveUserId = null;
        JSONArray list = player.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if ("hive".equals(list.getJSONObject(i).optString("idp_id"))) hiveUserId = list.getJSONObject(i).optString("idp_user_id");
        }
        if (hiveUserId == null) return fail(BAD_REQUEST, "player not linked to hive");
        String seed = hiveUserId + "/" + player.getString("player_token");
        return ok(request).put("data", new JSONObject().put("session_key", sha256("session/" + seed)).put("member", sha256("member/" + seed)));
    }

    private JSONObject getPlayer(JSONObject request, Headers headers) throws Exception {
        JSONArray ids = request.optJSONArray("player_id");
        JSONArray data = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject player = server.players.get(ids.optLong(i));
            if (player != null) {
                data.put(new JSONObject().put("player_id", player.getLong("player_id"))
                        .put("player_name", player.optString("player_name")).put("player_img_url", player.optString("player_img_url")));
            }
        }
        return ok(request).put("data", data);
    }

    private JSONObject upload(JSONObject request, Headers headers) throws Exception {
        JSONObject player = authorized(request, headers);
        if (player == null) return fail(INVALID_SESSION, "invalid session");
        player.put("player_name", StandInServer.text(request, "profile_name"))
                .put("player_img_url", StandInServer.text(request, "profile_img"));
        return ok(request);
    }

    // ---- web pages: each ends with the hiveauth:// link its screen reads

    /** The sign-in screen: the account typed signs in its player (a new player for a new account); none typed closes. */
    private String signInPage(JSONObject request, Headers replyHeaders) throws Exception {
        if (!request.has("idp_user_id")) return StandInServer.form("Sign in", "/AuthV4Web/signIn", "Sign in", "idp_user_id");
        if (StandInServer.text(request, "idp_user_id").isEmpty()) return StandInServer.redirect(replyHeaders, CLOSE);
        request.put("idp_id", "hive");
        Long playerId = links.get(link(request));
        if (playerId == null) {
            playerId = newPlayer(request);
            addLink(playerId, request);
        }
        return StandInServer.redirect(replyHeaders, "hiveauth://result?data=" + StandInServer.encode(server.players.get(playerId).toString()));
    }

    /** The HIVE provider's sign-in: the account typed and its token; none typed closes. */
    private String hiveLoginPage(JSONObject request, Headers replyHeaders) throws Exception {
        if (!request.has("idp_user_id")) return StandInServer.form("Sign in", "/AuthV4Web/hiveLogin", "Sign in", "idp_user_id");
        String id = StandInServer.text(request, "idp_user_id");
        if (id.isEmpty()) return StandInServer.redirect(replyHeaders, CLOSE);
        JSONObject data = new JSONObject().put("idp_user_id", id).put("idp_token", sha256("token/" + id));
        return StandInServer.redirect(replyHeaders, "hiveauth://result?data=" + StandInServer.encode(data.toString()));
    }

    /** Conflict selection: one button per player posted (current, conflicting), handing back that player. */
    private String conflictSelectionPage(JSONObject request, Headers replyHeaders) throws Exception {
        List<String> buttons = new ArrayList<>();
        JSONArray posted = request.optJSONArray("data");
        for (int i = 0; posted != null && i < posted.length(); i++) {
            JSONObject player = server.players.get(posted.getJSONObject(i).optLong("player_id"));
            if (player == null) continue;
            buttons.add(String.valueOf(player.getLong("player_id")));
            buttons.add("hiveauth://result?data=" + StandInServer.encode(player.toString()));
        }
        buttons.add("Close");
        buttons.add(CLOSE);
        return StandInServer.page("Conflict selection", buttons.toArray(new String[0]));
    }

    // ----

    private JSONObject signedIn(JSONObject request, long playerId) throws Exception {
        if (blacklist.contains(playerId)) return blocked(playerId);
        return ok(request).put("data", server.players.get(playerId));
    }

    /** The player whose token is in the Authorization header and whose id is player_id; else null. */
    private JSONObject authorized(JSONObject request, Headers headers) throws Exception {
        JSONObject player = server.players.get(request.optLong("player_id"));
        return player != null && player.getString("player_token").equals(headers.getFirst("Authorization")) ? player : null;
    }

    private static String link(JSONObject request) {
        return StandInServer.text(request, "idp_id") + "/" + StandInServer.text(request, "idp_user_id");
    }

    private void addLink(long playerId, JSONObject request) throws Exception {
        links.put(link(request), playerId);
        server.players.get(playerId).getJSONArray("list").put(new JSONObject().put("player_id", playerId)
                .put("idp_id", StandInServer.text(request, "idp_id")).put("idp_user_id", StandInServer.text(request, "idp_user_id")));
    }

    private void removeLink(long playerId, String key) throws Exception {
        links.remove(key);
        JSONArray list = server.players.get(playerId).getJSONArray("list");
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject item = list.getJSONObject(i);
            if (key.equals(item.optString("idp_id") + "/" + item.optString("idp_user_id"))) list.remove(i);
        }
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

    private static JSONObject withoutToken(JSONObject player) throws Exception {
        JSONObject copy = new JSONObject(player.toString());
        copy.remove("player_token");
        return copy;
    }

    private static JSONObject blocked(long playerId) throws Exception {
        return fail(BLACKLISTED, "player is blocked").put("data", new JSONObject()
                .put("block_category_title", "Blocked")
                .put("block_msg", "Player " + playerId + " is blocked.")
                .put("block_category_action", 2));
    }

    private static JSONObject fail(int code, String msg) throws Exception {
        return new JSONObject().put("result_code", code).put("result_msg", msg);
    }

    /** A success reply; the policy repeats the age gate that the client declared. */
    private static JSONObject ok(JSONObject request) throws Exception {
        return new JSONObject().put("result_code", 0).put("result_msg", "success")
                .put("policy", new JSONObject().put("age_gate_u13", request.optBoolean("age_gate_u13")));
    }

    private static String sha256(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
