package com.galvivo

import com.prilerex.hivecore.StringUtil
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.promotion.PromotionImpl
import com.galvivo.promotion.PromotionKeys
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Promotion {
    val TAG = Promotion::class.java.simpleName

    /**
     * process Promotion Hive URI
     * @param uri String   hive uri
     *
     * @return Boolean     Is URI processed
     */
    fun processURI(uri: String): Boolean {
        // Every public entry point wraps the PromotionImpl call between an apiCalledLog and an
        // apiReturnLog under this TAG.
        LoggerImpl.apiCalledLog(TAG, String.format("uri = %s", uri))

        val processed = PromotionImpl.processURI(uri)

        LoggerImpl.apiReturnLog(TAG, "return : $processed")

        return processed
    }

    /**
     * webView open and Navigation
     * @param promotionType PromotionViewType   webview type
     * @param isForced Boolean          forced
     * @param listener PromotionViewListener
     */
    fun showPromotion(
        promotionType: PromotionViewType,
        isForced: Boolean,
        listener: PromotionViewListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        PromotionImpl.showPromotion(promotionType, isForced, listener)

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     *
     * @param promotionCustomType PromotionCustomType   custom view type
     * @param contentsKey String        key of the custom contents
     * @param listener PromotionViewListener
     */
    fun showCustomContents(
        promotionCustomType: PromotionCustomType,
        contentsKey: String,
        listener: PromotionViewListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        PromotionImpl.showCustomContents(promotionCustomType, contentsKey, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * get offerwall enable, disable state
     */
    fun getOfferwallState(): OfferwallState {
        LoggerImpl.apiCalledLog(TAG, "")

        val offerwallState = PromotionImpl.offerwallState

        LoggerImpl.apiReturnLog(TAG, offerwallState.value)

        return offerwallState
    }

    /**
     * show offerwall contents
     * @param listener PromotionViewListener
     */
    fun showOfferwall(listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        PromotionImpl.showOfferwall(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * open native review
     */
    fun showNativeReview() {
        LoggerImpl.apiCalledLog(TAG, "")

        PromotionImpl.showNativeReview()

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * open exit
     * @param listener PromotionViewListener
     */
    fun showExit(listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        PromotionImpl.showExit(listener)

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * getting view information of custom contents
     * @param promotionCustomType PromotionCustomType   custom view type
     * @param content_key String        key of the custom contents
     * @param listener PromotionViewInfoListener
     */
    fun getViewInfo(
        promotionCustomType: PromotionCustomType,
        content_key: String,
        listener: PromotionViewInfoListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        PromotionImpl.getViewInfo(promotionCustomType, content_key, listener)

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * getting badge information list
     * @param listener PromotionBadgeInfoListener
     */
    fun getBadgeInfo(listener: PromotionBadgeInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        PromotionImpl.getBadgeInfo(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * getting banner information list
     * @param campaignType PromotionCampaignType    campaign type  {@link PromotionCampaignType}
     * @param bannerType PromotionBannerType        banner type  {@link PromotionBannerType}
     * @param listener PromotionBannerInfoListener
     */
    fun getBannerInfo(
        campaignType: PromotionCampaignType,
        bannerType: PromotionBannerType,
        listener: PromotionBannerInfoListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        PromotionImpl.getBannerInfo(campaignType, bannerType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * getting banner information list
     * @param campaignType String    campaign type  {@link PromotionCampaignType}
     * @param bannerType String        banner type  {@link PromotionBannerType}
     * @param listener PromotionBannerInfoListener
     */
    fun getBannerInfoString(
        campaignType: String,
        bannerType: String,
        listener: PromotionBannerInfoListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        PromotionImpl.getBannerInfoString(campaignType, bannerType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * get app invitation (friend invite) data.
     *
     * @param listener AppInvitationDataListener
     */
    fun getAppInvitationData(listener: AppInvitationDataListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        PromotionImpl.getAppInvitationData(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * show app invitation share dialog
     *
     * @param inviteMessage invitationMessage (recomend : {@link Promotion.AppInvitationData#inviteMessage} )
     * @param inviteLink invitationLink  (recomend : {@link Promotion.AppInvitationData#inviteCommonLink} )
     * @param listener PromotionShareListener
     */
    fun showUAShare(inviteMessage: String, inviteLink: String, listener: PromotionShareListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        PromotionImpl.showUAShare(inviteMessage, inviteLink, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     *
     * @param additionalInfo String : JSON
     */
    fun setAdditionalInfo(additionalInfo: String) {
        // The argument is deliberately not logged, so the JSON payload never reaches the call log.
        LoggerImpl.apiCalledLog(TAG, String.format(""))

        PromotionImpl.setAdditionalInfo(additionalInfo)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    public interface PromotionBadgeInfoListener {
        fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<PromotionBadge>?)
    }

    public interface PromotionViewInfoListener {
        fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<PromotionViewInfo>?)
    }

    public interface PromotionBannerInfoListener {
        fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<PromotionBanner>?)
    }

    public interface PromotionViewListener {
        fun onPromotionView(result: ResultAPI, promotionEventType: PromotionViewResultType)
    }

    public interface PromotionShareListener {
        fun onPromotionShare(result: ResultAPI)
    }

    public interface AppInvitationDataListener {
        fun onAppInvitationData(result: ResultAPI, appInvitationData: AppInvitationData?)
    }

    public class PromotionBadge(var target: PromotionBadgeTarget, var contentsKey: String, var badgeType: String): DataModel() {
    }

    public class PromotionViewInfo(var url: String, var postString: String): DataModel() {
    }

    /**
     * PromotionBanner class
     * pid, utcStartDate, utcEndDate are Optional
     *
     * @param pid : [Optional] banner id
     * @param utcStartDate : [Optional] banner utc start date
     * @param utcEndDate : [Optional] banner utc end date
     * @param originBannerJsonObj : [Optional] banner response json object from server
     *
     * @property pid : [Optional] banner id
     * @property utcStartDate : [Optional] banner utc start date
     * @property utcEndDate : [Optional] banner utc end date
     * @property originBannerJsonObj : [Optional] banner response json object from server
     *
     * @constructor make PromotionBanner
     */
    public class PromotionBanner : DataModel {
        var pid: Int
        var imageUrl: String
        var linkUrl: String
        var displayStartDate: String
        var displayEndDate: String
        var utcStartDate: Long
        var utcEndDate: Long
        var typeLink: String
        var typeBanner: String
        var interworkData: String
        var originBannerJsonObj: JSONObject? = null

        /**
         * Empty banner with every field zero or ""; originBannerJsonObj stays null here, and only
         * here.
         */
        constructor() {
            this.pid = 0
            this.imageUrl = ""
            this.linkUrl = ""
            this.displayStartDate = ""
            this.displayEndDate = ""
            this.utcStartDate = 0
            this.utcEndDate = 0
            this.typeLink = ""
            this.typeBanner = ""
            this.interworkData = ""
        }

        /**
         * Every field is optional; missing keys fall back to 0 or "". The timestamp keys are read
         * exactly as "start_unixtimstamp" and "end_unixtimstamp", and renaming them would silently
         * yield 0.
         */
        constructor(bannerJsonObj: JSONObject) {
            this.pid = bannerJsonObj.optInt("pid", 0)
            this.imageUrl = bannerJsonObj.optString("image")
            this.linkUrl = bannerJsonObj.optString("link")
            this.displayStartDate = bannerJsonObj.optString("start_date")
            this.displayEndDate = bannerJsonObj.optString("end_date")
            this.utcStartDate = bannerJsonObj.optLong("start_unixtimstamp")
            this.utcEndDate = bannerJsonObj.optLong("end_unixtimstamp")
            this.typeLink = bannerJsonObj.optString("type_link")
            this.typeBanner = bannerJsonObj.optString("type_banner")
            this.interworkData = bannerJsonObj.optString("interwork_data")
            // The full server object is kept so that fields not mapped above stay reachable by
            // callers.
            this.originBannerJsonObj = bannerJsonObj
        }
    }

    /**
     * AppInvitationData class
     * AppInvitationData Constructer
     *
     * @param inviteMessage : 앱 초대/공유 시 사용하는 추천 텍스트
     * @param inviteCommonlink : 표준 추천링크
     * @param inviteHivemsgLink : hivemsg 링크
     * @param inviteFacebookLink : facebook link
     * @param qrcode : qr code bytearray
     * @param eachCampaignList : 한번에 달성하는 capmaign
     * @param stageCampaignList : 달성을 위해 스탬프 적립이 필요한 campaign
     * @see AppInvitationCampaign
     * @see AppInvitationCampaignStage
     *
     * @property inviteMessage : 앱 초대/공유 시 사용하는 추천 텍스트
     * @property inviteCommonLink : 표준 추천링크
     * @property inviteHivemsgLink : hivemsg 링크
     * @property inviteFacebookLink : facebook link
     * @property qrcode : qr code bytearray
     * @property eachCampaignList : 한번에 달성하는 capmaign
     * @property stageCampaignList : 달성을 위해 스탬프 적립이 필요한 campaign
     * @see AppInvitationCampaign
     * @see AppInvitationCampaignStage
     *
     * @constructor make AppInvitationData
     */
    public class AppInvitationData {
        var inviteMessage: String
        var inviteCommonLink: String
        var inviteHivemsgLink: String
        var inviteFacebookLink: String
        var qrcode: ByteArray?
        var eachCampaignList: ArrayList<AppInvitationCampaign>
        var stageCampaignList: ArrayList<AppInvitationCampaignStage>

        /**
         * Parameter order differs from property order: the common link comes first and the message
         * fourth, so positional callers must follow this signature.
         */
        constructor(inviteCommonlink:String, inviteHivemsgLink: String, inviteFacebookLink: String, inviteMessage: String, qrcode: ByteArray, eachCampaignList: ArrayList<AppInvitationCampaign>, stageCampaignList: ArrayList<AppInvitationCampaignStage>) {
            this.qrcode = qrcode
            this.inviteCommonLink = inviteCommonlink
            this.inviteHivemsgLink = inviteHivemsgLink
            this.inviteFacebookLink = inviteFacebookLink
            this.inviteMessage = inviteMessage
            this.eachCampaignList = eachCampaignList
            this.stageCampaignList = stageCampaignList
        }

        /**
         *
         * @param jsonUaDataInfo: 서버에서 던져준 Json 데이터
         */
        constructor(jsonUaDataInfo: String) {
            // A blank string is rejected with JSONException before parsing; non-blank text that is
            // not a JSON object also throws JSONException from the JSONObject constructor, so
            // callers must catch it.
            if (jsonUaDataInfo.isBlank()) throw JSONException("jsonCampaignInfo is null")

            val jsonInviteObject = JSONObject(jsonUaDataInfo)
            // optJSONObject returns null when "invite_link" is absent or not an object, and the
            // dereferences below then throw NullPointerException rather than JSONException.
            val jsonInviteLinkObj = jsonInviteObject.optJSONObject("invite_link")

            this.inviteMessage = jsonInviteObject.optString("invite_message")
            // The "qrcode" field arrives as a hex string and is stored as raw bytes; toJson turns
            // it back into hex, so the two conversions must stay symmetric.
            this.qrcode = StringUtil.toHexByteArray(jsonInviteLinkObj.optString("qrcode"))
            this.inviteCommonLink = jsonInviteLinkObj.optString("common")
            this.inviteHivemsgLink = jsonInviteLinkObj.optString("hivemsg")
            this.inviteFacebookLink = jsonInviteLinkObj.optString("facebook")

            // Both "each" and "stage" arrays are required: createCampaignList and
            // createCampaignStageList throw when either is missing, and a missing "campaigns"
            // object fails on the dereference.
            val jsonObjCampaings = jsonInviteObject.optJSONObject("campaigns")
            this.eachCampaignList = createCampaignList(jsonObjCampaings.optJSONArray("each"))
            this.stageCampaignList = createCampaignStageList(jsonObjCampaings.optJSONArray("stage"))
        }

        /**
         * Each array element is re-serialised to a string and parsed again by the campaign
         * constructor, so an element that is not a JSON object fails in getJSONObject with
         * JSONException. An empty array yields an empty list.
         */
        internal fun createCampaignList(array: JSONArray?): ArrayList<AppInvitationCampaign> {
            array?: throw JSONException("Invalid campaign list")

            val resultList = ArrayList<AppInvitationCampaign>()
            val count = array.length()
            for (i in 0 until count) {
                resultList.add(AppInvitationCampaign(array.getJSONObject(i).toString()))
            }

            return resultList
        }

        /**
         * Same contract as createCampaignList; each stage element must also carry a "goal" object
         * with integer "count" and "total", or its constructor throws.
         */
        internal fun createCampaignStageList(array: JSONArray?): ArrayList<AppInvitationCampaignStage> {
            array?: throw JSONException("Invalid campaign stage list")

            val resultList = ArrayList<AppInvitationCampaignStage>()
            val count = array.length()
            for (i in 0 until count) {
                resultList.add(AppInvitationCampaignStage(array.getJSONObject(i).toString()))
            }

            return resultList
        }

        /**
         * Serialisation errors are printed and swallowed, so a partly filled object may be
         * returned. inviteMessage is not written here, so it is lost on a round trip through this
         * JSON.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("inviteCommonLink", inviteCommonLink)
                json.put("inviteHivemsgLink", inviteHivemsgLink)
                json.put("inviteFacebookLink", inviteFacebookLink)
                // A null qrcode is passed to put as null, which JSONObject treats as removing the
                // key, so the "qrcode" key is absent rather than null.
                json.put("qrcode", qrcode?.let { StringUtil.toHexString(it) })

                val eachCampaignJArray = JSONArray()
                for (eachCamp in eachCampaignList) {
                    // Each campaign is put as its toJson() output, so it appears as a nested JSON
                    // object in the serialised text.
                    eachCampaignJArray.put(eachCamp.toJson())
                }
                json.put("eachCampaignList", eachCampaignJArray)

                val stageCampaignJArray = JSONArray()
                for (stgCamp in stageCampaignList) {
                    stageCampaignJArray.put(stgCamp.toJson())
                }
                json.put("stageCampaignList", stageCampaignJArray)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return json
        }


        /**
         * The output is intended for logging: a label, the JSON form and a trailing newline.
         */
        override fun toString() : String {
            val sb = StringBuffer()

            sb.append("AppInvitationData ")
                .append(this.toJson().toString())
                .append("\n")

            return sb.toString()
        }
    }

    // 한번에 얻는 보상 캠페인
    open class AppInvitationCampaign {
        var title: String
        var description: String
        var imageUrl: String
        var item: JSONObject
        var count: Int
        var limit: Int

        constructor(title: String, description: String, imageUrl: String, item: JSONObject, count: Int, limit: Int) {
            this.title = title
            this.description = description
            this.imageUrl = imageUrl
            this.item = item
            this.count = count
            this.limit = limit
        }

        /**
         * All fields are read with opt* getters, so missing keys become "" or 0 instead of
         * failing. "item", however, is assigned from optJSONObject into a non-null property, so a
         * missing or non-object "item" fails here.
         */
        constructor(jsonCampaignInfo: String) {
            if (jsonCampaignInfo.isBlank()) throw JSONException("jsonCampaignInfo is null")

            val jsonObj = JSONObject(jsonCampaignInfo)

            this.title = jsonObj.optString("title")
            this.description = jsonObj.optString("description")
            // The server key is "img", while toJson writes "imageUrl", so toJson output cannot be
            // fed back into this constructor unchanged.
            this.imageUrl = jsonObj.optString("img")
            this.item = jsonObj.optJSONObject("item")
            this.count = jsonObj.optInt("count")
            this.limit = jsonObj.optInt("limit")
        }

        /**
         * Open so that AppInvitationCampaignStage can append its goal fields to the same object.
         */
        open fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("title", title)
                json.put("description", description)
                json.put("imageUrl", imageUrl)
                json.put("item", item)
                json.put("count", count)
                json.put("limit", limit)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return json
        }

        override fun toString() : String {
            val sb = StringBuffer()

            sb.append("Campaign ")
                .append(this.toJson().toString())
                .append("\n")

            return sb.toString()
        }
    }
    // 스템프를 모아 완료하면 보상이 발생하는 캠페인
    class AppInvitationCampaignStage : AppInvitationCampaign {
        var goalCount: Int
        var goalTotal: Int

        constructor(title: String, description: String, imageUrl: String, item: JSONObject, count: Int, limit: Int, goalCount: Int, goalTotal: Int) : super(title, description, imageUrl, item, count, limit) {
            this.goalCount = goalCount
            this.goalTotal = goalTotal
        }
        /**
         * Unlike the base fields, the goal values use strict getters: a missing "goal" object, or
         * a non-integer "count" or "total", throws JSONException. The string is parsed twice, once
         * here and once in super.
         */
        constructor(jsonCampaignInfo: String) : super(jsonCampaignInfo) {
            val jsonObj = JSONObject(jsonCampaignInfo).getJSONObject("goal")
            goalCount = jsonObj.getInt("count")
            goalTotal = jsonObj.getInt("total")
        }

        /**
         * The goal fields are added to the object built by super, so the base keys and goal keys
         * share one flat JSON object.
         */
        override fun toJson(): JSONObject {
            val json = super.toJson()
            try {
                json.put("goalCount", goalCount)
                json.put("goalTotal", goalTotal)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return json
        }
    }

    /**
     * PromotionViewType
     */
    public enum class PromotionViewType(val value: String) {
        BANNERLEGACY("bannerlegacy"),
        BANNER("banner"),
        NEWS("news"),
        NOTICE("notice");

        companion object {
            /**
             * Lookup by wire value is exact and case-sensitive; an unknown value returns null
             * rather than throwing. The same holds for the other get functions below.
             */
            fun get(value: String): PromotionViewType? = values().find { value == it.value }
        }
    }

    /**
     * PromotionWebviewType
     */
    public enum class PromotionWebviewType(val value: String) {
        ALL("all"),
        NEWS("news"),
        NOTICE("notice"),
        BANNER("banner"),
        SPOT("spot"),
        CUSTOM_BOARD("custom_board"),
        CUSTOM_VIEW("custom_view"),
        OFFERWALL("offerwall"),
        UA("ua"),
        DIRECT("direct"),
        COMPANION("companion"),
        BANNER_DETAIL("banner_detail");

        companion object {
            fun get(value: String): PromotionWebviewType? = values().find { value == it.value }
        }
    }

    /**
     * Each badge target carries the PromotionKeys entry paired with it, so adding a target
     * requires a matching key.
     */
    public enum class PromotionBadgeTarget(val value: String, val promotionKey: String) {
        NEWS("news", PromotionKeys.TIME_REQUESTED_NEWS),
        NOTICE("notice", PromotionKeys.TIME_REQUESTED_NOTICE),
        CUSTOMVIEW("customview", PromotionKeys.TIME_REQUESTED_CUSTOMVIEW),
        CUSTOMBOARD("customboard", PromotionKeys.TIME_REQUESTED_CUSTOMBOARD);
    }

    public enum class PromotionCampaignType(val value: String) {
        /**
         * Campaignd-plan event type
         */
        EVENT("event"),
        /**
         * Campaignd-plan notice type
         */
        NOTICE("notice"),
        /**
         * Campaignd-plan all type
         */
        ALL("all");

        companion object {
            fun get(value: String): PromotionCampaignType? = values().find { value == it.value }
        }
    }

    public enum class PromotionBannerType(val value: String) {
        GREAT("great"),
        SMALL("small"),
        ROLLING("rolling");

        companion object {
            fun get(value: String): PromotionBannerType? = values().find { value == it.value }
        }
    }

    public enum class PromotionCustomType(val value: String) {
        VIEW("view"),
        BOARD("board"),
        SPOT("spot"),
        DIRECT("direct");

        companion object {
            fun get(value: String): PromotionCustomType? = values().find { value == it.value }
        }
    }

    /**
     * OfferwallState
     */
    public enum class OfferwallState(val value: String) {
        ENABLED("enabled"),
        DISABLED("disabled"),
        UNKNOWN("unknown")
    }

    public enum class PromotionViewResultType {
        /**
         * opened
         */
        OPENED,
        /**
         * closed
         */
        CLOSED,
        /**
         * start playback
         */
        START_PLAYBACK,
        /**
         * finish playback
         */
        FINISH_PLAYBACK,
        /**
         * need to exit
         */
        NEED_TO_EXIT,
        /**
         * goback
         */
        GOBACK
    }

    // PUBLIC ENGAGEMENT PROCESS START
    public enum class EngagementEventType(val value: String) {
        /**
         * EVENT_TYPE
         */
        EVENT_TYPE("engagement"),
        /**
         * View PROMOTION_VIEW
         */
        PROMOTION_VIEW("engagement_promotion_view"),
        /**
         * View OFFERWALL_VIEW
         */
        OFFERWALL_VIEW("engagement_offerwall_view"),
        /**
         * USERACQUISTION
         */
        USERACQUISTION("engagement_useracquistion"),
        /**
         * Coupon coupon
         */
        COUPON("engagement_coupon"),

        // Auth
        /**
         * AUTH_LOGIN_VIEW
         */
        AUTH_LOGIN_VIEW("engagement_login"),

        // Social
        /**
         * SOCIAL_CAFE_VIEW
         */
        SOCIAL_CAFE_VIEW("engagement_social_cafe"),
        /**
         * SOCIAL_INQUIRY_VIEW
         */
        SOCIAL_INQUIRY_VIEW("engagement_social_inquiry"),
        /**
         * SOCIAL_INVITATION_VIEW
         */
        SOCIAL_INVITATION_VIEW("engagement_social_invitation"),
        /**
         * SOCIAL_MESSAGE
         */
        SOCIAL_MESSAGE("engagement_social_message"),

        // Contents
        /**
         * EVENT
         */
        EVENT("engagement_event"),

        // IAP
        /**
         * IAP_UPDATED
         */
        IAP_UPDATED("engagement_iapupdated"),
        /**
         * IAP_PURCHASE
         */
        IAP_PURCHASE("engagement_iappurchase"),
        /**
         * IAP_PROMOTE
         */
        IAP_PROMOTE("engagement_iappromote"),

        // Companion
        /**
         * View COMPANION
         */
        COMPANION("engagement_companion");
    }

    public enum class EngagementEventState(val value: String) {
        /**
         * start engagement
         */
        BEGIN("engagement_begin"),
        /**
         * finish engagement
         */
        FINISH("engagement_finish"),
        /**
         * start playback
         */
        START("engagement_start"),
        /**
         * finish playback
         */
        END("engagement_end"),
    }

    public interface EngagementListener {
        /**
         * Hive Engagement Event Listener.
         *
         * @param result
         * @param engagementEventType
         * @param engagementEventState
         * @param param
         */
        fun onEngagement(
            result: ResultAPI,
            engagementEventType: EngagementEventType,
            engagementEventState: EngagementEventState,
            param: JSONObject?
        )
    }

    /**
     * set engagement listener
     * @param listener
     */
    fun setEngagementListener(listener: EngagementListener) {
        // No return log is written here because the call returns nothing worth reporting.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        PromotionImpl.engagementListener = listener
    }

    /**
     * set engagement ready state
     * @param bReady boolean       engagement ready state
     *
     * @return ResultAPI
     */
    fun setEngagementReady(bReady: Boolean): ResultAPI {
        LoggerImpl.apiCalledLog(TAG, String.format("bReady = %s", bReady))

        val api = PromotionImpl.setEngagementReady(bReady)

        LoggerImpl.apiReturnLog(TAG, "result : $api")

        return api
    }

    // requests the promotion navigation data again
    fun updatePromotionData() {
        // Unlike the other entry points, this call is not logged.
        PromotionImpl.requestNavigation()
    }
}
