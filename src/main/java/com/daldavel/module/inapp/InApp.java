package com.daldavel.module.inapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galvivo.analytics.logger.LoggerImpl;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The module layer's in-app library. It sells on the market target given to iapInitialize:
 * Google Play (15) through the billing client, Amazon (10) through the Amazon appstore SDK. Other
 * targets (T store 2, third party 5, Lebi 8, Samsung 9, Galaxy Store 16) have no market here: their
 * product list comes back empty and their purchases and restores fail.
 * Every result reaches the InAppCallback given at construction.
 */
public class InApp {
    private static final String TAG = "InApp";

    /**
     * Market codes as the caller passes them; only 10 and 15 have a market in this class.
     */
    public static final int TARGET_TSTORE = 2;
    public static final int TARGET_THIRDPARTY = 5;
    public static final int TARGET_LEBI = 8;
    public static final int TARGET_SAMSUNGAPPS = 9;
    public static final int TARGET_AMAZON = 10;
    public static final int TARGET_GOOGLEPLAY = 15;
    public static final int TARGET_GALAXYSTORE = 16;

    /** Receipt fields passed as String[] with BUY_SUCCESS / RESTORE_SUCCESS (index 0: target). */
    private static final int RECEIPT_SIZE = 47;
    /**
     * Positions inside the 47-entry receipt. Entries carry no names, so a field is known by its
     * position only; keep these fixed.
     */
    private static final int AMAZON_PRODUCTID = 21;
    private static final int AMAZON_USERID = 22;
    private static final int AMAZON_RECEIPTID = 23;
    private static final int AMAZON_REQUESTID = 24;
    private static final int GOOGLEPLAY_RECEIPT = 35;
    private static final int GOOGLEPLAY_SIGNATURE = 36;
    private static final int AMAZON_MARKETPLACE = 40;
    private static final int BYPASS_INFO = 46;

    private final Activity activity;
    private final InAppCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isLogged = false;
    private boolean useTestServer = false;
    /**
     * -1 until iapInitialize or iapSelectTarget sets it; with -1 every call takes the no-market
     * path.
     */
    private int target = -1;
    private String inappId = null;

    /** Google Play */
    private BillingClient billingClient = null;
    /**
     * Filled by the product query of iapInitialize; iapBuyItem can only buy a pid found here.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /** The purchase waiting for iapBuyFinish (Google Play token or Amazon receipt id). */
    private String lastPurchaseToken = null;
    /**
     * Set by iapBuyItem and cleared when its result arrives. A null pid tells the Google listener
     * that no buy is waiting, so an update is reported as PURCHASE_UPDATED.
     */
    private String buyingPid = null;
    /**
     * Not cleared with buyingPid: the last buy's quantity and tid stay until the next buy.
     */
    private int buyingQuantity = 0;
    private String buyingTid = null;

    /** Amazon */
    private boolean amazonRegistered = false;

    public InApp(Activity activity, InAppCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void setLogged(boolean logged) {
        isLogged = logged;
    }

    public void iapUseTestServer() {
        useTestServer = true;
    }

    public int getBillingTargetNumber() {
        return target;
    }

    /**
     * Connects to the market of the target and asks for the products of pidList; GET_ITEM_LIST
     * answers with the products found.
     */
    public void iapInitialize(int target, String[] pidList, String inappId, boolean autoVerify) {
        this.target = target;
        this.inappId = inappId;
        final List<String> pids = new ArrayList<>();
        // A null pidList throws here; null entries are dropped.
        for (String pid : pidList) {
            if (pid != null)
                pids.add(pid);
        }
        log("iapInitialize target " + target + " pids " + pids + " testServer " + useTestServer + " autoVerify " + autoVerify);

        if (target == TARGET_GOOGLEPLAY) {
            // A new client on each call; products are queried only once its connection is set up.
            billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(new GooglePurchasesListener()).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // A failed setup answers with an empty list, the same as having no products.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        sendItemList(new ArrayList<InAppCallback.ItemList>());
                        return;
                    }
                    SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(pids).setType(BillingClient.SkuType.INAPP).build();
                    billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                            ArrayList<InAppCallback.ItemList> items = new ArrayList<>();
                            // A null list from the query is treated as no products.
                            if (list != null) {
                                for (SkuDetails details : list) {
                                    skuDetailsMap.put(details.getSku(), details);
                                    items.add(toItem(details));
                                }
                            }
                            sendItemList(items);
                        }
                    });
                }

                @Override
                public void onBillingServiceDisconnected() {
                    log("billing service disconnected");
                }
            });
        } else if (target == TARGET_AMAZON) {
            // Registered once per instance; a second iapInitialize only asks for the products
            // again.
            if (!amazonRegistered) {
                PurchasingService.registerListener(activity.getApplicationContext(), new AmazonListener());
                amazonRegistered = true;
            }
            // The answer arrives in AmazonListener.onProductDataResponse.
            PurchasingService.getProductData(new HashSet<>(pids));
        } else {
            sendItemList(new ArrayList<InAppCallback.ItemList>());
        }
    }

    /** Starts the purchase of pid; BUY_SUCCESS, BUY_CANCELED or BUY_FAILED answers. */
    public void iapBuyItem(String pid, int quantity, String uid, String transactionId) {
        // Stored before the market call, so the purchase listeners can report what was asked.
        buyingPid = pid;
        buyingQuantity = quantity;
        buyingTid = transactionId;
        log("iapBuyItem " + pid + " x" + quantity);

        if (target == TARGET_GOOGLEPLAY && billingClient != null) {
            SkuDetails details = skuDetailsMap.get(pid);
            // A pid the product query did not return fails at once with ITEM_UNAVAILABLE, without
            // reaching the market.
            if (details == null) {
                buyFailed("unknown product", BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, pid);
                return;
            }
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(details);
            if (uid != null)
                builder.setAccountId(uid);
            BillingResult result = billingClient.launchBillingFlow(activity, builder.build());
            // OK only means the flow opened; the outcome arrives in GooglePurchasesListener.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                buyFailed(result.getDebugMessage(), result.getResponseCode(), pid);
        } else if (target == TARGET_AMAZON) {
            PurchasingService.purchase(pid);
        } else {
            // The value names the target, e.g. "target 2".
            buyFailed("market not available", -1, "target " + target);
        }
    }

    /** Consumes the last purchase, so the product can be bought again. */
    public void iapBuyFinish() {
        // Taken and cleared first, so a second call without a new purchase does nothing. Only the
        // latest token is kept, so after several restores only the last one is finished by this
        // call.
        final String token = lastPurchaseToken;
        lastPurchaseToken = null;
        if (token == null)
            return;
        if (target == TARGET_GOOGLEPLAY && billingClient != null) {
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    // A failed consume is only logged; the purchase stays unconsumed and is listed
                    // again by the next restore.
                    log("consume " + purchaseToken + " : " + billingResult.getResponseCode());
                }
            });
        } else if (target == TARGET_AMAZON) {
            PurchasingService.notifyFulfillment(token, FulfillmentResult.FULFILLED);
        }
    }

    /**
     * Gives back the purchases not finished yet: RESTORE_SUCCESS once for each, or once with an
     * empty title when there is none; RESTORE_FAILED when the market cannot answer.
     */
    public void iapRestoreItem() {
        if (target == TARGET_GOOGLEPLAY && billingClient != null) {
            // Synchronous: the result is read here, with no listener.
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                restoreFailed("restore failed", result.getResponseCode());
                return;
            }
            List<Purchase> purchases = result.getPurchasesList();
            boolean found = false;
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // Pending purchases are skipped; only PURCHASED ones are restored.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                        continue;
                    found = true;
                    lastPurchaseToken = purchase.getPurchaseToken();
                    final Purchase p = purchase;
                    // Posted to the main thread. The quantity is reported as 1, and the order id
                    // fills the transaction field.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.RESTORE_SUCCESS(p.getSku(), 1, p.getSku(), p.getOrderId(), googleReceipt(p));
                        }
                    });
                }
            }
            // With no purchase, a single RESTORE_SUCCESS goes out with empty strings and a null
            // receipt.
            if (!found)
                restoreNothing();
        } else if (target == TARGET_AMAZON) {
            // true asks for the whole purchase history, not just the changes since the last call;
            // the answer arrives in onPurchaseUpdatesResponse.
            PurchasingService.getPurchaseUpdates(true);
        } else {
            restoreFailed("market not available", -1);
        }
    }

    /** Balance of the Lebi market, which has no service here: always throws. */
    public int iapRequestBalance(String uid) {
        throw new UnsupportedOperationException("lebi market not available");
    }

    /** googleplay_lebi: the Lebi market is not available, so Google Play is chosen. */
    public void iapSelectTarget(final SelectTargetCallback cb) {
        // The target is set at once, but the callback is posted, so it answers only after this
        // method returns.
        target = TARGET_GOOGLEPLAY;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.TARGETING_SUCCESS(TARGET_GOOGLEPLAY);
            }
        });
    }

    private class GooglePurchasesListener implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int code = billingResult.getResponseCode();
            // Snapshot the buy, then clear the pid, so an update that later arrives without a buy
            // becomes PURCHASE_UPDATED.
            final String pid = buyingPid;
            final int quantity = buyingQuantity;
            final String tid = buyingTid;
            buyingPid = null;
            // Cancel is tested before the OK check, so it is not reported as a failure.
            if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                callback.BUY_CANCELED(pid, quantity, pid, tid, billingResult.getDebugMessage());
                return;
            }
            if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
                callback.BUY_FAILED(pid, quantity, pid, tid, new InAppCallback.ErrorStateValue(billingResult.getDebugMessage(), code, String.valueOf(pid)));
                return;
            }
            // Each purchase overwrites lastPurchaseToken; the sku comes from the purchase, not
            // from the requested pid.
            for (Purchase purchase : purchases) {
                lastPurchaseToken = purchase.getPurchaseToken();
                String[] receipt = googleReceipt(purchase);
                if (pid == null)
                    callback.PURCHASE_UPDATED(purchase.getSku(), 1, purchase.getSku(), purchase.getOrderId(), receipt);
                else
                    callback.BUY_SUCCESS(purchase.getSku(), quantity, purchase.getSku(), tid, receipt);
            }
        }
    }

    private class AmazonListener implements PurchasingListener {
        @Override
        public void onUserDataResponse(UserDataResponse response) {
            log("amazon user data " + response.getRequestStatus());
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response) {
            ArrayList<InAppCallback.ItemList> items = new ArrayList<>();
            if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                for (Product product : response.getProductData().values()) {
                    InAppCallback.ItemList item = new InAppCallback.ItemList();
                    item.productID = product.getSku();
                    item.formattedString = product.getPrice();
                    item.localizedTitle = product.getTitle();
                    item.localizedDescription = product.getDescription();
                    // No currency code or micro amount is taken from Amazon, so these are "" and
                    // 0.
                    item.currencyCode = "";
                    item.amountMicros = 0;
                    items.add(item);
                }
            }
            sendItemList(items);
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            // Only the pid is cleared; quantity and tid are read from the fields below.
            String pid = buyingPid;
            buyingPid = null;
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    Receipt receipt = response.getReceipt();
                    lastPurchaseToken = receipt.getReceiptId();
                    callback.BUY_SUCCESS(receipt.getSku(), buyingQuantity, receipt.getSku(), buyingTid,
                            amazonReceipt(receipt, response.getUserData().getUserId(), response.getUserData().getMarketplace(), String.valueOf(response.getRequestId())));
                    break;
                // FAILED goes out as BUY_CANCELED; every status other than SUCCESSFUL goes out as
                // BUY_FAILED, with the status's ordinal as its code.
                case FAILED:
                    callback.BUY_CANCELED(pid, buyingQuantity, pid, buyingTid, response.getRequestStatus());
                    break;
                default:
                    callback.BUY_FAILED(pid, buyingQuantity, pid, buyingTid,
                            new InAppCallback.ErrorStateValue("amazon purchase " + response.getRequestStatus(), response.getRequestStatus().ordinal(), String.valueOf(pid)));
                    break;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            // The error code is the status's ordinal.
            if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                restoreFailed("amazon restore " + response.getRequestStatus(), response.getRequestStatus().ordinal());
                return;
            }
            boolean found = false;
            for (Receipt receipt : response.getReceipts()) {
                // Canceled receipts are skipped. Each other receipt is reported with quantity 1
                // and its receipt id as the transaction.
                if (receipt.isCanceled())
                    continue;
                found = true;
                lastPurchaseToken = receipt.getReceiptId();
                callback.RESTORE_SUCCESS(receipt.getSku(), 1, receipt.getSku(), receipt.getReceiptId(),
                        amazonReceipt(receipt, response.getUserData().getUserId(), response.getUserData().getMarketplace(), String.valueOf(response.getRequestId())));
            }
            if (!found)
                restoreNothing();
        }
    }

    private static InAppCallback.ItemList toItem(SkuDetails details) {
        InAppCallback.ItemList item = new InAppCallback.ItemList();
        item.productID = details.getSku();
        item.formattedString = details.getPrice();
        item.localizedTitle = details.getTitle();
        item.localizedDescription = details.getDescription();
        // Currency and micros come from the original JSON; e.g. a price of 1.99 has
        // price_amount_micros 1990000. On a parse failure amountMicros is left unset.
        try {
            JSONObject json = new JSONObject(details.getOriginalJson());
            item.currencyCode = json.optString("price_currency_code");
            item.amountMicros = json.optLong("price_amount_micros");
        } catch (Exception e) {
            item.currencyCode = "";
        }
        return item;
    }

    private String[] googleReceipt(Purchase purchase) {
        // Index 0 holds "15"; the purchase JSON goes to 35 and its signature to 36.
        String[] receipt = emptyReceipt(TARGET_GOOGLEPLAY);
        receipt[GOOGLEPLAY_RECEIPT] = purchase.getOriginalJson();
        receipt[GOOGLEPLAY_SIGNATURE] = purchase.getSignature();
        return receipt;
    }

    private String[] amazonReceipt(Receipt receipt, String userId, String marketplace, String requestId) {
        String[] fields = emptyReceipt(TARGET_AMAZON);
        fields[AMAZON_PRODUCTID] = receipt.getSku();
        fields[AMAZON_USERID] = userId;
        fields[AMAZON_RECEIPTID] = receipt.getReceiptId();
        fields[AMAZON_REQUESTID] = requestId;
        fields[AMAZON_MARKETPLACE] = marketplace;
        return fields;
    }

    private static String[] emptyReceipt(int target) {
        // Every entry starts as "", so no entry is null; index 0 holds the target as text, e.g.
        // "10".
        String[] receipt = new String[RECEIPT_SIZE];
        Arrays.fill(receipt, "");
        receipt[0] = String.valueOf(target);
        receipt[BYPASS_INFO] = "";
        return receipt;
    }

    private void sendItemList(final ArrayList<InAppCallback.ItemList> items) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the main thread. The count is the number of items, and the other
                // fields are null.
                callback.GET_ITEM_LIST(null, items.size(), null, null, items.toArray(new InAppCallback.ItemList[0]));
            }
        });
    }

    private void buyFailed(final String msg, final int code, final String value) {
        // Snapshot the buy and clear the pid before posting, as the purchase listeners do.
        final String pid = buyingPid;
        final int quantity = buyingQuantity;
        final String tid = buyingTid;
        buyingPid = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.BUY_FAILED(pid, quantity, pid, tid, new InAppCallback.ErrorStateValue(msg, code, value));
            }
        });
    }

    private void restoreFailed(final String msg, final int code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // target is read when the runnable runs, e.g. "target 10".
                callback.RESTORE_FAILED(null, 0, null, null, new InAppCallback.ErrorStateValue(msg, code, "target " + target));
            }
        });
    }

    private void restoreNothing() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Empty strings, quantity 0 and a null receipt mean there is no purchase to
                // restore.
                callback.RESTORE_SUCCESS("", 0, "", "", null);
            }
        });
    }

    private void log(String msg) {
        if (isLogged)
            LoggerImpl.INSTANCE.i(TAG, msg);
    }
}
