/*
 * Adapts the Play Billing client to the market interface of its base class. Connecting runs a
 * chain: setup, then in-app details, then subscription details, and fills a product map by sku.
 * Purchases launch a billing flow whose answer comes back through one shared listener, and
 * restores query owned purchases; both write to an inventory map. transactionFinish then consumes
 * or acknowledges an inventory entry and removes it when the store answers OK. The busy flags
 * isPurchasing and isRestoring keep a purchase, a subscription update and a restore from
 * overlapping, and each path clears them when it reports.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.billingclient.api.SkuDetailsParams
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4ReceiptGoogle
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONException
import org.json.JSONObject

object PlayStore : BaseMarketAPI() {
    /**
     * Keys under which createDeveloperPayload stores the account ids, the store and game prices
     * with their currencies, the server id and the caller's extra info in the payload JSON.
     */
    val JSONTOKEN_VID: HiveKeys = HiveKeys.KEY_vid
    val JSONTOKEN_VID_TYPE: HiveKeys = HiveKeys.KEY_vid_type
    val JSONTOKEN_UID: HiveKeys = HiveKeys.KEY_uid
    val JSONTOKEN_MARKET_CURRENCY: HiveKeys = HiveKeys.KEY_market_currency
    val JSONTOKEN_MARKET_PRICE: HiveKeys = HiveKeys.KEY_market_price
    val JSONTOKEN_GAME_CURRENCY: HiveKeys = HiveKeys.KEY_game_currency
    val JSONTOKEN_GAME_PRICE: HiveKeys = HiveKeys.KEY_game_price
    val JSONTOKEN_SERVER_ID: HiveKeys = HiveKeys.KEY_server_id
    val JSONTOKEN_ADDITIONAL_INFO: HiveKeys = HiveKeys.KEY_additionalInfo

    /**
     * Filled from isFeatureSupported when setup finishes. bSupportSubs decides whether connecting
     * also queries subscription details; bSupportSubsUpdate is only recorded in this file.
     */
    internal var bSupportSubs = false
    internal var bSupportSubsUpdate = false
    /**
     * Built once, on the first marketConnect, with the most recent activity as its context. A
     * later connect reuses this client and only starts its connection again.
     */
    internal lateinit var billingClient: BillingClient

    /** 상품 정보. [상품 ID(marketPid), PlayStoreProduct] */
    private val playStoreProducts = HashMap<String, PlayStoreProduct>()
    /** 보유 상품 목록. [상품 ID, PlayStorePurchase] */
    private val playStoreInventory = HashMap<String, PlayStorePurchase>() // Google Only

    /**
     * isPause follows the activity's pause and resume. isPurchasing and isRestoring act as a busy
     * lock: purchase, purchaseSubscriptionUpdate, restore and restoreSubscription each refuse to
     * start while either flag is set. finishPurchaseTransaction, dispatchRestore, queryRestore and
     * onDestroy clear them.
     */
    internal var isPause = false
    internal var isPurchasing = false
    internal var isRestoring = false

    /**
     * Holds what the running purchase needs once the store answers: the product asked for, the
     * caller's extra info, the payload JSON and the listener to report to.
     */
    internal class PurchasingState {
        var newPlayStoreProduct: PlayStoreProduct? = null
        var additionalInfo: String? = null
        var developerPayload: String? = null
        var purchaseListener: IAPV4PurchaseListener? = null
    }

    /**
     * Set by playStoreLaunchPurchaseFlow and reset to null by finishPurchaseTransaction.
     * purchasesUpdatedListener and onResumeRunnable read it to match a store result to the
     * request.
     */
    internal var purchasingState: PurchasingState? = null

    init {
        LoggerImpl.v(null, "[HiveIAP] create PlayStoreGPBL")
    }

    /**
     * Whichever step ends the connect chain reports its outcome to the listener. The type list it
     * receives holds only GOOGLE_PLAYSTORE, on success and on failure.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore marketConnect")

        // Because of the isInitialized check, a second connect keeps the first client and its
        // purchases listener. Pending purchases are enabled, so handlePurchase can receive a
        // purchase in PENDING state.
        if(!::billingClient.isInitialized) {
            billingClient = BillingClient.newBuilder(HiveActivity.recentActivity as Context)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build()
        }

        val result = ArrayList<IAPV4Type>()
        result.add(IAPV4Type.GOOGLE_PLAYSTORE)

        // With no in-app ids and no subscription ids there is nothing to query, so the connect
        // fails at once without touching the billing service. Only the in-app ids are logged in
        // the else branch.
        if(market.marketPidList.isEmpty() && market.getMarketSubscriptionPidList().isEmpty()) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect,"[HiveIAP] PlayStore pids is nothing"), result)

            return
        } else {
            market.marketPidList.forEach {
                LoggerImpl.i(null, "[HiveIAP] PlayStore pid : $it")
            }
        }

        // startConnection returns at once, and the outcome arrives later in
        // billingClientStateListener. An exception thrown here is reported as billing being
        // unavailable on the device.
        try {
            billingClient.startConnection(billingClientStateListener(listener, result))
        } catch (e: Exception) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore Setting Error : $e")

            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4PlayStoreSetupFail,
                    "PlayStore Start Setup Error: Billing service unavailable on device."
                )
                , result)

            return
        }


        LoggerImpl.i(null, "[HiveIAP] PlayStore starting setup")
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore productInfo")

        // Both product info calls pass a copy of every loaded detail, in-app and subscription
        // alike. They differ only in the base class helper that receives it.
        internalProductInfo("PlayStore", ArrayList(playStoreProducts.values), listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore productInfo")

        internalSubscriptionProductInfo("PlayStore", ArrayList(playStoreProducts.values), listener)
    }

    /**
     * Synchronized, so two purchase calls cannot both pass the busy check and both set
     * isPurchasing.
     */
    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore purchase")

        if(isPurchasing) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS,ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore purchase error: now Purchasing!"), null, listener)
            return
        }

        if(isRestoring) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS,ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore purchase error: now Restoring!"), null, listener)
            return
        }

        val gameProduct = getProductInfo(marketPid)
        // The let both logs and yields true, so this is only a null test on gameProduct. When the
        // base class has no entry for the pid, the store lookup is skipped and playStoreProduct
        // stays null.
        val playStoreProduct = if (gameProduct?.let { LoggerImpl.i(null, "[HiveIAP] PlayStore purchase marketPid: $marketPid");true} == true) {
            playStoreProducts[marketPid]
        } else {
            null
        }

        // Needs a non-empty pid, a game product and store details from the connect chain.
        // Otherwise the call fails with IAPV4EmptyParamMarketPID and isPurchasing is not touched.
        if (!TextUtils.isEmpty(marketPid) && gameProduct != null && playStoreProduct != null) {

            LoggerImpl.i(null, "[HiveIAP] PlayStore Purchasing")
            // From this point only finishPurchaseTransaction or onDestroy clears isPurchasing, so
            // every branch after the launch must end in finishPurchaseTransaction.
            isPurchasing = true
            val developerPayload = createDeveloperPayload(gameProduct, playStoreProduct, additionalInfo).toString()
            playStoreLaunchPurchaseFlow(playStoreProduct, null, additionalInfo, developerPayload, listener)
        } else {
            LoggerImpl.w(null, "[HiveIAP] PlayStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM,
                ResultAPI.Code.IAPV4EmptyParamMarketPID,
                "[HiveIAP] PlayStore purchase error: need product info for market pid"), null, listener)
        }
    }

    /**
     * Runs the same busy and product checks as purchase, but also passes oldMarketPid.
     * playStoreLaunchPurchaseFlow then switches to the replace flow when oldMarketPid is not
     * blank.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate")

        if(isPurchasing) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS,ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!"), null, listener)
            return
        }

        if(isRestoring) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS,ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!"), null, listener)
            return
        }

        val subsProduct = getProductInfo(marketPid)
        val playStoreProduct = if (subsProduct?.let { LoggerImpl.i(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate marketPid: $marketPid");true} == true) {
            playStoreProducts[marketPid]
        } else {
            null
        }

        val purchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS).purchasesList

        if (playStoreProduct != null && subsProduct != null ){

            LoggerImpl.i(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate")
            isPurchasing = true
            val developerPayload = createDeveloperPayload(subsProduct, playStoreProduct, additionalInfo).toString()
            playStoreLaunchPurchaseFlow(playStoreProduct, oldMarketPid, additionalInfo, developerPayload, listener)
        } else {
            LoggerImpl.w(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM,
                ResultAPI.Code.IAPV4EmptyParamMarketPID,
                "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid"), null, listener)
        }
    }

    /**
     * Builds the JSON that goes with a purchase, consume or acknowledge: the account ids, the
     * store price in micros with its currency code, the game price with its currency, the server
     * id and the extra info. An exception stops the filling, but the partly filled object is still
     * returned, so callers never get null.
     */
    private fun createDeveloperPayload(gameProduct: IAPV4Product, marketProduct: PlayStoreProduct, additionalInfo: String?): JSONObject {
        val payLoadJsonObject = JSONObject()
        try {
            val account = HiveLifecycle.getAccount()
            put(payLoadJsonObject, JSONTOKEN_VID, account.vid)
            put(payLoadJsonObject, JSONTOKEN_VID_TYPE, account.vidType)
            put(payLoadJsonObject, JSONTOKEN_UID, account.uid)
            put(payLoadJsonObject, JSONTOKEN_MARKET_CURRENCY, marketProduct.priceCurrencyCode)
            put(payLoadJsonObject, JSONTOKEN_MARKET_PRICE, marketProduct.priceAmountMicros)
            put(payLoadJsonObject, JSONTOKEN_GAME_CURRENCY, gameProduct.currency)
            put(payLoadJsonObject, JSONTOKEN_GAME_PRICE, gameProduct.price)
            put(payLoadJsonObject, JSONTOKEN_SERVER_ID, Configuration.getServerId())
            put(payLoadJsonObject, JSONTOKEN_ADDITIONAL_INFO, additionalInfo)
        } catch (e: Exception) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore developer payload exception: $e")
        }

        LoggerImpl.iL(null, "[HiveIAP] PlayStore developer payload $payLoadJsonObject")
        LoggerImpl.iR(null, "[HiveIAP] PlayStore developer payload $payLoadJsonObject")

        return payLoadJsonObject
    }


    /**
     * Sets isRestoring before the query is posted to the main thread. queryRestore or
     * dispatchRestore clears the flag when it reports.
     */
    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore restore")

        if(isPurchasing) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS,ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore restore error: now Purchasing!"), null, listener)
            return
        }

        if(isRestoring) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS,ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore restore error: now Restoring!"), null, listener)
            return
        }

        isRestoring = true
        Handler(Looper.getMainLooper()).post(restoreRunnable(listener))
    }

    /**
     * Follows the same steps as restore, but queries subscription purchases.
     */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore restoreSubscription")

        if(isPurchasing) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS,ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!"), null, listener)
            return
        }

        if(isRestoring) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore restoreSubscription error: now Restoring!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS,ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore restoreSubscription error: now Restoring!"), null, listener)
            return
        }

        isRestoring = true
        Handler(Looper.getMainLooper()).post(restoreSubscriptionRunnable(listener))
    }

    @Throws(JSONException::class)
    internal fun dispatchRestore(responseCode: Int, purchasesList: List<Purchase> , listener: IAPV4RestoreListener) {

        LoggerImpl.d(null, "[HiveIAP] PlayStore Query inventory for Restore finished.")
        // 인벤토리를 가져오지 못한 실패 관련 구분
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            LoggerImpl.i(null, "[HiveIAP] PlayStore Restore Query inventory was successful.")

            val listPlayStorePurchase = ArrayList<PlayStorePurchase>()
            val listIAPV4Purchase = ArrayList<IAPV4Receipt>()

            for (purchase in purchasesList) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    playStoreProducts[purchase.sku]?.let {
                        val playStorePurchase = PlayStorePurchase(
                            it.type,
                            purchase.getOriginalJson(),
                            purchase.signature
                        )
                        listPlayStorePurchase.add(playStorePurchase)

                        getProductInfo(playStorePurchase.sku)?.let {
                            listIAPV4Purchase.add(
                                IAPV4ReceiptGoogle(it, playStorePurchase.additionalInfo, playStorePurchase)
                            )
                            (playStoreInventory)[purchase.sku] = playStorePurchase
                        }
                    }
                }
            }

            try{
                // Ownership is judged from the store-level list. Example: two counted purchases,
                // one of them with no game product, still give a success, but with one receipt.
                if(listPlayStorePurchase.isNullOrEmpty()){
                    LoggerImpl.i(null, "[HiveIAP] PlayStore restore not owned.")
                    isRestoring = false
                    IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED,ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] PlayStore restore not owned"), null, listener)
                } else {
                    LoggerImpl.i(null, "[HiveIAP] PlayStore Restore owned. : ${listPlayStorePurchase.size}")
                    isRestoring = false
                    IAPV4Impl.onRestoreFinish(ResultAPI(), listIAPV4Purchase, listener)
                }
            }
            catch(e: Exception) {
                e.printStackTrace()

                LoggerImpl.w(null, "[HiveIAP] PlayStore Restore Inventory Exception : Failed to query inventory: $e")
                isRestoring = false
                IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL,ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] PlayStore restore inventory exception. $e"), null, listener)
            }
        } else {
            LoggerImpl.w(null, "[HiveIAP] PlayStore Restore Inventory Error : Failed to query inventory: " + displayErrorResponse(responseCode))

            isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL,ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] PlayStore inventory error. code-$responseCode"+", "+ displayErrorResponse(responseCode)), null, listener)
        }
    }


    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore transactionFinish : $marketPid")

        Android.runOnMainThread(transactionFinishRunnable(marketPid, listener))
    }

    /**
     * If the activity comes back while a purchase is open, the flow gets 5 s (5 * 1000 ms) to
     * answer. After that, onResumeRunnable checks the store for the purchase itself.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.v(null, "[HiveIAP] PlayStore resume")
        isPause = false

        if (isPurchasing) {
            Handler(Looper.getMainLooper()).postDelayed(onResumeRunnable, (5 * 1000).toLong())
        }
    }

    override fun onPause(activity: Activity){
        LoggerImpl.v(null, "[HiveIAP] PlayStore pause")
        isPause = true
        super.onPause(activity)
    }

    /**
     * Clears the busy flags without calling any waiting listener, and ends the connection only if
     * the client is ready. The client object is kept, so the next marketConnect restarts the same
     * client.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore destroy")

        isInitialized = false
        isPurchasing = false
        isRestoring = false

        if (billingClient.isReady) {
            billingClient.endConnection()
        }

        super.onDestroy(activity)
    }

    /**
     * Only logs. Billing results arrive through purchasesUpdatedListener, not through activity
     * results.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore onActivityResult: requestCode : $requestCode, "
                + "resultCode : $resultCode, "
                + "data : ${data?.toString() ?: "is null"}")
    }

    private fun playStoreLaunchPurchaseFlow(
        newPlayStoreProduct: PlayStoreProduct, oldMarketPid: String?, additionalInfo: String?,
        developerPayload: String, listener: IAPV4PurchaseListener
    ) {
        // The state is recorded before the launch because the store's answer comes later to
        // purchasesUpdatedListener, which needs the product and payload from it.
        purchasingState = PurchasingState()
        purchasingState!!.newPlayStoreProduct = newPlayStoreProduct
        purchasingState!!.additionalInfo = additionalInfo
        purchasingState!!.developerPayload = developerPayload
        purchasingState!!.purchaseListener = listener

        val account = HiveLifecycle.getAccount()

        // The account id sent to the store is the output of Crypto.sha1 on the bytes of vid, or of
        // uid when vid is null, made into a String. It is null when there is no account or neither
        // id.
        val accountId = (account?.vid ?: account?.uid)?.toByteArray()?.run{
            Crypto.sha1(this)?.run { String(this) }
        }

        try {
            LoggerImpl.i(null, "[HiveIAP] PlayStore launchPurchaseFlow: " + newPlayStoreProduct.productId)

            // A null or blank oldMarketPid means a plain purchase; any other value replaces that
            // subscription. A thrown exception goes to finishPurchaseTransaction, which clears the
            // flags and reports the failure.
            if(oldMarketPid.isNullOrBlank())
                purchase(newPlayStoreProduct, accountId, developerPayload)
            else
                purchaseUpgradeDowngrade(newPlayStoreProduct, oldMarketPid, accountId, developerPayload)
        } catch (e: Exception) {

            LoggerImpl.w(null, "[HiveIAP] PlayStore launchPurchaseFlow exception: $e")
            finishPurchaseTransaction(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4PlayStoreLaunchPurchaseFlowException,
                    "[HiveIAP] PlayStore launchPurchaseFlow exception: $e"
                ),
                newPlayStoreProduct,
                null
            )
        }
    }

    /**
     * Maps a store answer to a result. OK with PURCHASED is success, OK with PENDING is
     * ITEM_PENDING, and OK with no purchase is a payment failure. ITEM_ALREADY_OWNED asks for a
     * restore, USER_CANCELED is a cancel, and any other code is a failure. Example: a cancel
     * arrives with a null purchase and gives CANCELED with no receipt. A purchase in another state
     * matches no branch and reports nothing.
     */
    internal fun handlePurchase(responseCode: Int, purchase: Purchase?) {
        LoggerImpl.iL(null, "[HiveIAP] PlayStore onIabPurchaseFinished: $responseCode, purchase: $purchase")
        LoggerImpl.iR(null, "[HiveIAP] PlayStore onIabPurchaseFinished: $responseCode, purchase: ")

        val newPlayStoreProduct = purchasingState?.newPlayStoreProduct
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchase?.let{
                    when(purchase.purchaseState){
                        Purchase.PurchaseState.PENDING -> {
                            LoggerImpl.d(null, "[HiveIAP] PlayStore purchase PENDING")
                            finishPurchaseTransaction(
                                ResultAPI(
                                    ResultAPI.ITEM_PENDING,
                                    ResultAPI.Code.IAPV4PlayStorePending,
                                    "[HiveIAP] PlayStoreActivity purchase PENDING"
                                ), newPlayStoreProduct, purchase
                            )
                        }
                        Purchase.PurchaseState.PURCHASED -> {
                            LoggerImpl.d(null, "[HiveIAP] PlayStore purchase successful")
                            finishPurchaseTransaction(
                                ResultAPI(
                                    ResultAPI.SUCCESS,
                                    ResultAPI.Code.Success,
                                    "[HiveIAP] PlayStoreActivity purchase successful"
                                ), newPlayStoreProduct,
                                purchase
                            )
                        }
                    }
                }
                    ?: run {
                        // Reached only when the purchase is null, for example when the store list
                        // held no purchase with the product's sku.
                        LoggerImpl.d(null, "[HiveIAP] PlayStore purchase object is empty")
                    finishPurchaseTransaction(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4FailPayment,
                            "[HiveIAP] PlayStore purchase object is empty"
                        ), newPlayStoreProduct, purchase
                    )
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                LoggerImpl.d(null, "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED")
                // ITEM_ALREADY_OWNED means the store already holds this product, so the caller is
                // told to restore rather than buy.
                finishPurchaseTransaction(ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] PlayStore need restore"), newPlayStoreProduct, purchase)
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                LoggerImpl.d(null, "[HiveIAP] PlayStore purchase user canceled")
                finishPurchaseTransaction(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] PlayStore user canceled"), newPlayStoreProduct, purchase)
            }
            else -> {
                LoggerImpl.d(null, "[HiveIAP] PlayStore purchase failed: $responseCode")
                finishPurchaseTransaction(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] PlayStore purchase failed: code-$responseCode, " ), newPlayStoreProduct, purchase)
            }
        }
    }

    /**
     * Consumes an in-app purchase with a fresh payload, and the answer comes to
     * consumeResponseListener. If the sku has no game product or no store details, nothing is
     * sent. transactionFinishRunnable checks both before it calls here.
     */
    internal fun consumePurchase(
        playStorePurchase: PlayStorePurchase,
        iapv4ReceiptGoogle: IAPV4ReceiptGoogle?,
        listener: IAPV4TransactionFinishListener
    ) {
        getProductInfo(playStorePurchase.sku)?.let{ gameProduct ->
            playStoreProducts[gameProduct.marketPid]?.let{ marketProduct ->
                val developerPayload = createDeveloperPayload(gameProduct, marketProduct, null)

                val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(playStorePurchase.purchaseToken)
                    .setDeveloperPayload(developerPayload.toString())

                billingClient.consumeAsync(consumeParams.build(), consumeResponseListener(gameProduct, playStorePurchase, iapv4ReceiptGoogle, listener))
            }
        }
    }

    /**
     * Acknowledges a subscription purchase, and the answer comes to acknowledgeResponseListener.
     * The same lookups as consumePurchase must succeed before anything is sent.
     */
    internal fun acknowledgePurchase(
        playStorePurchase: PlayStorePurchase,
        iapv4ReceiptGoogle: IAPV4ReceiptGoogle?,
        listener: IAPV4TransactionFinishListener
    ) {
        getProductInfo(playStorePurchase.sku)?.let{ gameProduct ->
            playStoreProducts[gameProduct.marketPid]?.let{ marketProduct ->
                val developerPayload = createDeveloperPayload(gameProduct, marketProduct, null)

                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                // A purchase already marked acknowledged sends the payload it already carries;
                // otherwise a fresh payload is built for this account and product.
                when (playStorePurchase.isAcknowledged) {
                    true -> acknowledgePurchaseParams.setDeveloperPayload(playStorePurchase.developerPayload)
                    false -> acknowledgePurchaseParams.setDeveloperPayload(developerPayload.toString())
                }
                acknowledgePurchaseParams.setPurchaseToken(playStorePurchase.purchaseToken)

                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), acknowledgeResponseListener(gameProduct, playStorePurchase, iapv4ReceiptGoogle, listener))
            }
        }
    }

    /**
     * Every purchase ends here. A receipt is built only when the result is a success, the product
     * and purchase exist and purchasingState is still set. Within that case only a PURCHASED state
     * adds the purchase to the inventory and makes a receipt, so a PENDING purchase gets neither.
     */
    @Synchronized
    private fun finishPurchaseTransaction(
        result: ResultAPI,
        playStoreProduct: PlayStoreProduct?,
        purchase: Purchase?
    ) {
        LoggerImpl.dL(null, "[HiveIAP] PlayStore finish purchase transaction: $result\n    PlayStorePurchase : $purchase")
        LoggerImpl.dR(null, "[HiveIAP] PlayStore finish purchase transaction: $result\n    PlayStorePurchase : ")

        var iAPV4ReceiptGoogle: IAPV4ReceiptGoogle? = null

        if (result.isSuccess() &&
            playStoreProduct != null &&
            purchase != null &&
            purchasingState != null
        ) {

            val playStorePurchase = PlayStorePurchase(playStoreProduct.type, purchase.getOriginalJson(), purchase.signature)
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    playStoreInventory[playStorePurchase.sku] = playStorePurchase
                    iAPV4ReceiptGoogle = getProductInfo(playStorePurchase.sku)?.let {
                        IAPV4ReceiptGoogle(it, playStorePurchase.additionalInfo, playStorePurchase)
                    }
                }
            }
        }

        // Both flags are cleared before the listener runs, so the listener can start another
        // purchase or restore at once.
        isPurchasing = false
        isRestoring = false

        // The listener comes from purchasingState, so if the state is already null a null listener
        // is passed. The state is dropped only after the report.
        IAPV4Impl.onPurchaseFinish(result, iAPV4ReceiptGoogle, purchasingState?.purchaseListener)
        purchasingState = null
    }

    /**
     * 소모성 아이템 정보를 세팅함
     * @param skuList 상품 아이디
     */
    internal fun getConsumableProuducts(skuList: ArrayList<String>, listener: IAPV4MarketInfoListener) {
        val result = ArrayList<IAPV4Type>()
        result.add(IAPV4Type.GOOGLE_PLAYSTORE)

        // The details arrive asynchronously in consumableSkuDetailsResponseListener, which
        // continues the connect chain.
        val params = SkuDetailsParams
            .newBuilder()
            .setSkusList(ArrayList(skuList))
            .setType(BillingClient.SkuType.INAPP)
            .build()

        billingClient.querySkuDetailsAsync(params, consumableSkuDetailsResponseListener(listener, result))
    }

    /**
     * 정기결제 아이템 정보를 세팅함
     * @param skuList 상품 아이디
     */
    internal fun getSubscriptionProuducts(skuList: ArrayList<String>, listener: IAPV4MarketInfoListener) {
        val result = ArrayList<IAPV4Type>()
        result.add(IAPV4Type.GOOGLE_PLAYSTORE)

        // The details arrive in subscriptionSkuDetailsResponseListener, the last step of the
        // connect chain.
        val params = SkuDetailsParams
            .newBuilder()
            .setSkusList(ArrayList(skuList))
            .setType(BillingClient.SkuType.SUBS)
            .build()

        billingClient.querySkuDetailsAsync(params, subscriptionSkuDetailsResponseListener(listener, result))
    }

    /**
     * 구매 요청
     */
    private fun purchase(playStoreProduct: PlayStoreProduct?, accountId: String?, developerPayload: String) {
        // Without store details for the product, no flow is launched. The flow is posted to the
        // main looper because launchBillingFlow runs there with the recent activity.
        playStoreProduct?.skuDetails?.let {
            val billingFlowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(it)

            billingFlowParamsBuilder.setAccountId(accountId)
            val billingFlowParams = billingFlowParamsBuilder.build()

            Handler(Looper.getMainLooper()).post(purchaseRunnable(billingFlowParams))
        }
    }

    /**
     * Replaces oldSku with the new subscription using IMMEDIATE_WITH_TIME_PRORATION: the change
     * takes effect at once and the unused time of the old plan is credited.
     */
    internal fun purchaseUpgradeDowngrade(playStoreProduct: PlayStoreProduct?, oldSku: String, accountId: String?, developerPayload: String) {
        playStoreProduct?.skuDetails?.let {
            val billingFlowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(it)

            billingFlowParamsBuilder.setAccountId(accountId)
                .setOldSku(oldSku)
                .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)

            val billingFlowParams = billingFlowParamsBuilder.build()
            Handler(Looper.getMainLooper()).post(purchaseUpgradeDowngradeRunnable(billingFlowParams))
        }
    }

    /**
     * Receives the result of every billing flow. Billing 2.x cannot carry the developer payload
     * through the flow, so the payload made for this purchase is put into the purchase here.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        val state = purchasingState
        // Only the purchase whose sku matches the product being bought is used. Example: an OK
        // answer that lists only another sku gives a null purchase, which handlePurchase reports
        // as an empty purchase failure.
        val purchase = purchases?.firstOrNull { it.sku == state?.newPlayStoreProduct?.productId }?.let {
            withDeveloperPayload(it, state?.developerPayload)
        }
        handlePurchase(billingResult.responseCode, purchase)
    }

    /**
     * Returns the purchase unchanged when no payload is given or the purchase already has one.
     * Otherwise it rebuilds the purchase from its JSON with developerPayload added and keeps the
     * signature as it was.
     */
    private fun withDeveloperPayload(purchase: Purchase, developerPayload: String?): Purchase {
        if (developerPayload.isNullOrBlank() || purchase.developerPayload.isNotBlank()) return purchase
        val json = JSONObject(purchase.originalJson).put("developerPayload", developerPayload)
        return Purchase(json.toString(), purchase.signature)
    }

    /**
     * On OK, records feature support and then queries in-app details, which continues the chain.
     * Any other code ends the connect with IAPV4PlayStoreSetupFail.
     */
    private fun billingClientStateListener(listener: IAPV4MarketInfoListener, result: ArrayList<IAPV4Type>) = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            LoggerImpl.i(null, "[HiveIAP] PlayStore setup finished: ${displayErrorResponse(billingResult.responseCode)}")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                bSupportSubs = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode == BillingClient.BillingResponseCode.OK
                bSupportSubsUpdate = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).responseCode == BillingClient.BillingResponseCode.OK
                getConsumableProuducts(market.marketPidList, listener)
            } else {
                isInitialized = false
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4PlayStoreSetupFail,
                    "PlayStore Setup Error: code-${billingResult.responseCode}"), result)
            }
        }

        override fun onBillingServiceDisconnected() {
            LoggerImpl.w(null, "[HiveIAP] PlayStore billing service disconnected")
        }
    }

    /**
     * Used by both detail listeners: it marks the market as not initialised and ends the connect
     * with a query failure.
     */
    private fun skuDetailsFailure(listener: IAPV4MarketInfoListener, result: ArrayList<IAPV4Type>, responseCode: Int) {
        LoggerImpl.w(null, "[HiveIAP] PlayStore sku details error: ${displayErrorResponse(responseCode)}")
        isInitialized = false
        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
            "[HiveIAP] PlayStore sku details error: code-$responseCode"), result)
    }

    /**
     * Stores each in-app detail by sku. Subscriptions are then queried only when the device
     * supports them and subscription ids exist; otherwise the connect succeeds here. Example: two
     * in-app ids and no subscription ids end the chain at this listener.
     */
    private fun consumableSkuDetailsResponseListener(listener: IAPV4MarketInfoListener, result: ArrayList<IAPV4Type>) = SkuDetailsResponseListener { billingResult, skuDetailsList ->
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            skuDetailsFailure(listener, result, billingResult.responseCode)
            return@SkuDetailsResponseListener
        }
        skuDetailsList?.forEach {
            playStoreProducts[it.sku] = PlayStoreProduct(PlayStoreSkuDetails(BillingClient.SkuType.INAPP, it.originalJson))
        }
        if (bSupportSubs && market.getMarketSubscriptionPidList().isNotEmpty()) {
            getSubscriptionProuducts(market.getMarketSubscriptionPidList(), listener)
        } else {
            isInitialized = true
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore connected"), result)
        }
    }

    /**
     * Stores each subscription detail by sku, overwriting any entry with the same sku, then
     * reports a successful connect.
     */
    private fun subscriptionSkuDetailsResponseListener(listener: IAPV4MarketInfoListener, result: ArrayList<IAPV4Type>) = SkuDetailsResponseListener { billingResult, skuDetailsList ->
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            skuDetailsFailure(listener, result, billingResult.responseCode)
            return@SkuDetailsResponseListener
        }
        skuDetailsList?.forEach {
            playStoreProducts[it.sku] = PlayStoreProduct(PlayStoreSkuDetails(BillingClient.SkuType.SUBS, it.originalJson))
        }
        isInitialized = true
        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore connected"), result)
    }

    /**
     * When the launch itself fails, handlePurchase gets the code with no purchase, so the purchase
     * still ends and its flags are cleared. On OK the answer comes later to
     * purchasesUpdatedListener.
     */
    private fun purchaseRunnable(billingFlowParams: BillingFlowParams) = Runnable {
        val billingResult = billingClient.launchBillingFlow(HiveActivity.recentActivity, billingFlowParams)
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            handlePurchase(billingResult.responseCode, null)
        }
    }

    private fun purchaseUpgradeDowngradeRunnable(billingFlowParams: BillingFlowParams) = Runnable {
        val billingResult = billingClient.launchBillingFlow(HiveActivity.recentActivity, billingFlowParams)
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            handlePurchase(billingResult.responseCode, null)
        }
    }

    /**
     * Both restore kinds share queryRestore and differ only in the sku type they query.
     */
    private fun restoreRunnable(listener: IAPV4RestoreListener) = Runnable {
        queryRestore(BillingClient.SkuType.INAPP, listener)
    }

    private fun restoreSubscriptionRunnable(listener: IAPV4RestoreListener) = Runnable {
        queryRestore(BillingClient.SkuType.SUBS, listener)
    }

    private fun queryRestore(skuType: String, listener: IAPV4RestoreListener) {
        try {
            // queryPurchases returns its result directly, so dispatchRestore runs in the same
            // call. A null list is treated as empty, which dispatchRestore reports as nothing to
            // restore.
            val purchasesResult = billingClient.queryPurchases(skuType)
            dispatchRestore(purchasesResult.responseCode, purchasesResult.purchasesList ?: emptyList(), listener)
        } catch (e: Exception) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore restore exception: $e")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] PlayStore restore exception. $e"), null, listener)
        }
    }

    /**
     * Consumes a consumable or acknowledges a subscription that this session bought or restored.
     */
    private fun transactionFinishRunnable(marketPid: String, listener: IAPV4TransactionFinishListener) = Runnable {
        // Only purchases in the inventory can be finished, meaning ones recorded here by a
        // purchase or a restore. A pid without an entry, a game product or store details fails at
        // once.
        val playStorePurchase = playStoreInventory[marketPid]
        val gameProduct = getProductInfo(marketPid)
        if (playStorePurchase == null || gameProduct == null || playStoreProducts[marketPid] == null) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore transactionFinish error: no purchase for market pid: $marketPid")
            IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreFinishFail,
                "[HiveIAP] PlayStore transactionFinish error: no purchase for market pid: $marketPid"), marketPid, null, listener)
            return@Runnable
        }

        val receipt = IAPV4ReceiptGoogle(gameProduct, playStorePurchase.additionalInfo, playStorePurchase)
        // The item type stored with the purchase decides the action: subscriptions are
        // acknowledged and every other type is consumed.
        if (playStorePurchase.itemType == BillingClient.SkuType.SUBS) {
            acknowledgePurchase(playStorePurchase, receipt, listener)
        } else {
            consumePurchase(playStorePurchase, receipt, listener)
        }
    }

    private fun finishResponse(responseCode: Int, gameProduct: IAPV4Product, playStorePurchase: PlayStorePurchase,
                               iapv4ReceiptGoogle: IAPV4ReceiptGoogle?, listener: IAPV4TransactionFinishListener) {
        val marketPid = playStorePurchase.sku
        // On OK the entry leaves the inventory, so a second transactionFinish for the same pid
        // fails with no purchase. On an error the entry stays and the call can be repeated. The
        // receipt passed in is reported, or a new one is built when none was passed.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            playStoreInventory.remove(marketPid)
            IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore transactionFinish success"), marketPid,
                iapv4ReceiptGoogle ?: IAPV4ReceiptGoogle(gameProduct, playStorePurchase.additionalInfo, playStorePurchase), listener)
        } else {
            IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreFinishFail,
                "[HiveIAP] PlayStore transactionFinish error: code-$responseCode, ${displayErrorResponse(responseCode)}"), marketPid, null, listener)
        }
    }

    /**
     * Consume and acknowledge answers both go through finishResponse, so their results look the
     * same to the caller.
     */
    private fun consumeResponseListener(gameProduct: IAPV4Product, playStorePurchase: PlayStorePurchase,
                                        iapv4ReceiptGoogle: IAPV4ReceiptGoogle?, listener: IAPV4TransactionFinishListener) = ConsumeResponseListener { billingResult, _ ->
        finishResponse(billingResult.responseCode, gameProduct, playStorePurchase, iapv4ReceiptGoogle, listener)
    }

    private fun acknowledgeResponseListener(gameProduct: IAPV4Product, playStorePurchase: PlayStorePurchase,
                                            iapv4ReceiptGoogle: IAPV4ReceiptGoogle?, listener: IAPV4TransactionFinishListener) = AcknowledgePurchaseResponseListener { billingResult ->
        finishResponse(billingResult.responseCode, gameProduct, playStorePurchase, iapv4ReceiptGoogle, listener)
    }

    /**
     * Runs 5 s after a resume during a purchase: when the flow's answer was lost, a purchase of the
     * product that the store now holds is taken as the flow's result.
     */
    private val onResumeRunnable = Runnable {
        // Does nothing if the purchase ended while the delay ran, for example because the store's
        // answer arrived.
        val product = purchasingState?.newPlayStoreProduct
        if (!isPurchasing || product == null) return@Runnable

        // Searches purchases of the product's type for its sku, skipping one already in the
        // inventory because that one was recorded earlier. A match goes through handlePurchase as
        // OK with the payload added; without a match nothing happens and the purchase still waits
        // for the store's answer.
        val purchase = billingClient.queryPurchases(product.type).purchasesList
            ?.firstOrNull { it.sku == product.productId && !playStoreInventory.containsKey(it.sku) }
        if (purchase != null) {
            LoggerImpl.i(null, "[HiveIAP] PlayStore recover purchase of ${product.productId}")
            handlePurchase(BillingClient.BillingResponseCode.OK, withDeveloperPayload(purchase, purchasingState?.developerPayload))
        }
    }

    /**
     * Turns a billing response code into its name for logs and error messages. A code not listed
     * gives an empty string.
     */
    internal fun displayErrorResponse(responseCode: Int): String {
        var responseCodeText = ""
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                responseCodeText = "OK"
            }
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                responseCodeText = "SERVICE_TIMEOUT"
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                responseCodeText = "USER_CANCELED"
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                responseCodeText = "SERVICE_UNAVAILABLE"
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                responseCodeText = "BILLING_UNAVAILABLE"
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                responseCodeText = "FEATURE_NOT_SUPPORTED"
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                responseCodeText = "ITEM_UNAVAILABLE"
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                responseCodeText = "DEVELOPER_ERROR"
            }
            BillingClient.BillingResponseCode.ERROR -> {
                responseCodeText = "ERROR"
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                responseCodeText = "ITEM_ALREADY_OWNED"
            }
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                responseCodeText = "ITEM_NOT_OWNED"
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                responseCodeText = "SERVICE_DISCONNECTED"
            }
        }

        Log.d("Log", "ResponseCode : $responseCodeText")
        return responseCodeText
    }
}
