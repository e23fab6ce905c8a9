// Stand-in for the game's server: the in-app purchase endpoints (area iap), registered by StandInServer.start().
package server;

import com.sun.net.httpserver.Headers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game's products by market, and the purchase logs it received. The market list is made from the
 * products held: each market that sells a product of the asked pid type, with those pids. A product
 * list holds the asked market's products of the asked type that the client's store also lists.
 */
public final class IapV4Endpoints {
    /** A receipt logged twice: the server has it already (the client counts it as handled). */
    static final int ALREADY_LOGGED = 1000503;
    /** A log the server cannot take: no product, or no receipt where one is needed. */
    static final int INVALID_LOG = 1000400;

    /** Products by market_pid: market_id, product_type ("consumable" / "subscription"), market_pid, currency, price, display_price, title, description. */
    private final Map<String, JSONObject> products = new ConcurrentHashMap<>();
    /** Every purchase-family call received ("api" is pre-purchase, purchase or post-purchase), in order. */
    public final List<JSONObject> purchaseLogs = new ArrayList<>();
    private final Set<String> loggedReceipts = new LinkedHashSet<>();
    /** The markets that the SDK's selection page names (c2s://marketSelectResult?result=...), by market_id. */
    private static final Map<Integer, String> SELECT_RESULTS = Map.of(2, "google", 3, "lebi");
    private final StandInServer server;

    IapV4Endpoints(StandInServer server) {
        this.server = server;
        server.on("/IapV4/market", this::market);
        server.onPage("/IapV4/marketSelection", this::marketSelection);
        server.on("/IapV4/product", this::product);
        server.on("/IapV4/purchase", this::purchase);
    }

    /** Puts a product on sale in a market (market_id 2 is Google Play). */
    public void addProduct(int marketId, String productType, String marketPid, String currency, double price, String title, String description) throws Exception {
        products.put(marketPid, new JSONObject().put("market_id", marketId).put("product_type", productType)
                .put("market_pid", marketPid).put("currency", currency).put("price", price)
                .put("display_price", currency + " " + price).put("title", title).put("description", description));
    }

    private JSONObject market(JSONObject request, Headers headers) throws Exception {
        String pidType = StandInServer.text(request, "market_pid_type");
        Map<Integer, JSONArray> pidsByMarket = new TreeMap<>();
        for (JSONObject product : products.values()) {
            // Every market with products is listed, with the pids of the asked type (possibly none).
            JSONArray pids = pidsByMarket.computeIfAbsent(product.getInt("market_id"), id -> new JSONArray());
            if (product.getString("product_type").equals(pidType)) pids.put(product.getString("market_pid"));
        }
        JSONArray marketList = new JSONArray();
        for (Map.Entry<Integer, JSONArray> market : pidsByMarket.entrySet()) {
            marketList.put(new JSONObject().put("market_id", market.getKey()).put("market_app_id", StandInServer.text(request, "appid"))
                    .put("market_pid_list", market.getValue()));
        }
        // More than one market: the player chooses on the selection page.
        return ok().put("market_list", marketList).put("market_select_url", marketList.length() > 1 ? server.baseUrl() + "/IapV4/marketSelection" : "");
    }

    /** The selection page: one link per market with products, in the form the SDK's selection page handles. */
    private String marketSelection(JSONObject request, Headers replyHeaders) throws Exception {
        List<String> buttons = new ArrayList<>();
        for (JSONObject product : products.values()) {
            String result = SELECT_RESULTS.get(product.getInt("market_id"));
            if (result != null && !buttons.contains(result)) {
                buttons.add(result);
                buttons.add("c2s://marketSelectResult?result=" + result);
            }
        }
        return StandInServer.page("Market selection", buttons.toArray(new String[0]));
    }

    private JSONObject product(JSONObject request, Headers headers) throws Exception {
        String pidType = StandInServer.text(request, "market_pid_type");
        int marketId = request.optInt("market_id");
        Set<String> storePids = new LinkedHashSet<>();
        JSONArray storeProducts = request.optJSONArray("market_product_list");
        for (int i = 0; storeProducts != null && i < storeProducts.length(); i++) {
            JSONObject storeProduct = storeProducts.getJSONObject(i);
            storePids.add(storeProduct.optString("product_id", storeProduct.optString("sku")));
        }
        JSONArray productList = new JSONArray();
        for (JSONObject product : products.values()) {
            if (product.getInt("market_id") == marketId && product.getString("product_type").equals(pidType)
                    && storePids.contains(product.getString("market_pid"))) {
                productList.put(new JSONObject(product.toString()));
            }
        }
        return ok().put("product_list", productList);
    }

    /** pre-purchase, purchase and post-purchase logs: kept; a purchase receipt logged before is answered ALREADY_LOGGED. */
    private JSONObject purchase(JSONObject request, Headers headers) throws Exception {
        synchronized (purchaseLogs) {
            purchaseLogs.add(request);
        }
        String api = StandInServer.text(request, "api");
        String receipt = StandInServer.text(request, "hiveiap_receipt");
        if (api.equals("pre-purchase")) {
            return products.containsKey(StandInServer.text(request, "market_pid")) ? ok() : result(INVALID_LOG, "unknown market_pid");
        }
        if (receipt.isEmpty()) return result(INVALID_LOG, "no hiveiap_receipt");
        synchronized (loggedReceipts) {
            if (!loggedReceipts.add(api + "/" + receipt)) return result(ALREADY_LOGGED, "already logged");
        }
        return ok();
    }

    private static JSONObject ok() throws Exception {
        return result(0, "success");
    }

    private static JSONObject result(int code, String message) throws Exception {
        return new JSONObject().put("result", code).put("result_msg", message);
    }
}
