// Stand-in for the game's server: the promotion endpoints (area promotion), registered by StandInServer.start().
// It holds the promotion contents it has handed out (one page per type and content key, pid from the
// server's ids; news and notice exist from the start), the players' review and exit answers, clicks,
// video logs, install reports, companion reports and used coupons.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class PromotionEndpoints {
    /** Contents by "type_webview/content_key": {pid, type_webview, content_key, time}. */
    final Map<String, JSONObject> contents = new ConcurrentHashMap<>();
    /** Banners by "promotion_type/banner_type". */
    final Map<String, JSONArray> banners = new ConcurrentHashMap<>();
    /** Everything the client reported (review and exit answers, clicks, video logs, installs, companions), by kind. */
    final Map<String, JSONArray> logs = new ConcurrentHashMap<>();
    /** Review answers by user: "ok" and "no" end the asking, "next" asks again later. */
    final Map<String, String> reviewAnswers = new ConcurrentHashMap<>();
    /** Coupons used, as "user/couponid". */
    final Set<String> usedCoupons = ConcurrentHashMap.newKeySet();

    private final StandInServer server;

    PromotionEndpoints(StandInServer server) {
        this.server = server;
        content("news", "");
        content("notice", "");

        server.on("/Mercury/init", (request, headers) -> {
            String type = StandInServer.text(request, "showtype");
            JSONObject reply = new JSONObject().put("error", 0).put("errormsg", "");
            JSONArray webviews = new JSONArray();
            if (type.equals("all")) {
                JSONArray badges = new JSONArray();
                for (JSONObject content : contents.values()) {
                    String target = content.getString("type_webview").replace("_", "");
                    badges.put(new JSONObject().put("target", target).put("content_key", content.getString("content_key"))
                            .put("time", content.getLong("time")).put("type", "new"));
                }
                reply.put("badge", badges);
            } else if (type.equals("companion")) {
                log("companion", request);
            } else if (!type.isEmpty()) {
                webviews.put(webview(content(type, StandInServer.text(request, "content_key"))));
            }
            return reply.put("webviews", webviews);
        });
        server.on("/PromotionV2/page", (request, headers) -> ok().put("page", request));
        server.on("/PromotionV2/direct", (request, headers) -> ok().put("page", request));

        server.on("/PromotionV2/navigation", (request, headers) -> new JSONObject().put("errors", new JSONArray())
                .put("result", new JSONObject().put("gift_box_icon", server.baseUrl() + "/PromotionV2/image/gift")
                        .put("menu", new JSONArray()
                                .put(new JSONObject().put("title", "Events").put("promotion_type", "event").put("banner_type", "great")
                                        .put("contents", new JSONObject().put("area", "native").put("accept", "banner")))
                                .put(new JSONObject().put("title", "Notices").put("contents", new JSONObject().put("area", "web")
                                        .put("url", webview(content("notice", "")).getString("url")))))));
        server.on("/PromotionV2/bannerList", (request, headers) -> {
            String key = StandInServer.text(request, "promotion_type") + "/" + StandInServer.text(request, "banner_type");
            JSONArray list = banners.get(key);
            if (list == null) {
                list = new JSONArray();
                for (int i = 0; i < 2; i++) {
                    long pid = server.nextId();
                    list.put(new JSONObject().put("pid", pid).put("image", server.baseUrl() + "/PromotionV2/image/" + pid)
                            .put("link", server.baseUrl() + "/PromotionV2/page?pid=" + pid).put("type_link", "webview")
                            .put("type_banner", StandInServer.text(request, "banner_type"))
                            .put("start_unixtimstamp", System.currentTimeMillis() / 1000));
                }
                banners.put(key, list);
            }
            return ok().put("banner", list).put("count", list.length());
        });
        server.on("/PromotionV2/newsLogClick", (request, headers) -> log("newsLogClick", request));

        server.on("/PromotionV2/review", (request, headers) -> {
            String answer = reviewAnswers.get(user(request));
            if (answer != null && !answer.equals("next")) return ok().put("state", 0);
            return ok().put("state", 1).put("url", server.baseUrl() + "/PromotionV2/page?review")
                    .put("label", new JSONObject().put("title", "Enjoying the game?").put("msg", "Please leave a review.")
                            .put("ok", "Review").put("no", "No thanks").put("next", "Later"));
        });
        server.on("/PromotionV2/reviewClick", (request, headers) -> {
            reviewAnswers.put(user(request), StandInServer.text(request, "type_button"));
            return log("reviewClick", request);
        });
        server.on("/Mercury/moreGames", (request, headers) -> new JSONObject().put("error", 0).put("errormsg", "")
                .put("url", server.baseUrl() + "/PromotionV2/page?moreGames=" + StandInServer.text(request, "mq_appid")));
        server.on("/Mercury/moreGamesLogging", (request, headers) -> {
            log("moreGamesLogging", request);
            return new JSONObject().put("error", 0).put("errormsg", "");
        });

        server.on("/PromotionV2/uaUser", (request, headers) -> {
            String link = server.baseUrl() + "/invite/" + user(request).replace('/', '-');
            StringBuilder qrcode = new StringBuilder();
            for (byte b : link.getBytes(StandardCharsets.UTF_8)) qrcode.append(String.format("%02x", b));
            JSONObject item = new JSONObject().put("name", "gem").put("count", 10);
            return ok().put("invite_message", "Play with me!")
                    .put("invite_link", new JSONObject().put("qrcode", qrcode.toString()).put("common", link)
                            .put("hivemsg", link + "?via=hivemsg").put("facebook", link + "?via=facebook"))
                    .put("campaigns", new JSONObject()
                            .put("each", new JSONArray().put(new JSONObject().put("title", "Invite a friend").put("description", "")
                                    .put("img", "").put("item", item).put("count", 0).put("limit", 5)))
                            .put("stage", new JSONArray().put(new JSONObject().put("title", "Invite 3 friends").put("description", "")
                                    .put("img", "").put("item", item).put("count", 0).put("limit", 1)
                                    .put("goal", new JSONObject().put("count", 0).put("total", 3)))));
        });
        server.on("/PromotionV2/videoEnd", (request, headers) -> log("videoEnd", request));
        server.on("/PromotionV2/videoClose", (request, headers) -> log("videoClose", request));
        server.on("/PromotionV2/cpi", (request, headers) -> log("cpi", request));
        server.on("/PromotionV2/coupon", (request, headers) -> {
            String coupon = StandInServer.text(request, "couponid");
            if (coupon.isEmpty()) return new JSONObject().put("result_code", 400).put("result_message", "no couponid");
            if (!usedCoupons.add(user(request) + "/" + coupon)) {
                return new JSONObject().put("result_code", 409).put("result_message", "coupon already used");
            }
            return ok().put("couponid", coupon);
        });
    }

    /** The content of a type and key, handed out the first time it is asked for. */
    private JSONObject content(String type, String contentKey) {
        return contents.computeIfAbsent(type + "/" + contentKey, k -> {
            try {
                return new JSONObject().put("pid", server.nextId()).put("type_webview", type).put("content_key", contentKey)
                        .put("time", System.currentTimeMillis() / 1000);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private JSONObject webview(JSONObject content) throws Exception {
        String type = content.getString("type_webview");
        long pid = content.getLong("pid");
        return new JSONObject().put("url", server.baseUrl() + "/PromotionV2/page?pid=" + pid).put("type_webview", type)
                .put("content_key", content.getString("content_key")).put("pid", pid)
                .put("style", type.equals("custom_view") || type.equals("spot") ? "fullscreen" : "popup")
                .put("image", server.baseUrl() + "/PromotionV2/image/" + pid);
    }

    private JSONObject log(String kind, JSONObject request) throws Exception {
        logs.computeIfAbsent(kind, k -> new JSONArray()).put(request);
        return ok();
    }

    private static String user(JSONObject request) {
        String vid = StandInServer.text(request, "vid");
        return StandInServer.text(request, "appid") + "/" + (vid.isEmpty() ? StandInServer.text(request, "did") : vid);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result_code", 200).put("result_message", "");
    }
}
