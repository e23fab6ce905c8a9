// Stand-in for the game's server: the social endpoints (area social), registered by StandInServer.start().
// Profiles, friends, messages, walls, images and save data are held in memory; every answer is computed
// from the requests seen so far. Also the social web pages (cafe, inquiry, the social dialogs).
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

final class SocialEndpoints {
    private final StandInServer server;
    /** Profiles by uid: uid, id, name, picture, country, comment, email, fbid, birthday, gender. */
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> vidToUid = new ConcurrentHashMap<>();
    private final Map<String, String> uidToVid = new ConcurrentHashMap<>();
    /** Friends by uid (both sides once a request is made), and the requests a user received. */
    private final Map<String, Set<String>> friends = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> receivedRequests = new ConcurrentHashMap<>();
    /** Invitations a user sent, and each user's inbox (messages with from, text, picture, thumbnail, invite, read). */
    private final Map<String, Set<String>> invited = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> inbox = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> walls = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> saveData = new ConcurrentHashMap<>();
    private final Map<String, String> images = new ConcurrentHashMap<>();
    private final Set<String> registeredApps = ConcurrentHashMap.newKeySet();
    /** Guest keys handed out: signature -> private key; guests: guest uid -> signature of their creation. */
    private final Map<String, PrivateKey> guestKeys = new ConcurrentHashMap<>();
    private final Map<String, String> guests = new ConcurrentHashMap<>();

    SocialEndpoints(StandInServer server) {
        this.server = server;

        server.on("/SocialApi/userMe", (request, headers) -> me(request));
        server.on("/SocialApi/userMeV2", (request, headers) -> me(request));
        server.on("/SocialApi/userModify", (request, headers) -> {
            users.get(caller(request)).put("comment", StandInServer.text(request, "comment"));
            return ok();
        });
        server.on("/SocialApi/users", (request, headers) -> usersOf(request));
        server.on("/SocialApi/usersV2", (request, headers) -> usersOf(request));
        server.on("/SocialApi/userMeNotifications", (request, headers) -> {
            String me = caller(request);
            return ok().put("new_messages", unread(me)).put("new_friend_count", set(friends, me).size())
                    .put("new_friend_request", set(receivedRequests, me).size());
        });
        server.on("/SocialFriendApi/messageNotiCount", (request, headers) ->
                ok().put("data", new JSONObject().put("messages_count", unread(caller(request)))));
        server.on("/SocialFriendApi/messageWrite", (request, headers) -> messageWrite(request));
        // UrlManager.SocialApi.getUndefinedRequest() + sub-path, with or without a slash between them
        StandInServer.Handler invitations = (request, headers) -> {
            String me = caller(request);
            int limit = request.optInt("limit", 0);
            JSONArray messages = new JSONArray();
            for (JSONObject message : list(inbox, me)) {
                if (!message.optBoolean("invite")) continue;
                if (limit > 0 && messages.length() >= limit) break;
                messages.put(message);
            }
            return ok().put("messages", messages);
        };
        server.on("/SocialApi/undefinedRequestmessage/get_invitations", invitations);
        server.on("/SocialApi/undefinedRequest/message/get_invitations", invitations);

        server.on("/SocialFriendApi/friendsAll", (request, headers) -> friendList(request, null));
        server.on("/SocialFriendApi/friendsAllV2", (request, headers) -> friendList(request, null));
        server.on("/SocialFriendApi/friendsInGame", (request, headers) -> friendList(request, true));
        server.on("/SocialFriendApi/friendsInGameV2", (request, headers) -> friendList(request, true));
        server.on("/SocialFriendApi/friendsOutGame", (request, headers) -> friendList(request, false));
        server.on("/SocialFriendApi/friendsOutGameV2", (request, headers) -> friendList(request, false));
        server.on("/SocialFriendApi/friendsInvite", (request, headers) -> {
            String me = caller(request);
            return ok().put("friend_list", profiles(set(invited, me), me, request.optInt("limit", 0)));
        });
        server.on("/SocialFriendApi/friendsRequest", (request, headers) -> {
            String me = caller(request), friend = StandInServer.text(request, "friend_uid");
            if (!users.containsKey(friend)) return fail(1, "unknown user " + friend);
            set(friends, me).add(friend);
            set(friends, friend).add(me);
            set(receivedRequests, friend).add(me);
            return ok();
        });
        server.on("/SocialFriendApi/friendsRejectRequest", (request, headers) -> {
            String me = caller(request), requester = StandInServer.text(request, "friend_uid");
            if (!set(receivedRequests, me).remove(requester)) return fail(1, "no request from " + requester);
            set(friends, me).remove(requester);
            set(friends, requester).remove(me);
            return ok();
        });
        server.on("/SocialFriendApi/friendsReceiveList", (request, headers) -> {
            String me = caller(request);
            return ok().put("friend_list", profiles(set(receivedRequests, me), me, request.optInt("count", 0)));
        });
        server.on("/SocialFriendApi/friendsFacebookRequest", (request, headers) -> {
            String me = caller(request);
            JSONArray data = new JSONArray();
            for (JSONObject user : users.values()) {
                String fbid = user.optString("fbid");
                if (fbid.isEmpty() || user.optString("uid").equals(me)) continue;
                data.put(new JSONObject().put("uid", user.optString("uid")).put("name", user.optString("name"))
                        .put("picture", user.optString("picture")).put("app_scoped_id", fbid));
            }
            return ok().put("data", data);
        });

        server.on("/SocialApi/wallWrite", (request, headers) -> {
            String me = caller(request);
            JSONObject post = new JSONObject().put("post_id", server.nextId()).put("text", StandInServer.text(request, "text"))
                    .put("picture", StandInServer.text(request, "picture")).put("video_link", StandInServer.text(request, "video_link"));
            list(walls, me).add(post);
            return ok().put("post_id", post.getLong("post_id")).put("count", walls.get(me).size());
        });
        server.on("/SocialApi/uploadImage", (request, headers) -> {
            String image = StandInServer.text(request, "image");
            Base64.getMimeDecoder().decode(image);   // must be base64
            String id = caller(request) + "_" + server.nextId();
            images.put(id, image);
            return ok().put("img_url", server.baseUrl() + "/SocialImage/" + id + ".jpg");
        });
        server.on("/SocialApi/saveDataUpload", (request, headers) -> {
            saveData.put(caller(request), new JSONObject().put("data", StandInServer.text(request, "data"))
                    .put("hash", StandInServer.text(request, "hash")));
            return ok();
        });
        server.on("/SocialApi/saveDataDownload", (request, headers) -> {
            JSONObject saved = saveData.get(caller(request));
            if (saved == null) return fail(2, "no save data");
            return ok().put("data", saved.getString("data")).put("hash", saved.getString("hash")).put("retry_required", false);
        });
        server.on("/SocialApi/saveDataDelete", (request, headers) ->
                saveData.remove(caller(request)) == null ? fail(2, "no save data") : ok());
        server.on("/SocialApi/guestStatusSaveData", (request, headers) ->
                ok().put("has_savedata", saveData.containsKey(StandInServer.text(request, "uid"))));
        server.on("/SocialApi/deviceRegistered", (request, headers) ->
                ok().put("is_registered", !registeredApps.add(StandInServer.text(request, "appid"))));
        server.on("/SocialApi/socialConnect", (request, headers) -> {
            JSONObject me = users.get(caller(request));
            me.put("fbid", StandInServer.text(request, "uid"));
            if (me.optString("email").isEmpty()) me.put("email", StandInServer.text(request, "email"));
            if (me.optString("name").isEmpty()) me.put("name", StandInServer.text(request, "screen_name"));
            if (me.optString("picture").isEmpty()) me.put("picture", StandInServer.text(request, "picture"));
            return ok();
        });

        server.on("/SocialApi/guestKey", (request, headers) -> {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            String signature = UUID.randomUUID().toString().replace("-", "");
            guestKeys.put(signature, pair.getPrivate());
            return ok().put("public_key", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded())).put("signature", signature);
        });
        server.on("/SocialApi/guestGenereate", (request, headers) -> {
            JSONObject body = guestBody(request);
            String signature = StandInServer.text(body, "signature");
            if (!guestKeys.containsKey(signature)) return fail(3, "unknown signature");
            String guestUid = "g" + server.nextId();
            guests.put(guestUid, signature);
            return ok().put("guest_uid", guestUid);
        });
        server.on("/SocialApi/guestLogin", (request, headers) -> {
            JSONObject body = guestBody(request);
            String guestUid = StandInServer.text(body, "guest_uid");
            boolean auth = guests.containsKey(guestUid) && guestKeys.containsKey(StandInServer.text(body, "signature"));
            if (auth) user(guestUid);
            return ok().put("is_auth", auth ? 1 : 0).put("uid", auth ? guestUid : "");
        });

        // logincenter: vid <-> uid, in the order asked
        server.on("/LoginCenter/getUid", (request, headers) -> {
            JSONArray vids = request.optJSONArray("vid_list"), uids = new JSONArray();
            for (int i = 0; vids != null && i < vids.length(); i++) uids.put(uidOfVid(vids.optString(i)));
            return new JSONObject().put("errno", 0).put("error", "").put("uid_list", uids);
        });
        server.on("/LoginCenter/getVid", (request, headers) -> {
            JSONArray uids = request.optJSONArray("uid_list"), vids = new JSONArray();
            for (int i = 0; uids != null && i < uids.length(); i++) vids.put(uidToVid.getOrDefault(uids.optString(i), ""));
            return new JSONObject().put("errno", 0).put("error", "").put("uid_list", uids).put("vid_list", vids);
        });

        // web pages: the cafe and inquiry screens close by hiveauth://close (AuthFragmentManager), the social
        // dialogs (SocialHive.HiveDialogType) by hive://social/close (SocialHiveImpl.openDialog)
        server.onPage("/SocialWeb/cafe", (request, replyHeaders) -> StandInServer.page("Cafe", "Close", AuthV4Endpoints.CLOSE));
        server.onPage("/SocialWeb/inquiry", (request, replyHeaders) -> StandInServer.page("Inquiry", "Close", AuthV4Endpoints.CLOSE));
        for (String type : List.of("home", "game", "user", "cafe", "inquiry", "message", "chatbot", "edit/profile/picture", "edit/facebook")) {
            server.onPage("/SocialWeb/dialog/" + type, (request, replyHeaders) -> StandInServer.page(type, "Close", "hive://social/close"));
        }
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("error_code", 0).put("error_msg", "");
    }

    private static JSONObject fail(int code, String message) throws Exception {
        return new JSONObject().put("error_code", code).put("error_msg", message);
    }

    private static <T> Set<T> set(Map<String, Set<T>> map, String key) {
        return map.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
    }

    private static List<JSONObject> list(Map<String, List<JSONObject>> map, String key) {
        return map.computeIfAbsent(key, k -> new ArrayList<>());
    }

    /** The profile of uid, made on first sight (a game player's name comes from the AuthV4 players). */
    private JSONObject user(String uid) {
        return users.computeIfAbsent(uid, u -> {
            JSONObject user = new JSONObject();
            try {
                String vid = uidToVid.getOrDefault(u, "");
                JSONObject player = vid.matches("\\d+") ? server.players.get(Long.parseLong(vid)) : null;
                user.put("uid", u).put("id", u).put("name", player == null ? "" : player.optString("player_name"))
                        .put("picture", player == null ? "" : player.optString("player_img_url"))
                        .put("country", "").put("comment", "").put("email", "").put("fbid", "").put("birthday", "").put("gender", "");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return user;
        });
    }

    /** A game player's uid: the one it was given, else a new one. */
    private String uidOfVid(String vid) {
        if (vid.isEmpty()) return "";
        String uid = vidToUid.computeIfAbsent(vid, v -> "u" + server.nextId());
        uidToVid.put(uid, vid);
        user(uid);
        return uid;
    }

    /** The signed-in caller: its social uid (session_uid: a known one, or a login center account with its token), else the uid of its vid. */
    private String caller(JSONObject request) {
        String uid = StandInServer.text(request, "session_uid");
        if (uid.isEmpty() || !users.containsKey(uid) && !server.auth.isAccount(uid, StandInServer.text(request, "session_token"))) {
            String vid = StandInServer.text(request, "vid");
            if (vid.isEmpty()) throw new IllegalArgumentException("no session (uid or vid)");
            uid = uidOfVid(vid);
        }
        user(uid);
        return uid;
    }

    private JSONObject me(JSONObject request) throws Exception {
        JSONObject reply = ok();
        JSONObject me = users.get(caller(request));
        for (java.util.Iterator<String> keys = me.keys(); keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, me.get(key));
        }
        return reply.put("test_account", 0).put("cached", false);
    }

    private JSONObject usersOf(JSONObject request) throws Exception {
        caller(request);
        JSONArray uids = request.optJSONArray("uid_list"), list = new JSONArray();
        for (int i = 0; uids != null && i < uids.length(); i++) {
            JSONObject user = users.get(uids.optString(i));
            if (user != null) list.put(withVid(user));
        }
        return ok().put("user_list", list);
    }

    private JSONObject withVid(JSONObject user) throws Exception {
        return new JSONObject(user.toString()).put("vid", uidToVid.getOrDefault(user.optString("uid"), ""));
    }

    /** Profiles of uids seen from me; a friend is a game friend when it plays this game (has a vid). */
    private JSONArray profiles(Set<String> uids, String me, int limit) throws Exception {
        JSONArray list = new JSONArray();
        for (String uid : uids) {
            if (limit > 0 && list.length() >= limit) break;
            JSONObject user = users.get(uid);
            if (user == null) continue;
            boolean inGame = uidToVid.containsKey(uid);
            list.put(withVid(user).put("game_friend", inGame).put("relation_route", set(friends, me).contains(uid) ? "hive" : "default"));
        }
        return list;
    }

    private JSONObject friendList(JSONObject request, Boolean inGame) throws Exception {
        String me = caller(request);
        Set<String> chosen = new LinkedHashSet<>();
        for (String uid : set(friends, me)) {
            if (inGame == null || inGame == uidToVid.containsKey(uid)) chosen.add(uid);
        }
        return ok().put("friend_list", profiles(chosen, me, request.optInt("limit", 0)));
    }

    private int unread(String uid) {
        int count = 0;
        for (JSONObject message : list(inbox, uid)) if (!message.optBoolean("read")) count++;
        return count;
    }

    private JSONObject messageWrite(JSONObject request) throws Exception {
        String me = caller(request);
        boolean invite = request.optBoolean("invite");
        List<String> delivered = new ArrayList<>();
        for (String to : StandInServer.text(request, "uid").split(",")) {
            to = to.trim();
            if (to.isEmpty() || to.equals(me)) continue;
            user(to);
            list(inbox, to).add(new JSONObject().put("from", me).put("text", StandInServer.text(request, "text"))
                    .put("picture", StandInServer.text(request, "picture")).put("thumbnail", StandInServer.text(request, "thumbnail"))
                    .put("invite", invite).put("read", false).put("message_id", server.nextId()));
            if (invite) set(invited, me).add(to);
            delivered.add(to);
        }
        if (delivered.isEmpty()) return fail(4, "no receiver");
        return ok().put("uid", String.join(",", delivered)).put("fbid", "")
                .put("push_result", request.optBoolean("push")).put("invite_result", invite);
    }

    /** A guest request's body: RSA (PKCS#1) base64 under one of the handed-out keys, or plain JSON. */
    private JSONObject guestBody(JSONObject request) throws Exception {
        if (!request.has(StandInServer.RAW_BODY)) return request;
        byte[] sealed = Base64.getMimeDecoder().decode(request.getString(StandInServer.RAW_BODY));
        for (PrivateKey key : guestKeys.values()) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                return new JSONObject(new String(cipher.doFinal(sealed), StandardCharsets.UTF_8));
            } catch (Exception wrongKey) {
                // try the next key
            }
        }
        throw new IllegalArgumentException("guest body sealed with an unknown key");
    }
}
