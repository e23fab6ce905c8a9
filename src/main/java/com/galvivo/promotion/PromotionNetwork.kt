package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.mercury.Init
import com.prilerex.hiveprotocol.mercury.MoreGames
import com.prilerex.hiveprotocol.mercury.MoreGamesLogging
import com.prilerex.hiveprotocol.promotionv2.Cpi
import com.prilerex.hiveprotocol.promotionv2.NewsLogClick
import com.prilerex.hiveprotocol.promotionv2.Review
import com.prilerex.hiveprotocol.promotionv2.ReviewClick
import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.prilerex.hiveprotocol.promotionv2.VideoClose
import com.prilerex.hiveprotocol.promotionv2.VideoEnd
import com.galvivo.Configuration
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code.*
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.ui.promotion.news.BannerList
import com.galvivo.ui.promotion.news.Navigation
import org.json.JSONArray
import org.json.JSONObject

/**
 * Promotion server calls. Every callback runs on the main looper with a ResultAPI built from the
 * response (success, server refusal or network failure).
 */
object PromotionNetwork {

    /** JSON text set by the game (Promotion.setAdditionalInfo); sent with promotion requests. */
    var additionalInfo: String = ""

    /** One promotion webview as the server lists it. toString() is its JSON. */
    class WebViewInfo(val json: JSONObject) {
        /**
         * optString gives "" and optInt gives 0 for a missing field, so a listed webview without
         * "pid" has pid 0 instead of failing.
         */
        val url: String = json.optString("url")
        val typeWebView: String = json.optString("type_webview")
        val contentKey: String = json.optString("content_key")
        val pid: Int = json.optInt("pid")
        val image: String = json.optString("image")

        /**
         * Returns the full server JSON, including fields not read above, so the info can travel as
         * text and be parsed again into a JSONObject.
         */
        override fun toString() = json.toString()
    }

    /** One tab of the news board (Navigation.menuList). */
    class Menu(json: JSONObject) {
        class Contents(json: JSONObject) {
            val area: String = json.optString("area")
            val accept: String = json.optString("accept")
            val url: String = json.optString("url")
        }

        class Icon(json: JSONObject) {
            val offDark: String = json.optString("off_dark")
            val offLight: String = json.optString("off_light")
            val onLightDark: String = json.optString("on_light_dark")
        }

        val title: String = json.optString("title")
        val promotionType: String = json.optString("promotion_type")
        val bannerType: String = json.optString("banner_type")
        /**
         * Null when the server sends no object under "contents" or "icon", or sends another kind
         * of value there.
         */
        val contents: Contents? = json.optJSONObject("contents")?.let { Contents(it) }
        val icon: Icon? = json.optJSONObject("icon")?.let { Icon(it) }
        /**
         * Starts null, and nothing in this class sets it.
         */
        var bannerList: BannerList? = null

        override fun toString() = "Menu(title=$title, promotionType=$promotionType, bannerType=$bannerType)"
    }

    /** The common POST fields of every promotion webview page. */
    fun JSONObject.putPromotionBasePostData(): JSONObject {
        val account = AuthV4Impl.accountV4
        put("appid", Configuration.appId)
        // A missing did or vid is sent as "", so both fields are always present in the POST data.
        put("did", account.did ?: "")
        put("vid", account.vid ?: "")
        put("additionalInfo", additionalInfo)
        return putCI()
    }

    /**
     * Success is tested first. Only after that does result.isFailure pick a network error over a
     * server refusal, whose message is the raw response body.
     */
    private fun ProtocolResponse.toResultAPI(): ResultAPI = when {
        isSuccess() -> ResultAPI()
        result.isFailure -> ResultAPI(ResultAPI.NETWORK, PromotionNetworkError, result.message)
        else -> ResultAPI(ResultAPI.RESPONSE_FAIL, PromotionServerResponseError, contentString)
    }

    private fun post(block: () -> Unit) {
        // Callbacks always go through the main looper, whatever thread the response arrives on.
        Handler(Looper.getMainLooper()).post(block)
    }

    /** The game and the player a request is about. */
    private fun Protocol<*>.setUser(): Protocol<*> {
        val account = AuthV4Impl.accountV4
        setParam("appid", Configuration.appId)
        // Unlike putPromotionBasePostData, a null did or vid is handed on as null here.
        setParam("did", account.did)
        setParam("vid", account.vid)
        return this
    }

    /** Lists the webviews of one type (offerwall flag and badges come in the same content). */
    fun init(contentKey: String?, type: Promotion.PromotionWebviewType, isForced: Boolean, extraData: JSONObject?,
             callback: (ResultAPI, ArrayList<WebViewInfo>, JSONObject) -> Unit) {
        val req = Protocol { Init::class.java.newInstance() }
        req.setUser()
        req.setParam("uid", AuthV4Impl.accountV4.uid)
        req.setParam("showtype", type.value)
        req.setParam("content_key", contentKey ?: "")
        // The server takes "on" or "off", not a boolean.
        req.setParam("forced", if (isForced) "on" else "off")
        req.setParam("additionalInfo", additionalInfo)
        // Extra keys are set after the fixed ones above, each with its raw JSON value (string,
        // number, object or array).
        extraData?.let { data -> data.keys().forEach { req.setParam(it, data.opt(it)) } }
        req.request {
            val content = it.response.contentJSONObject
            val list = ArrayList<WebViewInfo>()
            var result = it.response.toResultAPI()
            if (result.isSuccess()) {
                // Webviews are read only on success. A missing array gives an empty list, and
                // entries that are not objects are skipped, so the list may be shorter than the
                // array.
                val webviews = content.optJSONArray("webviews") ?: JSONArray()
                for (i in 0 until webviews.length()) {
                    webviews.optJSONObject(i)?.let { json -> list.add(WebViewInfo(json)) }
                }
            }
            LoggerImpl.d(Promotion.TAG, "[PromotionNetwork] init ${type.value} : $result, ${list.size} view(s)")
            // content reaches the callback whatever the result, so flags and badges in it mean
            // something only with a success result.
            post { callback(result, list, content) }
        }
    }

    /** Banner campaigns for the game's own banner UI (Promotion.getBannerInfo). */
    fun banner(campaignType: String, bannerType: String, callback: (ResultAPI, JSONArray?) -> Unit) {
        val req = Protocol { com.prilerex.hiveprotocol.promotionv2.newsv2.BannerList::class.java.newInstance() }
        req.setParam("promotion_type", campaignType)
        req.setParam("banner_type", bannerType)
        req.setUser()
        req.request {
            val result = it.response.toResultAPI()
            // The banner array is passed on whatever the result, and it may be null.
            post { callback(result, it.response.bannerList) }
        }
    }

    /** Banners of one native news tab. */
    fun bannerList(promotionType: String, bannerType: String, callback: (ResultAPI, BannerList?) -> Unit) {
        // A null array stays null, and no BannerList is built for it.
        banner(promotionType, bannerType) { result, array ->
            callback(result, array?.let { BannerList(it) })
        }
    }

    /** The news board's tabs. */
    fun navigation(callback: (ResultAPI, Navigation?) -> Unit) {
        val req = Protocol { com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation::class.java.newInstance() }
        req.setUser()
        req.request {
            val result = it.response.toResultAPI()
            // resultObject is read only on success.
            val navigation = it.response.resultObject?.takeIf { _ -> result.isSuccess() }?.let { json -> Navigation(json) }
            // A success without a resultObject is reported as RESPONSE_FAIL with
            // PromotionInvalidResponseData, so a success result always comes with a Navigation.
            post { callback(if (result.isSuccess() && navigation == null) ResultAPI(ResultAPI.RESPONSE_FAIL, PromotionInvalidResponseData) else result, navigation) }
        }
    }

    fun newsLogClickAPI(pid: Int, callback: (ResultAPI) -> Unit) {
        val req = Protocol { NewsLogClick::class.java.newInstance() }
        req.setUser()
        req.setParam("pid", pid)
        req.request { post { callback(it.response.toResultAPI()) } }
    }

    fun review(callback: (ResultAPI, Review.ReviewResponse) -> Unit) {
        val req = Protocol { Review::class.java.newInstance() }
        req.setUser()
        req.request { post { callback(it.response.toResultAPI(), it.response) } }
    }

    fun reviewClick(result: String, callback: (ResultAPI) -> Unit) {
        val req = Protocol { ReviewClick::class.java.newInstance() }
        req.setUser()
        req.setParam("type_button", result)
        req.request { post { callback(it.response.toResultAPI()) } }
    }

    fun moreGames(callback: (ResultAPI, JSONObject) -> Unit) {
        val req = Protocol { MoreGames::class.java.newInstance() }
        // These calls take their own mq_ parameters and send no vid, so setUser is not used.
        req.setParam("mq_appid", Configuration.appId)
        req.setParam("mq_did", AuthV4Impl.accountV4.did)
        req.request { post { callback(it.response.toResultAPI(), it.response.contentJSONObject) } }
    }

    fun moreGamesClick(result: String, callback: (ResultAPI) -> Unit) {
        val req = Protocol { MoreGamesLogging::class.java.newInstance() }
        req.setParam("mq_appid", Configuration.appId)
        req.setParam("mq_did", AuthV4Impl.accountV4.did)
        req.setParam("mq_buttontype", result)
        req.request { post { callback(it.response.toResultAPI()) } }
    }

    fun videoEnd(pid: Int, callback: (ResultAPI) -> Unit) {
        val req = Protocol { VideoEnd::class.java.newInstance() }
        req.setUser()
        req.setParam("pid", pid)
        req.request { post { callback(it.response.toResultAPI()) } }
    }

    fun videoClose(pid: Int, kind: String, tip: String, runtimeSec: Int, callback: (ResultAPI) -> Unit) {
        val req = Protocol { VideoClose::class.java.newInstance() }
        req.setUser()
        req.setParam("pid", pid)
        req.setParam("type_video_close", kind)
        req.setParam("message", tip)
        req.setParam("runtime", runtimeSec)
        req.request { post { callback(it.response.toResultAPI()) } }
    }

    /** The player's invitation data as the server's JSON text. */
    fun uaUser(callback: (ResultAPI, String?) -> Unit) {
        val req = Protocol { UaUser::class.java.newInstance() }
        req.setUser()
        req.request {
            val result = it.response.toResultAPI()
            // The raw body is handed on unparsed, and only with a success result. Any failure
            // gives null.
            post { callback(result, if (result.isSuccess()) it.response.contentString else null) }
        }
    }

    /** Install report, once per app version ("v1" or "v4" sign-in). */
    fun cpi(authType: String, callback: (ResultAPI) -> Unit) {
        val req = Protocol { Cpi::class.java.newInstance() }
        req.setUser()
        req.setParam("auth_type", authType)
        req.request { post { callback(it.response.toResultAPI()) } }
    }
}
