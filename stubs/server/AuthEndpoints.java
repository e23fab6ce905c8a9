// Stand-in for the game's server: the Auth v1 endpoints (area auth): activeuser (device id, download, agreement,
// notices, session log), logincenter (guest and account logins, selection, logout), the adult
// check and the web pages of the v1 screens (account login, agreement and terms, selection).
// Registered by StandInServer.start(); a test sets notices, blocked devices and adult users through its methods.
package server;

import com.sun.net.httpserver.Headers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AuthEndpoints {
    private final StandInServer server;
    /** Device ids this server handed out. */
    private final Set<String> dids = ConcurrentHashMap.newKeySet();
    /** App versions reported by download, by appid/did. */
    private final Map<String, String> downloads = new ConcurrentHashMap<>();
    /** The agreement (scheme) a device or a vid sent, by appid/did and appid/vid. */
    private final Map<String, String> agreements = new ConcurrentHashMap<>();
    /** Sessions received by session_log, by appid/did. */
    private final Map<String, Integer> sessionCounts = new ConcurrentHashMap<>();
    /** Maintenance notices by appid ({title, message, button, action, url, start_date, end_date} in epoch seconds). */
    private final Map<String, List<JSONObject>> notices = new ConcurrentHashMap<>();
    /** Blocked devices: the block shown at login, by appid/did. */
    private final Map<String, JSONObject> blocks = new ConcurrentHashMap<>();
    /** Session key by vid. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The guest vid of a device, by appid/did. */
    private final Map<String, String> guests = new ConcurrentHashMap<>();
    /** Accounts: token by uid (an unknown uid signs up with its first token), and the account's vid. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> accountVids = new ConcurrentHashMap<>();
    private final Set<String> adults = ConcurrentHashMap.newKeySet();

    AuthEndpoints(StandInServer server) {
        this.server = server;
        server.on("/ActiveUser/updateDid", this::updateDid);
        server.on("/ActiveUser/download", this::download);
        server.on("/ActiveUser/getAgreement", this::getAgreement);
        server.on("/ActiveUser/agreement", this::agreement);
        server.on("/ActiveUser/getNotice", this::getNotice);
        server.on("/ActiveUser/sessionLog", this::sessionLog);
        server.on("/LoginCenter/preLogin", this::preLogin);
        server.on("/LoginCenter/guestLogin", this::guestLogin);
        server.on("/LoginCenter/login", this::login);
        server.on("/LoginCenter/update", this::update);
        server.on("/LoginCenter/logout", this::logout);
        server.on("/AdultConfirm/adultCheck", this::adultCheck);
        server.onPage("/LoginCenter/web", this::loginPage);
        server.onPage("/Web/agreement", this::agreementPage);
        server.onPage("/Web/select", this::selectPage);
    }

    /** A maintenance window of the app: get_notice answers it while the client's clock is inside it. */
    public void addNotice(String appid, JSONObject notice) {
        notices.computeIfAbsent(appid, key -> new CopyOnWriteArrayList<>()).add(notice);
    }

    /** Logins from this device answer errno 2000 with this block ({title, message, button, action, ...}). */
    public void block(String appid, String did, JSONObject block) {
        blocks.put(appid + "/" + did, block);
    }

    public void confirmAdult(String uid) {
        adults.add(uid);
    }

    /** Whether token is the login center's token of the account uid (the social endpoints take the pair as a session). */
    boolean isAccount(String uid, String token) {
        return token.equals(tokens.get(uid));
    }

    // ---- activeuser

    /** The device id: kept when this server handed it out, else a new one. */
    private JSONObject updateDid(JSONObject request, Headers headers) throws Exception {
        return ok().put("did", knownDid(request));
    }

    private JSONObject download(JSONObject request, Headers headers) throws Exception {
        String did = knownDid(request);
        downloads.put(text(request, "appid") + "/" + did, text(request, "appversion"));
        return ok().put("did", did);
    }

    /**
     * The agreement page is shown (agreement_show 1) where the law asks for it (country KR) and the device has
     * not agreed yet; otherwise the agreement the device sent before comes back as agreement_scheme.
     */
    private JSONObject getAgreement(JSONObject request, Headers headers) throws Exception {
        String agreed = agreements.get(text(request, "appid") + "/" + text(request, "did"));
        boolean show = agreed == null && "KR".equalsIgnoreCase(text(request, "country"));
        return ok().put("agreement_show", show ? 1 : 0).put("agreement_ex_show", 0)
                .put("agreement_url", server.baseUrl() + "/Web/agreement?appid=" + text(request, "appid"))
                .put("agreement_ex_url", "")
                .put("agreement_version", 1)
                .put("agreement_scheme", agreed == null ? "" : agreed);
    }

    private JSONObject agreement(JSONObject request, Headers headers) throws Exception {
        String agreement = text(request, "agreement");
        if (agreement.isEmpty()) return error(1003, "agreement is empty");
        String appid = text(request, "appid");
        if (!text(request, "did").isEmpty()) agreements.put(appid + "/" + text(request, "did"), agreement);
        if (!text(request, "vid").isEmpty()) agreements.put(appid + "/" + text(request, "vid"), agreement);
        return ok();
    }

    /** The app's notices whose window holds the client's time (its local timestamp less its offset). */
    private JSONObject getNotice(JSONObject request, Headers headers) throws Exception {
        long now = request.optLong("timestamp") - request.optLong("timezone_offset");
        JSONArray answer = new JSONArray();
        for (JSONObject notice : notices.getOrDefault(text(request, "appid"), List.of())) {
            long end = notice.optLong("end_date");
            if (notice.optLong("start_date") <= now && now < end) {
                answer.put(new JSONObject(notice.toString()).put("remaining_time", end - now));
            }
        }
        return ok().put("notice", answer);
    }

    private JSONObject sessionLog(JSONObject request, Headers headers) throws Exception {
        JSONArray sessions = request.optJSONArray("sessions");
        sessionCounts.merge(text(request, "appid") + "/" + text(request, "did"), sessions == null ? 0 : sessions.length(), Integer::sum);
        return ok().put("config", new JSONObject().put("session_max_num", 5).put("session_max_time", 0));
    }

    // ---- logincenter

    /** The device's guest vid, if it has one. */
    private JSONObject preLogin(JSONObject request, Headers headers) throws Exception {
        String vid = guests.getOrDefault(text(request, "appid") + "/" + text(request, "did"), "");
        return ok().put("vid", vid).put("uid", uidOf(vid)).put("platform", "hub");
    }

    /** A new guest (vid and session key) for the device, or the stored guest again with its session key. */
    private JSONObject guestLogin(JSONObject request, Headers headers) throws Exception {
        JSONObject blocked = blocked(request);
        if (blocked != null) return blocked;
        String vid = text(request, "vid");
        if (!vid.isEmpty()) {
            if (!validSession(request)) return error(1001, "invalid session");
            return ok().put("vid", vid).put("sessionkey", sessions.get(vid));
        }
        vid = String.valueOf(server.nextId());
        guests.put(text(request, "appid") + "/" + text(request, "did"), vid);
        return ok().put("vid", vid).put("sessionkey", newSession(vid));
    }

    /**
     * Account login with the uid and its token. An account without a vid takes the guest's (or a new one); one
     * whose vid differs from a guest the device holds answers the selection page's url instead of a session.
     */
    private JSONObject login(JSONObject request, Headers headers) throws Exception {
        JSONObject blocked = blocked(request);
        if (blocked != null) return blocked;
        String uid = text(request, "uid");
        if (!validToken(request)) return error(1002, "invalid uid token");
        String guestVid = validSession(request) ? text(request, "vid") : "";
        String accountVid = accountVids.get(uid);
        if (accountVid == null) {
            accountVid = guestVid.isEmpty() ? String.valueOf(server.nextId()) : guestVid;
            accountVids.put(uid, accountVid);
        } else if (!guestVid.isEmpty() && !guestVid.equals(accountVid)) {
            return ok().put("vid", accountVid).put("url", server.baseUrl() + "/Web/select?uid=" + uid);
        }
        return ok().put("vid", accountVid).put("sessionkey", newSession(accountVid));
    }

    /** The selection: the account keeps update_vid (its own vid or the device's guest vid). */
    private JSONObject update(JSONObject request, Headers headers) throws Exception {
        String uid = text(request, "uid");
        if (!validToken(request)) return error(1002, "invalid uid token");
        String selected = text(request, "update_vid");
        String guestVid = validSession(request) ? text(request, "vid") : "";
        if (!selected.equals(accountVids.get(uid)) && !selected.equals(guestVid)) return error(1004, "vid can not be selected");
        accountVids.put(uid, selected);
        if (!guestVid.isEmpty()) sessions.remove(guestVid);
        return ok().put("vid", selected).put("sessionkey", newSession(selected));
    }

    private JSONObject logout(JSONObject request, Headers headers) throws Exception {
        if (!validSession(request)) return error(1001, "invalid session");
        sessions.remove(text(request, "vid"));
        return ok();
    }

    // ---- adultconfirm

    private JSONObject adultCheck(JSONObject request, Headers headers) throws Exception {
        boolean adult = adults.contains(text(request, "uid")) || adults.contains(uidOf(text(request, "vid")));
        return new JSONObject().put("result", adult ? "Y" : "N").put("result_msg", adult ? "adult" : "not confirmed");
    }

    // ---- web pages: each ends with the c2s:// link that AuthImpl's screen reads

    /** Account login: the uid typed gets the account's token (a new account a new one); no uid cancels. */
    private String loginPage(JSONObject request, Headers replyHeaders) throws Exception {
        if (!request.has("uid")) return StandInServer.form("Login", "/LoginCenter/web", "Login", "uid");
        String uid = text(request, "uid");
        String token = uid.isEmpty() ? "" : tokens.computeIfAbsent(uid, key -> UUID.randomUUID().toString().replace("-", ""));
        return StandInServer.redirect(replyHeaders, "c2s://login?uid=" + StandInServer.encode(uid) + "&token=" + token);
    }

    /** The agreement (also the terms review): base64 of {item: {push, night_push}} as typed. */
    private String agreementPage(JSONObject request, Headers replyHeaders) throws Exception {
        if (!request.has("push")) return StandInServer.form("Agreement", "/Web/agreement", "Agree", "push", "night_push");
        JSONObject item = new JSONObject().put("push", Boolean.parseBoolean(text(request, "push")))
                .put("night_push", Boolean.parseBoolean(text(request, "night_push")));
        String agreement = Base64.getEncoder().encodeToString(new JSONObject().put("item", item).toString().getBytes(StandardCharsets.UTF_8));
        return StandInServer.redirect(replyHeaders, "c2s://activeuser?agreement=" + StandInServer.encode(agreement));
    }

    /** The selection: one button per account posted (current, used), choosing its vid. */
    private String selectPage(JSONObject request, Headers replyHeaders) throws Exception {
        String current = new JSONObject(text(request, "current")).optString("vid");
        String used = new JSONObject(text(request, "used")).optString("vid");
        return StandInServer.page("Select", current, "c2s://select?vid=" + StandInServer.encode(current), used, "c2s://select?vid=" + StandInServer.encode(used));
    }

    // ----

    private String knownDid(JSONObject request) {
        String did = text(request, "did");
        if (did.isEmpty() || !dids.contains(did)) {
            did = String.valueOf(server.nextId());
            dids.add(did);
        }
        return did;
    }

    private boolean validSession(JSONObject request) {
        String vid = text(request, "vid");
        return !vid.isEmpty() && text(request, "sessionkey").equals(sessions.get(vid));
    }

    private boolean validToken(JSONObject request) {
        String uid = text(request, "uid");
        String token = text(request, "token");
        return !uid.isEmpty() && !token.isEmpty() && token.equals(tokens.computeIfAbsent(uid, key -> token));
    }

    private String uidOf(String vid) {
        for (Map.Entry<String, String> account : accountVids.entrySet()) {
            if (account.getValue().equals(vid)) return account.getKey();
        }
        return "";
    }

    private String newSession(String vid) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(vid, key);
        return key;
    }

    private JSONObject blocked(JSONObject request) throws Exception {
        JSONObject block = blocks.get(text(request, "appid") + "/" + text(request, "did"));
        return block == null ? null : error(2000, "blocked").put("block", block);
    }

    private static String text(JSONObject request, String key) {
        return StandInServer.text(request, key);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("errno", 0).put("error", "");
    }

    private static JSONObject error(int errno, String error) throws Exception {
        return new JSONObject().put("errno", errno).put("error", error);
    }
}
