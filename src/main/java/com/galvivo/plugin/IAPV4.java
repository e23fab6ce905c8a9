package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.IAPV4. Asynchronous results go to the target object through
 * callEngine; the synchronous setters and getters return their JSON directly.
 */
public class IAPV4 {
    private ICallEngine callEngine;

    public IAPV4(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * A null typeList leaves iapV4TypeList out, but the engine still gets the response.
     */
    private void marketInfoCallback(String targetObject, JSONObject jsonParam, ResultAPI result, ArrayList<com.galvivo.IAPV4.IAPV4Type> typeList) {
        JSONObject jsonResponse = HivePlugin.createResponse(result, jsonParam);
        try {
            if (typeList != null) {
                JSONArray types = new JSONArray();
                for (com.galvivo.IAPV4.IAPV4Type type : typeList) types.put(type.name());
                jsonResponse.put("iapV4TypeList", types);
            }
        } catch (Exception e) {}
        callEngine.callEngine(targetObject, jsonResponse.toString());
    }

    private void productInfoCallback(String targetObject, JSONObject jsonParam, ResultAPI result, ArrayList<com.galvivo.IAPV4.IAPV4Product> productList, int balance) {
        JSONObject jsonResponse = HivePlugin.createResponse(result, jsonParam);
        try {
            if (productList != null) {
                JSONArray products = new JSONArray();
                for (com.galvivo.IAPV4.IAPV4Product product : productList) products.put(product.toJSON());
                jsonResponse.put("iapV4ProductList", products);
            }
            // Balance is always put, even when productList is null.
            jsonResponse.put("balance", balance);
        } catch (Exception e) {}
        callEngine.callEngine(targetObject, jsonResponse.toString());
    }

    private void purchaseCallback(String targetObject, JSONObject jsonParam, ResultAPI result, com.galvivo.IAPV4.IAPV4Receipt receipt) {
        JSONObject jsonResponse = HivePlugin.createResponse(result, jsonParam);
        try {
            if (receipt != null) jsonResponse.put("iapV4Receipt", receipt.toJSON());
        } catch (Exception e) {}
        callEngine.callEngine(targetObject, jsonResponse.toString());
    }

    private void restoreCallback(String targetObject, JSONObject jsonParam, ResultAPI result, ArrayList<com.galvivo.IAPV4.IAPV4Receipt> receiptList) {
        JSONObject jsonResponse = HivePlugin.createResponse(result, jsonParam);
        try {
            if (receiptList != null) {
                JSONArray receipts = new JSONArray();
                for (com.galvivo.IAPV4.IAPV4Receipt receipt : receiptList) receipts.put(receipt.toJSON());
                jsonResponse.put("iapV4ReceiptList", receipts);
            }
        } catch (Exception e) {}
        callEngine.callEngine(targetObject, jsonResponse.toString());
    }

    private void balanceCallback(String targetObject, JSONObject jsonParam, ResultAPI result, int balance) {
        JSONObject jsonResponse = HivePlugin.createResponse(result, jsonParam);
        try {
            jsonResponse.put("balance", balance);
        } catch (Exception e) {}
        callEngine.callEngine(targetObject, jsonResponse.toString());
    }

    /**
     * The engine gets "" at once. The real result comes later through callEngine.
     */
    public String marketConnect(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.INSTANCE.marketConnect(new com.galvivo.IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI result, ArrayList<com.galvivo.IAPV4.IAPV4Type> iapV4TypeList) {
                marketInfoCallback(targetObject, jsonParam, result, iapV4TypeList);
            }
        });
        return "";
    }

    public String getProductInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.INSTANCE.getProductInfo(new com.galvivo.IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI result, ArrayList<com.galvivo.IAPV4.IAPV4Product> iapV4ProductList, int balance) {
                // Products and subscriptions share one callback, so the engine sees the same keys
                // for both.
                productInfoCallback(targetObject, jsonParam, result, iapV4ProductList, balance);
            }
        });
        return "";
    }

    public String getSubscriptionProductInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.INSTANCE.getSubscriptionProductInfo(new com.galvivo.IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI result, ArrayList<com.galvivo.IAPV4.IAPV4Product> iapV4ProductList, int balance) {
                productInfoCallback(targetObject, jsonParam, result, iapV4ProductList, balance);
            }
        });
        return "";
    }

    public String purchase(final String targetObject, final JSONObject jsonParam) {
        // A missing marketPid is passed on as "".
        String marketPid = jsonParam.optString("marketPid");
        // A missing additionalInfo is passed on as null, not "".
        String additionalInfo = jsonParam.optString("additionalInfo", null);
        com.galvivo.IAPV4.INSTANCE.purchase(marketPid, additionalInfo, new com.galvivo.IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI result, com.galvivo.IAPV4.IAPV4Receipt iapV4Receipt) {
                purchaseCallback(targetObject, jsonParam, result, iapV4Receipt);
            }
        });
        return "";
    }

    public String purchaseSubscriptionUpdate(final String targetObject, final JSONObject jsonParam) {
        String marketPid = jsonParam.optString("marketPid");
        // A missing oldMarketPid is passed on as null.
        String oldMarketPid = jsonParam.optString("oldMarketPid", null);
        String additionalInfo = jsonParam.optString("additionalInfo", null);
        com.galvivo.IAPV4.INSTANCE.purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, new com.galvivo.IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI result, com.galvivo.IAPV4.IAPV4Receipt iapV4Receipt) {
                purchaseCallback(targetObject, jsonParam, result, iapV4Receipt);
            }
        });
        return "";
    }

    public String restore(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.INSTANCE.restore(new com.galvivo.IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI result, ArrayList<com.galvivo.IAPV4.IAPV4Receipt> iapv4ReceiptList) {
                restoreCallback(targetObject, jsonParam, result, iapv4ReceiptList);
            }
        });
        return "";
    }

    public String restoreSubscription(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.INSTANCE.restoreSubscription(new com.galvivo.IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI result, ArrayList<com.galvivo.IAPV4.IAPV4Receipt> iapv4ReceiptList) {
                restoreCallback(targetObject, jsonParam, result, iapv4ReceiptList);
            }
        });
        return "";
    }

    public String transactionFinish(final String targetObject, final JSONObject jsonParam) {
        String marketPid = jsonParam.optString("marketPid");
        com.galvivo.IAPV4.INSTANCE.transactionFinish(marketPid, new com.galvivo.IAPV4.IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransactionFinish(ResultAPI result, String marketPid) {
                // The marketPid sent back is the one the listener reports, not the one from the
                // request.
                JSONObject jsonResponse = HivePlugin.createResponse(result, jsonParam);
                try { jsonResponse.put("marketPid", marketPid); } catch (Exception e) {}
                callEngine.callEngine(targetObject, jsonResponse.toString());
            }
        });
        return "";
    }

    public String transactionMultiFinish(final String targetObject, final JSONObject jsonParam) {
        ArrayList<String> marketPidList = new ArrayList<>();
        JSONArray pids = jsonParam.optJSONArray("marketPidList");
        // A missing or non-array marketPidList gives an empty list. Each element is read with
        // optString, so a non-string element becomes its string form.
        for (int i = 0; pids != null && i < pids.length(); i++) marketPidList.add(pids.optString(i));

        com.galvivo.IAPV4.INSTANCE.transactionMultiFinish(marketPidList, new com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener() {
            @Override
            public void onIAPV4TransactionMultiFinish(ArrayList<ResultAPI> resultList, ArrayList<String> marketPidList) {
                // There is no single result for the whole call. Each pid's result goes in
                // resultAPIList.
                JSONObject jsonResponse = HivePlugin.createResponse(null, jsonParam);
                try {
                    JSONArray results = new JSONArray();
                    for (ResultAPI result : resultList) results.put(result.toJson());
                    jsonResponse.put("resultAPIList", results);
                    jsonResponse.put("marketPidList", new JSONArray(marketPidList));
                } catch (Exception e) {}
                callEngine.callEngine(targetObject, jsonResponse.toString());
            }
        });
        return "";
    }

    public String showMarketSelection(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.INSTANCE.showMarketSelection(new com.galvivo.IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI result, ArrayList<com.galvivo.IAPV4.IAPV4Type> iapV4TypeList) {
                marketInfoCallback(targetObject, jsonParam, result, iapV4TypeList);
            }
        });
        return "";
    }

    public String getBalanceInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.INSTANCE.getBalanceInfo(new com.galvivo.IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI result, int balance) {
                balanceCallback(targetObject, jsonParam, result, balance);
            }
        });
        return "";
    }

    public String showCharge(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.INSTANCE.showCharge(new com.galvivo.IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI result, int balance) {
                balanceCallback(targetObject, jsonParam, result, balance);
            }
        });
        return "";
    }

    public String checkPromotePurchase(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.INSTANCE.checkPromotePurchase(new com.galvivo.IAPV4.IAPV4CheckPromotePurchaseListener() {
            @Override
            public void onIAPV4CheckPromotePurchase(ResultAPI result, String marketPid) {
                JSONObject jsonResponse = HivePlugin.createResponse(result, jsonParam);
                try { jsonResponse.put("marketPid", marketPid); } catch (Exception e) {}
                callEngine.callEngine(targetObject, jsonResponse.toString());
            }
        });
        return "";
    }

    public String getSelectedMarket(final String targetObject, final JSONObject jsonParam) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, jsonParam);
        // If the call or name() throws, the exception is swallowed and selectedMarket is left out.
        try { jsonResponse.put("selectedMarket", com.galvivo.IAPV4.INSTANCE.getSelectedMarket().name()); } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String setUid(final String targetObject, final JSONObject jsonParam) {
        // A missing uid is passed on as null.
        com.galvivo.IAPV4.INSTANCE.setUid(jsonParam.optString("uid", null));
        return "";
    }

    public String setPromotePurchaseMarketPid(final String targetObject, final JSONObject jsonParam) {
        // A missing marketPid is passed on as "".
        com.galvivo.IAPV4.INSTANCE.setPromotePurchaseMarketPid(jsonParam.optString("marketPid"));
        return "";
    }

    public String setWechatAppId(final String targetObject, final JSONObject jsonParam) {
        // A missing key is passed on as null, and the same holds for wechatPaymentKey below.
        com.galvivo.IAPV4.INSTANCE.setWechatAppId(jsonParam.optString("wechatAppId", null));
        return "";
    }

    public String setWechatPaymentKey(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.INSTANCE.setWechatPaymentKey(jsonParam.optString("wechatPaymentKey", null));
        return "";
    }

    /**
     * Setters and getters answer directly; every other call runs on the UI thread and answers
     * through callEngine. An unknown method gets "" and no callback.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // The synchronous calls are handled before the activity check, so they work with no
        // activity and return their JSON directly.
        if ("getSelectedMarket".equals(method)) {
            return getSelectedMarket(targetObject, jsonParam);
        } else if ("setUid".equals(method)) {
            return setUid(targetObject, jsonParam);
        } else if ("setPromotePurchaseMarketPid".equals(method)) {
            return setPromotePurchaseMarketPid(targetObject, jsonParam);
        } else if ("setWechatAppId".equals(method)) {
            return setWechatAppId(targetObject, jsonParam);
        } else if ("setWechatPaymentKey".equals(method)) {
            return setWechatPaymentKey(targetObject, jsonParam);
        }

        // Without an activity the asynchronous call is only logged. The engine never gets a
        // callback for it.
        if (HiveActivity.INSTANCE.getRecentActivity() == null) {
            com.galvivo.Logger.INSTANCE.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        // The Runnable may run later than this method returns, so the "" below never carries a
        // result.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            public void run() {
                if ("marketConnect".equals(method)) {
                    marketConnect(targetObject, jsonParam);
                } else if ("getProductInfo".equals(method)) {
                    getProductInfo(targetObject, jsonParam);
                } else if ("getSubscriptionProductInfo".equals(method)) {
                    getSubscriptionProductInfo(targetObject, jsonParam);
                } else if ("purchase".equals(method)) {
                    purchase(targetObject, jsonParam);
                } else if ("purchaseSubscriptionUpdate".equals(method)) {
                    purchaseSubscriptionUpdate(targetObject, jsonParam);
                } else if ("restore".equals(method)) {
                    restore(targetObject, jsonParam);
                } else if ("restoreSubscription".equals(method)) {
                    restoreSubscription(targetObject, jsonParam);
                } else if ("transactionFinish".equals(method)) {
                    transactionFinish(targetObject, jsonParam);
                } else if ("transactionMultiFinish".equals(method)) {
                    transactionMultiFinish(targetObject, jsonParam);
                } else if ("showMarketSelection".equals(method)) {
                    showMarketSelection(targetObject, jsonParam);
                } else if ("getBalanceInfo".equals(method)) {
                    getBalanceInfo(targetObject, jsonParam);
                } else if ("showCharge".equals(method)) {
                    showCharge(targetObject, jsonParam);
                } else if ("checkPromotePurchase".equals(method)) {
                    // A method name that matches nothing here runs nothing, and the engine gets no
                    // callback.
                    checkPromotePurchase(targetObject, jsonParam);
                }
            }
        });
        return "";
    }
}
