package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing 2.x (com.android.billingclient:billing 2.x is not served on
 * Maven Central). It is a store held in this process: a catalog of sku details and the purchases
 * the user holds. Answers come on the main looper, as the real client gives them.
 *
 * A billing flow answers unpaid (USER_CANCELED, no purchase) unless a test's own call set the next
 * answer: answerPaid(), answerPending() or answerCode(code); each setting is used by one flow.
 * addSkuDetails() fills the catalog, addOwnedPurchase() gives the user an owned purchase, reset()
 * empties everything. Consume and acknowledge act on the purchases held.
 */
public class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static final Object STORE = new Object();
    /** sku details JSON by sku */
    private static final Map<String, String> catalog = new LinkedHashMap<>();
    /** held purchases (JSON, with the stand-in's "type" key) by purchase token */
    private static final Map<String, JSONObject> holdings = new LinkedHashMap<>();
    private static int nextResponseCode = BillingResponseCode.USER_CANCELED;
    private static boolean nextPending = false;
    private static int orderCount = 0;

    /** The next billing flow pays. */
    public static void answerPaid() {
        synchronized (STORE) {
            nextResponseCode = BillingResponseCode.OK;
            nextPending = false;
        }
    }

    /** The next billing flow ends with a pending payment. */
    public static void answerPending() {
        synchronized (STORE) {
            nextResponseCode = BillingResponseCode.OK;
            nextPending = true;
        }
    }

    /** The next billing flow answers this response code (OK pays). */
    public static void answerCode(int responseCode) {
        synchronized (STORE) {
            nextResponseCode = responseCode;
            nextPending = false;
        }
    }

    /** Puts a product in the catalog: JSON with productId, type, price, price_amount_micros, price_currency_code, title, description. */
    public static void addSkuDetails(String skuDetailsJson) throws JSONException {
        synchronized (STORE) {
            catalog.put(new JSONObject(skuDetailsJson).getString("productId"), skuDetailsJson);
        }
    }

    /** Gives the user an owned, not yet acknowledged purchase of the sku; returns its token. */
    public static String addOwnedPurchase(String packageName, String sku, String skuType) throws JSONException {
        synchronized (STORE) {
            return hold(packageName, sku, skuType, false).getString("purchaseToken");
        }
    }

    /** Empties the catalog and the holdings and sets the next answer back to unpaid. */
    public static void reset() {
        synchronized (STORE) {
            catalog.clear();
            holdings.clear();
            nextResponseCode = BillingResponseCode.USER_CANCELED;
            nextPending = false;
        }
    }

    private static JSONObject hold(String packageName, String sku, String skuType, boolean pending) throws JSONException {
        orderCount++;
        JSONObject purchase = new JSONObject()
                .put("orderId", "GPA.0000-0000-0000-" + String.format("%05d", orderCount))
                .put("packageName", packageName)
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", pending ? 4 : 0)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("acknowledged", false)
                .put("type", skuType);
        holdings.put(purchase.getString("purchaseToken"), purchase);
        return purchase;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    private static Purchase toPurchase(JSONObject held) {
        try {
            JSONObject json = new JSONObject(held.toString());
            json.remove("type");
            // Purchases carry an empty signature here, unlike Play, which signs each purchase
            // JSON.
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            return null;
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Does nothing here. The real 2.x builder records this call, and its build() throws
         * IllegalArgumentException when it was not made.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    /**
     * Always connects and answers OK. The real client binds to the Play billing service, can
     * answer BILLING_UNAVAILABLE, and can later call onBillingServiceDisconnected, which this stub
     * never calls.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The feature is ignored: any feature is OK once connected, where the real client can answer
     * FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            synchronized (STORE) {
                for (String sku : params.skusList) {
                    String json = catalog.get(sku);
                    try {
                        if (json != null && new JSONObject(json).optString("type").equals(params.skuType)) {
                            found.add(new SkuDetails(json));
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        final BillingResult billingResult = result(code);
        handler.post(() -> listener.onSkuDetailsResponse(billingResult, found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (STORE) {
            for (JSONObject held : holdings.values()) {
                if (held.optString("type").equals(skuType)) {
                    list.add(toPurchase(held));
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
    }

    /**
     * No purchase screen is shown and the activity is not used. The real client opens the Play
     * purchase screen from it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (params.skuDetails == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "SkuDetails must be set");
        }
        String sku = params.skuDetails.getSku();
        String skuType = params.skuDetails.getType();
        int code;
        List<Purchase> purchases = null;
        synchronized (STORE) {
            code = nextResponseCode;
            boolean pending = nextPending;
            nextResponseCode = BillingResponseCode.USER_CANCELED;
            nextPending = false;

            if (code == BillingResponseCode.OK) {
                if (!catalog.containsKey(sku)) {
                    code = BillingResponseCode.ITEM_UNAVAILABLE;
                } else if (owns(sku)) {
                    code = BillingResponseCode.ITEM_ALREADY_OWNED;
                } else {
                    try {
                        if (params.oldSku != null) {
                            release(params.oldSku);
                        }
                        purchases = new ArrayList<>();
                        purchases.add(toPurchase(hold(context.getPackageName(), sku, skuType, pending)));
                    } catch (JSONException e) {
                        code = BillingResponseCode.ERROR;
                        purchases = null;
                    }
                }
            }
        }
        final BillingResult billingResult = result(code);
        final List<Purchase> answer = purchases;
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(billingResult, answer));
        return result(BillingResponseCode.OK);
    }

    private static boolean owns(String sku) {
        for (JSONObject held : holdings.values()) {
            if (held.optString("productId").equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static void release(String sku) {
        Iterator<JSONObject> it = holdings.values().iterator();
        while (it.hasNext()) {
            if (it.next().optString("productId").equals(sku)) {
                it.remove();
            }
        }
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        int code;
        synchronized (STORE) {
            JSONObject held = holdings.get(params.purchaseToken);
            if (!ready) {
                code = BillingResponseCode.SERVICE_DISCONNECTED;
            } else if (held == null || !SkuType.INAPP.equals(held.optString("type"))) {
                code = BillingResponseCode.ITEM_NOT_OWNED;
            } else if (held.optInt("purchaseState") == 4) {
                code = BillingResponseCode.DEVELOPER_ERROR;
            } else {
                holdings.remove(params.purchaseToken);
                code = BillingResponseCode.OK;
            }
        }
        final BillingResult billingResult = result(code);
        final String token = params.purchaseToken;
        handler.post(() -> listener.onConsumeResponse(billingResult, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code;
        synchronized (STORE) {
            JSONObject held = holdings.get(params.purchaseToken);
            if (!ready) {
                code = BillingResponseCode.SERVICE_DISCONNECTED;
            } else if (held == null) {
                code = BillingResponseCode.ITEM_NOT_OWNED;
            } else if (held.optInt("purchaseState") == 4) {
                code = BillingResponseCode.DEVELOPER_ERROR;
            } else {
                try {
                    held.put("acknowledged", true);
                    if (params.developerPayload != null) {
                        held.put("developerPayload", params.developerPayload);
                    }
                    code = BillingResponseCode.OK;
                } catch (JSONException e) {
                    code = BillingResponseCode.ERROR;
                }
            }
        }
        final BillingResult billingResult = result(code);
        handler.post(() -> listener.onAcknowledgePurchaseResponse(billingResult));
    }
}
