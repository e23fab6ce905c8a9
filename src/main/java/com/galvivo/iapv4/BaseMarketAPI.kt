package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * The market API that IAPV4Impl routes to. Every call answers "not supported" unless a market
 * overrides it. It keeps the game products that the server returned for this market, so a
 * purchase can find them by market pid.
 */
abstract class BaseMarketAPI {

    /**
     * marketConnect resets this to false before it answers.
     */
    var isInitialized: Boolean = false

    /** The market's entry in the server's market list; set by market connect before marketConnect. */
    internal lateinit var market: IAPV4Impl.IAPV4Market

    var isGetConsumableProductList: Boolean = false
    var isGetSubscriptionProductList: Boolean = false

    /**
     * Replaced as a whole on each successful product request, never merged.
     */
    private var consumableProducts = ArrayList<IAPV4.IAPV4Product>()
    private var subscriptionProducts = ArrayList<IAPV4.IAPV4Product>()

    private fun notSupported(apiName: String) =
        ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4MarketNotSupportedAPI, "[HiveIAP] $apiName is not supported by this market")

    open fun marketConnect(listener: IAPV4MarketInfoListener) {
        isInitialized = false
        listener.onIAPV4MarketInfo(notSupported("marketConnect"), null)
    }

    open fun getProductInfo(listener: IAPV4ProductInfoListener) {
        listener.onIAPV4ProductInfo(notSupported("getProductInfo"), null, 0)
    }

    open fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        listener.onIAPV4ProductInfo(notSupported("getSubscriptionProductInfo"), null, 0)
    }

    /** The game product the server returned for this market pid, consumable or subscription. */
    fun getProductInfo(marketPid: String): IAPV4.IAPV4Product? {
        // Consumables are searched first, so a pid present in both lists returns the consumable.
        return consumableProducts.firstOrNull { it.marketPid == marketPid }
            ?: subscriptionProducts.firstOrNull { it.marketPid == marketPid }
    }

    internal fun internalProductInfo(marketName: String, marketProducts: ArrayList<out MarketProduct>, listener: IAPV4ProductInfoListener) {
        requestProductInfo(marketName, "consumable", marketProducts, listener)
    }

    internal fun internalSubscriptionProductInfo(marketName: String, marketProducts: ArrayList<out MarketProduct>, listener: IAPV4ProductInfoListener) {
        requestProductInfo(marketName, "subscription", marketProducts, listener)
    }

    /**
     * Asks the server for the game products of this pid type, sending the store's products. Only
     * products the store also knows are kept and answered; the answer comes on the main thread.
     */
    private fun requestProductInfo(marketName: String, pidType: String, marketProducts: ArrayList<out MarketProduct>, listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] $marketName productInfo: $pidType")

        val marketProductList = JSONArray()
        marketProducts.forEach {
            // A product that fails to convert is left out of the request, but its pid still counts
            // in the filter below.
            try {
                marketProductList.put(it.toJSONObject())
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] $marketName product to json error: $e")
            }
        }
        val param = JSONObject().put("market_product_list", marketProductList)
        val marketPids = marketProducts.map { it.marketPid }

        IAPV4Network.product(pidType, param) { result, _, productList ->
            if (result.isFailure() || productList == null) {
                listener.onIAPV4ProductInfo(result, null, 0)
                return@product
            }

            // Server products whose market pid the store did not return are dropped.
            val products = ArrayList(productList.filter { marketPids.contains(it.marketPid) })
            // Any pid type other than "subscription" is stored as consumable.
            if (pidType == "subscription") {
                subscriptionProducts = products
                isGetSubscriptionProductList = true
            } else {
                consumableProducts = products
                isGetConsumableProductList = true
            }
            listener.onIAPV4ProductInfo(result, products, 0)
        }
    }

    open fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        IAPV4Impl.onPurchaseFinish(notSupported("purchase"), null, listener)
    }

    open fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        IAPV4Impl.onPurchaseFinish(notSupported("purchaseSubscriptionUpdate"), null, listener)
    }

    open fun restore(listener: IAPV4RestoreListener) {
        IAPV4Impl.onRestoreFinish(notSupported("restore"), null, listener)
    }

    open fun restoreSubscription(listener: IAPV4RestoreListener) {
        IAPV4Impl.onRestoreFinish(notSupported("restoreSubscription"), null, listener)
    }

    open fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        listener.onIAPV4TransactionFinish(notSupported("transactionFinish"), marketPid)
    }

    open fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        val resultList = ArrayList<ResultAPI>()
        // One result per pid, in the order of marketPidList.
        marketPidList.forEach { _ -> resultList.add(notSupported("transactionMultiFinish")) }
        listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
    }

    open fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        listener.onIAPV4MarketInfo(notSupported("showMarketSelection"), null)
    }

    open fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        listener.onIAPV4Balance(notSupported("getBalanceInfo"), 0)
    }

    open fun showCharge(listener: IAPV4BalanceInfoListener) {
        listener.onIAPV4Balance(notSupported("showCharge"), 0)
    }

    open fun onResume(activity: Activity) {}

    open fun onPause(activity: Activity) {}

    open fun onDestroy(activity: Activity) {}

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}
