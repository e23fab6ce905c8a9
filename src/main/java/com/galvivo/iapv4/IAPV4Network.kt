/*
 * Builds and sends the in-app purchase server requests for markets, products and purchase steps,
 * and turns their responses into ResultAPI values. Every request first gets a common post body
 * from setBasePostBody, which holds the API name, app, device and account fields. The
 * request-specific params are added next, and the request is sent with Protocol.request. market
 * and product parse the JSON lists they get back and post their callback to the main looper.
 * purchase has no callback: it reports revenue to analytics or queues the request with
 * IAPV4LogSender, and market first probes Play Store billing so the request can say whether Google
 * services are available.
 */
package com.galvivo.iapv4

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.iapv4.IapV4
import com.prilerex.hiveprotocol.iapv4.Market
import com.prilerex.hiveprotocol.iapv4.Product
import com.prilerex.hiveprotocol.iapv4.Purchase
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import java.util.Random

object IAPV4Network {
    /**
     * Each value is the string that setBasePostBody sends as the api parameter; purchase is given
     * one of the three purchase entries to choose the step.
     */
    enum class REQUEST_NETWORK_API(val value : String) {
        REQUEST_MARKET           ("market"),
        REQUEST_PRODUCT          ("product"),
        REQUEST_PRE_PURCHASE     ("pre-purchase"),
        REQUEST_PURCHASE         ("purchase"),
        REQUEST_POST_PURCHASE    ("post-purchase")
    }

    /**
     * Maps a response to a ResultAPI by its iapV4Result: -1 means no server result was read, so it
     * becomes a network error carrying the transport message; 0 is success, and any other code,
     * e.g. 5, is a server response error carrying the server's message.
     */
    fun IapV4.IapV4Response.toResultAPI(): ResultAPI {
        return when {
            iapV4Result != -1 ->
                when (iapV4Result) {
                    0    -> ResultAPI(ResultAPI.SUCCESS,      ResultAPI.Code.Success,                iapV4ResultMsg)
                    else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ServerResponseError, iapV4ResultMsg)
                }
            else -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, result.message)
        }
    }

    /**
     * Requests the market list for pidType and calls back on the main thread with the result, the
     * raw Market protocol, the parsed markets (null when none were parsed) and the market
     * selection URL. The request is only built and sent inside the checkGoogleService callback, so
     * nothing is sent if that check never calls back.
     */
    internal fun market(pidType : String, callback : (ResultAPI, Market, ArrayList<IAPV4Impl.IAPV4Market>?, String?) -> Unit) {
        val req       = Protocol { Market::class.java.newInstance() }
        val mainLoop  = Handler(Looper.getMainLooper())

        val context = HiveCoreInitProvider.getInitContext()
        // The random index only tags this call's log line.
        val requestIdx = Random().nextInt(99999)
        checkGoogleService(context) {  isAvailable ->
            LoggerImpl.i("[HiveIAPNetwork] [${requestIdx}] internalRequestNetwork")
            req.setBasePostBody(REQUEST_NETWORK_API.REQUEST_MARKET)
            req.setParam(HiveKeys.KEY_market_pid_type, pidType)
            req.setParam(HiveKeys.KEY_google_service_available, isAvailable)
            // This code always reports the iOS service as unavailable.
            req.setParam(HiveKeys.KEY_ios_service_available, false)
            req.request {
                // resultAPI stays null unless parsing finds a problem; a null then falls back to
                // toResultAPI of the response, which also covers failed responses that skip
                // parsing.
                var resultAPI: ResultAPI? = null
                var market_list: ArrayList<IAPV4Impl.IAPV4Market>? = null
                var market_select_url: String? = null

                if (it.response.isSuccess) {
                    try {
                        val iapList = it.response.contentJSONObject.optJSONArray("market_list")

                        if (iapList != null) {
                            market_list = ArrayList()
                            iapList.let { iapArray ->
                                for (i in 0 until iapArray.length()) {
                                    val iapInfoObject = iapArray.getJSONObject(i).toString()
                                    IAPV4Impl.IAPV4Market(iapInfoObject).also {iapV4Market ->
                                        // one store license key
                                        if (iapV4Market.iapType == IAPV4.IAPV4Type.ONESTORE) {
                                            // The license key is read from the top level of the
                                            // response, not from the market entry, and is copied
                                            // into every ONESTORE market.
                                            val licenseKey = it.response.contentJSONObject.optString("onestore_license_key")
                                            iapV4Market.setLicenseKey(licenseKey)
                                        }
                                        market_list?.add(iapV4Market)
                                    }
                                }
                            }
                        } else {
                            // A successful response without market_list is reported as a failure
                            // even when the server result code is 0.
                            resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyMarketList, "market list is empty")
                        }

                        // optString gives an empty string instead of null when the key is absent,
                        // so once this line runs the URL is non-null.
                        market_select_url = it.response.contentJSONObject.optString("market_select_url")
                    } catch (e: Exception) {
                        // If parsing throws midway, market_list may already hold the markets added
                        // before the failure, and it is still passed to the callback together with
                        // this error.
                        val msg = "create ResponseMarket Exception: $e, \noriginal: ${it.response}"
                        LoggerImpl.w(msg)
                        resultAPI = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, msg)
                    }
                }

                // Posting to the main looper gives callers the result on the UI thread, whatever
                // thread the protocol callback runs on.
                mainLoop.post {
                    callback(resultAPI ?: it.response.toResultAPI(), it, market_list, market_select_url)
                }
            }
        }
    }

    /**
     * Follows the same flow as market but without the Google services probe. It calls back on the
     * main thread with the result, the raw Product protocol and the parsed products, or null when
     * none were parsed or the response failed.
     */
    fun product(pidType : String, jsonObj: JSONObject?, callback : (ResultAPI, Product, ArrayList<IAPV4.IAPV4Product>?) -> Unit) {

        val req       = Protocol { Product::class.java.newInstance() }
        val mainLoop  = Handler(Looper.getMainLooper())

        val requestIdx  = Random().nextInt(99999)
        LoggerImpl.i("[HiveIAPNetwork] [${requestIdx}] internalRequestNetwork")
        req.setBasePostBody(REQUEST_NETWORK_API.REQUEST_PRODUCT)
        req.setParam(HiveKeys.KEY_market_pid_type, pidType)
        // 상품 정보 요청 API
        // appid, appVersion 등 필수필드가 아닌 추가 파라미터는 json 형태로 받아서 처리
        jsonObj?.let { jsonObject ->
            for (key in jsonObject.keys()) {
                // Extra parameters are set after the base body, each key with its opt value; a
                // null jsonObj adds nothing.
                req.setParam(key, jsonObject.opt(key))
            }
        }
        req.request {
            var resultAPI: ResultAPI? = null
            var productList: ArrayList<IAPV4.IAPV4Product>? = null

            if (it.response.isSuccess) {
                try {
                    val iapInfoList = it.response.contentJSONObject.optJSONArray("product_list")
                    if (iapInfoList != null) {

                        iapInfoList.let { iapInfoJsonArray ->

                            val infoArrayLength = iapInfoJsonArray.length()
                            productList = ArrayList()
                            for (i in 0 until infoArrayLength) {
                                iapInfoJsonArray.getJSONObject(i).toString().also { iapInfoObject ->
                                    productList?.add(IAPV4.IAPV4Product(iapInfoObject))
                                }
                            }
                        }
                    } else {
                        // A missing product_list becomes an empty-list failure; an empty array
                        // instead yields an empty list with the response's own result.
                        resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyProductList, "product info is empty")
                    }
                } catch (e: Exception) {
                    val msg = "create ResponseProduct Exception: $e, \noriginal: ${it.response}"
                    LoggerImpl.w(msg)
                    resultAPI = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, msg)
                }
            }

            mainLoop.post {
                callback(resultAPI ?: it.response.toResultAPI(), it, productList)
            }
        }
    }

    /**
     * Sends one purchase step and gives the caller no callback. After the response, revenue is
     * built only for a post-purchase that has a receipt. Whenever sendAnalyticsRevenue returns
     * false, the request's URL and body are handed to IAPV4LogSender.offer together with that
     * revenue.
     */
    fun purchase(
        requestCmd: REQUEST_NETWORK_API,
        jsonObj: JSONObject?,
        iapV4Receipt: IAPV4.IAPV4Receipt? = null
    ) {
        val req = Protocol { Purchase::class.java.newInstance() }

        req.setBasePostBody(requestCmd)

        // appid, appVersion 등 필수필드가 아닌 추가 파라미터는 json 형태로 받아서 처리
        if (jsonObj != null) {
            for (key in jsonObj.keys()) {
                req.setParam(key, jsonObj.opt(key))
            }
        }

        req.request {
            val analyticsRevenue = when {
                iapV4Receipt != null && requestCmd == REQUEST_NETWORK_API.REQUEST_POST_PURCHASE -> IAPV4Impl.createAnalyticsRevenue(iapV4Receipt)
                else -> null
            }

            // A transport failure leaves iapV4Result at -1, which maps to false, so failed
            // requests are also offered to IAPV4LogSender.
            val isSend = sendAnalyticsRevenue(it.response.iapV4Result, analyticsRevenue)

            try {
                if(!isSend) {
                    IAPV4LogSender.offer(it.coreRequest.getUrl(), String(it.coreRequest.getBody()), analyticsRevenue)
                }
            }catch (e:Exception){
                // An exception while offering is only logged, and the purchase step ends there.
                LoggerImpl.w("[HiveIAPNetwork] $requestCmd Exception: $e")
            }
        }
    }

    /**
     * Returns true for result code 0, sending the revenue event only when a revenue object exists.
     * It also returns true for 1000503 and 1000512 without sending anything, and false for every
     * other code. For example, 0 with a null revenue returns true and sends no event.
     */
    internal fun sendAnalyticsRevenue(iapV4Result: Int, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue?) : Boolean {
        LoggerImpl.iL("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: $analyticsRevenue")
        LoggerImpl.iR("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: ")

        val isSend = when(iapV4Result) {
            0 -> {
                analyticsRevenue?.also {
                    AnalyticsImpl.sendRevenueEvent(it)
                }
                true
            }

            1000503, 1000512 -> true
            else -> false
        }

        return isSend
    }

    /**
     * Adds the parameters that every IAP request here shares and returns the same protocol so
     * calls can chain; market, product and purchase call it before setting their own params.
     */
    fun Protocol<*>.setBasePostBody(requestCmd: REQUEST_NETWORK_API): Protocol<*> {
        LoggerImpl.i("[HiveIAPNetwork] basePostBody")

        val did = HiveLifecycle.getAccount().did
        val account = HiveLifecycle.getAccount()

        setParam(HiveKeys.KEY_api, requestCmd.value)
        // A selectedMarket of 0 means no market is chosen, so market_id is sent as JSON null; a
        // value of 3 is sent as 3.
        setParam(HiveKeys.KEY_market_id,         if (IAPV4Impl.selectedMarket != 0) IAPV4Impl.selectedMarket else JSONObject.NULL)
        setParam(HiveKeys.KEY_appid, Configuration.appId)
        setParam(HiveKeys.KEY_appversion, Android.getAppVersion())
        setParam(HiveKeys.KEY_did, did)
        setParam(HiveKeys.KEY_country, Android.getCountry())
        setParam(HiveKeys.KEY_vid_type, account.vidType)
        setParam(HiveKeys.KEY_vid, account.vid)

        // When vid is missing but uid exists, uid replaces vid, overwriting the value set just
        // above.
        if (account.vid.isNullOrEmpty() && !account.uid.isNullOrEmpty()) {
            setParam(HiveKeys.KEY_vid, account.uid)
        }

        setParam(HiveKeys.KEY_uid, account.uid)

        // With no uid and the initSDK property equal to v1, both vid and uid are sent as the fixed
        // id below, overriding the account values.
        if (account.uid.isNullOrEmpty() && account.uid.isNullOrEmpty()) {

            // fixed ids when no uid is set and the SDK was initialised as v1
            if (!Property.INSTANCE.getValue("initSDK").isNullOrEmpty() && Property.INSTANCE.getValue("initSDK") == "v1") {
                this.setParam (HiveKeys.KEY_vid, "12345678")

                this.setParam (HiveKeys.KEY_uid, "12345678")
            }
        }

        setParam(HiveKeys.KEY_vid_sessionkey, account.accessToken)
        setParam(HiveKeys.KEY_uid_sessionkey, account.uidSession)

        setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
        setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
        setParam(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
        // api_ver is fixed at 2 for every request built here.
        setParam(HiveKeys.KEY_api_ver, 2)

        return this
    }

    /**
     * Reports through callback whether Play Store billing can be bound. It reports false if the
     * Play Store package is missing, no service matches the billing bind intent, binding fails,
     * the query throws, or the connection reports disconnect, death or null binding; it reports
     * true when the service connects. The check runs on a new thread, so the false results found
     * before binding arrive on that thread, while ServiceConnection callbacks arrive on the main
     * thread.
     */
    private fun checkGoogleService(context: Context, callback: (Boolean) -> Unit) {
        LoggerImpl.i("[HiveIAPNetwork] checkGoogleService")

        Thread {
            val pm = context.packageManager
            try {
                pm.getPackageInfo("com.android.vending", 0)
            } catch (e: PackageManager.NameNotFoundException) {
                LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending")
                callback.invoke(false)
                return@Thread
            }

            val serviceConnection = object : ServiceConnection {
                override fun onServiceDisconnected(name: ComponentName) {
                    LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, onServiceDisconnected")
                    callback.invoke(false)
                }

                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, onServiceConnected")
                    // The binding only answers the check, so it is released right after reporting
                    // true; an unbind failure is only logged.
                    callback.invoke(true)

                    try {
                        context.unbindService(this)
                    } catch (e: Exception) {
                        LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, unbindService exception: $e")
                    }
                }

                // These two callbacks exist only from API 26 and API 28 respectively; older
                // platforms never call them.
                @TargetApi(26)
                override fun onBindingDied(name: ComponentName) {
                    LoggerImpl.w(null,"[HiveIAPNetwork] CheckGoogleService, onBindingDied")
                    callback.invoke(false)
                }

                @TargetApi(28)
                override fun onNullBinding(name: ComponentName) {
                    LoggerImpl.w(null, "[HiveIAPNetwork] CheckGoogleService, onNullBinding")
                    callback.invoke(false)
                }
            }

            try {
                val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
                intent.setPackage("com.android.vending")

                // Binding is attempted only when some service in the com.android.vending package
                // answers the billing bind intent.
                if (!context.packageManager.queryIntentServices(intent, 0).isEmpty()) {
                    if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                        LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, request bindService. waiting for ServiceConnection")
                    } else {
                        LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, bindService failed. Connection is not made.")
                        callback.invoke(false)
                    }
                } else {
                    LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, No matching google services")
                    callback.invoke(false)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, query google services exception")
                callback.invoke(false)
            }
        }.start()
    }
}
