/*
 * Routes each in-app purchase call to one store back end. It first connects the stores the server
 * lists and, when more than one connects, lets the user pick one in a web page. marketConnect
 * fetches the subscription market list and then the consumable one, merges them, connects each
 * supported market in turn and sets selectedMarket. Every other public call passes checkParams and
 * then delegates to markets.get(selectedMarket). Market results come back through
 * onPurchaseFinish, onRestoreFinish and the transaction finish methods, which send purchase logs
 * over IAPV4Network and then post the app's listener on the main thread. Pending transactions are
 * kept in a persisted list, and a pid found there asks for a restore instead of a new purchase.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.SparseArray
import android.webkit.WebView
import android.webkit.WebViewClient
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4CheckPromotePurchaseListener
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4ReceiptAmazon
import com.galvivo.IAPV4.IAPV4ReceiptGoogle
import com.galvivo.IAPV4.IAPV4ReceiptHuawei
import com.galvivo.IAPV4.IAPV4ReceiptLebi
import com.galvivo.IAPV4.IAPV4ReceiptOneStoreV5
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import java.io.Serializable
import java.text.NumberFormat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Single shared instance that holds both the connect state and the map of back ends, so every call
 * site sees the same selection and flags.
 */
internal object IAPV4Impl : BaseMarketAPI() {

    /**
     * IAPV4Type value of the market that all calls go to; 0 means none is chosen, and the
     * delegating methods then answer IAPV4NeedMarketConnect. It is set by connectMarket when
     * exactly one market connects and by the selection page, and it is reset to 0 on destroy.
     */
    var selectedMarket: Int = 0
        private set
    /**
     * Address of the market selection page, taken from the consumable market answer. A blank value
     * makes showMarketSelection answer IAPV4EmptyMarketURL unless a market is already selected.
     */
    internal var marketSelectUrl: String? = null
    /**
     * Keyed by IAPV4Type value. init fills every key with NotSupportMarket, so a lookup by any
     * enum value returns an object; marketConnectConsumable replaces entries with real back ends.
     */
    internal var markets = SparseArray<BaseMarketAPI>()

    internal var isPause = false
    /**
     * Guards against overlapping marketConnect runs. It is set when the server requests start and
     * cleared only in marketConnectFinish, so every path of the connect chain has to end there.
     */
    internal var isMarketConnect = false
    /**
     * True from the moment showMarketSelection commits to opening the dialog until the dialog
     * gives its single answer; while it is set, further selection requests get IN_PROGRESS.
     */
    internal var isShowPayment = false
    /**
     * Handed out once by checkPromotePurchase, which clears it after answering.
     */
    internal var promotePurchaseMarketPid:String? = null             // market_pid for promote purchase

    var useGoogleAccountId: Boolean = true
        set(isOn) {}

    /**
     * Runs on first access to the object. Filling markets first keeps markets.get(selectedMarket)
     * from returning null for any known type. The activity listener routes start, resume, pause,
     * destroy and activity results to the methods below.
     */
    init {
        LoggerImpl.v("[HiveIAP] create HiveIAP")
        IAPV4.IAPV4Type.values().forEach { markets.put(it.value, NotSupportMarket) }

        HiveActivity.registerHiveActivityLifecycleListeners(object: OnActivityLifecycle() {
            override fun onStart(activity: Activity) {
                this@IAPV4Impl.onStart(activity)
            }
            override fun onResume(activity: Activity) {
                this@IAPV4Impl.onResume(activity)
            }
            override fun onPause(activity: Activity) {
                this@IAPV4Impl.onPause(activity)
            }
            override fun onDestroy(activity: Activity) {
                this@IAPV4Impl.onDestroy(activity)
            }
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                this@IAPV4Impl.onActivityResult(activity, requestCode, resultCode, data)
            }
        })

        HiveLifecycle.registerHiveLifecycleListeners(object: HiveLifecycle.HiveLifecycleListener {
            // A lifecycle reset empties the persisted pending transactions and the log sender.
            // After it, a pid that was refused with NEED_RESTORE can be bought again.
            override fun onReset() {
                TransactionInfo.reset()
                IAPV4LogSender.reset()
            }
        })
    }

    /**
     * Starts the chained connect flow. On every path shown here the listener is answered through
     * the main-thread handler: the two early exits post right away, and the rest of the chain ends
     * in marketConnectFinish.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[HiveIAP] initialize")

        val handler = Handler(Looper.getMainLooper())

        // Outside stand-alone mode the lifecycle must report initialize or setup first.
        // isInitialized is cleared so that later calls also fail checkParams.
        if (HiveLifecycle.isStandAlone.not() && HiveLifecycle.isInitialize.not() && HiveLifecycle.isSetup.not()) {
            isInitialized = false
            handler.post(marketConnectNotReady(listener))
            return
        }

        // A second call while the chain is running gets IN_PROGRESS and starts no second request.
        if (isMarketConnect) {
            handler.post(marketConnectInProgress(listener))
            return
        }

        isMarketConnect = true

        // The subscription list is fetched first; its callback asks for the consumable list, and
        // only that second answer carries the selection URL.
        IAPV4Network.market("subscription", marketConnectSubscription(handler, listener))
    }

    /**
     * With no market chosen yet, the selection flow runs first and its listener then loads the
     * products from whichever market ends up selected. A failed or cancelled selection is answered
     * with a null list and balance 0.
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] getProductInfo")
        val handler = Handler(Looper.getMainLooper())

        val resultAPI = checkParams("getProductInfo", listener)

        if (resultAPI.isFailure()) {
            handler.post(getProductInfoFailure(listener, resultAPI))
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.v("[HiveIAP] no selected market")
            showMarketSelection(getProductInfoSelectMarket(handler, listener))
        } else {
            markets.get(selectedMarket).getProductInfo(listener)
        }
    }

    /**
     * Same flow as getProductInfo, but the selected market is asked for its subscription products.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] getSubscriptionProductInfo")
        val handler = Handler(Looper.getMainLooper())

        val resultAPI = checkParams("getSubscriptionProductInfo", listener)

        if (resultAPI.isFailure()) {
            handler.post(getSubscriptionProductInfoFailure(listener, resultAPI))
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.v("[HiveIAP] no selected market")
            showMarketSelection(getSubscriptionProductInfoSelectMarket(handler, listener))
        } else {
            markets.get(selectedMarket).getSubscriptionProductInfo(listener)
        }
    }

    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.vL("[HiveIAP] purchase marketPid: $marketPid, additionalInfo: $additionalInfo")
        LoggerImpl.vR("[HiveIAP] purchase marketPid: $marketPid, additionalInfo: ")

        val resultAPI = checkParams("purchase", listener)
        if (resultAPI.isFailure()) {
            onPurchaseFinish(resultAPI, null, listener)
            return
        }

        if (marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] purchase marketPid is empty")
            onPurchaseFinish(ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.IAPV4EmptyParamMarketPID,
                "[HiveIAP] purchase need marketPid"), null, listener)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            onPurchaseFinish(
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"), null, listener)
            return
        }

        // A null from the selected market's product lookup ends with IAPV4ProductNotExist.
        // Otherwise the product's price and currency go into the pre-purchase request.
        val product = markets.get(selectedMarket).getProductInfo(marketPid)

        if (null == product) {
            LoggerImpl.e("[HiveIAP] purchase check error: need product info for marketPid: $marketPid")
            onPurchaseFinish(ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.IAPV4ProductNotExist,
                "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"), null, listener)
            return
        }

        val paramPurchase = JSONObject()
        try {
            paramPurchase.put(HiveKeys.KEY_market_pid, marketPid)
            paramPurchase.put(HiveKeys.KEY_price, product.price)
            paramPurchase.put(HiveKeys.KEY_currency, product.currency)
            paramPurchase.put(HiveKeys.KEY_request_time_ms, System.currentTimeMillis())
        } catch (e: JSONException) {
            LoggerImpl.e("[HiveIAP] purchase marketPid error")
            onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4PurchaseParamJsonException, "[HiveIAP] purchase marketPid error: $marketPid"), null, listener)
            return
        }

        // A pid with a stored pending transaction for this market is refused with NEED_RESTORE.
        // Matching uses Transaction.equals, which compares only market id and pid, so the other
        // stored fields do not matter.
        if (TransactionInfo.isContains(selectedMarket, marketPid)) {
            LoggerImpl.i("[HiveIAP] purchase transaction market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}")
            onPurchaseFinish(ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] purchase need restore, market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}"), null, listener)
            return
        }

        // The pre-purchase request, carrying the request time in milliseconds, is issued before
        // the market purchase starts. No result of it is checked here.
        IAPV4Network.purchase(IAPV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, paramPurchase)
        markets.get(selectedMarket).purchase(marketPid, additionalInfo, listener)
    }

    /**
     * Runs the same checks and sends the same pre-purchase request as purchase, keyed by the new
     * pid. oldMarketPid is passed through to the market unchecked and may be null.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.vL("[HiveIAP] purchaseSubscriptionUpdate marketPid: $marketPid, additionalInfo: $additionalInfo")
        LoggerImpl.vR("[HiveIAP] purchaseSubscriptionUpdate marketPid: $marketPid, additionalInfo: ")

        val resultAPI = checkParams("purchaseSubscriptionUpdate", listener)
        if (resultAPI.isFailure()) {
            onPurchaseFinish(resultAPI, null, listener)
            return
        }

        if (marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid is empty")
            onPurchaseFinish(ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] purchase need marketPid"), null, listener)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] purchaseSubscriptionUpdate no selected market")
            onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"), null, listener)
            return
        }

        val product = markets.get(selectedMarket).getProductInfo(marketPid)

        if (null == product) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate check error: need product info for marketPid: $marketPid")
            onPurchaseFinish(ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4ProductNotExist,
                    "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"), null, listener)
            return
        }

        val paramPurchase = JSONObject()
        try {
            paramPurchase.put(HiveKeys.KEY_market_pid, marketPid)
            paramPurchase.put(HiveKeys.KEY_price, product.price)
            paramPurchase.put(HiveKeys.KEY_currency, product.currency)
            paramPurchase.put(HiveKeys.KEY_request_time_ms, System.currentTimeMillis())
        } catch (e: JSONException) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid error")
            onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4PurchaseParamJsonException, "[HiveIAP] purchase marketPid error: $marketPid"), null, listener)
            return
        }

        if (TransactionInfo.isContains(selectedMarket, marketPid)) {
            LoggerImpl.i("[HiveIAP] purchaseSubscriptionUpdate transaction market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}")
            onPurchaseFinish(ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] purchase need restore, market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}"), null, listener)
            return
        }

        IAPV4Network.purchase(IAPV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, paramPurchase)
        markets.get(selectedMarket).purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener)
    }

    /**
     * If the selected market has not yet loaded its consumable product list, the products are
     * fetched first and restoreProductInfo continues the restore. A restore can therefore run
     * right after marketConnect, even if the app never asked for products.
     */
    @Synchronized
    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] restore")

        val resultAPI = checkParams("restore", listener)
        if (resultAPI.isFailure()) {
            onRestoreFinish(resultAPI, null, listener)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] restore no selected market")
            onRestoreFinish(
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] restore need initialize, getProductInfo or showPayment API"), null, listener)
            return
        }

        if (!markets.get(selectedMarket).isGetConsumableProductList) {
            LoggerImpl.w("[HiveIAP] restore product list is empty. try internal getProductInfo().")
            markets.get(selectedMarket).getProductInfo(restoreProductInfo(listener))
            return
        }

        markets.get(selectedMarket).restore(listener)
    }

    /**
     * Same as restore, but it uses the subscription product list and the market's subscription
     * restore.
     */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] restoreSubscription")

        val resultAPI = checkParams("restoreSubscription", listener)
        if (resultAPI.isFailure()) {
            onRestoreFinish(resultAPI, null, listener)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] restoreSubscription no selected market")
            onRestoreFinish(
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] restore need initialize, getProductInfo or showPayment API"), null, listener)
            return
        }

        if (!markets.get(selectedMarket).isGetSubscriptionProductList) {
            LoggerImpl.w("[HiveIAP] restoreSubscription product list is empty. try internal getProductInfo().")
            markets.get(selectedMarket).getSubscriptionProductInfo(restoreSubscriptionProductInfo(listener))
            return
        }

        markets.get(selectedMarket).restoreSubscription(listener)
    }

    /**
     * Unlike purchase and restore, failures here are answered directly on the calling thread
     * rather than posted. The pid is echoed back even when it is blank.
     */
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] transactionFinish marketPid: $marketPid")

        val resultAPI = checkParams("transactionFinish", listener)
        if (resultAPI.isFailure()) {
            listener.onIAPV4TransactionFinish(resultAPI, marketPid)
            return
        }

        if (marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] transactionFinish marketPid is empty")
            listener.onIAPV4TransactionFinish(ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                "[HiveIAP] transactionFinish need marketPid"), marketPid)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] transactionFinish no selected market")
            listener.onIAPV4TransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] transactionFinish need initialize, productInfo or showPayment API"), marketPid)
            return
        }

        markets.get(selectedMarket).transactionFinish(marketPid, listener)
    }

    /**
     * Every pre-check failure answers at once on the calling thread. When checkParams fails, each
     * pid gets the same result, so both lists have the same length. For an empty pid list the
     * listener gets one result beside the empty list.
     */
    @Synchronized
    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        LoggerImpl.v("[HiveIAP] transactionMultiFinish")

        val resultAPI = checkParams("transactionMultiFinish", listener)
        if (resultAPI.isFailure()) {
            val resultList = arrayListOf<ResultAPI>()
            for (pid in marketPidList) {
                resultList.add(resultAPI)
            }
            listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
            return
        }

        if (marketPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] transactionMultiFinish marketPid is empty")
            val resultList = arrayListOf<ResultAPI>()
            resultList.add(ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                "[HiveIAP] transactionMultiFinish need marketPid"))
            listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] transactionMultiFinish no selected market")
            val resultList = arrayListOf<ResultAPI>()
            resultList.add(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] transactionMultiFinish need initialize, productInfo or showPayment API"))
            listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
            return
        }

        // The per-pid work runs through Android.executeAsync with a 30000 ms limit.
        // transactionMultiFinishTimeout is the runnable handed over for the timeout case.
        Android.executeAsync(transactionMultiFinishTask(marketPidList, listener), 30000L, transactionMultiFinishTimeout(marketPidList, listener))
    }

    /**
     * Has three outcomes: an immediate answer with the already selected market when no selection
     * page is set, an error when there is no page, or the dialog. Example: with selectedMarket
     * holding the GOOGLE_PLAYSTORE value and a blank marketSelectUrl, the answer is success with a
     * one-element list.
     */
    override fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[HiveIAP] showMarketSelection")

        // Copied into a local so the null and blank checks smart-cast it and the dialog gets the
        // same value that was checked.
        val url = marketSelectUrl

        if (!isInitialized) {
            LoggerImpl.e("[HiveIAP] showMarketSelection need initialize")
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] showMarketSelection need initialize"), null)
            return
        }

        if (selectedMarket != 0 && url.isNullOrBlank()) {
            LoggerImpl.i("[HiveIAP] showMarketSelection auto selected: $selectedMarket")

            val result = arrayListOf<IAPV4.IAPV4Type>()
            // If selectedMarket matches no IAPV4Type, control falls through to the URL check,
            // which then reports the blank URL.
            IAPV4.IAPV4Type.findValue(selectedMarket)?.let {
                result.add(it)
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), result)
                return
            }
        }

        if (url.isNullOrBlank()) {
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyMarketURL, "Market selection URL is empty or null"), null)
            return
        }

        // Only one dialog at a time. The flag set below is cleared only by the dialog's answer, so
        // a call that returns early before this point never sets it.
        if (isShowPayment) {
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressMarketSelect, "ShowPayment is already in progress"), null)
            return
        }

        isShowPayment = true

        val gameLanguage = Configuration.getGameLanguage()
        val language = Android.getLanguage()
        
        // The language values go into the POST body as JSON, with blank values sent as empty
        // strings. A JSON error only logs, and the body keeps whatever keys were already put.
        val jsonObject = JSONObject()
        try {
            jsonObject.put(HiveKeys.KEY_game_language, if (gameLanguage.isNullOrBlank()) "" else gameLanguage)
            jsonObject.put(HiveKeys.KEY_language, if (language.isNullOrBlank()) "" else language)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] showPayment create param failed, json exception. : $e")
        }

        val param = jsonObject.toString()

        val handler = Handler(Looper.getMainLooper())
        // Dialog and WebView have to be created on the main thread, so the work is posted there
        // instead of running on the caller's thread.
        handler.post(showMarketSelectionPayment(url, param, handler, listener))
    }


    /**
     * Failures answer directly with balance 0. The name passed to checkParams is "balance", and
     * that is what appears in its log and error text.
     */
    override fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] getBalanceInfo")

        val resultAPI = checkParams("balance", listener)
        if (resultAPI.isFailure()) {
            listener.onIAPV4Balance(resultAPI, 0)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] balance no selected market")
            listener.onIAPV4Balance(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] getBalanceInfo need initialize, getProductInfo or showPayment API"), 0)
            return
        }

        markets.get(selectedMarket).getBalanceInfo(listener)
    }

    /**
     * Same checks and answer shape as getBalanceInfo; on success the selected market's charge
     * screen answers through the same balance listener.
     */
    override fun showCharge(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] showCharge")

        val resultAPI = checkParams("showCharge", listener)
        if (resultAPI.isFailure()) {
            listener.onIAPV4Balance(resultAPI, 0)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] showCharge no selected market")
            listener.onIAPV4Balance(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] showCharge need initialize, getProductInfo or showPayment API"), 0)
            return
        }

        markets.get(selectedMarket).showCharge(listener)
    }

    /**
     * Hands out the stored promote pid once. A successful answer clears it after the listener
     * returns, so a second call gets RESTORE_NOT_OWNED until setPromotePurchaseMarketPid stores
     * another pid.
     */
    fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) {
        LoggerImpl.v("[HiveIAP] checkPromotePurchase")

        val resultAPI = checkParams("checkPromotePurchase", listener)
        if (resultAPI.isFailure())
        {
            listener.onIAPV4CheckPromotePurchase(resultAPI, null)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            listener.onIAPV4CheckPromotePurchase(
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"), null)
            return
        }

        val retPid = promotePurchaseMarketPid
        if ( retPid.isNullOrBlank() ) {
            listener.onIAPV4CheckPromotePurchase(
                    ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4PromoteMarketPidEmpty, "[HIVEIAP] Promote purchase MarketPid is empty or null"), null)
            return
        }
        listener.onIAPV4CheckPromotePurchase(ResultAPI(), retPid)
        promotePurchaseMarketPid = null

    }

    /**
     * Overwrites any pid that checkPromotePurchase has not yet taken. Blank values are stored as
     * given, and checkPromotePurchase treats them as absent.
     */
    fun setPromotePurchaseMarketPid(marketPID:String)
    {
        LoggerImpl.w("[HiveIAP] SetPromotePurchaseMarketpid : $marketPID")
        promotePurchaseMarketPid = marketPID
    }

    /**
     * Three gates in order: lifecycle initialized, set up or stand-alone; market connect done
     * (isInitialized); and, when a market is selected, that market's own isInitialized. With no
     * market selected the third gate is skipped, so callers still check selectedMarket themselves.
     * The listener argument is not read.
     */
    private fun checkParams(apiName: String, listener: Any): ResultAPI {
        LoggerImpl.i("[HiveIAP] checkParams: $apiName")

        if (HiveLifecycle.isStandAlone.not() && HiveLifecycle.isInitialize.not() && HiveLifecycle.isSetup.not()) {
            LoggerImpl.e("[HiveIAP] $apiName need auth initialize")
            return ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPV4NotInitialize, "[HiveIAP] $apiName need auth initialize")
        }

        if (!isInitialized) {
            LoggerImpl.e("[HiveIAP] $apiName need market initialize")
            return ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] $apiName need market initialize")
        }

        // The null-safe compare also treats a missing SparseArray entry as not initialized.
        if (selectedMarket != 0 && markets.get(selectedMarket)?.isInitialized != true ) {
            LoggerImpl.e("[HiveIAP] $apiName need market initialize")
            return ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] $apiName need market initialize")
        }

        return ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] success")
    }

    /**
     * Builds the revenue record from the receipt's product. amountMicros multiplies the price by
     * one million and truncates toward zero, so a price of 2.5 gives 2500000. price uses the
     * default locale's number format and may read 2,5 for the same value. formattedString joins
     * currency and price with a space, as in USD 2.5. Returns null when no market is selected.
     */
    internal fun createAnalyticsRevenue(iapReceipt: IAPV4.IAPV4Receipt): AnalyticsImpl.AnalyticsRevenue? {
        if (selectedMarket == 0) {
            LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog no selected market")
            return null
        }

        val analyticsRevenue = AnalyticsImpl.AnalyticsRevenue()
        analyticsRevenue.amountMicros = (iapReceipt.product.price * 1000000).toLong()
        analyticsRevenue.currency = iapReceipt.product.currency
        analyticsRevenue.description = iapReceipt.product.description
        analyticsRevenue.price = NumberFormat.getInstance().format(iapReceipt.product.price)
        analyticsRevenue.formattedString = String.format("%s %s", analyticsRevenue.currency, analyticsRevenue.price)
        analyticsRevenue.itemCount = 1
        analyticsRevenue.pid = iapReceipt.product.marketPid
        analyticsRevenue.title = iapReceipt.product.title

        try {
            // refId depends on the market. GOOGLE_PLAYSTORE uses orderId and falls back to token
            // when the order id is blank; ONESTORE uses orderId; HIVE_LEBI uses tradeno as text.
            // Other types leave refId unset. The is checks skip the step when the receipt class
            // does not match its type, and an exception here is printed and gives null.
            when (iapReceipt.type) {
                IAPV4.IAPV4Type.GOOGLE_PLAYSTORE -> if (iapReceipt is IAPV4ReceiptGoogle) {
                    if (iapReceipt.orderId.isNotBlank()) {
                        analyticsRevenue.refId = iapReceipt.orderId
                    } else if (iapReceipt.token.isNotBlank()){
                        analyticsRevenue.refId = iapReceipt.token
                    }

                }
                IAPV4.IAPV4Type.ONESTORE -> if (iapReceipt is IAPV4ReceiptOneStoreV5) {
                    analyticsRevenue.refId = iapReceipt.orderId
                }
                IAPV4.IAPV4Type.HIVE_LEBI -> if (iapReceipt is IAPV4ReceiptLebi) {
                    analyticsRevenue.refId = iapReceipt.tradeno.toString()
                }
                else -> {

                }
            }
            return analyticsRevenue
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Collects account, app, device and product fields into one JSON object. The result is Base64
     * of its UTF-8 text with NO_WRAP, so it is one line with no breaks. A null receipt or product
     * puts null values, which org.json's put drops from the object. A JSON error midway is
     * printed, and the fields put so far are still encoded.
     */
    private fun getReceiptBypassInfo(iapReceipt: IAPV4.IAPV4Receipt?): String {
        val account = HiveLifecycle.getAccount()
        val product = iapReceipt?.product
        product ?: LoggerImpl.w("[HIVEIAP v4] HIVEIAPV4Product is null")

        val additionalParam = JSONObject()
        
        try {
            additionalParam.put(HiveKeys.KEY_market_id, selectedMarket)
            additionalParam.put(HiveKeys.KEY_appid, Configuration.getAppId())
            additionalParam.put(HiveKeys.KEY_appversion, Android.getAppVersion())
            additionalParam.put(HiveKeys.KEY_did, account.did)
            additionalParam.put(HiveKeys.KEY_hive_country, Configuration.getHiveCountry())
            additionalParam.put(HiveKeys.KEY_country, Android.getCountry())
            additionalParam.put(HiveKeys.KEY_language, Android.getLanguage())
            additionalParam.put(HiveKeys.KEY_game_language, Configuration.getGameLanguage())
            additionalParam.put(HiveKeys.KEY_vid, account.vid)
            additionalParam.put(HiveKeys.KEY_vid_type, account.vidType)
            additionalParam.put(HiveKeys.KEY_uid, account.uid)
            additionalParam.put(HiveKeys.KEY_server_id, Configuration.getServerId())
            additionalParam.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
            additionalParam.put(HiveKeys.KEY_os_version, Android.getOSVersion())
            additionalParam.put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
            additionalParam.put(HiveKeys.KEY_sdk_version, Configuration.getSdkVersion())
            additionalParam.put(HiveKeys.KEY_price, product?.price)
            additionalParam.put(HiveKeys.KEY_original_price, product?.originalPrice)
            additionalParam.put(HiveKeys.KEY_currency, product?.currency)
            additionalParam.put(HiveKeys.KEY_market_pid, product?.marketPid)
            additionalParam.put(HiveKeys.KEY_hiveiap_receipt, iapReceipt?.hiveiapReceipt)

            // ONESTORE receipts carry receipt_level 5 here and in sendPurchaseLog.
            if (iapReceipt?.type == IAPV4.IAPV4Type.ONESTORE) {
                additionalParam.put(HiveKeys.KEY_receipt_level, 5)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        val bypassInfo = additionalParam.toString()

        return Base64.encodeToString(bypassInfo.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
    }

    /**
     * Sends one IAPV4Network.purchase request per receipt. request_type is 1 for a purchase and 2
     * for a restore, and it is left out for REQUEST_POST_PURCHASE. An exception for one receipt,
     * including the Invalid market throws, is logged and skips only that receipt; the loop goes on
     * with the next.
     */
    private fun sendPurchaseLog(isRestore: Boolean, requestName: IAPV4Network.REQUEST_NETWORK_API, vararg finishPurchases: IAPV4.IAPV4Receipt) {
        LoggerImpl.v("[HiveIAP] sendPurchaseLog")
        for (iapPurchase in finishPurchases) {
            try {
                val param = JSONObject()
                param.put(HiveKeys.KEY_hiveiap_receipt, iapPurchase.hiveiapReceipt)
                param.put(HiveKeys.KEY_price, iapPurchase.product.price)

                // original_price is sent only when the product has a displayed original price.
                if (iapPurchase.product.displayOriginalPrice.isNotEmpty()) {
                    param.put(HiveKeys.KEY_original_price, iapPurchase.product.originalPrice)
                }

                param.put(HiveKeys.KEY_currency, iapPurchase.product.currency)
                param.put(HiveKeys.KEY_request_time_ms, System.currentTimeMillis())

                if (iapPurchase.type == IAPV4.IAPV4Type.ONESTORE) {
                    param.put(HiveKeys.KEY_receipt_level, 5)
                }

                if (IAPV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE != requestName )
                    param.put(HiveKeys.KEY_request_type, if (isRestore) 2 else 1)

                when (iapPurchase.type) {
                    // For GOOGLE_PLAYSTORE, the price and currency put above are replaced by
                    // gamePrice and gameCurrency, because put overwrites an existing key.
                    IAPV4.IAPV4Type.GOOGLE_PLAYSTORE -> if (iapPurchase is IAPV4ReceiptGoogle) {
                        try {
                            param.put(HiveKeys.KEY_price, iapPurchase.gamePrice)
                            param.put(HiveKeys.KEY_currency, iapPurchase.gameCurrency)
                            param.put(HiveKeys.KEY_purchase_vid, iapPurchase.vid)
                        } catch (e: JSONException) {
                            LoggerImpl.w("[HiveIAP] PlayStore HIVEIAP_PURCHASE error: $e")
                        }
                    }
                    IAPV4.IAPV4Type.HIVE_LEBI -> if (iapPurchase is IAPV4ReceiptLebi) {
                        try {
                            param.put(HiveKeys.KEY_purchase_vid, iapPurchase.vid.toString())
                        } catch (e: Exception) {
                            LoggerImpl.w("[HiveIAP] LebiStore HIVEIAP_PURCHASE error: $e")
                        }
                    }
                    // APPLE_APPSTORE and every type without a branch throw before the request, so
                    // no request is sent for them.
                    IAPV4.IAPV4Type.APPLE_APPSTORE -> throw Exception("Invalid market : ${iapPurchase.type}")
                    IAPV4.IAPV4Type.ONESTORE -> if (iapPurchase is IAPV4ReceiptOneStoreV5) {
                        try {
                            param.put(HiveKeys.KEY_purchase_vid, iapPurchase.purchaseVid)
                        } catch (e: Exception) {
                            LoggerImpl.w("[HiveIAP] OneStore HIVEIAP_PURCHASE error: $e")
                        }
                    }
                    // Each market branch adds its own receipt fields. A failure while putting them
                    // is logged, and the request is still sent with the fields put so far.
                    IAPV4.IAPV4Type.AMAZON_APPSTORE -> if (iapPurchase is IAPV4ReceiptAmazon) {
                        try {
                            param.put(HiveKeys.KEY_userId, iapPurchase.userId)
                            param.put(HiveKeys.KEY_receiptId, iapPurchase.receiptId)
                            param.put(HiveKeys.KEY_marketPlace, iapPurchase.marketPlace)
                            param.put(HiveKeys.KEY_sku, iapPurchase.sku)
                            param.put(HiveKeys.KEY_productType, iapPurchase.productType)
                            param.put(HiveKeys.KEY_purchaseDate, iapPurchase.purchaseDate)
                            param.put(HiveKeys.KEY_cancelDate, iapPurchase.cancelDate)
                        } catch (e: Exception) {
                            LoggerImpl.w("[HiveIAP] Amazon HIVEIAP_PURCHASE error: $e")
                        }
                    }
                    IAPV4.IAPV4Type.HUAWAI_APPGALLERY -> if (iapPurchase is IAPV4ReceiptHuawei) {
                        try {
                            param.put(HiveKeys.KEY_purchaseData, iapPurchase.purchaseData)
                            param.put(HiveKeys.KEY_signature, iapPurchase.signature)
                            param.put(HiveKeys.KEY_orderId, iapPurchase.orderId)
                            param.put(HiveKeys.KEY_productId, iapPurchase.productId)
                            param.put(HiveKeys.KEY_priceType, iapPurchase.priceType)
                        } catch (e: Exception) {
                            LoggerImpl.w("[HiveIAP] Huawei HIVEIAP_PURCHASE error: $e")
                        }
                    }
                    else -> throw Exception("Invalid market : ${iapPurchase.type}")
                }

                IAPV4Network.purchase(requestName, param, iapPurchase)

            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] PlayStore HIVEIAP_PURCHASE error: $e")
            }
        }
    }

    /**
     * Log sending starts on an activity start only after a market connect has succeeded.
     */
    fun onStart(activity: Activity) {
        if (isInitialized) {
            IAPV4LogSender.doWork()
        }
    }

    /**
     * isPause is cleared before the markets are told. The call is forwarded only when
     * isInitialized, and because markets.valueAt also walks the NotSupportMarket placeholders,
     * they get it too.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        isPause = false

        if (isInitialized) {
            LoggerImpl.v("[HiveIAP] resume")

            for (i in 0 until markets.size()) {
                markets.valueAt(i)?.onResume(activity)
            }
        }
    }

    /**
     * The markets are paused before the base class runs, the reverse of resume, where the base
     * class runs first.
     */
    override fun onPause(activity: Activity) {
        isPause = true

        if (isInitialized) {
            LoggerImpl.v("[HiveIAP] pause")

            for (i in 0 until markets.size()) {
                markets.valueAt(i)?.onPause(activity)
            }
        }

        super.onPause(activity)
    }

    /**
     * Forwarded to every entry even when not initialized. Afterwards the selection and
     * isInitialized are reset, so every delegating call answers IAPV4NeedMarketConnect until
     * marketConnect runs again.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] destroy")

        for (i in 0 until markets.size()) {
            markets.valueAt(i)?.onDestroy(activity)
        }

        selectedMarket = 0
        isInitialized = false

        super.onDestroy(activity)
    }

    /**
     * The result is offered to every entry in markets, not only to the selected one.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.v("[HiveIAP] onActivityResult")

        for (i in 0 until markets.size()) {
            markets.valueAt(i)?.onActivityResult(activity, requestCode, resultCode, data)
        }

        super.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * For a successful result with a receipt, bypassInfo is filled in before the purchase log, so
     * the receipt handed to IAPV4Network already carries it. Failures and null receipts send
     * nothing. The listener is posted to the main thread, and with a null listener the posted
     * runnable does nothing.
     */
    fun onPurchaseFinish(result: ResultAPI, iapPurchase: IAPV4.IAPV4Receipt?, listener: IAPV4PurchaseListener?) {
        LoggerImpl.vL("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: $iapPurchase")
        LoggerImpl.vR("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: ")

        iapPurchase?.let {
            if ( result.isSuccess() ) {
                it.bypassInfo = getReceiptBypassInfo(it)
                sendPurchaseLog( false, IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE, it)
            }
        }

        val handler = Handler(Looper.getMainLooper())
        handler.post(purchaseFinishNotify(listener, result, iapPurchase))
    }

    /**
     * Same as onPurchaseFinish but for a list. Each receipt gets its bypassInfo, then all of them
     * are logged in one sendPurchaseLog call with request_type 2. On success an empty list sends
     * nothing but still notifies.
     */
    fun onRestoreFinish(result: ResultAPI, iapPurchaseList: ArrayList<IAPV4.IAPV4Receipt>?, listener: IAPV4RestoreListener?) {
        LoggerImpl.v("[HiveIAP] onRestoreFinish: $result")

        iapPurchaseList?.let {
            if ( result.isSuccess() ) {
                for (receipt in it) {
                    receipt.bypassInfo = getReceiptBypassInfo(receipt)
                }
                sendPurchaseLog( true, IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE, *it.toTypedArray())
            }
        }

        val handler = Handler(Looper.getMainLooper())
        handler.post(restoreFinishNotify(listener, result, iapPurchaseList))
    }

    /**
     * A successful finish with a receipt sends a REQUEST_POST_PURCHASE log, which has no
     * request_type. Unlike purchase and restore, no bypassInfo is computed here.
     */
    fun onTransactionFinish(result: ResultAPI, marketPid: String, iapPurchase: IAPV4.IAPV4Receipt?, listener: IAPV4TransactionFinishListener?) {
        LoggerImpl.v("[HiveIAP] onTransactionFinish : $result\nmarketPid : $marketPid\niapv4Receipt : $iapPurchase")

        iapPurchase?.let {
            if ( result.isSuccess() ) {
                sendPurchaseLog( false, IAPV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, it)
            }
        }

        val handler = Handler(Looper.getMainLooper())
        handler.post(transactionFinishNotify(listener, result, marketPid))
    }

    /**
     * The three lists are matched by index over resultList. An index missing from the pid or
     * receipt list throws inside the try and is logged, and only that entry's log is skipped. The
     * listener still gets the full lists it was given.
     */
    fun onTransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>, iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt>, listener: IAPV4TransactionMultiFinishListener?) {
        LoggerImpl.v("[HiveIAP] onTransactionMultiFinish")

        for (i in 0 until resultList.size) {
            try {
                val result = resultList[i]
                val marketPid = marketPidList[i]
                val iapReceipt = iapv4ReceiptList[i]

                LoggerImpl.vL("\n[HiveIAP] onTransactionMultiFinish [$i] : \nresult : $result\nmarketPid : $marketPid\niapv4Receipt : $iapReceipt")
                LoggerImpl.vR("\n[HiveIAP] onTransactionMultiFinish [$i] : \nresult : $result\nmarketPid : $marketPid\niapv4Receipt : ")

                if ( result.isSuccess() && iapReceipt != null ) {
                    sendPurchaseLog( false, IAPV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, iapReceipt)
                }
            } catch ( exception: Exception ) {
                LoggerImpl.w("[HiveIAP] onTransactionMultiFinish exception : $exception")
                exception.printStackTrace()
            }
        }

        val handler = Handler(Looper.getMainLooper())
        handler.post(transactionMultiFinishNotify(listener, resultList, marketPidList))
    }

    /**
     * These small builders return runnables that the callers post, so the answers reach the
     * listener on the main thread.
     */
    private fun marketConnectNotReady(listener: IAPV4MarketInfoListener) = Runnable {
        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPV4NotInitialize, "[HiveIAP] marketConnect need auth initialize"), null)
    }

    private fun marketConnectInProgress(listener: IAPV4MarketInfoListener) = Runnable {
        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressMarketConnect, "[HiveIAP] marketConnect is already in progress"), null)
    }

    /**
     * First step of market connect: the server's market list for subscription pids. The second
     * step asks for the consumable pids and merges both lists.
     */
    private fun marketConnectSubscription(handler: Handler, listener: IAPV4MarketInfoListener) =
        { result: ResultAPI, _: com.prilerex.hiveprotocol.iapv4.Market, subscriptionMarkets: ArrayList<IAPV4Market>?, _: String? ->
            if (result.isFailure()) {
                // A failed subscription request ends the whole connect, and the consumable request
                // is never made.
                marketConnectFinish(handler, result, null, listener)
            } else {
                // A null subscription list is treated as empty, so the consumable markets still
                // connect.
                IAPV4Network.market("consumable", marketConnectConsumable(handler, subscriptionMarkets ?: arrayListOf(), listener))
            }
        }

    /**
     * Stores the selection URL, merges the two market lists and builds the set of back ends to
     * connect. Example: consumable [GOOGLE_PLAYSTORE with a, b] and subscription [GOOGLE_PLAYSTORE
     * with s1, HIVE_LEBI with s2] give GOOGLE_PLAYSTORE with consumables a, b and subscription s1,
     * plus HIVE_LEBI with no consumables and subscription s2.
     */
    private fun marketConnectConsumable(handler: Handler, subscriptionMarkets: ArrayList<IAPV4Market>, listener: IAPV4MarketInfoListener) =
        { result: ResultAPI, _: com.prilerex.hiveprotocol.iapv4.Market, consumableMarkets: ArrayList<IAPV4Market>?, selectUrl: String? ->
            if (result.isFailure() || consumableMarkets == null) {
                marketConnectFinish(handler, result, null, listener)
            } else {
                // The URL is stored only on a successful consumable answer; a failure keeps the
                // previous value.
                marketSelectUrl = selectUrl

                // Each market takes its subscription pids from the first list; a market that only
                // sells subscriptions joins with an empty consumable list.
                val marketList = ArrayList(consumableMarkets)
                subscriptionMarkets.forEach { subscription ->
                    val market = marketList.firstOrNull { it.iapType == subscription.iapType }
                        ?: IAPV4Market(subscription.iapType, subscription.marketAppId, arrayListOf(), subscription.originalJson).also { marketList.add(it) }
                    market.setMarketSubscriptionPidList(subscription.marketPidList)
                }

                val connectMarkets = ArrayList<BaseMarketAPI>()
                // Only GOOGLE_PLAYSTORE maps to a real back end here. Every other type stays
                // NotSupportMarket in markets and is only logged. The chosen back end gets the
                // merged market data before it is registered and queued for connect.
                marketList.forEach { market ->
                    val marketAPI: BaseMarketAPI = when (market.iapType) {
                        IAPV4.IAPV4Type.GOOGLE_PLAYSTORE -> com.galvivo.iapv4.google.PlayStore
                        else -> NotSupportMarket
                    }
                    if (marketAPI !== NotSupportMarket) {
                        marketAPI.market = market
                        markets.put(market.iapType.value, marketAPI)
                        connectMarkets.add(marketAPI)
                    } else {
                        LoggerImpl.w("[HiveIAP] marketConnect not supported market: ${market.iapType}")
                    }
                }

                // With no supported market at all, the connect fails with IAPV4NotSupportedMarket,
                // and marketConnectFinish clears isInitialized.
                if (connectMarkets.isEmpty()) {
                    marketConnectFinish(handler, ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] marketConnect no supported market"), null, listener)
                } else {
                    // Starts the sequential connect at index 0, with no connected markets and no
                    // failure yet.
                    connectMarket(handler, connectMarkets, 0, arrayListOf(), null, listener)
                }
            }
        }

    /**
     * Connects the markets one after another. The markets that connected are answered; with only
     * one, it becomes the selected market.
     */
    private fun connectMarket(handler: Handler, connectMarkets: ArrayList<BaseMarketAPI>, index: Int,
                              connected: ArrayList<IAPV4.IAPV4Type>, lastFailure: ResultAPI?, listener: IAPV4MarketInfoListener) {
        // Past the last market. With none connected, the most recent failure is reported, or a
        // generic network failure if none was recorded. Example: with two markets where the first
        // fails and the second succeeds, the one connected type becomes selectedMarket and the
        // answer is success.
        if (index >= connectMarkets.size) {
            if (connected.isEmpty()) {
                marketConnectFinish(handler, lastFailure ?: ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] marketConnect failed"), null, listener)
                return
            }
            // With several connected, an earlier selection is kept only if it is still among them.
            // Otherwise selectedMarket becomes 0, and the next product call opens the selection
            // page.
            if (connected.size == 1) {
                selectedMarket = connected[0].value
            } else if (connected.none { it.value == selectedMarket }) {
                selectedMarket = 0
            }
            isInitialized = true
            marketConnectFinish(handler, ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] marketConnect success"), connected, listener)
            return
        }

        val marketAPI = connectMarkets[index]
        // The next market is connected only from inside this callback, so the markets connect one
        // after another and never in parallel.
        marketAPI.marketConnect(object : IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
                if (result.isSuccess()) {
                    connected.add(marketAPI.market.iapType)
                } else {
                    LoggerImpl.w("[HiveIAP] marketConnect ${marketAPI.market.iapType} failed: $result")
                }
                // lastFailure is replaced by each new failure and kept through successes, so the
                // latest failure is the one reported.
                connectMarket(handler, connectMarkets, index + 1, connected, if (result.isSuccess()) lastFailure else result, listener)
            }
        })
    }

    /**
     * Single exit of the connect chain. It clears isMarketConnect so marketConnect can run again,
     * clears isInitialized on failure, and posts the answer to the main thread.
     */
    private fun marketConnectFinish(handler: Handler, result: ResultAPI, typeList: ArrayList<IAPV4.IAPV4Type>?, listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[HiveIAP] marketConnect finish: $result")
        if (result.isFailure()) {
            isInitialized = false
        }
        isMarketConnect = false
        handler.post { listener.onIAPV4MarketInfo(result, typeList) }
    }

    /**
     * Product failures carry a null list and balance 0 for both the consumable and subscription
     * paths.
     */
    private fun getProductInfoFailure(listener: IAPV4ProductInfoListener, result: ResultAPI) = Runnable {
        listener.onIAPV4ProductInfo(result, null, 0)
    }

    private fun getSubscriptionProductInfoFailure(listener: IAPV4ProductInfoListener, result: ResultAPI) = Runnable {
        listener.onIAPV4ProductInfo(result, null, 0)
    }

    /**
     * Continues getProductInfo after the selection: the chosen market loads its products, and a
     * failed or cancelled selection posts its own result with a null list.
     */
    private fun getProductInfoSelectMarket(handler: Handler, listener: IAPV4ProductInfoListener) = object : IAPV4MarketInfoListener {
        override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
            if (result.isSuccess() && selectedMarket != 0) {
                markets.get(selectedMarket).getProductInfo(listener)
            } else {
                handler.post(getProductInfoFailure(listener, result))
            }
        }
    }

    private fun getSubscriptionProductInfoSelectMarket(handler: Handler, listener: IAPV4ProductInfoListener) = object : IAPV4MarketInfoListener {
        override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
            if (result.isSuccess() && selectedMarket != 0) {
                markets.get(selectedMarket).getSubscriptionProductInfo(listener)
            } else {
                handler.post(getSubscriptionProductInfoFailure(listener, result))
            }
        }
    }

    /**
     * Runs the postponed restore after the internal product fetch. The product list itself is
     * ignored; only success matters, and a failure ends the restore with that result.
     */
    private fun restoreProductInfo(listener: IAPV4RestoreListener) = object : IAPV4ProductInfoListener {
        override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
            if (result.isSuccess()) {
                markets.get(selectedMarket).restore(listener)
            } else {
                onRestoreFinish(result, null, listener)
            }
        }
    }

    /**
     * Same as restoreProductInfo, for the subscription restore.
     */
    private fun restoreSubscriptionProductInfo(listener: IAPV4RestoreListener) = object : IAPV4ProductInfoListener {
        override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
            if (result.isSuccess()) {
                markets.get(selectedMarket).restoreSubscription(listener)
            } else {
                onRestoreFinish(result, null, listener)
            }
        }
    }

    /**
     * Finishes each pid through the selected market and waits for all answers; each finish sends
     * its own post-purchase log. Without every answer within 30 s the timeout answers instead.
     */
    private fun transactionMultiFinishTask(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) = Runnable {
        // results is indexed like marketPidList, so answers that arrive out of order still land
        // next to their pid.
        val results = arrayOfNulls<ResultAPI>(marketPidList.size)
        // One count per pid. An empty list is turned away by transactionMultiFinish before this
        // point, so the count is at least one.
        val latch = CountDownLatch(marketPidList.size)
        val market = markets.get(selectedMarket)

        marketPidList.forEachIndexed { i, marketPid ->
            market.transactionFinish(marketPid, object : IAPV4TransactionFinishListener {
                override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
                    results[i] = result
                    latch.countDown()
                }
            })
        }

        // When every pid has answered within 30000 ms, the collected results are posted in pid
        // order; otherwise this task posts nothing.
        if (latch.await(30000L, TimeUnit.MILLISECONDS)) {
            val resultList = ArrayList<ResultAPI>()
            results.forEach { resultList.add(it!!) }
            Handler(Looper.getMainLooper()).post(transactionMultiFinishNotify(listener, resultList, marketPidList))
        }
    }

    /**
     * Answers every pid with TIMEOUT, so the result list is as long as the pid list.
     */
    private fun transactionMultiFinishTimeout(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) = Runnable {
        LoggerImpl.w("[HiveIAP] transactionMultiFinish timeout")
        val resultList = ArrayList<ResultAPI>()
        marketPidList.forEach { _ ->
            resultList.add(ResultAPI(ResultAPI.TIMEOUT, ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] transactionMultiFinish timeout"))
        }
        Handler(Looper.getMainLooper()).post(transactionMultiFinishNotify(listener, resultList, marketPidList))
    }

    /**
     * The market selection page in a full-screen web view. A link to
     * c2s://marketSelectResult?result=google|lebi selects that market; closing the page cancels.
     * When the page cannot load, the local page is shown instead.
     */
    private fun showMarketSelectionPayment(url: String, param: String, handler: Handler, listener: IAPV4MarketInfoListener) = Runnable {
        // isAnswered lets the listener hear at most one result per dialog, since a selection link,
        // a cancel and a missing activity can each try to answer. Only this answer clears
        // isShowPayment.
        var isAnswered = false
        val answer = { result: ResultAPI, type: IAPV4.IAPV4Type? ->
            if (!isAnswered) {
                isAnswered = true
                isShowPayment = false
                handler.post { listener.onIAPV4MarketInfo(result, type?.let { arrayListOf(it) }) }
            }
        }

        // With no recent activity there is nothing to host the dialog, so the request fails right
        // away and the flag is cleared.
        val activity: Activity? = HiveActivity.recentActivity
        if (activity == null) {
            answer(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4CancelMarketSelect, "[HiveIAP] showMarketSelection no activity"), null)
            return@Runnable
        }

        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, loadUrl: String): Boolean {
                val uri = Uri.parse(loadUrl)
                // Other addresses load normally in the web view; only links with the c2s scheme
                // and the marketSelectResult host are intercepted.
                if (uri.scheme != "c2s" || uri.host != "marketSelectResult") return false

                // Example: a result value of lebi selects HIVE_LEBI. Any other value is swallowed:
                // the link does not load, nothing is answered and the dialog stays open.
                val type = when (uri.getQueryParameter("result")) {
                    "google" -> IAPV4.IAPV4Type.GOOGLE_PLAYSTORE
                    "lebi" -> IAPV4.IAPV4Type.HIVE_LEBI
                    else -> null
                }
                if (type != null) {
                    LoggerImpl.i("[HiveIAP] showMarketSelection selected: $type")
                    // selectedMarket is set before the answer is posted, so the
                    // getProductInfoSelectMarket callback finds it. dismiss does not fire the
                    // cancel listener, so only the success answer is sent.
                    selectedMarket = type.value
                    answer(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), type)
                    dialog.dismiss()
                }
                return true
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                LoggerImpl.w("[HiveIAP] showMarketSelection page error: $errorCode $description")
                // A load error swaps in the local HTML from IAPWardCatalog in the same web view,
                // so links on that page go through the same handler above.
                view.loadDataWithBaseURL(null, IAPWardCatalog.getShowPaymentLocalHTMLSource(activity), "text/html", "UTF-8", null)
            }
        }
        dialog.setContentView(webView)
        // A cancel, such as the back key, answers CANCELED. The isAnswered check drops it if a
        // selection has already answered.
        dialog.setOnCancelListener {
            answer(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelMarketSelect, "[HiveIAP] showMarketSelection canceled"), null)
        }
        dialog.show()
        // The page is requested with POST, with the JSON language parameters as the body.
        webView.postUrl(url, param.toByteArray(Charsets.UTF_8))
    }

    /**
     * Listeners may be null, and the posted runnable then does nothing; the same holds for the
     * three notifiers below.
     */
    private fun purchaseFinishNotify(listener: IAPV4PurchaseListener?, result: ResultAPI, receipt: IAPV4.IAPV4Receipt?) = Runnable {
        listener?.onIAPV4Purchase(result, receipt)
    }

    private fun restoreFinishNotify(listener: IAPV4RestoreListener?, result: ResultAPI, receiptList: ArrayList<IAPV4.IAPV4Receipt>?) = Runnable {
        listener?.onIAPV4Restore(result, receiptList)
    }

    private fun transactionFinishNotify(listener: IAPV4TransactionFinishListener?, result: ResultAPI, marketPid: String) = Runnable {
        listener?.onIAPV4TransactionFinish(result, marketPid)
    }

    private fun transactionMultiFinishNotify(listener: IAPV4TransactionMultiFinishListener?, resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>) = Runnable {
        listener?.onIAPV4TransactionMultiFinish(resultList, marketPidList)
    }

    /**
     * One market entry from the server: its type, app id, consumable pid list and the raw JSON it
     * came from. The subscription pid list starts empty and is filled by the merge in
     * marketConnectConsumable. licenseKey starts empty and is only stored and returned here.
     */
    class IAPV4Market {

        /**
         * lateinit because the JSON constructor assigns it inside a let. The throw there means no
         * object is made without it.
         */
        lateinit var iapType: IAPV4.IAPV4Type
        var marketAppId: String
        var marketPidList: ArrayList<String>
        private var marketSubscriptionPidList = arrayListOf<String>()
        private var licenseKey: String = ""
        var originalJson: String

        constructor(iapType: IAPV4.IAPV4Type, marketAppId: String, marketPidList: ArrayList<String>, originalJson: String) {
            this.iapType = iapType
            this.marketAppId = marketAppId
            this.marketPidList = marketPidList
            this.originalJson = originalJson
        }

        /**
         * Required: non-blank text, a market_id that maps to an IAPV4Type, and a market_pid_list
         * array. If any of these is missing, JSONException is thrown. market_app_id is optional,
         * and optString turns its absence into an empty string. Example: an object with a known
         * market_id and market_pid_list ["a","b"] gives an empty marketAppId and pids a, b.
         */
        constructor(jsonMarketInfo: String) {
            if (jsonMarketInfo.isBlank()) {
                throw JSONException("jsonMarketInfo is null")
            }

            originalJson = jsonMarketInfo

            val jsonMarket = JSONObject(originalJson)

            val iapType = jsonMarket.getInt("market_id")

            IAPV4.IAPV4Type.findValue(iapType)?.let {
                this.iapType = it
            } ?: throw JSONException("jsonMarketInfo - market_id is not IAPType")

            marketAppId = jsonMarket.optString("market_app_id")
            marketPidList = createMarketPidList(jsonMarket.optJSONArray("market_pid_list"))
        }

        fun getMarketSubscriptionPidList(): ArrayList<String> = marketSubscriptionPidList

        /**
         * Stores the given list object itself, so the merged entry shares it with the subscription
         * entry it came from.
         */
        fun setMarketSubscriptionPidList(marketPidList: ArrayList<String>){
            marketSubscriptionPidList = marketPidList
        }

        fun getLicenseKey() = licenseKey
        fun setLicenseKey(licenseKey: String){
            this.licenseKey = licenseKey
        }

        /**
         * Copies the array in order into a list sized for it. A missing array throws
         * JSONException, which makes the JSON constructor fail.
         */
        @Throws(JSONException::class)
        internal fun createMarketPidList(jsonArray: JSONArray?): ArrayList<String> {

            jsonArray ?: throw JSONException("Invalid market pid list")

            val arraySize = jsonArray.length()
            val resultList = ArrayList<String>(arraySize)

            for (i in 0 until arraySize) {
                resultList.add(jsonArray.getString(i))
            }

            return resultList
        }

        /**
         * Lists type, app id, consumable pids and raw JSON for toString. The subscription pids and
         * license key are left out. A put failure is ignored, and the fields put so far remain.
         */
        fun toJson(): JSONObject {
            val result = JSONObject()

            try {
                result.put("marketId", iapType)
                result.put("marketAppId", marketAppId)
                result.put("marketPidList", marketPidList)
                result.put("originalJson", originalJson)
            } catch (e: JSONException) {
            }

            return result
        }

        override fun toString(): String {
            val result = StringBuffer()
            result.append("IAPMarket ")
                .append(toJson().toString())
                .append("\n")
            return result.toString()
        }
    }

    /**
     * Keeps the pending transaction list in memory and in Property under one key, serialized with
     * Android.serialize. Every accessor reloads from storage when the in-memory list is empty, so
     * an emptied list is read back once more before use. Entries compare by market id and pid
     * only.
     */
    internal class TransactionInfo: DataModel() {

        companion object {
            /**
             * Loaded when the companion is first used; load also assigns this field itself before
             * returning it.
             */
            internal var transactions = load()

            fun get(): ArrayList<Transaction> {
                if ( transactions.isEmpty() )
                    load()

                return transactions
            }

            fun get(marketId: Int, marketPid: String): Transaction? {
                val tran = Transaction(marketId, marketPid)

                if ( transactions.isEmpty() )
                    load()

                val i = transactions.indexOf(tran)

                return if ( i < 0 ) null else transactions[i]
            }

            /**
             * Has no duplicate check: adding an equal entry twice stores both, and each remove
             * drops only the first equal entry.
             */
            fun add(transaction: Transaction) {
                if ( transactions.isEmpty() )
                    load()

                transactions.add(transaction)
                save()
            }

            fun isContains(marketId: Int, marketPid: String):Boolean {
                val tran = Transaction(marketId, marketPid)

                if ( transactions.isEmpty() )
                    load()

                return transactions.contains(tran)
            }

            fun remove(transaction: Transaction) {
                if ( transactions.isEmpty() )
                    load()

                if( transactions.remove(transaction) )
                    save()
            }

            fun remove(marketId: Int, marketPid: String) {
                val tran = Transaction(marketId, marketPid)

                if ( transactions.isEmpty() )
                    load()

                if ( transactions.remove(tran) )
                    save()
            }

            /**
             * Replaces the in-memory list with an empty one and saves it.
             */
            fun reset() {
                transactions.clear()

                transactions = ArrayList()

                save()
            }

            /**
             * Writes and flushes Property only when the serialized text is non-blank, and returns
             * that text either way, so a null or blank result means nothing was written.
             */
            private fun save(): String? {
                val items = Android.serialize(transactions)
                if (items.isNullOrBlank().not()) {
                    Property.INSTANCE.setValue("iapv4.purchase_transaction_info", items)
                    Property.INSTANCE.writeProperties()
                }

                return items
            }

            /**
             * A missing or blank stored value gives an empty list. Any failure to deserialize or
             * cast also gives an empty list, with a warning, rather than throwing into the
             * purchase flow.
             */
            private fun load(): ArrayList<Transaction> {
                val jsonList = Property.INSTANCE.getValue("iapv4.purchase_transaction_info")

                if (jsonList.isNullOrBlank()) {
                    transactions = arrayListOf()
                } else {
                    try {
                        transactions = Android.deserialize(jsonList) as ArrayList<Transaction>
                    } catch ( e: Exception ) {
                        LoggerImpl.w("[HiveIAP] Transaction load failed. $e")
                        transactions = arrayListOf()
                    }
                }

                return transactions
            }
        }

        /**
         * One pending purchase. Only marketId and marketPid identify it; the other fields are
         * payload and do not affect matching.
         */
        class Transaction: DataModel, Serializable {

            companion object {
                /**
                 * The fixed serialVersionUID lets Java serialization read stored entries as long
                 * as the class stays compatible.
                 */
                private const val serialVersionUID = 324897349L
            }

            var marketId: Int
            var marketPid: String
            var serverId: String? = null
            var additionalInfo: String? = null
            var purchaseVid: String? = null
            var receipt: String? = null
            var signature: String? = null

            constructor(
                marketId: Int,
                marketPid: String
            ) {
                this.marketId = marketId
                this.marketPid = marketPid
            }

            /**
             * Compares market id and pid only. isContains, get and remove rely on this when they
             * search with a freshly built Transaction.
             */
            override fun equals(other: Any?): Boolean {
                if (other is Transaction) {
                    return other.marketId == marketId && other.marketPid == marketPid
                }
                return false
            }
            override fun toString(): String {
                val sb = StringBuilder()

                sb.append("\nmarketId : ").append(marketId)
                sb.append("\nmarketPid : ").append(marketPid)
                sb.append("\nserverId : ").append(serverId)
                sb.append("\nadditionalInfo : ").append(additionalInfo)
                sb.append("\npurchaseVid : ").append(purchaseVid)
                sb.append("\n")
                sb.append("\nreceipt : ").append(receipt)
                sb.append("\nsignature : ").append(signature)
                sb.append("\n")

                return sb.toString()
            }
        }
    }

}
