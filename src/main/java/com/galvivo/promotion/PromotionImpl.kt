/*
 * Drives the promotion features: most entry points first check that Auth or AuthV4 is set up. They
 * then ask PromotionNetwork for views, banners, badges, review or exit data and turn each answer
 * into listener calls, an AlertDialog, a NewsV2Activity, or a PromotionDialog hosted in a
 * HiveUiActivity. Links tapped inside a view return through processPromotionScheme, which acts on
 * the open dialog or queues them as engagement events. handleEvents drains that queue one event at
 * a time once the player is logged in and marked ready; handlers or their completion listeners
 * report END and call handleEvents again. Showing flags, the current dialog and values kept in
 * Property are the shared state.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.view.View
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Scheme
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCheck
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.promotionv2.Review
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.Promotion
import com.galvivo.Promotion.AppInvitationDataListener
import com.galvivo.Promotion.PromotionBadgeInfoListener
import com.galvivo.Promotion.PromotionBannerInfoListener
import com.galvivo.Promotion.PromotionCustomType
import com.galvivo.Promotion.PromotionShareListener
import com.galvivo.Promotion.PromotionViewInfoListener
import com.galvivo.Promotion.PromotionViewListener
import com.galvivo.Promotion.PromotionViewType
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code.*
import com.galvivo.SocialHive
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.base.Resource
import com.galvivo.promotion.PromotionNetwork.putPromotionBasePostData
import com.galvivo.social.SocialHiveImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import com.galvivo.ui.promotion.PromotionDialog
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.news.BannerList
import com.galvivo.ui.promotion.news.BannerList.Banner
import com.galvivo.ui.promotion.news.Navigation
import com.galvivo.ui.promotion.news.NewsV2Activity
import com.galvivo.userengagement.UserEngagementCoupon
import com.galvivo.userengagement.UserEngagementEvent
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import java.net.URLDecoder
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import kotlin.jvm.JvmStatic
import kotlin.text.Charsets
import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Callback of PromotionNetwork.init: result, listed webviews, whole answer. */
internal typealias InitCallback = (ResultAPI, ArrayList<PromotionNetwork.WebViewInfo>, JSONObject) -> Unit

/**
 * Singleton, so all state below is process-wide: one current promotion dialog, one engagement
 * queue and one set of showing flags exist per process.
 */
object PromotionImpl {

    /**
     * Target groups of the interwork APIs. No InterworkApi entry names GAME, so
     * getInterworkApi(GAME) returns null and handleInterwork returns false for it.
     */
    enum class InterworkTarget(val value: String) {
        AUTH("/auth"),
        SOCIAL("/social"),
        PROMOTION("/promotion"),
        USERENGAGEMENT("/userengagement"),
        GAME("/game"),
        IAP("/iap")
    }

    /**
     * Each interwork path with the target that decides which handle method runs. SOCIALINQUIRY and
     * SOCIALINQUERY are two spellings run by the same branch, as are OFFERWALLSHOW and
     * PROMOTIONOFFERWALL.
     */
    enum class InterworkApi(val value: String, val interworkTarget: InterworkTarget) {

        AUTHLOGIN("/authlogin", InterworkTarget.AUTH),
        SOCIALCAFE("/socialcafe", InterworkTarget.SOCIAL),
        SOCIALINQUIRY("/socialinquiry", InterworkTarget.SOCIAL),
        SOCIALINQUERY("/socialinquery", InterworkTarget.SOCIAL),
        SOCIALMESSAGE("/socialmessage", InterworkTarget.SOCIAL),
        SOCIALINVITATION("/socialinvitation", InterworkTarget.SOCIAL),
        PROMOTIONSHOW("/promotionshow", InterworkTarget.PROMOTION),
        OFFERWALLSHOW("/offerwallshow", InterworkTarget.PROMOTION),
        PROMOTIONOFFERWALL("/promotionofferwall", InterworkTarget.PROMOTION),
        PROMOTIONCOUPON("/promotioncoupon", InterworkTarget.USERENGAGEMENT),
        IAPUPDATED("/iapupdated", InterworkTarget.IAP),
        IAPPURCHASE("/iappurchase", InterworkTarget.IAP),
        IAPPROMOTE("/iappromote", InterworkTarget.IAP),
        PROMOTIONCOMPANION("/promotion/companion", InterworkTarget.PROMOTION);

        companion object {
            /**
             * Keyed both by each entry's path string and by its InterworkTarget. For a target,
             * later entries overwrite earlier ones in declaration order, so SOCIAL maps to
             * SOCIALINVITATION, PROMOTION to PROMOTIONCOMPANION and IAP to IAPPROMOTE.
             */
            private val map = HashMap<Any, InterworkApi>()

            init {
                for (api in InterworkApi.values()) {
                    map[api.value] = api
                    map[api.interworkTarget] = api
                }
            }

            /**
             * A key starting with a slash first has every slash removed and one put back in front,
             * so /auth/login and /authlogin both find AUTHLOGIN. When that form is unknown, it
             * falls back to the key as given: /promotion/companion becomes /promotioncompanion,
             * misses, and is then found as itself, giving PROMOTIONCOMPANION. A key that matches
             * nothing returns null.
             */
            fun getInterworkApi(key: String): InterworkApi? {
                if (key.startsWith("/")) {
                    val targetValue = key.replace("/","")
                    val targetApi = map["/${targetValue}"]
                    if (targetApi != null) {
                        return targetApi
                    }
                }
                return map[key]
            }

            /**
             * Returns the last-declared API of the target, or null for GAME.
             */
            fun getInterworkApi(target: InterworkTarget): InterworkApi? {
                return map[target]
            }
        }
    }

    /**
     * Reads the state stored by initializeOfferwallCallback: "1" is enabled and "0" is disabled. A
     * missing value, as before any successful initialize, gives UNKNOWN.
     */
    val offerwallState: Promotion.OfferwallState
        get() {
            val state = Property.INSTANCE.getValue(PromotionKeys.OFFERWALL_STATE) ?: ""
            return when (state) {
                "1" -> Promotion.OfferwallState.ENABLED
                "0" -> Promotion.OfferwallState.DISABLED
                else -> Promotion.OfferwallState.UNKNOWN
            }
        }

    /**
     * Receives every START, END, BEGIN and FINISH report from the engagement queue.
     * setEngagementReady refuses to mark the queue ready while this is null.
     */
    var engagementListener: Promotion.EngagementListener? = null

    /**
     * Listener of the open non-offerwall promotion view. handlePromotion calls it to close that
     * view before showing another, and it is set back to null when the view closes.
     */
    var mPromotionDialogListener: PromotionDialog.PromotionDialogListener? = null

    /**
     * Same role for the offerwall dialog. The offerwall has its own showing flag, so it can open
     * while another promotion view is up.
     */
    var mPromotionDialogOfferwallListener: PromotionDialog.PromotionDialogListener? = null

    /**
     * Most recently built dialog. Scheme actions and video playback results go to it, and
     * showPromotionDialog clears it only if it still holds that view's own dialog.
     */
    internal var mPromotionDialog: PromotionDialog? = null

    /**
     * Duplicate guards, each set when its view starts and reset when it closes. mShowing covers
     * DIRECT contents and every non-offerwall promotion dialog, mShowingOfferwall covers the
     * offerwall, and mShowingExit and mShowingReview cover the two popups.
     */
    internal var mShowing: Boolean = false
    internal var mShowingExit: Boolean = false
    internal var mShowingReview: Boolean = false
    internal var mShowingOfferwall: Boolean = false

    /**
     * Changed only through setEngagementReady and by handleIAP on a missing marketpid.
     * handleEvents processes nothing while this or isLoggedIn is false.
     */
    internal var isReadyToProcess: Boolean = false
    private var isLoggedIn: Boolean = false
    /**
     * True between the BEGIN and FINISH reports of one queue run, so a run reports BEGIN once and
     * FINISH once.
     */
    private var isRuningHandleEvent: Boolean = false
    /**
     * Pending engagement events. processURI appends, or puts interwork-scheme events at the front,
     * and handleEvents removes from the front.
     */
    private val userEngagementEvents = ArrayList<UserEngagementEvent>()

    // request code for the video activity started from a promotion view
    val YOUTUBE_VIDEO_PLAY_REQUEST = Math.abs("YOUTUBE_VIDEO_PLAY_REQUEST".hashCode())

    /**
     * Reads through to PromotionNetwork.additionalInfo, which setAdditionalInfo writes.
     * showPromotion parses it for completed gift pids, and handleIAP passes it as the purchase
     * payload.
     */
    @JvmStatic
    val additionalInfo: String
        get() = PromotionNetwork.additionalInfo

    /* promotion request entry*/
    fun initialize() {
        LoggerImpl.getCallMethodName(2)
        // Two independent requests with no caller to report to. Their callbacks store the
        // offerwall state and pre-download the banner-detail images.
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.OFFERWALL, true, null, initializeOfferwallCallback)
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.BANNER_DETAIL, true, null, initializeBannerDetailCallback)
    }

    internal fun preDownloadBannerImage(bannerImageUrl: String, options: DisplayImageOptions) {
        val url = bannerImageUrl
        // Empty URLs are skipped. The options from initializeBannerDetailCallback keep the image
        // in the disk cache only, and the listener just logs the outcome.
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.getInstance().loadImage(url, options, preDownloadBannerImageListener)
        }
    }

    /**
     * Relayouts the current dialog; does nothing when none is registered or it is not showing.
     */
    fun resizePromotionView() {
        val promotionDialog = mPromotionDialog
        if (promotionDialog != null && promotionDialog.isShowing)
            promotionDialog.resizeLayout()
    }

    @JvmStatic
    fun showPromotion(promotionViewType: PromotionViewType, isForced: Boolean, listener: PromotionViewListener?) {
        // BANNER and BANNERLEGACY turn forcing off below, while NEWS and NOTICE keep the caller's
        // value.
        var bForce = isForced
        val methodName = LoggerImpl.getCallMethodName(2)

        // The SDK counts as set up when either the legacy Auth or AuthV4 is ready. Otherwise the
        // listener hears CLOSED with NEED_INITIALIZE and nothing is requested.
        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup()) {
            if (listener != null) {
                listener.onPromotionView(ResultAPI(ResultAPI.NEED_INITIALIZE, PromotionNotInitialized, ""),
                        Promotion.PromotionViewResultType.CLOSED)
            }
            return
        }

        val viewName: String
        val promotionWebviewType: Promotion.PromotionWebviewType
        // Chooses the webview type the server is asked for. viewName is only the log tag and is
        // the same for every type.
        when (promotionViewType) {
            PromotionViewType.BANNER -> {
                viewName = Promotion.TAG
                promotionWebviewType = Promotion.PromotionWebviewType.BANNER_DETAIL
                bForce = false
            }

            PromotionViewType.NEWS -> {
                viewName = Promotion.TAG
                promotionWebviewType = Promotion.PromotionWebviewType.NEWS
                // Records the time the player opened NEWS. getBadgeInfoCallback compares this with
                // the server's content time to decide whether the badge still shows.
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NEWS, null)
            }

            PromotionViewType.NOTICE -> {
                viewName = Promotion.TAG
                promotionWebviewType = Promotion.PromotionWebviewType.NOTICE
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NOTICE, null)
            }
            PromotionViewType.BANNERLEGACY -> {
                viewName = Promotion.TAG
                promotionWebviewType = Promotion.PromotionWebviewType.BANNER
                bForce = false
            }
        }

        // NEWS and NOTICE open the native NewsV2Activity from navigation data fetched earlier by
        // requestNavigation. The banner types go through PromotionNetwork.init and showViews
        // instead.
        when (promotionViewType) {
            PromotionViewType.NEWS, PromotionViewType.NOTICE -> {

                // Without a prior successful requestNavigation there is nothing to show, so the
                // call ends with CLOSED and a network code.
                if (NewsV2Activity.getNavigation() == null) {
                    LoggerImpl.i(viewName, "Navigation data is not set")
                    listener?.onPromotionView(ResultAPI(ResultAPI.NETWORK, PromotionInvalidResponseData),
                            Promotion.PromotionViewResultType.CLOSED)
                    return
                }

                val menuList = NewsV2Activity.getNavigation()?.menuList

                // A null menu list passes this check; only an empty one is refused with CANCELED.
                if (menuList != null && menuList.size == 0) {
                    LoggerImpl.i(viewName, "Navigation's menu list is empty")
                    listener?.onPromotionView(ResultAPI(ResultAPI.CANCELED, PromotionShowDialogFail),
                            Promotion.PromotionViewResultType.CLOSED)
                    return
                }

                // Day stamp made of the year, the zero-based month and the day, with month and day
                // padded to two digits. On the seventh day of the fourth month, Calendar.MONTH is
                // 3 and the stamp ends in 0307. It is only compared with stamps made the same way
                // by saveForceTime.
                var newTime = Calendar.getInstance().get(Calendar.YEAR).toString() +
                        String.format("%02d", Calendar.getInstance().get(Calendar.MONTH)) +
                        String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH))

                val oldTime = getForceTime(promotionViewType)

                // When the player turned auto-showing off today and the call is not forced, the
                // view is skipped and CLOSED is reported with a success result.
                if (!isForced && newTime == oldTime) {
                    LoggerImpl.i(viewName, "News ui is closed. because force button is checked")
                    listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
                    return
                }

                // Base post data the activity sends with its own requests.
                NewsV2Activity.setBasePostData(JSONObject().putPromotionBasePostData())

                //save off auto time
                NewsV2Activity.setOnForceListener(object : NewsV2Activity.ForceListener {
                    // Stores today's stamp under offauto plus the key the activity passes. When
                    // that key is news or notice, the same-day check above then skips the next
                    // unforced call.
                    override fun onClickedForceButton(key: String) {
                        saveForceTime(key)
                    }

                    // Ignores the key and answers for the view type this call opened.
                    override fun getSavedForceTime(key: String): String {
                        return getForceTime(promotionViewType)
                    }
                })

                // the close callback is delivered at most once
                var showPromotionListener = listener

                NewsV2Activity.setOnButtonClickedListenr(object : NewsV2Activity.ButtonClickedListener {

                    override fun onClose() {
                        if (showPromotionListener != null) {
                            showPromotionListener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
                            showPromotionListener = null
                        }
                    }

                    // Each banner click is logged to the server; onBannerCallback only writes the
                    // result to the log.
                    override fun onBanner(banner: Banner) {
                        PromotionNetwork.newsLogClickAPI(banner.pid, onBannerCallback)
                    }
                })

                // Pids listed in the complete array of the caller's additionalInfo JSON are passed
                // to the activity. When additionalInfo is not JSON, the exception is printed and
                // the list stays empty.
                val giftPidList = ArrayList<Int>()
                try {
                    var messageJson = JSONObject(PromotionNetwork.additionalInfo)
                    var completeArray: JSONArray? = messageJson.optJSONArray("complete")

                    if (completeArray != null) {
                        for (i in 0 until completeArray.length()) {
                            giftPidList.add(completeArray.optInt(i))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                NewsV2Activity.setGiftPidList(giftPidList)

                // Started from the most recent activity. isPortrait records that activity's
                // orientation, and type is notice or news.
                val intent = Intent(HiveActivity.getRecentActivity(), NewsV2Activity::class.java)
                intent.putExtra("isForced", bForce)
                intent.putExtra("isPortrait", Util.isPortrait(HiveActivity.getRecentActivity()))
                intent.putExtra("type", if (promotionViewType == Promotion.PromotionViewType.NOTICE) "notice" else "news")
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

                HiveActivity.getRecentActivity().startActivity(intent)
                // OPENED is reported as soon as the start is requested, not when the activity
                // appears.
                listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
            }

            else -> PromotionNetwork.init(null, promotionWebviewType, isForced, null, showPromotionCallback(methodName, listener, promotionViewType, promotionWebviewType, bForce))
        }

        // Reached only when the news activity was started or a banner request was sent. The early
        // returns above skip this funnel log.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PROMOTION_BANNER)
    }

    /* promotion request entry*/
    @JvmStatic
    fun showCustomContents(promotionCustomType: PromotionCustomType, content_key: String?, listener: PromotionViewListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        var promotionWebviewType: Promotion.PromotionWebviewType? = null

        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup()) {
            if (listener != null) {
                listener.onPromotionView(ResultAPI(ResultAPI.NEED_INITIALIZE, PromotionNotInitialized, ""),
                        Promotion.PromotionViewResultType.CLOSED)
            }
            return
        }

        // A null or blank key ends the call with only a warning; the listener gets no callback in
        // this case.
        if (content_key == null || content_key.isBlank()) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::showCustomContents] request failed : content_key is empty")
            return
        }

        // VIEW and BOARD record the request time for their badge, keyed by content_key; DIRECT and
        // SPOT do not.
        when (promotionCustomType) {
            PromotionCustomType.DIRECT -> promotionWebviewType = Promotion.PromotionWebviewType.DIRECT
            PromotionCustomType.VIEW -> {
                promotionWebviewType = Promotion.PromotionWebviewType.CUSTOM_VIEW
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.CUSTOMVIEW, content_key)
            }
            PromotionCustomType.BOARD -> {
                promotionWebviewType = Promotion.PromotionWebviewType.CUSTOM_BOARD
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.CUSTOMBOARD, content_key)
            }
            PromotionCustomType.SPOT -> promotionWebviewType = Promotion.PromotionWebviewType.SPOT
        }

        // DIRECT needs no server list. It builds one fullscreen direct webview entry locally and
        // hosts it in a HiveUiActivity.
        if (promotionCustomType == PromotionCustomType.DIRECT) {

            // Shares mShowing with showPromotionDialog, so a direct view cannot open while another
            // non-offerwall promotion view is up, and the other way round.
            if (mShowing) {
                val errMsg = "API Call Duplicated : $methodName"
                val result = ResultAPI(ResultAPI.IN_PROGRESS, PromotionAlreadyShowing, errMsg)
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                return
            }

            // content_key is placed inside the JSON text as it is, next to the direct URL from
            // UrlManager.
            val webViewInfo = JSONObject("{url:\"${UrlManager.PromotionV2.direct}\", type_webview:\"direct\", content_key:\"$content_key\", style:\"fullscreen\"}")

            val webViewInfoList = ArrayList<PromotionNetwork.WebViewInfo>()
            webViewInfoList.add(PromotionNetwork.WebViewInfo(webViewInfo))

            // Set before the launch, so a second call that arrives while the activity is starting
            // is refused.
            mShowing = true

            val intent = Intent()
            intent.putExtra("hive_ui_clear_background", true);

            HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, object : OnActivityLifecycle() {

                // Assigned in onCreate, because the dialog needs the created host activity.
                lateinit var dialog: PromotionDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)

                    val promotionDialogListener = object : PromotionDialog.PromotionDialogListener {
                        // webView 종료와 함께 종료 처리(callback 전달 후 custom activity 종료)
                        override fun needDialogClosed(result: ResultAPI, scheme: String) {

                            // Dismissal and the listener callback happen only when a dialog is
                            // registered. mPromotionDialog is cleared and the activity finished
                            // either way.
                            val promotionDialog = mPromotionDialog
                            if (promotionDialog != null) {
                                promotionDialog.dismissMercury()
                                mPromotionDialogListener = null
                                mShowing = false

                                LoggerImpl.apiCallbackLog(Promotion.TAG, methodName, result.toString())

                                // api callback 전달
                                if (listener != null) {
                                    listener.onPromotionView(result, Promotion.PromotionViewResultType.GOBACK)
                                }
                            }

                            mPromotionDialog = null

                            activity.finish()
                        }

                        // callback 전달 후 custom activity 종료
                        override fun needDialogClosed(result: ResultAPI) {

                            val promotionDialog = mPromotionDialog
                            if (promotionDialog != null) {
                                promotionDialog.dismissMercury()
                                mPromotionDialogListener = null
                                mShowing = false

                                LoggerImpl.apiCallbackLog(Promotion.TAG, methodName, result.toString())

                                // api callback 전달
                                if (listener != null) {
                                    listener.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                                }
                            }

                            mPromotionDialog = null

                            activity.finish()
                        }

                        override fun onDialogShow() {
                            val result = ResultAPI()
                            LoggerImpl.apiCallbackLog(Promotion.TAG, methodName, result.toString())

                            // api callback 전달
                            if (listener != null) {
                                listener.onPromotionView(result, Promotion.PromotionViewResultType.OPENED)
                            }
                        }


                        override fun onPlaybackStart(result: ResultAPI) {
                            if (listener != null) {
                                listener.onPromotionView(result, Promotion.PromotionViewResultType.START_PLAYBACK)
                            }
                        }

                        override fun onPlaybackFinish(result: ResultAPI) {
                            if (listener != null) {
                                listener.onPromotionView(result, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
                            }

                            activity.finish()
                        }
                    }
                    // Published so that handlePromotion and onDestroy can close this view through
                    // it.
                    mPromotionDialogListener = promotionDialogListener

                    // mShowing is already true here, so setForced always receives true.
                    dialog = PromotionDialog.Builder(activity, PromotionImpl.convertWebViewInfoList(webViewInfoList), promotionDialogListener)
                            .setForced(mShowing)
                            .setSchemeEventFunc(schemeEventFunc)
                            .setGeneratePostDataFunc(generatePostDataFunc)
                            .build()

                    mPromotionDialog = dialog

                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    // Calls whatever listener is registered at that moment with a success result.
                    // After a normal close it is null, and nothing happens.
                    mPromotionDialogListener?.needDialogClosed(ResultAPI())

                    // Dismisses the dialog directly unless isCalledFinish is set.
                    if (!isCalledFinish)
                        dialog?.dismiss()

                    super.onDestroy(activity)
                }

                // Video results for views in this activity arrive here and go to the shared
                // handler.
                override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                    PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
                }
            })

        } else {
            // Other types ask the server for the views of this content_key, always forced.
            PromotionNetwork.init(content_key, promotionWebviewType, true, null, showCustomContentsCallback(methodName, listener))
        }
    }

    /* contents request entry*/
    @JvmStatic
    fun showOfferwall(listener: PromotionViewListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)

        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup()) {
            listener?.onPromotionView(ResultAPI(ResultAPI.NEED_INITIALIZE, PromotionNotInitialized, ""),
                    Promotion.PromotionViewResultType.CLOSED)
            return
        }

        // Offerwall data is always requested forced. showOfferwallCallback opens it under its own
        // showing flag.
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.OFFERWALL, true, null, showOfferwallCallback(methodName, listener))
    }

    @JvmStatic
    fun showReview(listener: PromotionViewListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)

        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup()) {
            listener?.onPromotionView(ResultAPI(ResultAPI.NEED_INITIALIZE, PromotionNotInitialized, ""),
                    Promotion.PromotionViewResultType.CLOSED)
            return
        }

        // The server decides whether a review popup is due, and showReviewCallback shows it only
        // for state 1.
        PromotionNetwork.review(showReviewCallback(methodName, listener))
    }

    fun showNativeReview() {
        LoggerImpl.apiCalledLog(Promotion.TAG, "")
        // Runs the same review flow with a listener that only logs.
        PromotionImpl.showReview(showNativeReviewListener())
    }

    internal fun logReview(reviewResult: String) {
        // Sends the key of the button chosen in the review popup; the result is only logged.
        PromotionNetwork.reviewClick(reviewResult, logReviewCallback)
    }

    @JvmStatic
    fun showExit(listener: PromotionViewListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        // Requests the more-games data without the setup check the other show calls make.
        // showExitCallback shows the popup whatever the answer is.
        PromotionNetwork.moreGames(showExitCallback(methodName, listener))
    }

    internal fun logExit(exitResult: String) {
        // Sends exit, cancel or more from the exit popup; the result is only logged.
        PromotionNetwork.moreGamesClick(exitResult, logExitCallback)
    }

    private fun logVideoEnd(id: Int) {
        PromotionNetwork.videoEnd(id, logVideoEndCallback)
    }

    private fun logVideoClose(id: Int, kind: String, tip: String, time: Int) {
        // Close reports carry the pid, kind (button or forced), a message and the seconds watched.
        PromotionNetwork.videoClose(id, kind, tip, time, logVideoCloseCallback)
    }

    /**
     * Returns the URL and post data of each view instead of showing them, so the caller can host
     * the webviews itself. Forced is always on.
     */
    fun getViewInfo(promotionCustomType: PromotionCustomType, content_key: String, listener: PromotionViewInfoListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        val eType: Promotion.PromotionWebviewType

        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup()) {
            listener?.onReceiveInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, PromotionNotInitialized, ""), null)
            return
        }

        when (promotionCustomType) {
            PromotionCustomType.DIRECT -> eType = Promotion.PromotionWebviewType.DIRECT
            PromotionCustomType.VIEW -> eType = Promotion.PromotionWebviewType.CUSTOM_VIEW
            PromotionCustomType.BOARD -> eType = Promotion.PromotionWebviewType.CUSTOM_BOARD
            PromotionCustomType.SPOT -> eType = Promotion.PromotionWebviewType.SPOT
        }

        PromotionNetwork.init(content_key, eType, true, null, getViewInfoCallback(methodName, listener))
    }

    /**
     * Like getViewInfo but for the standard view types. Forcing follows isForced and reaches the
     * post data as on or off, and NEWS and NOTICE still record their badge request time here.
     */
    fun getViewInfoForMercuryModule(promotionViewType: PromotionViewType, isForced: Boolean, listener: PromotionViewInfoListener) {
        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup()) {
            listener.onReceiveInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, PromotionNotInitialized, ""), null)
            return
        }

        val eType: Promotion.PromotionWebviewType
        when (promotionViewType) {
            PromotionViewType.BANNER -> eType = Promotion.PromotionWebviewType.BANNER_DETAIL
            PromotionViewType.NEWS -> {
                eType = Promotion.PromotionWebviewType.NEWS
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NEWS, null)
            }
            PromotionViewType.NOTICE -> {
                eType = Promotion.PromotionWebviewType.NOTICE
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NOTICE, null)
            }
            PromotionViewType.BANNERLEGACY -> {
                eType = Promotion.PromotionWebviewType.BANNER
            }
        }

        PromotionNetwork.init(null, eType, isForced, null, getViewInfoForMercuryModuleCallback(listener, isForced))
    }

    /* request entry to get badge info */
    fun getBadgeInfo(listener: PromotionBadgeInfoListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)

        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup()) {
            listener?.onReceiveInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, PromotionNotInitialized, ""), null)
            return
        }

        // ALL asks for every webview type. getBadgeInfoCallback reads only the badge array of the
        // whole answer.
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.ALL, true, null, getBadgeInfoCallback(methodName, listener))
    }

    fun getBannerInfo(campaignType: Promotion.PromotionCampaignType, bannerType: Promotion.PromotionBannerType, listener: PromotionBannerInfoListener?) {
        // Passes the enums' string values on, so both entry points share one request path.
        getBannerInfoString(campaignType.value, bannerType.value, listener)
    }

    fun getBannerInfoString(campaignType: String, bannerType: String, listener: PromotionBannerInfoListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)

        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup()) {
            listener?.onReceiveInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, PromotionNotInitialized, ""), null)
            return
        }

        // Banner data needs no webview list, so this uses PromotionNetwork.banner rather than
        // init.
        PromotionNetwork.banner(campaignType, bannerType, getBannerInfoStringCallback(listener, methodName))
    }

    fun getAppInvitationData(listener: AppInvitationDataListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)

        // Without a listener the result could not be delivered, so no request is made.
        if (listener == null) {
            LoggerImpl.w(Promotion.TAG, "getAppInvitationData listener is null")
            return
        }

        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup()) {
            listener.onAppInvitationData(ResultAPI(ResultAPI.NEED_INITIALIZE, PromotionNotInitialized, ""), null)
            return
        }
        PromotionNetwork.uaUser(getAppInvitationDataCallback(methodName, listener))
    }

    fun showUAShare(inviteMessage: String, inviteLink: String, listener: PromotionShareListener) {
        // The dialog is built on the calling thread but shown through the main looper.
        val dialog = PromotionUAShareDialog(HiveActivity.getRecentActivity(), inviteMessage, inviteLink, listener)
        Handler(Looper.getMainLooper()).post(showUAShareRunnable(dialog))
    }

    fun setAdditionalInfo(additionalInfo: String) {
        PromotionNetwork.additionalInfo = additionalInfo
    }

    fun setAcquisitionAchieved() {
        LoggerImpl.getCallMethodName(2)

        // Ignored until setLoggedIn(true).
        if (!isLoggedIn)
            return

        // The stored marker is the key string itself, written by setAcquisitionAchievedCallback
        // after a successful send. Its presence stops any further send, so the companion report
        // goes at most once while the stored properties keep it.
        val sendedCompanion = Property.INSTANCE.getValue(PromotionKeys.IS_COMPANION_SENDED)
        if (sendedCompanion != null && sendedCompanion == PromotionKeys.IS_COMPANION_SENDED) {
            LoggerImpl.i(Promotion.TAG, "sendCompanion log exist : skip sending..")
            return
        }
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.COMPANION, true, null, setAcquisitionAchievedCallback)
    }

    fun setLoggedIn(bLoginState: Boolean) {
        // Logging in lets queued events run if the queue is ready. Logging out also turns
        // readiness off, so setEngagementReady(true) must be called again after the next login.
        isLoggedIn = bLoginState

        if (isLoggedIn) {
            handleEvents()
        } else {
            setEngagementReady(false)
        }
    }

    /**
     * Enabling checks, in this order, that the queue is not already ready, that the player is
     * logged in, and that a listener is registered. Each failure returns its own code and leaves
     * the queue not ready.
     */
    fun setEngagementReady(bEnabled: Boolean): ResultAPI {
        if (bEnabled) {
            LoggerImpl.w(Promotion.TAG, "Try to enable")

            if (isReadyToProcess) {
                LoggerImpl.w(Promotion.TAG, "Already set enabled")
                return ResultAPI(UserEngagementAlreadySetReady, "Already set enabled")
            }

            if (!isLoggedIn) {
                LoggerImpl.w(Promotion.TAG, "NOT logged in.")
                return ResultAPI(UserEngagementNotLogined, "NOT logged in")
            } else {
                LoggerImpl.d(Promotion.TAG, "Logged in OK.")
                // Runs before the listener check, so the companion report can be sent even when
                // enabling then fails for a missing listener.
                setAcquisitionAchieved()
            }

            if (engagementListener == null) {
                LoggerImpl.d(Promotion.TAG, "listener NOT registered")
                return ResultAPI(UserEngagementListenerNotRegistered, "listener NOT registered")
            } else {
                LoggerImpl.d(Promotion.TAG, "listener registered OK")
            }

            isReadyToProcess = true
            // Starts draining whatever was queued while not ready.
            handleEvents()

            LoggerImpl.w(Promotion.TAG, "set true")
            return ResultAPI(Success, "set true")
        }

        LoggerImpl.w(Promotion.TAG, "Try to disable")

        // Disabling always succeeds, even when already disabled. While logged in, the next
        // handleEvents call ends a run in progress with FINISH.
        isReadyToProcess = false
        LoggerImpl.w(Promotion.TAG, "set false")

        return ResultAPI(Success, "set false")
    }

    fun processURI(uri: String): Boolean {
        LoggerImpl.apiCalledLog(Promotion.TAG, uri)

        var bProcessed = false

        try {
            val event = UserEngagementEvent(uri)
            LoggerImpl.w(Promotion.TAG, event.toJson().toString())

            // Events that fail UserEngagementEvent's validation are dropped, and false is
            // returned.
            if (event.validationResult != UserEngagementEvent.ValidationResult.OK) {
                bProcessed = false
            } else {
                // interwork events are queued ahead of the others
                var isForced = false
                // Regex.matches needs the whole scheme to equal one alternative, so interwork
                // matches but a longer scheme containing it does not.
                if (Regex("interwork|httpsrwork|intent").matches(event.scheme)) {
                    isForced = true
                }

                if (!isForced)
                    userEngagementEvents.add(event)
                else
                    userEngagementEvents.add(0, event)

                // Processing is posted to the main thread, so true means the event was queued, not
                // that it was handled.
                Android.runOnMainThread(processURIRunnable)

                bProcessed = true
            }
        } catch (e: Exception) {
            // A URI that throws while being parsed is reported as not processed.
            e.printStackTrace()
            bProcessed = false
        }

        LoggerImpl.apiReturnLog(Promotion.TAG, bProcessed.toString())

        return bProcessed
    }

    fun consumeCoupon(couponCode: String, listener: UserEngagementCoupon.CouponListener) {
        val coupon = UserEngagementCoupon(couponCode, listener)
        // UserEngagementCoupon sends the request, and the listener receives the outcome.
        coupon.consume()
    }

    fun requestDownloadInfo(authType: String) {
        // Download info is sent once per app version code; see isUpdatedDownloadInfo.
        if (!isUpdatedDownloadInfo())
            return
        PromotionNetwork.cpi(authType, requestDownloadInfoCallback)
    }

    private fun isUpdatedDownloadInfo(): Boolean {
        val prevVersion = Property.INSTANCE.getValue(PromotionKeys.DOWNLOAD_INFO_VERSION)

        if (prevVersion == null) { // first time update
            return true
        }

        try {
            // True when the stored version differs from the current version code. A failure
            // reading that code also counts as changed.
            return !(prevVersion == Android.getAppVersionCode().toString())
        } catch (e: Exception) {
            e.printStackTrace()
            return true
        }

    }

    internal fun saveDownloadInfoVersion() {
        try {
            // Called after a successful cpi request, so the next requestDownloadInfo is skipped
            // until the version code changes. writeProperties runs even when reading the version
            // failed.
            Property.INSTANCE.setValue(PromotionKeys.DOWNLOAD_INFO_VERSION, Android.getAppVersionCode().toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Property.INSTANCE.writeProperties()
    }

    /**
     * Processes the queue head. For events finished at once it recurses to the next event, so
     * recursion depth grows with the number of such events in a row. Events handed to another
     * module return here and continue when that module's listener calls endEngagement.
     */
    internal fun handleEvents() {
        var event: UserEngagementEvent

        // While not ready but logged in, a run in progress is closed with FINISH. When logged out,
        // nothing is reported and the run flag stays set.
        if (!isReadyToProcess || !isLoggedIn) {
            if (!isReadyToProcess && isLoggedIn && isRuningHandleEvent) {
                engagementListener?.onEngagement(ResultAPI(), Promotion.EngagementEventType.EVENT_TYPE, Promotion.EngagementEventState.FINISH, null)
                isRuningHandleEvent = false
            }
        } else if (!userEngagementEvents.isEmpty()) {
            // BEGIN marks the first event of a run.
            if (!isRuningHandleEvent) {
                engagementListener?.onEngagement(ResultAPI(), Promotion.EngagementEventType.EVENT_TYPE, Promotion.EngagementEventState.BEGIN, null)
                isRuningHandleEvent = true
            }

            LoggerImpl.w(Promotion.TAG, "[UserEngagementImpl::handleEvents]")

            // Removed before dispatch, so a handler that calls handleEvents sees the next event.
            event = userEngagementEvents[0]
            userEngagementEvents.removeAt(0)
            LoggerImpl.w(Promotion.TAG, "[UserEngagementImpl::handleEvents] Event : ${event.toJson()}")

            when (event.host) {
                "game" -> {
                    // game events go straight to the listener. START and END are reported back to
                    // back, with the path as api and the query as param, and then the next event
                    // runs.
                    val api = event.path
                    val param = event.query

                    val contentJson = JSONObject()
                    contentJson.put(HiveKeys.KEY_api, api)
                    contentJson.putCheck("param", param)

                    engagementListener?.onEngagement(ResultAPI(), Promotion.EngagementEventType.EVENT, Promotion.EngagementEventState.START, contentJson)
                    engagementListener?.onEngagement(ResultAPI(), Promotion.EngagementEventType.EVENT, Promotion.EngagementEventState.END, contentJson)

                    handleEvents()
                }

                "hive" -> {
                    // hive events map their path to an interwork API. False means the event was
                    // not taken, so the queue moves on here; true means the handler has continued
                    // the queue or will continue it itself.
                    val path = event.path
                    val hashMapQuery = event.hashMapQuery
                    val eventsString = event.toEventsString()
                    val processed = path != null && handleInterwork(path, hashMapQuery, eventsString)
                    if (!processed) {
                        handleEvents()
                    }
                }

                else -> {
                    // Any other host is skipped with a warning.
                    LoggerImpl.w(Promotion.TAG, "[UserEngagementImpl::handleEvents] Unknown host..")
                    handleEvents()
                }
            }

        } else if (isRuningHandleEvent) {
            // The queue emptied while ready, so the run ends with FINISH.
            engagementListener?.onEngagement(ResultAPI(), Promotion.EngagementEventType.EVENT_TYPE, Promotion.EngagementEventState.FINISH, null)
            isRuningHandleEvent = false
        }
    }

    private fun handleInterwork(api: String, parameter: HashMap<String, String>, event: String): Boolean {
        // Unknown paths return false, so handleEvents skips the event.
        val retrievedInterworkApi = InterworkApi.getInterworkApi(api)

        if (retrievedInterworkApi == null) {
            return false
        }

        when (retrievedInterworkApi.interworkTarget) {
            PromotionImpl.InterworkTarget.AUTH -> {
                return handleAuth(retrievedInterworkApi, parameter, event)
            }

            PromotionImpl.InterworkTarget.SOCIAL -> {
                return handleSocial(retrievedInterworkApi, parameter, event)
            }

            PromotionImpl.InterworkTarget.PROMOTION -> {
                return handlePromotion(retrievedInterworkApi, parameter, event)
            }

            PromotionImpl.InterworkTarget.USERENGAGEMENT -> {
                return handleUserEngagement(retrievedInterworkApi, parameter, event)
            }

            // GAME has no handler and falls through to false.
            PromotionImpl.InterworkTarget.GAME -> {
            }

            PromotionImpl.InterworkTarget.IAP -> {
                return handleIAP(retrievedInterworkApi, parameter, event)
            }
        }

        return false
    }

    private fun handleIAP(api: InterworkApi, parameter: HashMap<String, String>, event: String): Boolean {
        var jsonEvent: JSONObject

        // Each handler parses the event string back into JSON for its START report. A parse
        // failure gives an empty object instead of aborting.
        try {
            jsonEvent = JSONObject(event)
        } catch (e: Exception) {
            jsonEvent = JSONObject()
            e.printStackTrace()
        }

        when (api) {
            PromotionImpl.InterworkApi.IAPPURCHASE -> {
                // The purchase payload is the caller's additionalInfo, and the receipt arrives in
                // handleIAPPurchaseListener.
                val marketPid = parameter["marketpid"]
                val payLoad = additionalInfo
                onEngagementStart(Promotion.EngagementEventType.IAP_PURCHASE, jsonEvent)

                if (marketPid != null) {
                    IAPV4.purchase(marketPid, payLoad, handleIAPPurchaseListener())
                } else {
                    var jsonResultData = JSONObject()
                    try {
                        // org.json treats putting null as a removal, so this END result object
                        // carries no receipt key.
                        jsonResultData.put("iapV4Receipt", null)
                        onEngagementEnd(
                                ResultAPI(ResultAPI.INVALID_PARAM, UserEngagementEmptyMarketPid, "marketpid is null"),
                                Promotion.EngagementEventType.IAP_PURCHASE,
                                jsonResultData)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // Turning readiness off makes the following handleEvents report FINISH. The
                    // remaining events stay queued until setEngagementReady(true) is called again.
                    isReadyToProcess = false
                    handleEvents()
                }
                // True here means this handler has already continued the queue or will continue
                // it, so handleEvents must not advance again.
                return true
            }

            PromotionImpl.InterworkApi.IAPUPDATED -> {
                onEngagementStart(Promotion.EngagementEventType.IAP_UPDATED)
                // START and END are reported at once; without a listener both reports do nothing,
                // and the queue still advances.
                if (engagementListener != null) {
                    onEngagementEnd(
                            ResultAPI(),
                            Promotion.EngagementEventType.IAP_UPDATED,
                            null)
                    handleEvents()
                } else {
                    handleEvents()
                }
                return true
            }
            PromotionImpl.InterworkApi.IAPPROMOTE -> {
                val marketPid = parameter["marketpid"]
                onEngagementStart(Promotion.EngagementEventType.IAP_PROMOTE, jsonEvent)
                if (marketPid != null) {
                    // Stores the product id with IAPV4 and finishes at once. A missing marketpid
                    // ends with UserEngagementEmptyMarketPid instead.
                    IAPV4.setPromotePurchaseMarketPid(marketPid)
                    onEngagementEnd(
                            ResultAPI(),
                            Promotion.EngagementEventType.IAP_PROMOTE,
                            null)
                } else {
                    onEngagementEnd(
                            ResultAPI(ResultAPI.Code.UserEngagementEmptyMarketPid, "marketpid is null"),
                            Promotion.EngagementEventType.IAP_PROMOTE,
                            null)
                }

                handleEvents()
                return true
            }

            else -> {
                // IAP APIs without a branch here are not taken.
                return false
            }
        }
    }

    private fun handleAuth(api: InterworkApi, parameter: HashMap<String, String>, event: String): Boolean {
        val accountV4 = AuthV4Impl.accountV4

        var jsonEvent: JSONObject

        try {
            jsonEvent = JSONObject(event)
        } catch (e: Exception) {
            jsonEvent = JSONObject()
            e.printStackTrace()
        }

        when (api) {
            PromotionImpl.InterworkApi.AUTHLOGIN -> {
                LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN")

                // Only v1 accounts can open the legacy Auth login; v4 and unknown types leave the
                // event untaken.
                if (accountV4.vidType == "v1") {
                    // check guestuser
                    if (isLoggedIn) {
                        var vid = accountV4.uid

                        if (vid != null && !vid.isBlank()) {
                            LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN : Only guest user is acceptable.")
                            return false
                        }
                    }

                    onEngagementStart(Promotion.EngagementEventType.AUTH_LOGIN_VIEW, jsonEvent)
                    // The query parameters are kept for generatePromotionViewPostData to append,
                    // and endEngagement clears them when the event ends.
                    UserEngagementEvent.setQueryParameters(parameter)
                    Auth.login(Auth.LoginType.ACCOUNT, handleAuthLoginListener())
                    return true
                } else if (accountV4.vidType == "v4") {
                    LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN : Not Supprot On AuthV4")
                    return false
                } else {
                    LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN : vidType type is unknown : ${accountV4.vidType}")
                    return false
                }
            }

            else -> {
            }
        }

        LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleAuth] default")
        return false
    }

    private fun handleSocial(api: InterworkApi, parameter: HashMap<String, String>, event: String): Boolean {
        val accountV4 = AuthV4Impl.accountV4
        // Clears parameters left from an earlier event before any branch stores its own.
        UserEngagementEvent.clearQueryParameters()

        var jsonEvent: JSONObject

        try {
            jsonEvent = JSONObject(event)
        } catch (e: Exception) {
            jsonEvent = JSONObject()
            e.printStackTrace()
        }


        when (api) {
            PromotionImpl.InterworkApi.SOCIALCAFE -> {
                LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALCAFE")

                // v1 accounts need a nonblank vid for the legacy social dialog, while v4 accounts
                // open the cafe through AuthV4 without that check.
                if (accountV4.vidType == "v1") {
                    var vid = accountV4.vid
                    if (vid != null && !vid.isBlank()) {
                        onEngagementStart(Promotion.EngagementEventType.SOCIAL_CAFE_VIEW, jsonEvent)
                        UserEngagementEvent.setQueryParameters(parameter)
                        SocialHiveImpl.showHiveDialog(SocialHive.HiveDialogType.CAFE, vid, null, handleSocialCafeDialogListener())
                        return true
                    } else {
                        return false
                    }
                } else if (accountV4.vidType == "v4") {
                    onEngagementStart(Promotion.EngagementEventType.SOCIAL_CAFE_VIEW, jsonEvent)
                    UserEngagementEvent.setQueryParameters(parameter)
                    AuthV4Impl.showCafe(handleSocialCafeListener())
                    return true
                } else {
                    return false
                }
            }

            // Both enum spellings run this branch, with the same v1 and v4 split as the cafe.
            PromotionImpl.InterworkApi.SOCIALINQUIRY, PromotionImpl.InterworkApi.SOCIALINQUERY -> {
                LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALINQUERY")

                if (accountV4.vidType == "v1") {
                    var vid = accountV4.vid
                    if (vid != null && !vid.isBlank()) {
                        onEngagementStart(Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW, jsonEvent)
                        UserEngagementEvent.setQueryParameters(parameter)
                        SocialHiveImpl.showHiveDialog(SocialHive.HiveDialogType.INQUIRY, vid, null, handleSocialInquiryDialogListener())
                        return true
                    } else {
                        return false
                    }
                } else if (accountV4.vidType == "v4") {
                    onEngagementStart(Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW, jsonEvent)
                    UserEngagementEvent.setQueryParameters(parameter)
                    AuthV4Impl.showInquiry(handleSocialInquiryListener())
                    return true
                } else {
                    return false
                }
            }

            PromotionImpl.InterworkApi.SOCIALINVITATION -> {
                LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALINVIATATION")

                // Invitations run only for v1 accounts. They need both the player's vid and a uid
                // query parameter naming the invitee.
                if (accountV4.vidType == "v1") {
                    var inviteeId = parameter["uid"]
                    var vid = accountV4.vid

                    if (vid != null && !vid.isBlank() && inviteeId != null && !inviteeId.isBlank()) {
                        val socialContent = SocialHive.MessageContent("", inviteeId, "", "", "", false)
                        onEngagementStart(Promotion.EngagementEventType.SOCIAL_INVITATION_VIEW, jsonEvent)
                        UserEngagementEvent.setQueryParameters(parameter)
                        SocialHiveImpl.sendInvitationMessage(socialContent, handleSocialInvitationListener())
                        return true
                    } else {
                        return false
                    }
                } else if (accountV4.vidType == "v4") {
                    return false
                } else {
                    return false
                }
            }

            PromotionImpl.InterworkApi.SOCIALMESSAGE -> {
                LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleSocial] SOCIALMESSAGE")

                // Same requirements as the invitation; an absent text parameter is replaced by an
                // empty string.
                if (accountV4.vidType == "v1") {
                    var inviteeId = parameter["uid"]
                    var messageContent = parameter["text"]
                    var vid = accountV4.vid

                    if (vid != null && !vid.isBlank() && inviteeId != null && !inviteeId.isBlank()) {
                        var socialContent: SocialHive.MessageContent

                        if (messageContent != null) {
                            socialContent = SocialHive.MessageContent("", inviteeId, messageContent, "", "", false)
                        } else {
                            socialContent = SocialHive.MessageContent("", inviteeId, "", "", "", false)
                        }

                        onEngagementStart(Promotion.EngagementEventType.SOCIAL_MESSAGE, jsonEvent)
                        UserEngagementEvent.setQueryParameters(parameter)
                        SocialHiveImpl.sendMessage(socialContent, handleSocialMessageListener())
                        return true
                    } else {
                        return false
                    }
                } else if (accountV4.vidType == "v4") {
                    return false
                } else {
                    return false
                }
            }

            else -> {
            }
        }

        LoggerImpl.d(Auth.TAG, "[Auth::handleSocial] default")
        return false
    }

    private fun handlePromotion(api: InterworkApi, parameter: HashMap<String, String>, event: String): Boolean {
        var jsonEvent: JSONObject

        try {
            jsonEvent = JSONObject(event)
        } catch (e: Exception) {
            jsonEvent = JSONObject()
            e.printStackTrace()
        }

        when (api) {
            PromotionImpl.InterworkApi.PROMOTIONSHOW -> {
                LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handlePromotion] PROMOTIONSHOW")

                // The type query parameter is the content key of the view to show.
                val cid = parameter["type"]

                if (cid != null) {
                    // Closes the registered promotion view, if any, before opening the requested
                    // one. Its CLOSED callback goes to that view's own caller.
                    mPromotionDialogListener?.needDialogClosed(ResultAPI())

                    onEngagementStart(Promotion.EngagementEventType.PROMOTION_VIEW, jsonEvent)
                    UserEngagementEvent.setQueryParameters(parameter)
                    // Goes through the server request and showViews. handlePromotionShowListener
                    // ends the engagement on CLOSED or GOBACK, including when the server has
                    // nothing to show.
                    showCustomContents(PromotionCustomType.VIEW, cid, handlePromotionShowListener())
                    return true
                } else {
                    return false
                }
            }

            PromotionImpl.InterworkApi.OFFERWALLSHOW, PromotionImpl.InterworkApi.PROMOTIONOFFERWALL -> {
                LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handlePromotion] OFFERWALLSHOW")
                onEngagementStart(Promotion.EngagementEventType.OFFERWALL_VIEW, jsonEvent)
                UserEngagementEvent.setQueryParameters(parameter)
                // The offerwall uses its own showing flag, so this opens even while another
                // promotion view is up.
                showOfferwall(handlePromotionOfferwallListener())
                return true
            }
            PromotionImpl.InterworkApi.PROMOTIONCOMPANION -> {
                val cid = parameter["cid"]
                val tid = parameter["tid"]

                val companionData = JSONObject()
                // A missing or blank cid or tid is sent as an empty string.
                companionData.putCheck("cid", if (cid.isNullOrBlank()) "" else cid)
                companionData.putCheck("tid", if (tid.isNullOrBlank()) "" else tid)

                onEngagementStart(Promotion.EngagementEventType.COMPANION, jsonEvent)
                // Sent forced with the companion data. handlePromotionCompanionCallback ends the
                // engagement whatever the result.
                PromotionNetwork.init(null, Promotion.PromotionWebviewType.COMPANION, true, companionData, handlePromotionCompanionCallback)

                return true
            }

            else -> {
            }
        }

        LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handlePromotion] default")
        return false
    }

    private fun handleUserEngagement(api: InterworkApi, parameter: HashMap<String, String>, event: String): Boolean {
        var jsonEvent: JSONObject

        try {
            jsonEvent = JSONObject(event)
        } catch (e: Exception) {
            jsonEvent = JSONObject()
            e.printStackTrace()
        }

        when (api) {
            PromotionImpl.InterworkApi.PROMOTIONCOUPON -> {
                LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleUserEngagement] PROMOTIONCOUPON")
                var couponid = parameter["couponid"]
                onEngagementStart(Promotion.EngagementEventType.COUPON, jsonEvent)
                // A missing couponid still reports START and then END with an error. Returning
                // false makes handleEvents move on to the next event.
                if (couponid != null) {
                    UserEngagementEvent.setQueryParameters(parameter)
                    consumeCoupon(couponid, handleUserEngagementCouponListener())
                    return true
                } else {
                    onEngagementEnd(ResultAPI(ResultAPI.INVALID_PARAM, UserEngagementEmptyCouponId, "couponid is null"), Promotion.EngagementEventType.COUPON, null)
                    return false
                }
            }

            else -> {
            }
        }

        LoggerImpl.d(Promotion.TAG, "[UserEngagementImpl::handleUserEngagement] default")
        return false
    }

    /**
     * The one-argument form sends no event JSON with START.
     */
    private fun onEngagementStart(eventType: Promotion.EngagementEventType) {
        engagementListener?.onEngagement(ResultAPI(), eventType, Promotion.EngagementEventState.START, null)
    }

    private fun onEngagementStart(eventType: Promotion.EngagementEventType, jsonEvent: JSONObject) {
        engagementListener?.onEngagement(ResultAPI(), eventType, Promotion.EngagementEventState.START, jsonEvent)
    }

    /**
     * Reports END only, while endEngagement also clears the query parameters and advances the
     * queue.
     */
    internal fun onEngagementEnd(result: ResultAPI, eventType: Promotion.EngagementEventType, resultObj: JSONObject?) {
        engagementListener?.onEngagement(result, eventType, Promotion.EngagementEventState.END, resultObj)
    }

    /* video activity result callback */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d(Promotion.TAG, "onActivityResult :: requestCode :  $requestCode, resultCode : $resultCode")

        // The pid and start time were stored when videoplay launched the player.
        val vpPid = Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_PID)
        // A missing start time defaults to now, giving zero seconds. A start 12,345 ms ago gives
        // 12 seconds, and a clock set back before the start gives a negative value that is clamped
        // to 0.
        val vpStartAtLong = java.lang.Long.parseLong(Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_START_AT, System.currentTimeMillis().toString()))
        val runtimeSeconds = ((System.currentTimeMillis() - vpStartAtLong) / 1000).toInt()
        val runtimeInt = if (runtimeSeconds >= 0) runtimeSeconds else 0

        if (resultCode == Activity.RESULT_OK) {
            // Only the video request code is handled here; other results are ignored.
            if (requestCode == YOUTUBE_VIDEO_PLAY_REQUEST) {
                var result: Int
                var message: String
                var pid: Int
                var rpResult: ResultAPI

                if (data != null) {
                    // A missing intent counts as an undefined result.
                    result = data.getIntExtra("result", PromotionVideoActivity.UNDEFINED_RESULT)
                } else {
                    result = PromotionVideoActivity.UNDEFINED_RESULT
                }

                message = data?.getStringExtra("errorMessage") ?: ""
                // A missing pid string becomes 0.
                pid = Integer.parseInt(data?.getStringExtra("pid") ?: "0")

                // Finished logs a video end. A button cancel, unable-to-play and anything else log
                // a close with kind button or forced, a message and the seconds watched.
                if (result == PromotionVideoActivity.VIDEO_PLAY_FINISHED) {
                    rpResult = ResultAPI(ResultAPI.SUCCESS, PromotionFinishPlayback, "")
                    logVideoEnd(pid)
                } else if (result == PromotionVideoActivity.VIDEO_PLAY_CANCELED) {
                    rpResult = ResultAPI(ResultAPI.SUCCESS, PromotionCancelPlayback, "")
                    logVideoClose(pid, "button", "", runtimeInt)
                } else if (result == PromotionVideoActivity.UNABLE_TO_PLAY) {
                    rpResult = ResultAPI(ResultAPI.UNKNOWN, PromotionYTPlayerError, "unable to play")
                    logVideoClose(pid, "forced", message, runtimeInt)
                } else {
                    rpResult = ResultAPI(PromotionYTPlayerError, "unknown error")
                    logVideoClose(pid, "forced", "undefined", runtimeInt)
                }

                // Sent to the current dialog; when none is registered the result is dropped.
                mPromotionDialog?.onPlaybackFinish(rpResult)
            }

        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == YOUTUBE_VIDEO_PLAY_REQUEST) {
            val rpResult = ResultAPI(ResultAPI.UNKNOWN, PromotionYTPlayerError, "unknown error")

            // A close is logged only when the intent carries a pid and a pid was stored. The pid
            // logged is the one from the intent.
            val errorPid = data?.getStringExtra("pid")
            if (errorPid != null && !errorPid.isBlank()) {
                val vpPidInt = Integer.parseInt(errorPid)
                if (vpPid != null && !vpPid.isBlank()) {
                    logVideoClose(vpPidInt, "forced", "unknown", runtimeInt)
                }
            }

            // A canceled video result always counts as a player error.
            mPromotionDialog?.onPlaybackFinish(rpResult)
        }
    }

    fun processPromotionScheme(scheme: Scheme): Boolean {
        // Handles links tapped inside a promotion webview; returns true when the link was taken
        // here and false otherwise.
        LoggerImpl.dL(Promotion.TAG, "[schemeEvent] url : $scheme")
        LoggerImpl.dR(Promotion.TAG, "[schemeEvent]")

        // split query using scheme if query has pipe("|")

        val uri = Uri.parse(scheme.url)
        val query = uri.query ?: ""

        // Interwork-style links close the matching view now and become engagement events later.
        if (Regex("interwork|httpsrwork|intent").matches(scheme.scheme)) {
            val path = scheme.path
            val interworkApi = if (path != null) {
                InterworkApi.getInterworkApi(path)
            } else {
                null
            }

            if (interworkApi != null) {
                // closeView runs for promotion targets and closeViewAll for IAP targets; other
                // targets keep the view open.
                when (interworkApi.interworkTarget) {
                    PromotionImpl.InterworkTarget.PROMOTION -> {
                        mPromotionDialog?.closeView()
                    }
                    PromotionImpl.InterworkTarget.IAP -> {
                        mPromotionDialog?.closeViewAll()
                    }
                    else -> {}
                }
            }

            // processURI runs 500 ms after the close calls above, on the main thread. True is
            // returned at once, whether or not the event later validates.
            Handler(Looper.getMainLooper()).postDelayed(processPromotionSchemeRunnable(scheme), 500)
            return true
        } else if (scheme.scheme == "hivepromotion" || scheme.scheme == "c2smercury") {
            // Parameters are separated by pipes, and trailing empty pieces are dropped. So a|1|
            // gives [a, 1], and an empty query gives no parameters.
            var parameter = query.split(Regex("\\|"), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            when (scheme.host) {

                "offauto" -> {
                    // With fewer than two parameters, the whole query is treated as fullscreen
                    // view data. Otherwise the first is a key and the second an integer, which
                    // PromotionDialog remembers before the view closes.
                    if (parameter.size < 2) {
                        mPromotionDialog?.showNewFullScreenView(query)
                    } else {
                        LoggerImpl.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [offauto]. query is " + parameter[0] + " & " + parameter[1])

                        try {
                            val key = parameter[0]
                            // A non-numeric value throws, and the link is then reported as not
                            // taken.
                            val value = Integer.valueOf(parameter[1])
                            PromotionDialog.memorizeOffAutoParams(key, value)
                            mPromotionDialog?.closeView()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return false
                        }

                    }
                    return true
                }
                "goback" -> {
                    // The host string goback is passed on to closeView.
                    mPromotionDialog?.closeView(scheme.host)
                    return true
                }
                "gobrowser" -> {
                    // Needs a flag and a URL: the URL opens in an outside app, and a flag of 1
                    // also closes the view. With fewer parameters nothing happens, but true is
                    // still returned.
                    if (parameter.size >= 2) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(parameter[1])
                        mPromotionDialog?.activity?.startActivity(intent)

                        if (parameter[0] == "1") {
                            mPromotionDialog?.closeView()
                        }
                    }
                    return true
                }
                "close" -> {
                    mPromotionDialog?.closeView()
                    return true
                }
                "fullscreen" -> {
                    mPromotionDialog?.showNewFullScreenView(query)
                    return true
                }
                "showOfferwall" -> {
                    mPromotionDialog?.closeView()
                    PromotionImpl.showOfferwall(PromotionImpl.processPromotionSchemeOfferwallListener())
                    return true
                }
                "videoplay" -> {
                    // Needs pid, showAfter, hideAfter and the video URL. With fewer parameters the
                    // branch ends without returning, and the function returns false.
                    if (parameter.size >= 4) {
                        var pid = parameter[0]
                        var showAfter = parameter[1]
                        var hideAfter = parameter[2]
                        var url = Uri.parse(parameter[3])
                        // This local scheme is the URL's scheme and shadows the function parameter
                        // for the rest of the branch.
                        var scheme = url.scheme
                        var host = url.host
                        var path: String? = url.path
                        var videoId: String? = null
                        var encedDId = "QUl6YVN5Q1BxVjBvdGlkYXoyNHEwNEcwMlpyZmh6ZHNDTzFWZW00\n"
                        // developerId is decoded from the Base64 constant above and only handed to
                        // PromotionVideoActivity.
                        var developerId = String(Base64.decode(encedDId.toByteArray(Charsets.UTF_8), Base64.DEFAULT), Charsets.UTF_8)

                        if (scheme == "https") {
                            if (host == "youtube.com" || host == "www.youtube.com") {
                                if (path == "/watch") {
                                    if (url.queryParameterNames.contains("v")) {
                                        videoId = url.getQueryParameter("v")
                                    }
                                }
                            } else if (host == "youtu.be") {
                                if (path != null && path.startsWith("/"))
                                    path = path.substring(1)
                                videoId = path
                            }
                        }

                        // play youtube video
                        var youtubeIntent = Intent(mPromotionDialog?.activity, PromotionVideoActivity::class.java)

                        youtubeIntent.putExtra("videoId", videoId)
                        youtubeIntent.putExtra("showAfter", showAfter)
                        youtubeIntent.putExtra("hideAfter", hideAfter)
                        youtubeIntent.putExtra("developerId", developerId)
                        youtubeIntent.putExtra("pid", pid)

                        // Started from the dialog's activity, so the result returns to that
                        // HiveUiActivity and on to onActivityResult above.
                        mPromotionDialog?.activity?.startActivityForResult(youtubeIntent, YOUTUBE_VIDEO_PLAY_REQUEST)

                        var st = ResultAPI(ResultAPI.SUCCESS, PromotionStartPlayback, PromotionStartPlayback.name)
                        mPromotionDialog?.onPlaybackStart(st)

                        // Saved for onActivityResult to compute the watched time and check the
                        // pid.
                        Property.INSTANCE.setValue(PromotionKeys.VIDEO_PROMOTION_PID, pid)
                        Property.INSTANCE.setValue(PromotionKeys.VIDEO_PROMOTION_START_AT, System.currentTimeMillis().toString())
                        Property.INSTANCE.writeProperties()
                        return true
                    }
                }

                "windowopen" -> {
                    // Only type external opens a link: the url parameter is URL-decoded when
                    // present and opened with ACTION_VIEW from the most recent activity. Other
                    // types are still reported as taken.
                    val params = scheme.parameter
                    if (params.get("type").orEmpty() == "external") {
                        var targetUrl = params.get("url") ?: ""
                        if (!targetUrl.isBlank()) {
                            targetUrl = URLDecoder.decode(targetUrl, "UTF-8")
                        }

                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(targetUrl)
                        HiveActivity.getRecentActivity().startActivity(intent)
                    }
                    return true
                }
            }
        }

        // Reached for other schemes, unknown hosts and a videoplay link with too few parameters.
        return false
    }

    /**
     * Each network entry is written as a string and parsed again as JSON, so that string form must
     * be a JSON object; a parse failure throws out of this method.
     */
    fun convertWebViewInfoList(arrayList: ArrayList<PromotionNetwork.WebViewInfo>): ArrayList<PromotionView.WebViewInfo> {
        val webViewInfoPVList = java.util.ArrayList<PromotionView.WebViewInfo>()
        for (item in arrayList) {
            val jsonObject = JSONObject(item.toString())
            webViewInfoPVList.add(PromotionView.WebViewInfo(jsonObject))
        }
        return webViewInfoPVList
    }

    /**
     * Builds the post body for one view: base data plus a promotion block of content_key, pid,
     * type_webview and forced, where anything other than on or off becomes off. The current
     * event's query parameters are then appended; if appending returns null, only the base data is
     * returned.
     */
    fun generatePromotionViewPostData(webViewInfo: PromotionView.WebViewInfo, isForced: String): String {
        val jsonObject = JSONObject().putPromotionBasePostData()

        try {
            val postData = JSONObject()
            postData.put("content_key", webViewInfo.contentKey)
            postData.put("pid", webViewInfo.pid)
            postData.put("type_webview", webViewInfo.typeWebView)

            if (isForced == "on" || isForced == "off") {
                postData.put("forced", isForced)
            } else {
                postData.put("forced", "off")
            }

            // input post data
            jsonObject.put(HiveKeys.KEY_promotion, postData)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val jsonObjectWithQueryParameters = UserEngagementEvent.appendQueryParameters(jsonObject)
        if (jsonObjectWithQueryParameters != null) {
            return jsonObjectWithQueryParameters.toString()
        }

        return JSONObject().putPromotionBasePostData().toString()
    }

    /* promotion for v2 news */
    fun requestNavigation() {
        // The answer is cached on NewsV2Activity, its images are pre-loaded, and banner lists are
        // requested. showPromotion for NEWS or NOTICE needs this done first.
        PromotionNetwork.navigation(requestNavigationCallback)
    }

    internal fun preLoadImageNavigation(navigation: Navigation) {
        // Images go to the disk cache only, and three icon states of each menu item are loaded.
        val displayImageOptions = DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).build()
        val giftBoxIcon = navigation.giftBoxIconUrl
        Resource.loadImage(giftBoxIcon, displayImageOptions)

        for (menuItem in navigation.menuList) {
            val iconItem = menuItem.icon
            if (iconItem != null) {
                Resource.loadImage(iconItem.offDark, displayImageOptions)
                Resource.loadImage(iconItem.offLight, displayImageOptions)
                Resource.loadImage(iconItem.onLightDark, displayImageOptions)
            }
        }
    }

    internal fun requestBannerList(menuList: java.util.ArrayList<PromotionNetwork.Menu>) {
        if (menuList.isEmpty()) {
            LoggerImpl.d(Promotion.TAG, "[requestBannerList] menuList is empty")
            return
        }

        for (menuItem in menuList) {
            val contents = menuItem.contents
            // Only menus whose contents are native banners have a banner list to fetch, and each
            // gets its own request and callback.
            if ((contents != null) &&
                    (contents.area == "native") &&
                    (contents.accept == "banner")) {
                LoggerImpl.d(Promotion.TAG, "[requestBannerList] Request bannerList menu data: $menuItem")
                PromotionNetwork.bannerList(menuItem.promotionType, menuItem.bannerType, requestBannerListCallback(menuItem))
            }
        }
    }

    internal fun preLoadImageBannerList(bannerList: BannerList) {
        val displayOptions = DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true).build()

        // Cleared on each call. The list then gains each banner only when its image finishes
        // loading, in completion order; failed images are never added.
        NewsV2Activity.downloadBannerList.clear()
        for (banner in bannerList.bannerList) {
            ImageLoader.getInstance().loadImage(banner.image, displayOptions, preLoadImageBannerListListener(banner))
        }
    }

    fun saveForceTime(key: String) {
        // Same day stamp as in showPromotion, stored under offauto plus the key. getForceTime
        // reads offautonews or offautonotice.
        var newTime = Calendar.getInstance().get(Calendar.YEAR).toString() +
                String.format("%02d", Calendar.getInstance().get(Calendar.MONTH)) +
                String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH))

        Property.INSTANCE.setValue("offauto" + key, newTime)
        LoggerImpl.i(Promotion.TAG, "saveForceTime key: "+"offauto"+key+", value: "+newTime)
        Property.INSTANCE.writeProperties()
    }

    fun getForceTime(type: PromotionViewType) : String {
        // Other view types read the entry named offauto alone.
        var key = when(type) {
            Promotion.PromotionViewType.NOTICE -> "notice"
            Promotion.PromotionViewType.NEWS -> "news"
            else ->  ""
        }

        // An absent entry gives an empty string, which never equals a day stamp.
        var value = Property.INSTANCE.getValue("offauto" + key, "")
        LoggerImpl.i(Promotion.TAG, "getForceTime value: "+value)
        return value
    }

    fun onResume(activity: Activity) {
    }

    /* callbacks, listeners and runnables of the requests above */

    internal val schemeEventFunc = { scheme: Scheme -> processPromotionScheme(scheme) }

    /**
     * Both functions are handed to every PromotionDialog.Builder, so links and post data from any
     * dialog come back to this object.
     */
    internal val generatePostDataFunc = { webViewInfo: PromotionView.WebViewInfo, isForced: String -> generatePromotionViewPostData(webViewInfo, isForced) }

    // the offerwall is enabled while the server lists an offerwall view
    internal val initializeOfferwallCallback = { result: ResultAPI, list: ArrayList<PromotionNetwork.WebViewInfo>, _: JSONObject ->
        if (result.isSuccess()) {
            // Only a successful answer updates the state; a failed one keeps the last stored
            // value.
            Property.INSTANCE.setValue(PromotionKeys.OFFERWALL_STATE, if (list.isEmpty()) "0" else "1")
            Property.INSTANCE.writeProperties()
        }
        LoggerImpl.d(Promotion.TAG, "[initialize] offerwall : $result, state : ${offerwallState.value}")
    }

    internal val initializeBannerDetailCallback = { result: ResultAPI, list: ArrayList<PromotionNetwork.WebViewInfo>, _: JSONObject ->
        if (result.isSuccess()) {
            // Each listed banner-detail image is fetched into the disk cache ahead of display.
            val options = DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).build()
            for (info in list) {
                preDownloadBannerImage(info.image, options)
            }
        }
    }

    /**
     * Shared by all pre-downloads; it only logs.
     */
    internal val preDownloadBannerImageListener = object : SimpleImageLoadingListener() {
        override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
            LoggerImpl.d(Promotion.TAG, "[preDownloadBannerImage] loaded : $imageUri")
        }

        override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
            LoggerImpl.w(Promotion.TAG, "[preDownloadBannerImage] failed : $imageUri")
        }
    }

    /**
     * These logging-request callbacks only write their result to the log.
     */
    internal val onBannerCallback = { result: ResultAPI -> LoggerImpl.d(Promotion.TAG, "[newsLogClick] $result") }

    internal val logReviewCallback = { result: ResultAPI -> LoggerImpl.d(Promotion.TAG, "[logReview] $result") }

    internal val logExitCallback = { result: ResultAPI -> LoggerImpl.d(Promotion.TAG, "[logExit] $result") }

    internal val logVideoEndCallback = { result: ResultAPI -> LoggerImpl.d(Promotion.TAG, "[logVideoEnd] $result") }

    internal val logVideoCloseCallback = { result: ResultAPI -> LoggerImpl.d(Promotion.TAG, "[logVideoClose] $result") }

    internal val requestDownloadInfoCallback = { result: ResultAPI ->
        if (result.isSuccess()) {
            // Stored only after success, so a failed send is tried again on the next
            // requestDownloadInfo.
            saveDownloadInfoVersion()
        }
    }

    internal val setAcquisitionAchievedCallback = { result: ResultAPI, _: ArrayList<PromotionNetwork.WebViewInfo>, _: JSONObject ->
        if (result.isSuccess()) {
            // The marker value equals its key, matching the check in setAcquisitionAchieved.
            Property.INSTANCE.setValue(PromotionKeys.IS_COMPANION_SENDED, PromotionKeys.IS_COMPANION_SENDED)
            Property.INSTANCE.writeProperties()
        }
    }

    /**
     * One shared Runnable; each post runs handleEvents once.
     */
    internal val processURIRunnable = Runnable { handleEvents() }

    internal fun showUAShareRunnable(dialog: PromotionUAShareDialog) = Runnable { dialog.show() }

    // interwork schemes of a promotion view run as engagement events
    internal fun processPromotionSchemeRunnable(scheme: Scheme) = Runnable { processURI(scheme.url) }

    /* promotion views: one HiveUiActivity holding one PromotionDialog */
    private fun showPromotionDialog(methodName: String, listener: PromotionViewListener?, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>, isForced: Boolean, isOfferwall: Boolean) {
        // Each kind has its own flag. A second open of the same kind reports IN_PROGRESS with
        // CLOSED and launches nothing.
        if (if (isOfferwall) mShowingOfferwall else mShowing) {
            listener?.onPromotionView(ResultAPI(ResultAPI.IN_PROGRESS, PromotionAlreadyShowing, "API Call Duplicated : $methodName"),
                    Promotion.PromotionViewResultType.CLOSED)
            return
        }
        // Set before the activity launches, so a call that arrives meanwhile is refused.
        if (isOfferwall) mShowingOfferwall = true else mShowing = true

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)

        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, object : OnActivityLifecycle() {
            // Per-view state captured by the listener: the dialog and listener for onDestroy, and
            // closed so that close runs only once.
            var dialog: PromotionDialog? = null
            var dialogListener: PromotionDialog.PromotionDialogListener? = null
            var closed = false

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)

                val promotionDialogListener = object : PromotionDialog.PromotionDialogListener {
                    // Runs once per view. It dismisses the dialog and clears this kind's listener
                    // and flag, and it clears mPromotionDialog only when a newer view has not
                    // replaced it. It then reports to the caller and finishes the host activity.
                    fun close(result: ResultAPI, resultType: Promotion.PromotionViewResultType) {
                        if (closed) return
                        closed = true
                        dialog?.dismissMercury()
                        if (isOfferwall) {
                            mPromotionDialogOfferwallListener = null
                            mShowingOfferwall = false
                        } else {
                            mPromotionDialogListener = null
                            mShowing = false
                        }
                        if (mPromotionDialog === dialog) mPromotionDialog = null

                        LoggerImpl.apiCallbackLog(Promotion.TAG, methodName, result.toString())
                        listener?.onPromotionView(result, resultType)
                        activity.finish()
                    }

                    // GOBACK is reported when the dialog closes for a scheme, CLOSED otherwise.
                    override fun needDialogClosed(result: ResultAPI, scheme: String) {
                        close(result, Promotion.PromotionViewResultType.GOBACK)
                    }

                    override fun needDialogClosed(result: ResultAPI) {
                        close(result, Promotion.PromotionViewResultType.CLOSED)
                    }

                    override fun onDialogShow() {
                        val result = ResultAPI()
                        LoggerImpl.apiCallbackLog(Promotion.TAG, methodName, result.toString())
                        listener?.onPromotionView(result, Promotion.PromotionViewResultType.OPENED)
                    }

                    override fun onPlaybackStart(result: ResultAPI) {
                        listener?.onPromotionView(result, Promotion.PromotionViewResultType.START_PLAYBACK)
                    }

                    override fun onPlaybackFinish(result: ResultAPI) {
                        listener?.onPromotionView(result, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
                    }
                }
                dialogListener = promotionDialogListener
                // Registered so handlePromotion can close this view from outside.
                if (isOfferwall) mPromotionDialogOfferwallListener = promotionDialogListener else mPromotionDialogListener = promotionDialogListener

                // Built inside onCreate, because the dialog needs the new host activity.
                val promotionDialog = PromotionDialog.Builder(activity, convertWebViewInfoList(webViewInfoList), promotionDialogListener)
                        .setForced(isForced)
                        .setSchemeEventFunc(schemeEventFunc)
                        .setGeneratePostDataFunc(generatePostDataFunc)
                        .build()
                dialog = promotionDialog
                // The newest view becomes the target for scheme actions and video results.
                mPromotionDialog = promotionDialog
                promotionDialog.show()
            }

            override fun onDestroy(activity: Activity) {
                // If the activity is destroyed before any close, the caller still gets CLOSED with
                // a success result.
                if (!closed) {
                    dialogListener?.needDialogClosed(ResultAPI())
                }
                dialog?.dismiss()
                super.onDestroy(activity)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
            }
        })
    }

    private fun showViews(methodName: String, listener: PromotionViewListener?, result: ResultAPI, list: ArrayList<PromotionNetwork.WebViewInfo>,
                          failCode: ResultAPI.Code, isForced: Boolean, isOfferwall: Boolean) {
        // Failure is reported as NETWORK with the caller's failCode and the server message, and a
        // success with an empty list as CANCELED with PromotionShowDialogFail. Either way the
        // listener hears CLOSED and no activity starts.
        if (result.isFailure() || list.isEmpty()) {
            val closeResult = if (result.isFailure()) ResultAPI(ResultAPI.NETWORK, failCode, result.getMessage())
                              else ResultAPI(ResultAPI.CANCELED, PromotionShowDialogFail, "no contents to show")
            LoggerImpl.apiCallbackLog(Promotion.TAG, methodName, closeResult.toString())
            listener?.onPromotionView(closeResult, Promotion.PromotionViewResultType.CLOSED)
            return
        }
        showPromotionDialog(methodName, listener, list, isForced, isOfferwall)
    }

    /**
     * bForce from showPromotion becomes the dialog's forced setting, so banner types always open
     * unforced.
     */
    internal fun showPromotionCallback(methodName: String, listener: PromotionViewListener?, promotionViewType: PromotionViewType,
                                       promotionWebviewType: Promotion.PromotionWebviewType, isForced: Boolean): InitCallback =
            { result: ResultAPI, list: ArrayList<PromotionNetwork.WebViewInfo>, _: JSONObject ->
                LoggerImpl.d(Promotion.TAG, "[showPromotion] ${promotionViewType.value} (${promotionWebviewType.value}) : $result")
                showViews(methodName, listener, result, list, PromotionNetworkError, isForced, false)
            }

    /**
     * Custom contents always open forced, under mShowing.
     */
    internal fun showCustomContentsCallback(methodName: String, listener: PromotionViewListener?): InitCallback =
            { result: ResultAPI, list: ArrayList<PromotionNetwork.WebViewInfo>, _: JSONObject ->
                showViews(methodName, listener, result, list, PromotionNetworkErrorShowCustomContents, true, false)
            }

    /**
     * The offerwall opens forced, under mShowingOfferwall.
     */
    internal fun showOfferwallCallback(methodName: String, listener: PromotionViewListener?): InitCallback =
            { result: ResultAPI, list: ArrayList<PromotionNetwork.WebViewInfo>, _: JSONObject ->
                showViews(methodName, listener, result, list, PromotionNetworkErrorShowOfferwall, true, true)
            }

    /**
     * Listener for an offerwall opened from a scheme; it only logs.
     */
    fun processPromotionSchemeOfferwallListener() = object : PromotionViewListener {
        override fun onPromotionView(result: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) {
            LoggerImpl.d(Promotion.TAG, "[schemeEvent] showOfferwall : $result, $promotionEventType")
        }
    }

    /* review and exit popups */
    internal fun showReviewCallback(methodName: String, listener: PromotionViewListener?): (ResultAPI, Review.ReviewResponse) -> Unit = { result: ResultAPI, response: Review.ReviewResponse ->
        if (mShowingReview) {
            // The guard is checked when the answer arrives, so a second request is refused only
            // while an earlier popup is still showing.
            listener?.onPromotionView(ResultAPI(ResultAPI.IN_PROGRESS, PromotionAlreadyShowing, "API Call Duplicated : $methodName"),
                    Promotion.PromotionViewResultType.CLOSED)
        } else if (result.isFailure() || response.state != 1) {
            // state other than 1: the server has no review to ask for now
            LoggerImpl.apiCallbackLog(Promotion.TAG, methodName, result.toString())
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
        } else {
            // Set before showing. The dismiss listener resets it and reports CLOSED, after the
            // OPENED sent below.
            mShowingReview = true
            val activity = HiveActivity.getRecentActivity()
            AlertDialog.Builder(activity)
                    .setTitle(response.labelTitle)
                    .setMessage(response.labelMsg)
                    .setPositiveButton(response.labelOk) { _, _ ->
                        logReview(response.keyOk)
                        // Ok also opens the review URL when one is given. AlertDialog buttons
                        // dismiss the dialog after their handler runs, so each button leads to the
                        // dismiss listener.
                        if (response.url.isNotBlank()) {
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(response.url)))
                        }
                    }
                    .setNegativeButton(response.labelNo) { _, _ -> logReview(response.keyNo) }
                    .setNeutralButton(response.labelNext) { _, _ -> logReview(response.keyNext) }
                    .setOnDismissListener {
                        mShowingReview = false
                        LoggerImpl.apiCallbackLog(Promotion.TAG, methodName, ResultAPI().toString())
                        listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
                    }
                    .show()
            // Reported right after show, before any button is pressed.
            listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
        }
    }

    internal fun showNativeReviewListener() = object : PromotionViewListener {
        override fun onPromotionView(result: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) {
            LoggerImpl.apiCallbackLog(Promotion.TAG, "showNativeReview", "$result, $promotionEventType")
        }
    }

    // the exit popup shows even when the more-games answer failed; only its more-games button needs it
    internal fun showExitCallback(methodName: String, listener: PromotionViewListener?): (ResultAPI, JSONObject) -> Unit = { result: ResultAPI, content: JSONObject ->
        if (mShowingExit) {
            listener?.onPromotionView(ResultAPI(ResultAPI.IN_PROGRESS, PromotionAlreadyShowing, "API Call Duplicated : $methodName"),
                    Promotion.PromotionViewResultType.CLOSED)
        } else {
            // Set before showing and reset by the dismiss listener.
            mShowingExit = true
            val activity = HiveActivity.getRecentActivity()
            // A failed answer gives no URL, which hides the more-games button below.
            val moreGamesUrl = if (result.isSuccess()) content.optString("url") else ""
            // Stays CLOSED unless the exit button is pressed. AlertDialog runs a button's click
            // handler before dismissing, so the dismiss listener reports NEED_TO_EXIT after exit
            // and CLOSED after cancel, more or back.
            var resultType = Promotion.PromotionViewResultType.CLOSED
            // A blank server title or message falls back to a local string resource.
            val builder = AlertDialog.Builder(activity)
                    .setTitle(content.optString("title").ifBlank { Resource.getString("promotion_exit_title") ?: "" })
                    .setMessage(content.optString("msg").ifBlank { Resource.getString("promotion_exit_message") ?: "" })
                    .setPositiveButton(Resource.getString("promotion_exit_ok")) { _, _ ->
                        logExit("exit")
                        resultType = Promotion.PromotionViewResultType.NEED_TO_EXIT
                    }
                    .setNegativeButton(Resource.getString("promotion_exit_cancel")) { _, _ -> logExit("cancel") }
                    .setOnDismissListener {
                        mShowingExit = false
                        LoggerImpl.apiCallbackLog(Promotion.TAG, methodName, "$resultType")
                        listener?.onPromotionView(ResultAPI(), resultType)
                    }
            if (moreGamesUrl.isNotBlank()) {
                builder.setNeutralButton(Resource.getString("promotion_exit_more")) { _, _ ->
                    logExit("more")
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(moreGamesUrl)))
                }
            }
            builder.show()
            listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
        }
    }

    /* data requests */
    private fun toViewInfoList(list: ArrayList<PromotionNetwork.WebViewInfo>, isForced: String): ArrayList<Promotion.PromotionViewInfo> {
        // Each view becomes its URL plus the post body generatePromotionViewPostData builds, with
        // forced set from isForced.
        val viewInfoList = ArrayList<Promotion.PromotionViewInfo>()
        for (info in convertWebViewInfoList(list)) {
            viewInfoList.add(Promotion.PromotionViewInfo(info.url, generatePromotionViewPostData(info, isForced)))
        }
        return viewInfoList
    }

    /**
     * A failed request becomes RESPONSE_FAIL with PromotionResponseFailGetViewInfo and a null
     * list. A success passes the server result with a list that may be empty.
     */
    internal fun getViewInfoCallback(methodName: String, listener: PromotionViewInfoListener?): InitCallback =
            { result: ResultAPI, list: ArrayList<PromotionNetwork.WebViewInfo>, _: JSONObject ->
                val rst = if (result.isSuccess()) result else ResultAPI(ResultAPI.RESPONSE_FAIL, PromotionResponseFailGetViewInfo, result.getMessage())
                LoggerImpl.apiCallbackLog(Promotion.TAG, methodName, rst.toString())
                listener?.onReceiveInfo(rst, if (result.isSuccess()) toViewInfoList(list, "on") else null)
            }

    /**
     * Same as getViewInfoCallback without logging, with forced following the caller's flag.
     */
    internal fun getViewInfoForMercuryModuleCallback(listener: PromotionViewInfoListener, isForced: Boolean): InitCallback =
            { result: ResultAPI, list: ArrayList<PromotionNetwork.WebViewInfo>, _: JSONObject ->
                val rst = if (result.isSuccess()) result else ResultAPI(ResultAPI.RESPONSE_FAIL, PromotionResponseFailGetViewInfo, result.getMessage())
                listener.onReceiveInfo(rst, if (result.isSuccess()) toViewInfoList(list, if (isForced) "on" else "off") else null)
            }

    // a badge shows while its contents changed after the player last opened them
    internal fun getBadgeInfoCallback(methodName: String, listener: PromotionBadgeInfoListener?): InitCallback =
            { result: ResultAPI, _: ArrayList<PromotionNetwork.WebViewInfo>, content: JSONObject ->
                var badgeList: ArrayList<Promotion.PromotionBadge>? = null
                if (result.isSuccess()) {
                    badgeList = ArrayList()
                    val array = content.optJSONArray("badge") ?: JSONArray()
                    for (i in 0 until array.length()) {
                        // Non-object entries, and entries whose target matches no
                        // PromotionBadgeTarget value, are skipped.
                        val item = array.optJSONObject(i) ?: continue
                        val target = Promotion.PromotionBadgeTarget.values().find { it.value == item.optString("target") } ?: continue
                        val contentsKey = item.optString("content_key")
                        // Kept when the content time is later than the last request time recorded
                        // by memorizeContentsRequest. A time of 200 against a request at 150 keeps
                        // the badge, while 150 against 200 drops it. The type defaults to NEW.
                        if (item.optLong("time") > PromotionBadgeManager.getTimeContentsRequested(target, contentsKey)) {
                            badgeList.add(Promotion.PromotionBadge(target, contentsKey, item.optString("type", PromotionBadgeManager.BadgeType.NEW.value)))
                        }
                    }
                }
                LoggerImpl.apiCallbackLog(Promotion.TAG, methodName, result.toString())
                listener?.onReceiveInfo(result, badgeList)
            }

    /**
     * A success with a null array still yields a null list, and non-object entries are skipped.
     */
    internal fun getBannerInfoStringCallback(listener: PromotionBannerInfoListener?, methodName: String): (ResultAPI, JSONArray?) -> Unit = { result: ResultAPI, array: JSONArray? ->
        var bannerList: ArrayList<Promotion.PromotionBanner>? = null
        if (result.isSuccess() && array != null) {
            bannerList = ArrayList()
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { bannerList.add(Promotion.PromotionBanner(it)) }
            }
        }
        LoggerImpl.apiCallbackLog(Promotion.TAG, methodName, result.toString())
        listener?.onReceiveInfo(result, bannerList)
    }

    internal fun getAppInvitationDataCallback(methodName: String, listener: AppInvitationDataListener): (ResultAPI, String?) -> Unit = { result: ResultAPI, json: String? ->
        var rst = result
        var data: Promotion.AppInvitationData? = null
        if (result.isSuccess()) {
            try {
                // A null body is passed on as an empty string. A constructor exception turns the
                // result into RESPONSE_FAIL with PromotionInvalidResponseData and null data.
                data = Promotion.AppInvitationData(json ?: "")
            } catch (e: Exception) {
                rst = ResultAPI(ResultAPI.RESPONSE_FAIL, PromotionInvalidResponseData, e.toString())
            }
        }
        LoggerImpl.apiCallbackLog(Promotion.TAG, methodName, rst.toString())
        listener.onAppInvitationData(rst, data)
    }

    /* news */
    internal val requestNavigationCallback = { result: ResultAPI, navigation: Navigation? ->
        if (result.isSuccess() && navigation != null) {
            // Stored first; showPromotion checks only this, not whether the images or banner lists
            // have loaded.
            NewsV2Activity.setNavigation(navigation)
            preLoadImageNavigation(navigation)
            requestBannerList(navigation.menuList)
        } else {
            LoggerImpl.w(Promotion.TAG, "[requestNavigation] $result")
        }
    }

    internal fun requestBannerListCallback(menu: PromotionNetwork.Menu): (ResultAPI, BannerList?) -> Unit = { result: ResultAPI, bannerList: BannerList? ->
        if (result.isSuccess() && bannerList != null) {
            // Stored on the menu object from the cached navigation, then its images are
            // pre-loaded.
            menu.bannerList = bannerList
            preLoadImageBannerList(bannerList)
        } else {
            LoggerImpl.w(Promotion.TAG, "[requestBannerList] $menu : $result")
        }
    }

    internal fun preLoadImageBannerListListener(banner: Banner) = object : SimpleImageLoadingListener() {
        override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
            // Only banners whose image loaded join downloadBannerList.
            NewsV2Activity.downloadBannerList.add(banner)
        }
    }

    /* engagement: each listener reports the end of its event, then the next event runs */
    private fun endEngagement(result: ResultAPI, eventType: Promotion.EngagementEventType, resultObj: JSONObject? = null) {
        // The parameters are cleared first so they are not appended to later post data. Then END
        // is reported, and then the next queued event runs.
        UserEngagementEvent.clearQueryParameters()
        onEngagementEnd(result, eventType, resultObj)
        handleEvents()
    }

    internal fun handleIAPPurchaseListener() = object : IAPV4.IAPV4PurchaseListener {
        override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) {
            val json = JSONObject()
            // A null receipt leaves the key out.
            json.put("iapV4Receipt", iapV4Receipt?.toJSON())
            endEngagement(result, Promotion.EngagementEventType.IAP_PURCHASE, json)
        }
    }

    /**
     * Each completion listener below ends its event with the module's result and moves the queue
     * on.
     */
    internal fun handleAuthLoginListener() = object : Auth.AuthLoginListener {
        override fun onAuthLogin(result: ResultAPI, loginType: Auth.LoginType?, currentAccount: Auth.Account?, usedAccount: Auth.Account?) {
            endEngagement(result, Promotion.EngagementEventType.AUTH_LOGIN_VIEW)
        }
    }

    internal fun handleSocialCafeDialogListener() = object : SocialHive.ShowHiveDialogListener {
        override fun onShowHiveDialog(result: ResultAPI) {
            endEngagement(result, Promotion.EngagementEventType.SOCIAL_CAFE_VIEW)
        }
    }

    internal fun handleSocialInquiryDialogListener() = object : SocialHive.ShowHiveDialogListener {
        override fun onShowHiveDialog(result: ResultAPI) {
            endEngagement(result, Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW)
        }
    }

    internal fun handleSocialCafeListener() = object : AuthV4.AuthV4ShowCafeListener {
        override fun onAuthV4ShowCafe(result: ResultAPI) {
            endEngagement(result, Promotion.EngagementEventType.SOCIAL_CAFE_VIEW)
        }
    }

    internal fun handleSocialInquiryListener() = object : AuthV4.AuthV4ShowInquiryListener {
        override fun onAuthV4ShowInquiry(result: ResultAPI) {
            endEngagement(result, Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW)
        }
    }

    internal fun handleSocialInvitationListener() = object : SocialHive.SendMessageListener {
        override fun onSendMessage(result: ResultAPI) {
            endEngagement(result, Promotion.EngagementEventType.SOCIAL_INVITATION_VIEW)
        }
    }

    internal fun handleSocialMessageListener() = object : SocialHive.SendMessageListener {
        override fun onSendMessage(result: ResultAPI) {
            endEngagement(result, Promotion.EngagementEventType.SOCIAL_MESSAGE)
        }
    }

    // a promotion or offerwall engagement ends when its view closes
    private fun engagementViewListener(eventType: Promotion.EngagementEventType) = object : PromotionViewListener {
        override fun onPromotionView(result: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) {
            // Only CLOSED and GOBACK end the engagement; OPENED and playback reports are ignored.
            // A view that never opens still ends through the CLOSED from showViews.
            if (promotionEventType == Promotion.PromotionViewResultType.CLOSED || promotionEventType == Promotion.PromotionViewResultType.GOBACK) {
                endEngagement(result, eventType)
            }
        }
    }

    internal fun handlePromotionShowListener() = engagementViewListener(Promotion.EngagementEventType.PROMOTION_VIEW)

    internal fun handlePromotionOfferwallListener() = engagementViewListener(Promotion.EngagementEventType.OFFERWALL_VIEW)

    /**
     * The companion engagement ends whatever the server answered.
     */
    internal val handlePromotionCompanionCallback = { result: ResultAPI, _: ArrayList<PromotionNetwork.WebViewInfo>, _: JSONObject ->
        endEngagement(result, Promotion.EngagementEventType.COMPANION)
    }

    internal fun handleUserEngagementCouponListener() = object : UserEngagementCoupon.CouponListener {
        override fun onCouponConsume(result: ResultAPI, resultJson: JSONObject?) {
            // The coupon result JSON is passed on as the END result object.
            endEngagement(result, Promotion.EngagementEventType.COUPON, resultJson)
        }
    }
}
