/*
 * Routes analytics calls to the provider adapter and to the log transfer queue, and builds the
 * internal JSON logs for install, update, funnel, review, session, server-select and emulator
 * events. During initialization it compares the stored app version with the current one to choose
 * Install, Update or Open. For Install and Update it also starts the Play install referrer lookup
 * and stores the new version, the event type and a GMT timestamp. onResume reloads saved logs and
 * onPause saves and clears them, so the two calls are meant to come in pairs. AnalyticsRevenue
 * works out a numeric price from whichever of its price fields is filled.
 */
package com.galvivo.analytics

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.galvivo.HiveActivity
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.installreferrer.ReferrerService
import com.galvivo.standalone.HiveLifecycle
import java.io.InvalidObjectException
import java.io.Serializable
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

object AnalyticsImpl {

    var analyticsSendLimit: Int = 5 // 제한 개수초과 요청 묶음 크기

    var analyticsQueueLimit: Int = 50 // 제한 개수 초과 요청 저장 최대 값

    var analyticsSendCycleSeconds: Float = 1f //제한 개수초과 저장된 데이터 전송 주기

    /** 아날리틱스 시스템을 초기화 한다. **/
    fun initialize() {
        // The transfer is set up first because sendInstallOrUpdate on the next line sends hive
        // logs through it straight away.
        AnalyticsLogTransfer.initialize()
        sendInstallOrUpdate() //설치 또는 업데이트를 여기서 측정한다.
    }

    fun initializeTrackers(did: String?, analyticsId: String?) {
        AnalyticsProviderAdapter.initializeProviders(did, analyticsId)
    }

    fun sendAnalyticsLog(logData: Map<String, Any>): Boolean {
        return AnalyticsLogTransfer.sendAnalyticsLog(logData)
    }

    fun sendAnalyticsLog(logData: JSONObject): Boolean {
        return AnalyticsLogTransfer.sendAnalyticsLog(logData)
    }

    fun setAgeGateU13() {
        AnalyticsProviderAdapter.setAgeGateUnder13()
    }

    fun sendAnalyticsHiveLog(logData: JSONObject): Boolean {
        return AnalyticsLogTransfer.sendAnalyticsHiveLog(logData)
    }

    fun setEnableProvider(name: String, isEnable: Boolean) {
        AnalyticsProviderAdapter.setEnableProvider(name, isEnable)
    }

    fun activateConCurrentUserLog() {
        // The concurrent-user sender starts only when the current account has a non-empty vid;
        // deactivateConcurrentUserLog stops it with no such check.
        if (!HiveLifecycle.account.vid.isNullOrEmpty())
            AnalyticsCCUSender.onStart()
    }

    fun deactivateConcurrentUserLog() {
        AnalyticsCCUSender.onStop()
    }

    fun sendEvent(eventName: String) {
        // Every event name reaches the providers, but only Install and Update go on to build the
        // hive_first_open log. For example, "Open" is forwarded and then the method returns at the
        // else branch.
        AnalyticsProviderAdapter.sendEvents(eventName)

        val installType = when (eventName) {
            AnalyticsDefineEvent.INSTALL.value -> "install"
            AnalyticsDefineEvent.UPDATE.value -> "update"
            else -> return
        }


        /*
            category : hive_first_open
            referrer : referrer값
            adid : 광고 ID
            installtype : 첫실행일경우 install, 업데이트일경우 update
        */
        val hiveLog = JSONObject().apply {
            try {
                put(HiveKeys.KEY_category.value, "hive_first_open")
                // The referrer is read from the shared "auth.referrer" property, not from the Play
                // referrer client started in playServiceReferrerStart.
                put(HiveKeys.KEY_referrer.value, Property.INSTANCE.getValue("auth.referrer"))
                put(HiveKeys.KEY_adid.value, Android.getAdvertisingId())
                put(HiveKeys.KEY_installType.value, installType)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        sendAnalyticsHiveLog(hiveLog)
    }

    fun sendUserEntryFunnelsLogs(funnelTrack: FunnelsTrack) {
        sendUserEntryFunnelsLogs(funnelTrack.value.toString(), null)
    }

    /**
     * Holds funnel strings whose log was handed to the transfer in this process, so each step is
     * logged at most once per process. The set is in memory only and starts empty on each launch.
     */
    private val usedFunnelStrings = HashSet<String>()
    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String?) {
        // Blank or already-sent funnel strings are dropped before any JSON is built.
        if (funnelTrack.isBlank()) return
        if (usedFunnelStrings.contains(funnelTrack)) return
        try {
            val hiveLog = JSONObject()
            hiveLog.put(HiveKeys.KEY_category.value, "hive_user_entry_log")
            // A non-numeric string such as "abc" throws NumberFormatException here; it is caught
            // below and is not recorded, so a later call may try again. FunnelsTrack.LOGIN arrives
            // as "900" and is sent as section 900.
            val funnel = funnelTrack.toInt()
            hiveLog.put(HiveKeys.KEY_sectionId.value, funnel)
            if (!optionTag.isNullOrBlank()) {
                hiveLog.put(HiveKeys.KEY_tag3.value, optionTag)
            }
            sendAnalyticsHiveLog(hiveLog)
            // The string is recorded only after sendAnalyticsHiveLog returns without throwing,
            // whatever Boolean it returns.
            usedFunnelStrings.add(funnelTrack)
        } catch (e: JSONException) {
            if (Logger.logEnable)
                e.printStackTrace()
        } catch (e: NumberFormatException) {
            if (Logger.logEnable)
                e.printStackTrace()
        }
    }

    fun sendRevenueEvent(analyticsRevenue: AnalyticsRevenue) {
        // Revenue without an explicit event name is reported as "Purchase".
        sendRevenueEvent(AnalyticsDefineEvent.PURCHASE.value, analyticsRevenue)
    }

    fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsRevenue) {
        AnalyticsProviderAdapter.sendRevenueEvents(eventName, analyticsRevenue)
    }

    /** 설치 또는 업데이트 여부를 판단하여 이벤트를 전송한다. **/
    private fun sendInstallOrUpdate() {

        // A Property store named after this object's simple class name keeps the last app version,
        // the last event type sent and its time.
        val property = Property(this.javaClass.simpleName)
        var eventState: AnalyticsDefineEvent = AnalyticsDefineEvent.OPEN
        // 저장된 앱 버전과 현재 앱 버전을 비교한다.
        property.getValue(HiveKeys.KEY_appVer.value, "").let {
            //최초설치 판단
            if (it.isEmpty()) {
                //최초 설치
                eventState = AnalyticsDefineEvent.INSTALL

            } else if (it != Android.getAppVersion()) {
                // A stored "1.2.0" with a current "1.3.0" gives UPDATE, an empty stored value
                // gives INSTALL, and a matching value leaves OPEN.
                eventState = AnalyticsDefineEvent.UPDATE
            }
        }



        // Only Install and Update start the referrer lookup and rewrite the store. On a first run,
        // Install is sent and then Open, because Open is sent on every call.
        if (eventState != AnalyticsDefineEvent.OPEN) {
            playServiceReferrerStart()
            sendEvent(eventState.value)

            //업데이트 또는 설치 시간 남기기.
            val locale = Locale.US
            // The timestamp uses the US locale and the GMT zone, so the text does not depend on
            // device settings.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", locale)
            val timeZoneGmt = TimeZone.getTimeZone("GMT")
            format.timeZone = timeZoneGmt
            val calendar = Calendar.getInstance(timeZoneGmt, locale)
            val gmtTime = format.format(calendar.time)
            property.setValue(HiveKeys.KEY_appVer.value, Android.getAppVersion() ?: "")
            property.setValue(HiveKeys.KEY_recentlySentType.value, eventState.value)
            property.setValue(HiveKeys.KEY_sentTime.value, gmtTime)
            // Writing the current version means the next launch finds a matching value and reports
            // only Open.
            property.writeProperties()
        }

        //open 이벤트 전송
        sendEvent(AnalyticsDefineEvent.OPEN.value)
    }

    /**
     * playstore에서 가져온 referrer 데이터를 ReferrerService로 전달한다.
     */
    private fun playServiceReferrerStart() {
        val referrerClient =
            InstallReferrerClient.newBuilder(HiveCoreInitProvider.getInitContext()).build()
        // startConnection is asynchronous, so the referrer is handled in the callback after
        // sendInstallOrUpdate has already gone on.
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Any response code other than OK is ignored, and no referrer is forwarded.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        val response =
                            referrerClient.installReferrer
                        val referrer = response.installReferrer
                        val intent = Intent(
                            HiveCoreInitProvider.getInitContext(),
                            ReferrerService::class.java
                        ).apply {
                            putExtra("referrer", referrer)
                        }

                        // From Android 8.0 (API 26), services started from the background must be
                        // started with startForegroundService, which means the service has to call
                        // startForeground soon after.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            HiveCoreInitProvider.getInitContext().startForegroundService(intent)
                        } else {
                            HiveCoreInitProvider.getInitContext().startService(intent)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // A disconnect is ignored, and no reconnection is tried.
            override fun onInstallReferrerServiceDisconnected() {}
        })
    }


    fun sendReviewClick(buttonType: String) {
        val json = JSONObject()
        try {
            json.put(HiveKeys.KEY_category.value, "hive_review_click")
            // Lowercasing with Locale.US keeps the value the same on devices whose locale changes
            // casing rules.
            json.put(HiveKeys.KEY_buttontype.value, buttonType.lowercase(Locale.US))
            // The orientation comes from HiveActivity.recentActivity. Portrait is sent as "1" and
            // every other orientation, including undefined, as "2".
            val orientation = HiveActivity.recentActivity.resources.configuration.orientation
            json.put("orient",  if(orientation == Configuration.ORIENTATION_PORTRAIT) "1" else  "2")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendAnalyticsHiveLog(json)
    }

    /**
     * 세션 시작 시각과 길이를 전송한다.
     */
    fun sendSessionTimespan(startSec: Long, lengthSec: Long) {
        val json = JSONObject()
        try {
            json.put(HiveKeys.KEY_category.value, "hive_session_timespan")
            // Both values are sent exactly as given, with no conversion.
            json.put(HiveKeys.KEY_session_start.value, startSec)
            json.put(HiveKeys.KEY_session_length.value, lengthSec)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendAnalyticsHiveLog(json)
    }

    fun sendLoginServerSelectLog() {
        val json = JSONObject()
        try {
            // This log carries only its category.
            json.put(HiveKeys.KEY_category.value, "hive_login_server_select_log")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendAnalyticsHiveLog(json)
    }

    fun sendClientEmulatorBaseDataLog(emulator: String, baseData: String) {
        val json = JSONObject()

        try {
            json.put(HiveKeys.KEY_category.value, "hive_client_emulator_base_data_log")
            json.put(HiveKeys.KEY_emulator.value, emulator)
            json.put(HiveKeys.KEY_baseData.value, baseData)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        sendAnalyticsHiveLog(json)
    }

    fun setCustomUserId(vid: String?) {
        AnalyticsProviderAdapter.setCustomUserId(vid)
    }

    fun remainAnalyticsLogCount(): Int {
        return AnalyticsLogTransfer.remainLogCount()
    }

    fun onResume(activity: Activity) {
        AnalyticsProviderAdapter.onResumed()
        // Logs saved at the last onPause are loaded back into the transfer when an activity
        // resumes.
        AnalyticsLogTransfer.loadSavedLog()
    }

    fun onPause(activity: Activity) {
        AnalyticsProviderAdapter.onPaused()
        // Pending logs are saved and cleared from the in-memory queue when the activity pauses.
        AnalyticsLogTransfer.saveAndClearLog()
    }

    fun onReferrerReceive(context: Context, intent: Intent) {
        AnalyticsProviderAdapter.onReferrerReceives(context, intent)
    }

    fun setTransferReadyState(readyFlag: Boolean) {
        AnalyticsLogTransfer.setSenderReadyState(readyFlag)
    }

    /**
     * 아날리틱스 정의 이벤트
     */
    enum class AnalyticsDefineEvent(val value: String) {
        /** 오픈 **/
        OPEN("Open"),

        /** 로그인**/
        LOGIN("Login"),

        /** 설치 **/
        INSTALL("Install"),

        /** 업데이트 **/
        UPDATE("Update"),

        /** 결제 **/
        PURCHASE("Purchase"),

        /** 튜토리얼 완료 **/
        TUTORIAL_COMPLETE("TutorialComplete");
    }

    /**
     * Values are funnel section IDs. sendUserEntryFunnelsLogs turns them into strings and back to
     * Int, and de-duplicates on that string.
     */
    enum class FunnelsTrack(val value: Int) {
        //STEP
        CREATE_ANALYTICS_ID(400), //자동생성 될시
        PERMISSION_POPUP(410), //최초 얼럿 노출 시
        NOTICE_POPUP(420), //최초 얼럿 노출 시
        AGREEMENT_POPUP(430), //약관 얼럿 노출 시

        SELECT_SERVER(500), //서버 선택 화면 진입 시

        SERVER_MAINTENANCE_POPUP(600), //서버 점검 얼럿 노출 시 한번만
        ADDITIONAL_DOWNLOAD(700), //익스팬션 다운로드 시작 시
        ADDITIONAL_DOWNLOAD_COMPLETE(800), //익스팬션 다운로드 완료 시
        LOGIN(900), //로그인 화면 노출 시

        //promotion
        PROMOTION_BANNER(1000),//배너 클릭
    }


    /**
     * Serializable revenue data passed to the providers. The price getters pick the first usable
     * source among price, amountMicros and formattedString.
     */
    data class AnalyticsRevenue(
        var pid: String? = null,
        var title: String? = null,
        var description: String? = null,
        var currency: String? = null,
        var amountMicros: Long = 0L,
        var formattedString: String? = null,
        var price: String? = null,
        var itemCount: Int = 1,
        var refId: String? = null
    ) : Serializable {

        /**
         * Java serialization calls readObjectNoData when the stream holds no data for this class,
         * and it restores the constructor defaults of amountMicros 0 and itemCount 1.
         */
        @Throws(InvalidObjectException::class)
        private fun readObjectNoData() {
            amountMicros = 0
            itemCount = 1
        }

        /**
         * A non-null price takes precedence even when amountMicros is set. "1,234.50" under a US
         * default locale parses to 1234.5. A string the locale parser rejects, such as "₩1,200",
         * is stripped to "1200".
         */
        fun getPriceFloat(): Float {
            (price)?.run {
                // 로케일 형식으로 파싱하고, 실패하면 숫자와 점만 남겨 변환한다.
                try {
                    return NumberFormat.getInstance().parse(this).toFloat()
                } catch (e: Exception) {
                    return replace("[^0-9.]".toRegex(), "").toFloat()
                }
            }

            // With price null, amountMicros 1_990_000 gives 1.99.
            if (amountMicros != 0L) return 1.0f * amountMicros / 1_000_000
            formattedString?.let {
                return it.replace("[^0-9.]".toRegex(), "").toFloat()
            }

            // 0 is returned when price and formattedString are null and amountMicros is 0.
            return 0.0f
        }

        /**
         * Uses the same order of sources as getPriceFloat but returns a Double.
         */
        fun getPriceDouble(): Double {
            (price)?.run {
                // 로케일 형식으로 파싱하고, 실패하면 숫자와 점만 남겨 변환한다.
                try {
                    return NumberFormat.getInstance().parse(this).toDouble()
                } catch (e: Exception) {
                    return replace("[^0-9.]".toRegex(), "").toDouble()
                }
            }

            if (amountMicros != 0L) return 1.0 * amountMicros / 1_000_000
            formattedString?.let {
                return it.replace("[^0-9.]".toRegex(), "").toDouble()
            }

            return 0.0
        }

        companion object {
            /**
             * A fixed serialVersionUID keeps existing serialized instances readable as long as the
             * fields stay compatible.
             */
            private const val serialVersionUID = 4325983L
        }

    }

}
