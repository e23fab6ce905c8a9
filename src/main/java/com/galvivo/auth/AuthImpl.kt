/*
 * Implements the v1 authentication flow as one singleton whose state lives partly in memory and
 * partly in the Property store. initialize parses configuration and runs the permission step, and
 * CheckPermissionListener then starts get_agreement. AgreementProcess and processAgreement decide
 * whether to show terms pages. The after-agreement listener then either picks a login type (with
 * preLogin for a guest) or finishes the v1 init directly. login, showLoginSelection, bindLogin and
 * logout are refused until InitializeFinishRunnable sets isInitialize, and isLoginInProgress
 * blocks overlapping calls. Network answers arrive in the callback classes, which persist keys and
 * report through runnables posted on the main looper.
 */
package com.galvivo.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.StringUtil
import com.prilerex.hiveprotocol.activeuser.GetAgreement
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.adultconfirm.AdultCheck
import com.prilerex.hiveprotocol.activeuser.Agreement
import com.prilerex.hiveprotocol.activeuser.GetNotice
import com.prilerex.hiveprotocol.logincenter.GuestLogin
import com.prilerex.hiveprotocol.logincenter.Logout
import com.prilerex.hiveprotocol.logincenter.PreLogin
import com.prilerex.hiveprotocol.logincenter.Update
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.PlatformHelper
import com.galvivo.Promotion
import com.galvivo.Push
import com.galvivo.SocialHive
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.installreferrer.ReferrerService
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONArray
import org.json.JSONObject

// Auth(v1) API 구현체
object AuthImpl {

    private val ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC = 0
    private val ON_AGREEMENT_UI_FINISH_REQUEST_PROMOTION_DOWNLOAD_INFO = 1

    /**
     * Copied from agreement_show each time processAgreement runs. sendAgreementLogWithVid sends
     * the agreement log only while this is nonzero, so no log is sent before the first
     * get_agreement answer has been processed.
     */
    private var agreementShowValue = 0
    val USER_AGREE_SUCCESS = 0                 // 'PUBLIC' 약관 동의 성공
    val USER_AGREE_PRIVACY_SUCCESS = 1000      // 'PRIVACY' 약관 동의 성공

    /**
     * Set by onInitializeFinish, the guest, account and update login callbacks, and to SELECT when
     * the account login answer carries a selection url; memoryReset clears it. requestUpdate
     * refuses to run unless this is SELECT.
     */
    var loginType: Auth.LoginType? = null
        private set
    /**
     * Holds the account of the last v1 login or emergency mode. It is returned by getAccountV1,
     * while the public account getter below reads AuthV4Impl.accountV4 instead, so the two can
     * differ.
     */
    private var currentAccount: Auth.Account? = null
    val account: Auth.Account get() = AuthV4Impl.accountV4
    /**
     * Stores the v1 account but hands HiveLifecycle the AuthV4Impl account object, not the value
     * passed in; passing null clears only the v1 field.
     */
    internal fun setCurrentAccount(value: Auth.Account?) {
        currentAccount = value
        HiveLifecycle.account = AuthV4Impl.accountV4
    }
    // 동의 처리할 약관 버전
    private var checkedAgreementVersion: Int = 0

    /**
     * Set by AgreementProcess when get_agreement answers, and read by
     * NeedAgreementShowingRunnable.finish after the terms pages close; if it is still null there,
     * finish stops without continuing initialization.
     */
    private var internalAfterAgreementListener: AfterAgreementListener? = null
    /**
     * Created in initialize as a logging wrapper around the caller's listener.
     * InitializeFinishRunnable and InitializeFailRunnable report through it, while the early
     * refusals in initialize post straight to the caller's listener.
     */
    private var internalAuthInitializeListener: Auth.AuthInitializeListener? = null
    /**
     * Read only by shouldLoadUrlWithHiveLogo in this file; both must be non-empty for that check
     * to count the session as signed in.
     */
    var peppermintCurrentUid: String = ""
    var peppermintCurrentSession: String = ""
    /**
     * Written by sendAgreementLogWithVid just before the agreement request and read by
     * SendAgreementLogCallback, which records this vid once the server accepts the log.
     */
    var loginedVid: String = ""
    private var showsNoticePopup = true
    /**
     * Becomes true only in InitializeFinishRunnable on the main thread; it stays false after a
     * failed initialize, so the caller may try again.
     */
    var isInitialize = false
        private set
    // AuthV4Impl and PromotionImpl call it as a function
    @JvmName("isInitializeCall")
    fun isInitialize(): Boolean = isInitialize
    /**
     * Set when initialize starts real work and cleared on configuration failure,
     * InitializeFinishRunnable or InitializeFailRunnable; while it is true, a second initialize
     * gets AuthInProgressInitialize.
     */
    private var isInProgressInitialize = false
    /**
     * Gate shared by login, showLoginSelection, bindLogin, logout and getAccountV1. Each
     * asynchronous login path clears it in its own callback, not in onLoginFail.
     */
    private var isLoginInProgress = false
    private var isEmergencyMode = false

    //ui 서비스 구분 체크
    fun shouldLoadUrlWithHiveLogo(): Boolean {
        // Example: no PEPPERMINT token but a guest uid stored passes the first check, then fails
        // the second because it needs PEPPERMINT itself, so the result is false. With neither
        // value stored the result is true.
        val currentToken = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)

        if (currentToken.isNullOrEmpty()) {
            val currentTokenGuest = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT_GUEST_UID)
            if (currentTokenGuest.isNullOrEmpty()) {
                /* 둘 다 NUll 혹은 Empty인 경우. */
                return true
            }
        }

        // Both in-memory values must be set and the stored PEPPERMINT token present; any other
        // combination reaching this point returns false.
        if (!peppermintCurrentUid.isEmpty() && !peppermintCurrentSession.isEmpty()) {
            /* 현재 세션에 로그인이 되어 있는 상태*/
            if (!Property.INSTANCE.getValue(SocialKeys.PEPPERMINT).isNullOrEmpty()) {
                return true
            }
        }

        return false
    }

    /* 약관 동의 여부 저장값에 따라 동의를 했는지 판단 */
    private fun isCheckedAgreement(): Boolean {
        LoggerImpl.d(Auth.TAG, "isCheckedAgreement")
        // Only the exact completed marker counts. executeModules writes it, so a user counts as
        // having agreed once any agreement pass has completed on this device.
        val agreementSavedState = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE)
        if (agreementSavedState != null && agreementSavedState == AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED) {
            LoggerImpl.d(Auth.TAG, "user already saw agreement (agreementSavedState)")
            return true
        }
        return false
    }

    /* Device ID */
    fun getDID() = Property.INSTANCE.getValue(AuthKeys.DID)

    /**
     * Auth.requestPermissionViewData 호환용
     * @param listener PermissionViewDataListener
     */
    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        // The caller's method name is captured here so PermissionViewDataCallback can log the
        // callback under it before forwarding the result.
        val callMethodNameStr = LoggerImpl.getCallMethodName(2)
        PermissionImpl.requestPermissionViewData(PermissionViewDataCallback(callMethodNameStr, listener))
    }

    /**
     * Auth.getCurrentAccount 호환용
     * @return Auth.Account
     */
    // AuthV4Impl reads it as a property
    internal val accountV1: Auth.Account? get() = getAccountV1()

    /**
     * Returns null, with only a log entry, both before initialization finishes and while a login
     * is running, so a null here does not mean signed out.
     */
    fun getAccountV1(): Auth.Account? {
        if (!isInitialize) {
            LoggerImpl.e(Auth.TAG, "[getAccount] need initialize first")
            return null
        }

        if (isLoginInProgress) {
            LoggerImpl.w(Auth.TAG, "[getAccount] login is already in progress")
            return null
        }

        LoggerImpl.iL(Auth.TAG, "[getAccount] : $currentAccount")
        return currentAccount
    }

    fun setShowsNoticePopup(showsPopup: Boolean) {
        showsNoticePopup = showsPopup
    }

    /**
     * Auth.setShowNotice 호환용
     * @param isOn Boolean
     */
    fun setShowNotice(isOn: Boolean) {
        showsNoticePopup = isOn
    }

    /**
     * initialize에 전달할 default listener 설정.
     * @param initializeListener AuthInitializeListener
     * @param engagementListener EngagementListener
     */
    fun initializeV4(initializeListener: Auth.AuthInitializeListener?,
                     engagementListener: Promotion.EngagementListener?)
    {
        // DefaultAuthInitListener makes the post-agreement step request promotion download info
        // and then resolve the login type through pgsLoginProc.
        initialize(initializeListener, engagementListener, DefaultAuthInitListener())
    }

    /**
     * zone 설정 후 initialize에 전달할 v1 listener 설정.
     * @param zone ZoneType
     * @param initializeListener AuthInitializeListener
     * @param engagementListener EngagementListener
     */
    fun initializeV1(zone: Configuration.ZoneType,         // v1만 존재하는 옵션
                     initializeListener: Auth.AuthInitializeListener?,
                     engagementListener: Promotion.EngagementListener?)
    {
        val msg = "initializeV1, server state set"
        LoggerImpl.i(Auth.TAG, msg)

        // Zone setting and v1 property migration happen before initialize is entered, so they run
        // even when initialize then returns early because AuthV4 is set up or initialization is in
        // progress.
        ConfigurationImpl.setZone(zone)

        ConfigurationImpl.migrateSdkv1PropData()

        initialize(initializeListener, engagementListener, V1AuthInitListener())
    }

    fun initialize(initializeListener: Auth.AuthInitializeListener?,
                   engagementListener: Promotion.EngagementListener?,
                   initListener: AuthInitListener?)
    {
        // When AuthV4 is already set up, the v1 flow does not run at all; the caller gets
        // AuthOnRunningV4 on the main looper with a null init result.
        if (AuthV4Impl.isSetup()) {
            Handler(Looper.getMainLooper()).post(NotifyInitializedRunnable(initializeListener))
            return
        }

        if (isInProgressInitialize) {
            Handler(Looper.getMainLooper()).post(NotifyInProgressRunnable(initializeListener))
            return
        }

        // Set before any other work, so a second call made while permission or agreement UI is
        // open is refused instead of starting a parallel flow.
        isInProgressInitialize = true
        // Captured here so InternalInitializeListener can log the final callback under the name of
        // the method that called initialize.
        val methodName = LoggerImpl.getCallMethodName(2)

        val sb = StringBuffer()
        sb.append("\n=== SDK Version ===\n")
        sb.append("HIVE SDK=").append(com.galvivo.Configuration.hiveSDKVersion)
        val referenceSDKVersion = com.galvivo.Configuration.referenceSDKVersion
        if (referenceSDKVersion.isNotEmpty()) {
            sb.append("\n").append(referenceSDKVersion)
        }
        sb.append("\n=== SDK Version ===\n\n\n")
        LoggerImpl.i("HIVE", sb.toString())

        // Stored before the configuration is parsed, so the engagement listener is kept even if
        // initialization then fails.
        PromotionImpl.engagementListener = engagementListener

        // Only an explicit false aborts initialization below; the Facebook default is applied
        // first either way.
        val result = ConfigurationImpl.parseXmlConfigurationFile()

        /* hive.xml에 권한이 정의되지 않을 경우. user_friends 권한 자동 요청하도록 */
        if (com.galvivo.Configuration.facebookPermissions == null) {
            // Runs before the parse result is checked, so the default permission list is installed
            // even when initialization then fails.
            setFacebookPermission(listOf("user_friends"))
        }

        // The internal listener is not created yet, so this failure posts NotifyFailedRunnable
        // straight to the caller's listener and clears the in-progress flag so initialize can be
        // called again.
        if (result == false) {
            isInProgressInitialize = false
            Handler(Looper.getMainLooper()).post(NotifyFailedRunnable(initializeListener))
            return
        }

        LoggerImpl.v(sb.toString())

        // A null advertising id is not an error here; only a placeholder sentence is logged in its
        // place.
        val advertisingId = Android.getAdvertisingId()
        val logForAdvertisingId = StringBuffer("\n=== Advertising ID in initialize ===\n")
                .apply {
                    append(advertisingId ?: "It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()")
                }.append("\n=== Advertising ID ===\n\n").toString()
        LoggerImpl.v(logForAdvertisingId)

        Android.isEmulator()

        AnalyticsImpl.initialize()
        RemoteLoggerV2.discardStackedLog()

        // Android 6.0 Permission : External Storage R/W (enable when external storage r/w is true in xml)
        if(com.galvivo.Configuration.permissions.get(com.galvivo.Configuration.HIVEPermissionType.SDWRITE) as? Boolean == true)
            // The map value is read with as?, so a missing or non-Boolean SDWRITE entry leaves
            // storage permission requests disabled.
            CheckPermission.setEnableRequestStoragePermission()

        // From here on, finish and failure results of initialization go through this wrapper via
        // internalAuthInitializeListener.
        internalAuthInitializeListener = InternalInitializeListener(methodName, initializeListener)
        LoggerImpl.i(Auth.TAG, "[API_CALL] ===  %s() ===\nlistener = %s".format("Auth.initialize()", initializeListener))

        // install referrer 처리
        // 저장된 referrer가 있고 아직 전송되지 않았으면 전송한다.
        if (Property.INSTANCE.getValue(AuthKeys.IS_SENT_REFERRER) != "true") {
            // The sent flag is compared with the string "true", so a missing value counts as not
            // sent; the referrer is sent only when a non-blank one is stored.
            val installReferrer = Property.INSTANCE.getValue(AuthKeys.INSTALL_REFERRER)
            if (installReferrer != null && !installReferrer.isBlank()) {
                ReferrerService.SendToReferrer(com.galvivo.Configuration.context)
            }
        }

        // Both branches lead to initListener.onFinish(0), which starts get_agreement. Below M this
        // happens synchronously, so the agreement request is already issued before the emulator
        // check below runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0 Permission
            LoggerImpl.i(Auth.TAG, "[initialize 1. Android 6.0 permission check]")
            // Registered before either request call so that CheckPermissionListener receives the
            // outcome and continues initialization.
            CheckPermission.setListener(CheckPermissionListener(initListener))

            // The description dialog is skipped when permissions were already checked, when the
            // app already called requestPermissionViewData, or when the permission view is
            // switched off in configuration.
            if (CheckPermission.isChecked() || (PermissionImpl.hasCalledRequestPermissionViewData() || !ConfigurationImpl.hivePermissionViewOn)) {
                // 권한 설명 팝업 없이 OS 의 권한 요청 팝업을 띄움
                CheckPermission.requestPermissionWithoutPermissionDescription(com.galvivo.Configuration.context)
            } else {
                // 권한 설명 다이얼로그를 먼저 띄움
                LoggerImpl.i(AuthV4.TAG, "[Setup 2. Android 6.0 permission check]")
                CheckPermission.requestPermission(com.galvivo.Configuration.context)
            }
        } else {
            LoggerImpl.i(Auth.TAG, "[initialize 1. Android 6.0 permission check ...PASS]")
            initListener?.onFinish(0)
        }

        // Android Emulator Detecting
        val preEmulatorName = Property.INSTANCE.getValue("EmulatorDetector", "")
        val preEmulatorCause = Property.INSTANCE.getValue("EmulatorCause", "")
        val currentActivity = HiveActivity.getRecentActivity()
        // Detection is skipped entirely when no recent activity exists, leaving the stored name
        // and cause unchanged.
        if (currentActivity != null) {
            val emulator = EmulatorDetector(currentActivity)
            try {
                val em = emulator.checkEmulator()
                var isEmulator = false

                // A non-null result means an emulator was found. The dialog is shown only when
                // logging is enabled, but the flag is set either way.
                em?.let { info ->
                    if (com.galvivo.Configuration.useLog) { // 로그표시 설정 활성화된 경우에만 메시지 표시
                        Android.runOnMainThread {
                            val message = "\n===EMULATOR DETECT===\n" +
                            "Emulator Name is ${info.emulatorName}\n" +
                            "Emulator Cause is ${info.cause}\n" +
                            "===EMULATOR DETECT ===\n\n\n"
                            val builder = AlertDialog.Builder(currentActivity)
                            builder.setTitle("Emulator Detector")
                            builder.setMessage(message)
                            builder.setNegativeButton("ok", null)
                            builder.create().show()
                        }
                    }
                    isEmulator = true
                }

                // Transitions: nothing stored and detected stores both values and logs. Stored but
                // not detected clears the cause, logs an empty cause and keeps the name. Same name
                // with a new cause updates the cause. A new name replaces both. Nothing stored and
                // nothing detected changes nothing.
                if (preEmulatorName.isEmpty() && isEmulator) {
                    // isEmulator is set only inside em?.let, so em is non-null whenever this
                    // branch runs.
                    Property.INSTANCE.setValue("EmulatorDetector", em!!.emulatorName)
                    Property.INSTANCE.setValue("EmulatorCause", em.cause)
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(em.emulatorName, em.cause)
                } else if(preEmulatorName.isNotEmpty() && !isEmulator) {
                    Property.INSTANCE.setValue("EmulatorCause", "")
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(preEmulatorName, "")
                    Property.INSTANCE.setValue("EmulatorDetector", preEmulatorName)
                } else if(preEmulatorName.isNotEmpty() && isEmulator) {
                    if (preEmulatorName == em!!.emulatorName) {
                        if (preEmulatorCause != em.cause) {
                            Property.INSTANCE.setValue("EmulatorCause", em.cause)
                            AnalyticsImpl.sendClientEmulatorBaseDataLog(preEmulatorName, em.cause)
                        }
                    } else {
                        Property.INSTANCE.setValue("EmulatorDetector", em.emulatorName)
                        Property.INSTANCE.setValue("EmulatorCause", em.cause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(em.emulatorName, em.cause)
                    }
                }
            } catch (e: Exception) {
                // Detection errors are only printed; initialization has already moved on through
                // the permission step and is not failed by them.
                e.printStackTrace()
            }
        }
    }

    /**
     * Auth.requestHivePermission 호환용
     * @param useExternalStoragePermission Boolean
     * @param listener RequestHivePermissionListener
     */
    fun requestHivePermission(useExternalStoragePermission: Boolean, listener: CheckPermission.RequestHivePermissionListener) {
        // Both branches report 1 to the listener; from M on, this happens after the OS permission
        // request, without the description dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CheckPermission.setListener(HivePermissionCheckListener(listener))
            CheckPermission.requestPermissionWithoutPermissionDescription(com.galvivo.Configuration.context)
        } else {
            listener.onCompleteCheckPermission(1)
        }
    }

    /**
     * initialize 과정 2.
     * @param listener GetAgreementListener
     */
    internal fun requestGetAgreement(listener: GetAgreementListener) {
        LoggerImpl.i(Auth.TAG, "[initialize 2. RequestGetAgreement]")
        // The funnel event is logged before the request. GetAgreementCallback persists scheme and
        // review url from the answer and then passes errno and response to the listener.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PERMISSION_POPUP)
        AuthNetwork.ActiveUser.getAgreement().request(GetAgreementCallback(listener))
    }

    /**
     * 약관 화면 표시.
     * @param responseGetAgreementData GetAgreementResponse
     */
    internal fun needAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse) {
        // 약관 로그 전송 여부 저장
        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_SENDING)
        // The log-sending marker is written to storage before the UI is posted, so it is already
        // saved when the terms pages open.
        Property.INSTANCE.writeProperties()

        // Posted to the main looper because NeedAgreementShowingRunnable launches activities.
        Handler(Looper.getMainLooper()).post(NeedAgreementShowingRunnable(responseGetAgreementData))
    }

    private fun needSMSShowing(recvGetAgreementData: GetAgreement.GetAgreementResponse,
                               listener: ProcessAgreementListener) {
        // Blanking the base url makes NeedAgreementShowingRunnable skip the base page and show
        // only the extra page, which still requires agreement_ex_show 1 and a non-blank ex url.
        recvGetAgreementData.agreement_url = ""
        listener.onFinish(PROCESS_AGREEMENT_SHOW_AGREEMENT, recvGetAgreementData, true)
    }

    /**
     * 국가별 version이 저장되어 있는지 확인하고 값을 가져옴.
     * @param countryCode 국가 코드, 국가별 약관 정보가 저장되어 있는 key값
     * @return 저장되어 있는 version. 정보가 없는 경우 -1 리턴
     */
    private fun getAgreementVersionWithCountry(countryCode: String): Int {
        // -1 is the "no record" value; processAgreement compares against it to decide whether this
        // device ever saved a version for the country.
        val rtc = -1

        // Stored shape is a JSON object keyed by country code, for example
        // {"KR":{"version":3,"vid":["a"]}} gives 3 for "KR". The return inside let leaves the
        // function; a parse error or a missing key falls through to -1. The code is used exactly
        // as passed, while setAgreementCountryAndVersionInfo stores upper-cased codes.
        Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)?.let {
            try {
                val countryVersionJson = JSONObject(it)
                if (countryVersionJson.has(countryCode)) {
                    return countryVersionJson.getJSONObject(countryCode).getInt("version")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return rtc
    }

    /**
     * json으로 국가별 version정보를 새로 생성. 생성 과정에서 발생하는 에러나 데이터 저장에 실패하면 false 리턴
     * @param json 현재까지의 json 정보. 국가 추가 시 사용
     * @param agreementVersion version 정보
     * @param countryCode 국가 코드
     * @return Boolean
     */
    private fun createAgreementCountryVersionInfo(
        json: JSONObject?,
        agreementVersion: Int,
        countryCode: String
    ): Boolean {
        try {

            // Passing the existing object keeps other countries' entries; the entry for this code
            // is replaced by the new version with an empty vid list.
            val countryVersionJson = json ?: JSONObject()
            val versionInfo = JSONObject()
            val emptyVidAry = JSONArray()

            versionInfo.put("version", agreementVersion)
            versionInfo.put("vid", emptyVidAry)

            countryVersionJson.put(countryCode, versionInfo)

            // 기기에 생성한 version 정보 저장
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, countryVersionJson.toString())
            // Any JSON or storage exception makes this return false; the caller only logs that
            // value.
            Property.INSTANCE.writeProperties()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * 국가별 agreement version정보 저장
     * @param countryCode String
     * @param agreementVersion Int
     */
    internal fun setAgreementCountryAndVersionInfo(countryCode: String, agreementVersion: Int) {
        // Entries are keyed by the upper-cased code, which isNeedToSendLogWithVid and
        // setAgreementVidInfo also use when they look entries up.
        val code = countryCode.toUpperCase()

        // When a stored value exists, this block handles it and the return inside let ends the
        // function, so the create-from-scratch path below runs only when nothing is stored. A
        // parse failure is printed and nothing is rewritten.
        Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)?.let {
            try {
                val countryVersionJson = JSONObject(it)
                val countryInfo = countryVersionJson.optJSONObject(code)

                // 기존 국가정보가 있으면 값 업데이트, 없으면 새로 생성
                if (countryInfo != null) {
                    val currentVersion = countryInfo.getInt("version")

                    // 응답으로 받은 agreement version이 높은 경우 업데이트
                    if (agreementVersion > currentVersion) {
                        // Example: stored 3, response 4 gives version 4 and an empty vid list, so
                        // every vid sends the agreement log again. A response of 3 or lower leaves
                        // the entry untouched.
                        countryInfo.remove("version")
                        countryInfo.put("version", agreementVersion)

                        if (countryInfo.has("vid")) countryInfo.remove("vid")
                        countryInfo.put("vid", JSONArray())

                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, countryVersionJson.toString())
                        Property.INSTANCE.writeProperties()
                    }
                } else {
                    // The country is new in an existing map, so it is added beside the other
                    // countries without touching them.
                    val result = createAgreementCountryVersionInfo(countryVersionJson, agreementVersion, code)
                    LoggerImpl.d(Auth.TAG, "setAgreementCountryAndVersionInfo, createAgreementCountryVersionInfo(1) ${if(result) "success" else "failed"}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return
        }

        // Nothing was stored yet, so a fresh map holding only this country is created.
        val result = createAgreementCountryVersionInfo(null, agreementVersion, code)
        LoggerImpl.d(Auth.TAG, "setAgreementCountryAndVersionInfo, createAgreementCountryVersionInfo(2) ${if(result) "success" else "failed"}")
    }

    /**
     * 약관 화면 없이 진행.
     * @param responseGetAgreementData GetAgreementResponse
     * @param needToSave Boolean
     * @param listener AfterAgreementListener
     */
    internal fun ignoreAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse,
                                        needToSave: Boolean,
                                        listener: AfterAgreementListener) {
        // needToSave comes from processAgreement; when it is true and a country is configured, the
        // response version is recorded before the completed state is written.
        if (needToSave) {
            ConfigurationImpl.getHiveCountry()?.let {
                setAgreementCountryAndVersionInfo(it, responseGetAgreementData.agreement_version)
            }
        }
        executeModules(listener)
    }


    /**
     * Writes the completed marker that isCheckedAgreement reads, then always reports code 0 with
     * success true to the listener.
     */
    private fun executeModules(listener: AfterAgreementListener) {
        // agreement 기기에 저장
        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
        Property.INSTANCE.writeProperties()

        listener.onFinish(0, true)
    }

    internal fun withoutLocalAgreeShow(listener: AfterAgreementListener) {
        executeModules(listener)
    }


    /**
     * Receives the get_agreement errno as resultCode together with the full response.
     */
    interface GetAgreementListener {
        fun onFinish (resultCode : Int, responseGetAgreementData: GetAgreement.GetAgreementResponse)
    }

    /**
     * Result codes processAgreement hands to AgreementProcess: show the terms pages, skip them, or
     * report failure; the last makes AgreementProcess fail initialization.
     */
    private val PROCESS_AGREEMENT_SHOW_AGREEMENT = 0
    private val PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT = 1
    private val PROCESS_AGREEMENT_NOT_TO_DO_ANYTHING = 2

    /**
     * needToSave tells the skip path whether ignoreAgreementShowing should store the response
     * version for the country.
     */
    interface ProcessAgreementListener {
        fun onFinish (resultCode : Int, responseGetAgreementData: GetAgreement.GetAgreementResponse, needToSave: Boolean)
    }

    /**
     * isAgreementSuccess is false when the terms pages were closed without agreeing; the completed
     * marker is written only on the true path.
     */
    interface AfterAgreementListener {
        fun onFinish (resultCode : Int, isAgreementSuccess: Boolean)
    }

    /**
     * initialize 과정 3.
     * @param responseGetAgreementData GetAgreementResponse
     * @param listener ProcessAgreementListener
     */
    internal fun processAgreement(responseGetAgreementData: GetAgreement.GetAgreementResponse,
                                  listener: ProcessAgreementListener) {
        LoggerImpl.i(Auth.TAG, "[initialize 3. processAgreement]")

        // Recorded before errno is checked, so even a failed answer updates the value
        // sendAgreementLogWithVid later tests.
        agreementShowValue = responseGetAgreementData.agreement_show

        val baseUrl = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA)
        val baseUrlEx = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA)
        val isAgreedBefore = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_AGREED_EVER)

        val isURLExist = baseUrl?.isNotBlank() ?: false
        val isURLSMSExist = baseUrlEx?.isNotBlank() ?: false
        val isAgreedEver = isAgreedBefore?.toBoolean() ?: false

        // A nonzero errno gives the NOT_TO_DO_ANYTHING code, which AgreementProcess turns into an
        // initialization failure.
        if (responseGetAgreementData.errno == 0) {
            // base 약관
            if (responseGetAgreementData.agreement_show == 0 && // agreement_show가 응답으로 0이 왔고
                responseGetAgreementData.agreement_ex_show == 0 // agreement_ex_show가 응답으로 0이 왔으면
            ) { // 약관 팝업을 띄우지 않아야 된다.
                // Both show flags are 0, so no page is shown; push consent may still be taken from
                // the scheme. Any missing step throws into the catch, which only logs, so the flow
                // always continues.
                try {
                    // 응답값의 agreement_scheme에서 item.push 여부를 체크한다.
                    if (responseGetAgreementData.agreement_scheme.isNotBlank()) {
                        val url = Uri.parse(responseGetAgreementData.agreement_scheme)
                        val queryParameter = url.getQueryParameter("agreement")
                        if (queryParameter != null) {
                            val agreementBytes = queryParameter.toByteArray()
                            if (agreementBytes != null) {
                                val decodedStr = StringUtil.toBase64Decode(agreementBytes)
                                if (decodedStr != null) {
                                    val agreementInfo = JSONObject(String(decodedStr, Charsets.UTF_8))
                                    val itemObj = agreementInfo.optJSONObject("item")
                                    if (itemObj != null && itemObj.has("push")) {
                                        val push = itemObj.optBoolean("push", false)
                                        val nightPush = itemObj.optBoolean("night_push", false)

                                        PushImpl.onAgreement(false, Push.RemotePush(push, nightPush))
                                    }
                                } else {
                                    throw Exception("agreement is null")
                                }
                            } else {
                                throw Exception("agreement is null")
                            }
                        } else {
                            throw Exception("agreement is null")
                        }
                    }
                } catch (e : Exception) {
                    LoggerImpl.w(Auth.TAG, "[initialize 3. processAgreement] agreement_scheme parsing failed. - $e")
                }

                // 디폴트 버전을 넣고
                responseGetAgreementData.agreement_version = 0
                if (responseGetAgreementData.agreement_ex_show == 1 && responseGetAgreementData.agreement_ex_url.isNotBlank()) { // 인증요청은 응답으로 받은 agreement_ex_show가 1일때
                    needSMSShowing(responseGetAgreementData, listener)
                } else {
                    // Skip with needToSave true: AgreementProcess runs onAgreementUIFinish and
                    // then ignoreAgreementShowing, which stores version 0 for the country before
                    // the completed marker is written.
                    LoggerImpl.i(Auth.TAG, "processAgreement IGNORE SHOW AGREE 004")
                    val processantCase = PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT // initialize로 전달
                    listener.onFinish(processantCase, responseGetAgreementData, true)
                }
            } else {
                // 약관 팝업을 띄울 만한 상황. 값을 체크하자.
                if (isCheckedAgreement()) {
                    // 동의 받은 유저다.
                    // 국가별 동의 기록이 있는지 확인한다.
                    var countryAgreeVersion :Int? = null
                    // If no country is configured, countryAgreeVersion stays null, which is not
                    // -1, and null never equals the response version, so that case takes the
                    // show-again branch.
                    ConfigurationImpl.getHiveCountry()?.let { countryAgreeVersion = getAgreementVersionWithCountry(it) }

                    // Example: stored 3, response 4 shows the pages and keeps 4 in
                    // checkedAgreementVersion, which NeedAgreementShowingRunnable.finish saves
                    // after the user agrees; stored 4, response 4 skips.
                    if (countryAgreeVersion != -1) {
                        // 국가별 동의 기록이 있는 경우, 최신 버전인지 확인
                        if (countryAgreeVersion != responseGetAgreementData.agreement_version) {
                            // 버전이 다르다면 버전을 넣고 약관을 다시 띄운다.
                            checkedAgreementVersion = responseGetAgreementData.agreement_version
                            val processantCase = PROCESS_AGREEMENT_SHOW_AGREEMENT // initialize로 전달
                            // needToSave is false because, on agreement, finish stores
                            // checkedAgreementVersion itself.
                            listener.onFinish(processantCase, responseGetAgreementData, false)
                        } else {
                            if (responseGetAgreementData.agreement_ex_show == 1 && responseGetAgreementData.agreement_ex_url.isNotBlank()) { // 인증요청은 응답으로 받은 agreement_ex_show가 1일때
                                needSMSShowing(responseGetAgreementData, listener)
                            } else {
                                val processantCase = PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT // initialize로 전달
                                // Versions already match, so there is nothing new to store and
                                // needToSave is false.
                                listener.onFinish(processantCase, responseGetAgreementData, false)
                            }
                        }
                    } else {
                        // 동의 기록이 없는 경우 팝업을 띄우지 않음
                        if (responseGetAgreementData.agreement_ex_show == 1 && responseGetAgreementData.agreement_ex_url.isNotBlank()) { // 인증요청은 응답으로 받은 agreement_ex_show가 1일때
                            // The extra page is shown even for a country with no stored record.
                            needSMSShowing(responseGetAgreementData, listener)
                        } else {
                            // 약관 로그 전송 여부 저장값만 초기화
                            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, "")
                            // Skip with needToSave true: the response version becomes this
                            // country's record without showing the pages.
                            val processantCase = PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT // initialize로 전달
                            listener.onFinish(processantCase, responseGetAgreementData, true)
                        }
                    }
                } else {
                    // 그동안 비동의 유저다.
                    // RES 로 받은 버전을 넣는다.
                    checkedAgreementVersion = responseGetAgreementData.agreement_version
                    // Never completed on this device, so the pages are shown; finish stores
                    // checkedAgreementVersion once the user agrees.
                    val processantCase = PROCESS_AGREEMENT_SHOW_AGREEMENT // initialize로 전달
                    listener.onFinish(processantCase, responseGetAgreementData, false)
                }
            }
        } else {
            val processantCase = PROCESS_AGREEMENT_NOT_TO_DO_ANYTHING // initialize로 전달
            listener.onFinish(processantCase, responseGetAgreementData, false)
        }
    }


    interface AgreementUIFinishListener {
        fun onFinish (resultCode : Int)
    }

    /**
     * @param isAgreementSuccess
     * @param listener AgreementUIFinishListener
     */
    fun onAgreementUIFinish(isAgreementSuccess: Boolean,
                            listener: AgreementUIFinishListener?) {
        // Reached from the shown-pages path and the skip path alike, so the funnel log and the
        // USER_AGREE_SUCCESS callback below fire on both, including when the user declined.
        LoggerImpl.i(Auth.TAG, "[initialize 4. onAgreementUIFinish]")
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)

        // 해당 단계를 거칠 때마다 콜백을 날려주자
        getUserAgreeListener()?.onUserAgreeResult(USER_AGREE_SUCCESS)

        // 약관 화면에서 exit 버튼이 눌렸다면?
        if (ConfigurationImpl.getExitEventEnabled() && !isAgreementSuccess) {
            // Only with the exit event enabled does declining end initialization: in-memory login
            // state is cleared, AuthAgreementFail_DoExit is reported, and the listener is never
            // called. Otherwise the flow continues with isAgreementSuccess false.
            memoryReset()
            onInitializeFail(ResultAPI(ResultAPI.Code.AuthAgreementFail_DoExit, ""))
            return
        }

        // The listener runs only once the verifier reports, and it gets the verifier's result
        // code.
        AuthVerifier.verifier(AgreementVerifierCallback(listener))
    }


    internal fun requestPromotionDownloadInfo() {
        LoggerImpl.i(Auth.TAG, "[initialize 5-1. request promotion download info, CPI]")

        // Only the "v1" string is passed; what the request sends is decided by PromotionImpl.
        PromotionImpl.requestDownloadInfo("v1")
    }

    internal fun pgsLoginProc() {
        LoggerImpl.i(Auth.TAG, "[initialize 5-2. pgsLoginProc]")

        val playerId: String? = null
        val playerName: String? = null
        // processLoginType is called only from here, with isPGSLogin false and no player data.
        processLoginType(false, playerId, playerName)
    }

    private fun processLoginType(isPGSLogin: Boolean, playerId: String?, playerName: String?) {
        LoggerImpl.i(Auth.TAG, "[initialize 6. processLoginType]")

        // 저장된 정보로 바로 로그인이 가능한지 체크
        val isAuthorized = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false").toBoolean()
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        // Starts as GUEST and is upgraded below. Vid and session are each taken from the account
        // keys first and the guest keys second.
        var loginType = Auth.LoginType.GUEST
        var preLoginVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val preAccountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        // The account vid takes precedence over the guest vid.
        // Blank values are normalized to null so later checks only need one test.
        if (preAccountVid != null && !preAccountVid.isBlank()) {
            preLoginVid = preAccountVid
        } else if (preLoginVid == null || preLoginVid.isBlank()) {
            preLoginVid = null
        }

        var preLoginSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val preAccountSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
        if (preAccountSession != null && !preAccountSession.isBlank()) {
            preLoginSession = preAccountSession
        } else if (preLoginSession == null || preLoginSession.isBlank()) {
            preLoginSession = null
        }

        // Example: an account session "s" gives AUTO; no session but IS_AUTHORIZED "true" gives
        // ACCOUNT; neither gives GUEST, which runs preLogin before initialization can finish.
        if (preLoginSession != null && !preLoginSession.isBlank()) {
            loginType = Auth.LoginType.AUTO
        } else if (isPGSLogin) {
            loginType = Auth.LoginType.AUTO
        } else if (isAuthorized) {
            loginType = Auth.LoginType.ACCOUNT
        }

        if (loginType == Auth.LoginType.GUEST) {
            // 게스트 계정 생성을 해야함.
            LoggerImpl.i(Auth.TAG, "[processLoginType] request LoginCenter - preLogin")
            // On success PreLoginCallback finishes initialization with the server's vid, or
            // preLoginVid when the answer's vid is blank; on failure it fails initialization.
            AuthNetwork.LoginCenter.preLogin().request(PreLoginCallback(isAuthorized, did, isPGSLogin, playerName, playerId, preLoginVid))
        } else {
            // 게스트 계정 생성이 필요한 경우가 아니기 때문에 바로 초기화를 완료한다.
            onInitializeFinish(Auth.AuthInitResult(isAuthorized, loginType, did, isPGSLogin, playerName, playerId), preLoginVid)
        }
    }

    /**
     * Same decision as processLoginType, but the result goes to the listener as JSON instead of
     * finishing initialization, and both raw sessions are reported separately.
     */
    fun processLoginTypeForV1(isPGSLogin: Boolean, playerId: String?, playerName: String?, listener: PreLoginListener) {
        LoggerImpl.i(Auth.TAG, "[initialize 6. processLoginType]")

        // 저장된 정보로 바로 로그인이 가능한지 체크
        val isAuthorized = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false").toBoolean()
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        var loginType = Auth.LoginType.GUEST
        var preLoginVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val preAccountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        if (preAccountVid != null && !preAccountVid.isBlank()) {
            preLoginVid = preAccountVid
        } else if (preLoginVid == null || preLoginVid.isBlank()) {
            preLoginVid = null
        }

        val guestSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val preAccountSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
        var preLoginSession: String? = null
        // The account session wins over the guest session; guestSession itself is kept unchanged
        // for the JSON below.
        if (preAccountSession != null && !preAccountSession.isBlank()) {
            preLoginSession = preAccountSession
        } else if (guestSession != null && !guestSession.isBlank()) {
            preLoginSession = guestSession
        }

        if (preLoginSession != null && !preLoginSession.isBlank()) {
            loginType = Auth.LoginType.AUTO
        } else if (isPGSLogin) {
            loginType = Auth.LoginType.AUTO
        } else if (isAuthorized) {
            loginType = Auth.LoginType.ACCOUNT
        }

        if (loginType == Auth.LoginType.GUEST) {
            // 게스트 계정 생성을 해야함.
            LoggerImpl.i(Auth.TAG, "[processLoginType] request LoginCenter - preLogin")
            // PreLoginV1Callback builds the JSON from the server answer and adds isAuthorized,
            // which the non-guest branch below leaves out.
            AuthNetwork.LoginCenter.preLogin().request(PreLoginV1Callback(listener, isAuthorized, guestSession, preAccountSession))
        } else {
            // org.json's put removes the key when the value is null, so a missing vid or session
            // is absent from the JSON rather than stored as null; uid and platform are always
            // empty strings here.
            val data = JSONObject()
            try {
                data.put("vid", preLoginVid)
                data.put("uid", "")
                data.put("platform", "")
                data.put("loginType", loginType.value)
                data.put("guestSession", guestSession)
                data.put("authSession", preAccountSession)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            listener.onPreLoginFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, ""), data)
        }
    }

    /* 사용한 클라이언트 userAgreeListener 값 */
    private var userAgreeListener: UserAgreeListener? = null

    fun setUserAgreeListener(callback: UserAgreeListener) {
        userAgreeListener = callback
    }

    fun getUserAgreeListener(): UserAgreeListener? {
        return userAgreeListener
    }

    // 계정 선택 화면 url
    private var recentSelectAccountUrl: String? = null
    /**
     * 로그인을 요청하는 메소드입니다.<br />
     * 결과는 onLoginFinish()를 통해서 전달됩니다.<br /><br />
     *
     * 1. GUEST => 게스트 계정으로 로그인합니다. 이미 게스트 vid가 있으면 오류입니다.<br />
     * 2. ACCOUNT => 계정 로그인 화면을 띄웁니다.<br />
     * 3. AUTO => 저장된 session key로 로그인합니다.<br /><br />
     *
     * @param loginType loginType 가져오거나 생성하고 싶은 계정의 로그인 타입 (GUEST, ACCOUNT, AUTO중 하나)
     * @param listener listener 로그인 콜백 Listener
     */
    fun login(loginType: Auth.LoginType?, listener: Auth.AuthLoginListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        // Without a listener there is nothing to report to, so the call only logs and returns.
        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[Login] AuthLoginListener is null")
            return
        }

        // The three refusals below report through onLoginFinish with a failure result and leave
        // isLoginInProgress untouched.
        if (!AuthImpl.isInitialize) {
            val eMsg = "[Login] need initialize first"
            LoggerImpl.w(Auth.TAG, eMsg)
            onLoginFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, eMsg), loginType, null, null, methodName, listener)
            return
        }

        if (isLoginInProgress) {
            val eMsg = "[Login] login is already in progress"
            LoggerImpl.w(Auth.TAG, eMsg)
            onLoginFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, eMsg), loginType, null, null, methodName, listener)
            return
        }

        if (loginType == null) {
            val eMsg = "[Login] invalid loginType param (null)"
            LoggerImpl.w(Auth.TAG, eMsg)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidParamLoginType, eMsg), loginType, null, null, methodName, listener)
            return
        }

        // Set before the type switch. Every synchronous refusal inside the switch clears it again,
        // and the network and web callbacks clear it when they finish.
        isLoginInProgress = true

        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
        val guestSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val accountSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        when(loginType) {
            Auth.LoginType.GUEST -> {
                // A stored guest vid means a guest account already exists, so a new GUEST login is
                // refused and AUTO or ACCOUNT must be used.
                if (guestVid != null && !guestVid.isBlank()) {
                    // 게스트 로그인의 경우 이미 게스트 계정 정보가 있다면 오류
                    val eMsg = "[Login] invalid loginType param (GUEST). Guest vid is exist. Please use the AUTO or ACCOUNT login type."
                    LoggerImpl.w(Auth.TAG, eMsg)
                    isLoginInProgress = false
                    onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidParamVID, eMsg), loginType, null, null, methodName, listener)
                    return
                } else {
                    internalGuestLogin(methodName, listener)
                }
            }
            Auth.LoginType.ACCOUNT -> internalAccountLogin(methodName, listener)
            // AUTO needs at least one stored session. Example: guest vid and session stored gives
            // a guest login; only an account session stored gives the account login screen.
            Auth.LoginType.AUTO -> {
                // 자동 로그인의 경우 session key 정보가 필요함.
                if ((guestSession == null || guestSession.isBlank())
                    && (accountSession == null || accountSession.isBlank())) {
                    val eMsg = "[Login] invalid loginType param (AUTO). not found session key. Please use the GUEST or ACCOUNT login type."
                    LoggerImpl.w(Auth.TAG, eMsg)
                    isLoginInProgress = false
                    onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidParamSessionKey, eMsg), loginType, null, null, methodName, listener)
                    return
                }

                // 게스트 vid 값이 있으면 게스트 로그인.
                if (guestVid != null && !guestVid.isBlank()) {
                    internalGuestLogin(methodName, listener)
                } else {
                    internalAccountLogin(methodName, listener)
                }
            }

            else -> {
                // Reached for any other type, such as SELECT, which login does not accept as
                // input.
                val eMsg = "[Login] invalid loginType param $loginType"
                LoggerImpl.w(Auth.TAG, eMsg)
                isLoginInProgress = false
                onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidParamLoginType, eMsg), loginType, null, null, methodName, listener)
            }
        }
    }


    private fun internalGuestLogin(fApiName: String, listener: Auth.AuthLoginListener) {
        LoggerImpl.i(Auth.TAG, "[Login] [internalGuestLogin]")
        // GuestLoginCallback clears isLoginInProgress and persists the guest keys on success.
        AuthNetwork.LoginCenter.guestLogin().request(GuestLoginCallback(fApiName, listener))
    }

    private fun internalAccountLogin(fApiName: String, listener: Auth.AuthLoginListener) {
        LoggerImpl.i(Auth.TAG, "[Login] [internalAccountLogin]")
        val clearBackIntent = Intent()
        clearBackIntent.putExtra("hive_ui_clear_background", true)
        // The clear-background extra goes with the launch intent; AccountLoginLifecycle may finish
        // the page at once when a uid and token are already stored.
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), clearBackIntent, AccountLoginLifecycle(fApiName, listener))
    }

    /**
     * Copies only the top level in keys() order. Nested objects stay JSONObject, and an explicit
     * JSON null stays JSONObject.NULL because opt does not return null for a present key.
     */
    fun convertJsonToMap(jsonData: JSONObject): Map<String, Any> {
        val resultMap = LinkedHashMap<String, Any>()
        jsonData.keys().forEach {
            val key: Any = jsonData.opt(it)
            resultMap[it] = key
        }
        return resultMap.toMap()
    }

    /**
     * vid, session, uid 및 uidToken 값이 모두 있는지 확인합니다.<br />
     * @return boolean true(정상적인 로그인 상태) false(로그인이 불가능한 상태)
     */
    fun selectionSessionCheck()
            : Boolean {
        // Only the guest vid and session are checked, not the account keys; all four values must
        // be non-blank for true.
        val vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val session = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val uid = Property.INSTANCE.getValue(SocialKeys.UID)
        val uidToken = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)

        if (vid.isNullOrBlank() || session.isNullOrBlank()) {
            return false
        }
        if (uid.isNullOrBlank() || uidToken.isNullOrBlank()) {
            return false
        }
        return true
    }

    /**
     * 계정 선택 화면을 띄웁니다.(반드시 선행적으로 login() 메소드의 호출이 필요함)<br />
     * @param currentVidData : 현재 로그인 했던 계정 정보
     * @param usedVidData : 이전에 로그인 됐던 계정 정보
     * @param listener AuthLoginListener
     */
    fun showLoginSelection(currentVidData: Map<String, Any>?,
                           usedVidData: Map<String, Any>?,
                           listener: Auth.AuthLoginListener?) {

        // Checks run in order: listener, initialize, in-progress, selection url, vid data, stored
        // session. Each refusal reports ACCOUNT as the type and leaves isLoginInProgress
        // untouched.
        val methodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[selectLogin] AuthLoginListener is null")
            return
        }

        if (!AuthImpl.isInitialize) {
            val eMsg = "[selectLogin] need initialize first"
            LoggerImpl.w(Auth.TAG, eMsg)
            onLoginFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, eMsg), Auth.LoginType.ACCOUNT, null, null, methodName, listener)
            return
        }

        if (isLoginInProgress) {
            val eMsg = "[selectLogin] login is already in progress"
            LoggerImpl.w(Auth.TAG, eMsg)
            onLoginFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, eMsg), Auth.LoginType.ACCOUNT, null, null, methodName, listener)
            return
        }

        // The url is set only when an account login answer carried one, and cleared by a
        // successful update or memoryReset; so this call needs a prior login that ended in SELECT.
        if (recentSelectAccountUrl.isNullOrBlank()) {
            val eMsg = "[selectLogin] select web url is empty. Please try login first"
            LoggerImpl.w(Auth.TAG, eMsg)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidSelectedAccountURL, eMsg), Auth.LoginType.ACCOUNT, null, null, methodName, listener)
            return
        }

        if (currentVidData == null || usedVidData == null) { // 파라미터 체크
            val eMsg = "[selectLogin] invalid vid data (null)"
            LoggerImpl.w(Auth.TAG, eMsg)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidParamVID, eMsg), Auth.LoginType.ACCOUNT, null, null, methodName, listener)
            return
        }

        val vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
        val session = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val uid = Property.INSTANCE.getValue(SocialKeys.UID)
        val uidToken = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)
        // Same four values as selectionSessionCheck; all must be non-blank.
        if (vid.isNullOrBlank() || session.isNullOrBlank() || uid.isNullOrBlank() || uidToken.isNullOrBlank())
        {
            val eMsg = "[selectLogin] invalid account session"
            LoggerImpl.w(Auth.TAG, eMsg)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidAccountSession, eMsg), Auth.LoginType.ACCOUNT, null, null, methodName, listener)
            return
        }

        // ProfileCallback clears the flag on failure or cancel; after a selection it stays set
        // until UpdateLoginCallback answers.
        isLoginInProgress = true
        SocialHiveImpl.getMyProfile(ProfileCallback(currentVidData, usedVidData, methodName, listener))
    }


    /**
     * 선택한 vid로 로그인 정보를 갱신합니다.(반드시 선행적으로 login() 메소드의 호출이 필요함)<br />
     * @param selectedVid : 생성된 팝업 창에서 유저 스스로가 선택한 고유 계정 정보
     * @param listener AuthLoginListener
     */
    fun bindLogin(selectedVid: String, listener: Auth.AuthLoginListener?) {

        // Same guards as showLoginSelection, except that it does not set isLoginInProgress and
        // sends the given vid straight to requestUpdate.
        val methodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[$methodName] AuthLoginListener is null")
            return
        }

        if (!AuthImpl.isInitialize) {
            val eMsg = "[$methodName] need initialize first"
            LoggerImpl.w(Auth.TAG, eMsg)
            onLoginFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, eMsg), Auth.LoginType.ACCOUNT, null, null, methodName, listener)
            return
        }

        if (isLoginInProgress) {
            val eMsg = "[$methodName] login is already in progress"
            LoggerImpl.w(Auth.TAG, eMsg)
            onLoginFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, eMsg), Auth.LoginType.ACCOUNT, null, null, methodName, listener)
            return
        }

        if (recentSelectAccountUrl.isNullOrBlank()) {
            val eMsg = "[$methodName] select web url is empty. Please try login first"
            LoggerImpl.w(Auth.TAG, eMsg)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidSelectedAccountURL, eMsg), Auth.LoginType.ACCOUNT, null, null, methodName, listener)
            return
        }

        if (selectedVid.isBlank()) {
            val eMsg = "[$methodName] selected vid is empty or null."
            LoggerImpl.w(Auth.TAG, eMsg)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidSelectedVID, eMsg), Auth.LoginType.ACCOUNT, null, null, methodName, listener)
            return
        }

        requestUpdate(selectedVid, listener, methodName)
    }

    fun requestUpdate(select: String, listener: Auth.AuthLoginListener?, fApiName: String) {
        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[$fApiName] AuthLoginListener is null")
            return
        }

        // Only AccountLoginLifecycle sets SELECT, and a successful update switches to ACCOUNT, so
        // a second update after success is refused here.
        if (loginType != Auth.LoginType.SELECT)
        {
            val eMsg = "[$fApiName] LoginType is not SELECT. current is $loginType"
            LoggerImpl.w(Auth.TAG, eMsg)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidParamLoginType, eMsg), Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
            return
        }

        // UpdateLoginCallback clears isLoginInProgress and, on success, moves from the guest
        // account to the selected account.
        AuthNetwork.LoginCenter.update(select).request(UpdateLoginCallback(fApiName, listener))
    }

    /**
     * 계정에서 로그 아웃 하도록 함.
     * @param listener AuthLogoutListener
     */
    fun logout(listener: Auth.AuthLogoutListener?) {
        // logout does not set isLoginInProgress; it only refuses while a login is running.
        LoggerImpl.i(Auth.TAG, "[logout]")

        val methodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[logout] AuthLogoutListener is null")
            return
        }

        if (!AuthImpl.isInitialize) {
            val eMsg = "[logout] need initialize first"
            LoggerImpl.w(Auth.TAG, eMsg)
            onLogoutFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, eMsg), methodName, listener)
            return
        }

        if (isLoginInProgress) {
            val eMsg = "[logout] login is already in progress"
            LoggerImpl.w(Auth.TAG, eMsg)
            onLogoutFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, eMsg), methodName, listener)
            return
        }

        // LogoutCallback clears the stored keys and in-memory state only when the server reports
        // success.
        AuthNetwork.LoginCenter.logout().request(LogoutCallback(methodName, listener))
    }

    private var isInProgressTerms = false
    /**
     * 약관 화면 재노출을 위해 사용됩니다.
     * @param listener AuthShowTermsListener
     */
    fun showTerms(listener: Auth.AuthShowTermsListener?) {
        // The default url is the review url that GetAgreementCallback saves from a successful
        // get_agreement answer; null or blank is handled by ShowTermsLifecycle.
        showTerms(Property.INSTANCE.getValue(AuthKeys.AGREEMENT_REVIEW_URL), listener)
    }

    fun showTerms(url: String?, listener: Auth.AuthShowTermsListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[showTerms] AuthShowTermsListener is null")
            return
        }

        if (!AuthImpl.isInitialize) {
            val eMsg = "[showTerms] need initialize first"
            LoggerImpl.w(Auth.TAG, eMsg)
            val resultApi = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized,
                eMsg)
            LoggerImpl.apiCallbackLog(Auth.TAG, methodName, resultApi.toString())
            listener.onAuthShowTerms(resultApi)
            return
        }

        // Reset only in ShowTermsLifecycle.onClose, which every way of ending the page reaches,
        // including a blank url.
        if (isInProgressTerms) {
            val eMsg = "[showTerms] is in progress."
            LoggerImpl.w(Auth.TAG, eMsg)
            listener.onAuthShowTerms(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthCanceled, eMsg))
            return
        }

        isInProgressTerms = true
        // A blank or null url makes the page close at once, giving a failure result instead of
        // success.
        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(),
            ShowTermsLifecycle(url, methodName, listener)
        )
    }

    /**
     * 성인 인증 화면을 띄웁니다.
     * @param listener AuthAdultConfirmListener
     */
    fun showAdultConfirm(listener: Auth.AuthAdultConfirmListener?) {
        // There is no in-progress guard; the adult_check request is sent from the launched
        // activity's onCreate using the current v1 account.
        val methodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[showAdultConfirm] AuthAdultConfirmListener is null")
            return
        }

        if (!AuthImpl.isInitialize) {
            val eMsg = "[showAdultConfirm] need initialize first"
            LoggerImpl.w(Auth.TAG, eMsg)
            val resultApi = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, eMsg)
            LoggerImpl.apiCallbackLog(Auth.TAG, methodName, resultApi.toString())
            listener.onAuthAdultConfirm(resultApi)
            return
        }
        val clearBackIntent = Intent()
        clearBackIntent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), clearBackIntent, AdultConfirmLifecycle(methodName, listener))
    }

    /**
     * 서버 점검 정보를 조회합니다.<br />
     * isShow가 true면 점검 팝업을 표시하고, false면 팝업 없이 결과만 AuthMaintenanceListener로 통지됩니다.
     * @param isShow Boolean
     * @param authMaintenanceListener AuthMaintenanceListener
     */
    fun checkMaintenance(isShow: Boolean, authMaintenanceListener: Auth.AuthMaintenanceListener) {
        LoggerImpl.i(Auth.TAG, "checkMaintenance")

        val methodName = LoggerImpl.getCallMethodName(2)

        // No initialize check is made; MaintenanceCallback reads only the first notice item and
        // decides whether a popup is shown.
        AuthNetwork.ActiveUser.getNotice().request(MaintenanceCallback(isShow, methodName, authMaintenanceListener))
    }

    /**
     * 저장된 vid와 session key로 현재 계정을 설정합니다.
     * @return 설정 성공 여부
     */
    fun setEmergencyMode(): Boolean {
        // Example: account vid "a" with only a guest session "g" gives vid "a" and session "g",
        // because each value is chosen separately; if either ends up missing, false is returned
        // and nothing is changed.
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        var vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        var sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        val accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        if (accountVid != null && !accountVid.isBlank()) {
            vid = accountVid
        } else if (vid == null || vid.isBlank()) {
            vid = null
        }

        if (accountSessionKey != null && !accountSessionKey.isBlank()) {
            sessionKey = accountSessionKey
        } else if (sessionKey == null || sessionKey.isBlank()) {
            sessionKey = null
        }

        // vid 및 session키가 없다면 실패한다.
        if (vid.isNullOrBlank() || sessionKey.isNullOrBlank()) {
            return false
        }

        // The access token slot holds the stored session key; no uid is known here, so it is null.
        val guestAccount = Auth.Account(vid, null, did, sessionKey)
        AuthImpl.setCurrentAccount(guestAccount)

        // Set before onEmergencyMode, which sets the analytics user id from the vid stored just
        // above.
        AuthImpl.isEmergencyMode = true
        onEmergencyMode()
        return true
    }

    private fun onEmergencyMode() {
        currentAccount?.vid?.let {
            AnalyticsImpl.setCustomUserId(it)
        }
    }

    fun reset() {
        val msg = "reset"
        LoggerImpl.e(Auth.TAG, msg)
        // Goes through logout's own checks, so it does nothing before initialization or during a
        // login; the result is discarded.
        logout(object : Auth.AuthLogoutListener {
            override fun onAuthLogout(resultApi: ResultAPI) {
            }
        })
    }

    fun setInternalAfterAgreementListener(listener: AfterAgreementListener) {
        internalAfterAgreementListener = listener
    }

    fun getInternalAfterAgreementListener(): AfterAgreementListener? {
        return internalAfterAgreementListener
    }

    // 로그인 관련 메모리 상태 초기화
    internal fun memoryReset() {
        // Only in-memory state is cleared; persisted keys stay. Called when the agreement is
        // declined with exit enabled and after a successful logout.
        loginType = null
        setCurrentAccount(null)
        recentSelectAccountUrl = null
        isLoginInProgress = false
    }

    private fun onInitializeFinish(resultApi: ResultAPI, authInitResult: Auth.AuthInitResult)
    {
        // Finish and failure are both posted to the main looper, where the runnables update the
        // flags before calling the listener.
        Handler(Looper.getMainLooper()).post(InitializeFinishRunnable(resultApi, authInitResult))
    }

    private fun onInitializeFail(resultApi: ResultAPI) {
        Handler(Looper.getMainLooper()).post(InitializeFailRunnable(resultApi))
    }

    private fun onInitializeFinish(authInitResult: Auth.AuthInitResult, cachedVid: String?)
    {
        // Stores the resolved type, then fills the shared AuthV4Impl account object. A non-blank
        // cached vid replaces its vid, otherwise the existing vid is kept.
        loginType = authInitResult.loginType
        PromotionImpl.initialize()
        val account = AuthV4Impl.accountV4
        if (cachedVid != null && !cachedVid.isBlank()) {
            account.vid = cachedVid
        }
        account.vidType = "v1"
        account.did = authInitResult.did
        // The push module starts with a null sender list here, whereas onInitializeFinishV1 passes
        // PushImpl.senderIDsList.
        PushImpl.initialize(null, account)
        onInitializeFinish(ResultAPI(), authInitResult)
    }

    internal fun onInitializeFinishV1(authInitResult: Auth.AuthInitResult)
    {
        // Without a did, trackers, promotion and push are not started; the "initSDK" marker is
        // still set and initialization still finishes.
        if (authInitResult.did != null) {
            AnalyticsImpl.initializeTrackers(authInitResult.did, Configuration.analyticsId)
            PromotionImpl.initialize()
            val account = AuthV4Impl.accountV4
            account.vidType = "v1"
            account.did = authInitResult.did
            PushImpl.initialize(PushImpl.senderIDsList, account)
        }
        // Only set in memory here; no writeProperties call follows.
        Property.INSTANCE.setValue("initSDK", "v1")
        onInitializeFinish(ResultAPI(), authInitResult)
    }

    fun setEnableRequestStoragePermission() {
        LoggerImpl.i(Auth.TAG, "AuthImpl setEnableRequestStoragePermission")
        CheckPermission.setEnableRequestStoragePermission()
    }

    /* 권한 팝업창 자동 on/off 세팅 */
    fun setPermissionViewState(isOn: Boolean) {
        ConfigurationImpl.hivePermissionViewOn = isOn
    }

    fun sendFunnelsLogs(funnelTrack: String, optionTag: String?) {
        AnalyticsImpl.sendUserEntryFunnelsLogs(funnelTrack, optionTag)
    }

    /**
     * 유저 권한 요청.
     * @param request 요청할 권한 형식
     * @param listener 응답받을 리스너
     */
    fun requestUserPermissions(request: List<String>, listener: PlatformHelper.RequestUserPermissionsListener) {
        PlatformHelperImpl.requestUserPermissions(request, listener)
    }

    /**
     * 로그 전송이 필요한 vid인지 체크
     * @param vid 체크할 vid 정보
     * @return 체크 결과
     */
    fun isNeedToSendLogWithVid(vid: String): Boolean {
        var result = false
        // Entries are keyed by the upper-cased country, matching
        // setAgreementCountryAndVersionInfo.
        val countryCode = ConfigurationImpl.getHiveCountry()?.toUpperCase()
        val countryVersionInfo = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)
        if (countryCode != null && countryVersionInfo != null && !countryVersionInfo.isBlank()) {
            try {
                val countryVersionJson =  JSONObject(countryVersionInfo)
                // getJSONObject throws when the country has no entry, which lands in the catch and
                // leaves the result false.
                val versionInfo = countryVersionJson.getJSONObject(countryCode)
                val vidAry = versionInfo.getJSONArray("vid")

                // Example: stored vid list ["a"]; checking "a" returns false, checking "b" returns
                // true. A parse error or no country gives false.
                for (i in 0 until vidAry.length()) {
                    if (vidAry.getString(i) == vid) return false
                }
                result = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return result
    }

    /**
     * 국가별 agreement 정보에 로그인한 vid 추가
     * @param vid 추가할 vid 정보
     */
    fun setAgreementVidInfo(vid: String) {
        // Appends without checking for duplicates; sendAgreementLogWithVid checks
        // isNeedToSendLogWithVid before the request that leads here.
        val countryCode = ConfigurationImpl.getHiveCountry()?.toUpperCase()
        val countryVersionInfo = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)
        if (countryCode != null && countryVersionInfo != null && !countryVersionInfo.isBlank()) {
            try {
                val countryVersionJson =  JSONObject(countryVersionInfo)
                val versionInfo = countryVersionJson.getJSONObject(countryCode)
                val vidAry = versionInfo.getJSONArray("vid")

                vidAry.put(vid)
                // Puts the same array back under the same country, so the appended vid is kept in
                // the saved JSON.
                countryVersionJson.getJSONObject(countryCode).put("vid", vidAry)
                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, countryVersionJson.toString())
                Property.INSTANCE.writeProperties()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 로그인 이후 agreement 로그 전송
     * @param vid 체크할 vid 정보
     */
    fun sendAgreementLogWithVid(vid: String) {
        // Three conditions must hold: processAgreement saw a nonzero agreement_show, a scheme was
        // stored, and this vid is not yet listed for the country.
        if (agreementShowValue != 0) {
            Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA)?.let {
                if (isNeedToSendLogWithVid(vid)) {
                    loginedVid = vid
                    AuthNetwork.ActiveUser.agreement().request(SendAgreementLogCallback)
                }
            }
        }
    }

    /* 콜백 */
    internal fun onLoginFinish(result: ResultAPI, loginType: Auth.LoginType?, currentAccount: Auth.Account?, usedAccount: Auth.Account?, fApiName: String, listener: Auth.AuthLoginListener?) {
        // Refusals from the guards also pass through here with failure results, so the side
        // effects below run only for success.
        LoggerImpl.w(Auth.TAG, "[AuthImpl] onLoginFinish : $result")
        if (result.isSuccess) {
            PushImpl.onLogin()
            PromotionImpl.setLoggedIn(true)
            PromotionImpl.requestNavigation()

            // 로그인 성공 시에 사용자 ID 설정
            currentAccount?.vid?.let {
                sendAgreementLogWithVid(it)
                AnalyticsImpl.setCustomUserId(it)
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN)
                AnalyticsImpl.activateConCurrentUserLog()
            }

            // Adds the v1 type and the stored uid session token to the stored account before
            // HiveLifecycle is told of the sign-in.
            AuthImpl.currentAccount?.let {
                it.vidType = "v1"
                it.uidSession = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN, "")
                HiveLifecycle.onSignIn(it)
            }
        }

        // callback 호출
        Handler(Looper.getMainLooper()).post(LoginFinishRunnable(fApiName, result, listener, loginType, currentAccount, usedAccount))
    }

    internal fun onLoginFail(result: ResultAPI, loginType: Auth.LoginType?, fApiName: String, listener: Auth.AuthLoginListener?) {
        // No state changes here; each caller clears isLoginInProgress itself before reporting.
        LoggerImpl.w(Auth.TAG, "[AuthImpl] onLoginFail : $result")

        // callback 호출
        Handler(Looper.getMainLooper()).post(LoginFailRunnable(fApiName, result, listener, loginType))
    }


    internal fun onLogoutFinish(result: ResultAPI, fApiName: String, listener: Auth.AuthLogoutListener?) {
        // On success push, promotion, analytics and HiveLifecycle are told of the logout before
        // the listener is called.
        if (result.isSuccess) {
            PushImpl.onLogout()
            PromotionImpl.setLoggedIn(false)
            // 사용자 식별자값 제거
            AnalyticsImpl.setCustomUserId("")
            AnalyticsImpl.deactivateConcurrentUserLog()

            HiveLifecycle.onSignOut()
        }

        Handler(Looper.getMainLooper()).post(LogoutFinishRunnable(fApiName, result, listener))
    }



    fun onStart(activity: Activity) {
        AuthVerifier.onActivityStarted()
    }


    fun onStop(activity: Activity) {
        AuthVerifier.onActivityStoped()
    }

    /* default facebook 권한 등록 */
    fun setFacebookPermission(permission: List<String>?) {
        permission?.let {
            val facebook = SocialFacebookImpl.getInstance()
            facebook.permissions = it
        }
    }


    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    fun onRequestPermissionsResult(activity: Activity,
                            requestCode: Int,
                            permissions: Array<String>,
                            grantResults: IntArray) {}


    /**
     * 서버 점검 팝업 표시를 위한 Data Set<br />
     * @param htmlMessage : HTML 형식의 메시지
     * @param customerButton : 고객센터 버튼 텍스트
     * @param customerLink : 고객센터 링크
     */
    class AuthMaintenanceInfoInternal (
        title : String,
        message : String,
        htmlMessage : String,
        button : String,
        action: Auth.AuthMaintenanceActionType,
        url : String,
        remainingTime : Int,
        customerButton: String,
        customerLink: String
    )
        : Auth.AuthMaintenanceInfo(title, message, button, action, url, remainingTime, customerButton, customerLink) {
        /**
         * findValue maps only 0 and 1; any other number, including UNDEFINED's -1, gives null.
         */
        enum class AuthMaintenanceDialogType(val value: Int) {
            UNDEFINED(-1),
            DEFAULT(0),
            BLACKLIST(1);

            fun getStringValue(): String {
                return value.toString()
            }

            companion object {
                fun findValue(value: Int): AuthMaintenanceDialogType? {
                    return when (value) {
                        0 -> DEFAULT
                        1 -> BLACKLIST
                        else -> null
                    }
                }
            }
        }

        var htmlMessage = ""
        var dialogType = AuthMaintenanceDialogType.DEFAULT

        /**
         * In init the name htmlMessage is the constructor parameter, so the property gets the
         * passed text. dialogType is then set to BLACKLIST, overriding the DEFAULT initializer for
         * every instance.
         */
        init {
            this.htmlMessage = htmlMessage
            dialogType = AuthMaintenanceDialogType.BLACKLIST
        }
    }

    /**
     * Auth 초기화 작업 콜백<br />
     */
    interface AuthInitListener
    {
        /**
         * @param resultCode AuthInitListener 결과코드
         */
        fun onFinish(resultCode : Int)
    }

    /**
     * jsonData is null on failure; on success it carries vid, session and login type values built
     * by processLoginTypeForV1 or PreLoginV1Callback.
     */
    interface PreLoginListener {
        /**
         * @param result 결과 정보
         * @param jsonData 결과 데이터
         */
        fun onPreLoginFinish(result: ResultAPI, jsonData: JSONObject?)
    }

    /**
     * onAgreementUIFinish calls it with USER_AGREE_SUCCESS each time that step runs.
     */
    interface UserAgreeListener {
        fun onUserAgreeResult(callbackMsg: Int)
    }

    /* ===== 내부 콜백 (AuthImpl 의 private 상태를 갱신하므로 object 안에 둔다) ===== */

    // HIVE 계정 로그인 웹 화면. 로그인을 마치면 c2s://login?uid=&token= 으로 끝난다.
    private val accountLoginUrl get() = Configuration.serverUrl + "/LoginCenter/web"

    /**
     * A transport failure becomes NETWORK; an answer that arrived but reported an error becomes
     * RESPONSE_FAIL, both with the given code and message.
     */
    private fun resultOf(response: com.prilerex.hiveprotocol.ProtocolResponse, code: ResultAPI.Code, message: String): ResultAPI =
        ResultAPI(if (response.result.isFailure) ResultAPI.NETWORK else ResultAPI.RESPONSE_FAIL, code, message)

    // 점검 / 이용 제한 팝업의 버튼 동작을 결과 코드로 바꾼다.
    private fun maintenanceResult(action: Auth.AuthMaintenanceActionType, isBlacklist: Boolean): ResultAPI = when (action) {
        // Example: TIMEOVER for a blocked user gives BLACKLIST with
        // AuthUserInBlacklistTimeover_DoExit; for maintenance only the code constructor is used,
        // with AuthMaintenanceTimeover_DoExit.
        Auth.AuthMaintenanceActionType.TIMEOVER -> if (isBlacklist) ResultAPI(ResultAPI.BLACKLIST, ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, "") else ResultAPI(ResultAPI.Code.AuthMaintenanceTimeover_DoExit, "")
        Auth.AuthMaintenanceActionType.OPEN_URL -> if (isBlacklist) ResultAPI(ResultAPI.BLACKLIST, ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, "") else ResultAPI(ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit, "")
        Auth.AuthMaintenanceActionType.EXIT -> if (isBlacklist) ResultAPI(ResultAPI.BLACKLIST, ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, "") else ResultAPI(ResultAPI.Code.AuthMaintenanceActionExit_DoExit, "")
        Auth.AuthMaintenanceActionType.DONE -> if (isBlacklist) ResultAPI(ResultAPI.BLACKLIST, ResultAPI.Code.AuthUserInBlacklistActionDone, "") else ResultAPI(ResultAPI.Code.AuthMaintenanceActionDone, "")
    }

    // errno 2000: 이용 제한 팝업을 띄우고, 닫힌 버튼에 따라 로그인 실패를 알린다.
    private fun onLoginBlocked(response: com.prilerex.hiveprotocol.logincenter.LoginCenter.LoginCenterResponse,
                               loginType: Auth.LoginType, fApiName: String, listener: Auth.AuthLoginListener?) {
        // An unknown block_action becomes EXIT; url and remaining time are empty and 0, because a
        // block has no countdown or link action here.
        val info = AuthMaintenanceInfoInternal(response.block_title, response.block_message, response.block_html_message,
            response.block_button, Auth.AuthMaintenanceActionType.findValue(response.block_action) ?: Auth.AuthMaintenanceActionType.EXIT,
            "", 0, response.block_customerButton, response.block_customerLink)
        // The login result is sent only after the dialog is dismissed, and it is always a failure
        // built from the button pressed.
        Handler(Looper.getMainLooper()).post {
            MaintenanceDialog(HiveActivity.getRecentActivity(), info, object : MaintenanceDialog.OnDismissListener {
                override fun onDismiss(buttonAction: Auth.AuthMaintenanceActionType) {
                    onLoginFail(maintenanceResult(buttonAction, true), loginType, fApiName, listener)
                }
            }).show()
        }
    }

    /**
     * Writing IS_AUTHORIZED "true" makes processLoginType choose ACCOUNT on a later initialize
     * when no session is stored.
     */
    private fun saveAccount(vid: String, sessionKey: String) {
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, vid)
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "account")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, sessionKey)
        Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
        Property.INSTANCE.writeProperties()
    }

    class PermissionViewDataCallback(private val fApiName: String, private val listener: Permission.PermissionViewDataListener) : Permission.PermissionViewDataListener {
        /**
         * Logs under the captured method name before forwarding, so the log entry comes first.
         */
        override fun onPermissionViewData(result: ResultAPI, viewData: Permission.PermissionViewData?) {
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
            listener.onPermissionViewData(result, viewData)
        }
    }

    /**
     * initialize 의 약관 단계: get_agreement → processAgreement → 약관 화면 또는 생략 → onAgreementUIFinish
     * (AuthVerifier) → 약관 상태 저장 → after.
     */
    internal class AgreementProcess(private val after: AfterAgreementListener) : GetAgreementListener, ProcessAgreementListener {
        /**
         * Entry from get_agreement. The after listener is stored globally first so
         * NeedAgreementShowingRunnable, which only has the response, can continue the flow; errno
         * is checked inside processAgreement.
         */
        override fun onFinish(resultCode: Int, responseGetAgreementData: GetAgreement.GetAgreementResponse) {
            setInternalAfterAgreementListener(after)
            processAgreement(responseGetAgreementData, this)
        }

        override fun onFinish(resultCode: Int, responseGetAgreementData: GetAgreement.GetAgreementResponse, needToSave: Boolean) {
            when (resultCode) {
                PROCESS_AGREEMENT_SHOW_AGREEMENT -> needAgreementShowing(responseGetAgreementData)
                // The skip path still goes through onAgreementUIFinish and the verifier, so the
                // funnel log and user-agree callback match the shown path before the completed
                // state is saved.
                PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT -> onAgreementUIFinish(true, object : AgreementUIFinishListener {
                    override fun onFinish(resultCode: Int) {
                        ignoreAgreementShowing(responseGetAgreementData, needToSave, after)
                    }
                })
                else -> onInitializeFail(resultOf(responseGetAgreementData, ResultAPI.Code.AuthServerResponseNotSuccessful,
                    "[initialize] get_agreement failed: ${responseGetAgreementData.errno}"))
            }
        }
    }

    class DefaultAuthInitListener : AuthInitListener {
        override fun onFinish(resultCode: Int) {
            // Neither the permission result code nor isAgreementSuccess is read; promotion info is
            // requested first and the login type is resolved second.
            requestGetAgreement(AgreementProcess(object : AfterAgreementListener {
                override fun onFinish(resultCode: Int, isAgreementSuccess: Boolean) {
                    requestPromotionDownloadInfo()
                    pgsLoginProc()
                }
            }))
        }
    }

    class V1AuthInitListener : AuthInitListener {
        override fun onFinish(resultCode: Int) {
            requestGetAgreement(AgreementProcess(object : AfterAgreementListener {
                override fun onFinish(resultCode: Int, isAgreementSuccess: Boolean) {
                    // loginType is the current in-memory value, which is null before any login,
                    // since onInitializeFinishV1 does not resolve a type.
                    val isAuthorized = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false").toBoolean()
                    onInitializeFinishV1(Auth.AuthInitResult(isAuthorized, loginType, getDID(), false, null, null))
                }
            }))
        }
    }

    class NotifyInitializedRunnable(private val listener: Auth.AuthInitializeListener?) : Runnable {
        override fun run() {
            // AuthOnRunningV4 reports that the v1 flow was not started because AuthV4 is already
            // set up.
            listener?.onAuthInitialize(ResultAPI(ResultAPI.Code.AuthOnRunningV4, "[initialize] AuthV4 is already set up"), null)
        }
    }

    class NotifyInProgressRunnable(private val listener: Auth.AuthInitializeListener?) : Runnable {
        override fun run() {
            listener?.onAuthInitialize(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressInitialize, "[initialize] is in progress"), null)
        }
    }

    class NotifyFailedRunnable(private val listener: Auth.AuthInitializeListener?) : Runnable {
        override fun run() {
            listener?.onAuthInitialize(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidConfigurationXml, "[initialize] configuration xml parsing failed"), null)
        }
    }

    class InternalInitializeListener(private val fApiName: String, private val listener: Auth.AuthInitializeListener?) : Auth.AuthInitializeListener {
        override fun onAuthInitialize(result: ResultAPI, authInitResult: Auth.AuthInitResult?) {
            // Logs result and init result under the captured method name, then forwards them
            // unchanged.
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, "$result\n$authInitResult")
            listener?.onAuthInitialize(result, authInitResult)
        }
    }

    class CheckPermissionListener(private val initListener: AuthInitListener?) : CheckPermission.OnAuthCheckPermissionListener {
        override fun onAuthCheckPermission(resultAPI: ResultAPI) {
            LoggerImpl.i(Auth.TAG, "[initialize 1-1. permission check finished] $resultAPI")
            // The permission result is only logged; initialization continues with code 0 whether
            // or not permissions were granted.
            initListener?.onFinish(0)
        }
    }

    class HivePermissionCheckListener(private val listener: CheckPermission.RequestHivePermissionListener) : CheckPermission.OnAuthCheckPermissionListener {
        override fun onAuthCheckPermission(resultAPI: ResultAPI) {
            // Always reports 1, the same value requestHivePermission passes below M.
            listener.onCompleteCheckPermission(1)
        }
    }

    class GetAgreementCallback(private val listener: GetAgreementListener) : (GetAgreement) -> Unit {
        override fun invoke(getAgreement: GetAgreement) {
            val response = getAgreement.response
            LoggerImpl.i(Auth.TAG, "[initialize 2-1. onGetAgreement] $response")
            if (response.errno == 0) {
                // 서버가 알고 있는 동의 내용(scheme)과 약관 재확인 url 을 저장한다.
                if (response.agreement_scheme.isNotBlank()) Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, response.agreement_scheme)
                if (response.agreement_url.isNotBlank()) Property.INSTANCE.setValue(AuthKeys.AGREEMENT_REVIEW_URL, response.agreement_url)
                Property.INSTANCE.writeProperties()
            }
            listener.onFinish(response.errno, response)
        }
    }

    /**
     * 약관 웹 화면 (기본 약관, 있으면 SMS 약관). Each page ends with a c2s:// scheme that holds the
     * agreement; the back key means not agreed.
     */
    class NeedAgreementShowingRunnable(private val response: GetAgreement.GetAgreementResponse) : Runnable {
        /**
         * Each entry pairs a page url with the Property key that receives that page's final scheme
         * uri.
         */
        private val pages = ArrayList<Pair<String, String>>()

        override fun run() {
            // Example: a base url and ex_show 1 with an ex url give two pages shown in order; no
            // pages at all makes showPage(0) finish as agreed at once.
            if (response.agreement_url.isNotBlank()) pages.add(response.agreement_url to AuthKeys.AGREEMENT_SCHEME_DATA)
            if (response.agreement_ex_show == 1 && response.agreement_ex_url.isNotBlank()) pages.add(response.agreement_ex_url to AuthKeys.AGREEMENT_EX_SCHEME_DATA)
            showPage(0)
        }

        /**
         * Called again from each page's onScheme with the next index, so pages run one after
         * another and passing the last one counts as agreement.
         */
        private fun showPage(index: Int) {
            if (index >= pages.size) {
                finish(true)
                return
            }
            val activity = HiveActivity.getRecentActivity()
            // No activity to launch from is treated as not agreed.
            if (activity == null) {
                finish(false)
                return
            }
            HiveUiActivity.launch(activity, object : AuthWebLifecycle(pages[index].first) {
                override fun onScheme(uri: Uri) {
                    // Saved before the next page opens; the scheme uri holds the agreement, and
                    // its parts are not interpreted here.
                    Property.INSTANCE.setValue(pages[index].second, uri.toString())
                    showPage(index + 1)
                }

                // Back key, blank url or the activity's destruction all end here as not agreed.
                override fun onClose() {
                    finish(false)
                }
            })
        }

        /**
         * AGREED_EVER is written only on agreement. The after listener runs only once the verifier
         * reports, and not at all when exit-on-decline already ended initialization.
         */
        private fun finish(isAgreed: Boolean) {
            if (isAgreed) {
                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_AGREED_EVER, "true")
                Property.INSTANCE.writeProperties()
            }
            onAgreementUIFinish(isAgreed, object : AgreementUIFinishListener {
                override fun onFinish(resultCode: Int) {
                    val after = getInternalAfterAgreementListener() ?: return
                    if (isAgreed) {
                        // checkedAgreementVersion was set by processAgreement before choosing to
                        // show the pages, so the agreed version becomes the country record.
                        ConfigurationImpl.getHiveCountry()?.let { setAgreementCountryAndVersionInfo(it, checkedAgreementVersion) }
                        executeModules(after)
                    } else {
                        // The completed marker is not written, so the next initialize treats this
                        // user as not agreed.
                        after.onFinish(resultCode, false)
                    }
                }
            })
        }
    }

    class AgreementVerifierCallback(private val listener: AgreementUIFinishListener?) : AuthVerifier.VerifierListener {
        override fun onFinish(resultCode: Int) {
            listener?.onFinish(resultCode)
        }
    }

    class PreLoginCallback(private val isAuthorized: Boolean, private val did: String?, private val isPGSLogin: Boolean,
                           private val playerName: String?, private val playerId: String?, private val preLoginVid: String?) : (PreLogin) -> Unit {
        override fun invoke(preLogin: PreLogin) {
            val response = preLogin.response
            LoggerImpl.i(Auth.TAG, "[processLoginType] preLogin : $response")
            if (response.isSuccess()) {
                // A blank vid in the answer falls back to the vid cached on the device.
                onInitializeFinish(Auth.AuthInitResult(isAuthorized, Auth.LoginType.GUEST, did, isPGSLogin, playerName, playerId),
                    if (response.vid.isNotBlank()) response.vid else preLoginVid)
            } else {
                onInitializeFail(resultOf(response, ResultAPI.Code.AuthNetworkErrorProcessLoginType, response.error))
            }
        }
    }

    class PreLoginV1Callback(private val listener: PreLoginListener, private val isAuthorized: Boolean,
                             private val guestSession: String?, private val accountSession: String?) : (PreLogin) -> Unit {
        override fun invoke(preLogin: PreLogin) {
            val response = preLogin.response
            // On failure the listener gets a null JSON with a NETWORK or RESPONSE_FAIL result from
            // resultOf.
            if (!response.isSuccess()) {
                listener.onPreLoginFinish(resultOf(response, ResultAPI.Code.AuthNetworkErrorProcessLoginType, response.error), null)
                return
            }
            val data = JSONObject()
            try {
                data.put("vid", response.vid)
                data.put("uid", response.uid)
                data.put("platform", response.platform)
                data.put("loginType", Auth.LoginType.GUEST.value)
                data.put("isAuthorized", isAuthorized)
                data.put("guestSession", guestSession)
                data.put("authSession", accountSession)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            listener.onPreLoginFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, ""), data)
        }
    }

    class GuestLoginCallback(private val fApiName: String, private val listener: Auth.AuthLoginListener?) : (GuestLogin) -> Unit {
        override fun invoke(guestLogin: GuestLogin) {
            val response = guestLogin.response
            LoggerImpl.i(Auth.TAG, "[Login] guestLogin : $response")
            // Cleared before the branch, so it is released for success, block and failure alike.
            isLoginInProgress = false
            if (response.isSuccess()) {
                // Guest keys are persisted before the account is built, so a later AUTO login
                // finds the guest vid and session.
                Property.INSTANCE.setValue(AuthKeys.GUEST_VID, response.guestVid)
                Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "guest")
                Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, response.guestSessionkey)
                Property.INSTANCE.writeProperties()

                val account = Auth.Account(response.guestVid, null, getDID(), response.guestSessionkey)
                loginType = Auth.LoginType.GUEST
                setCurrentAccount(account)
                onLoginFinish(ResultAPI(), Auth.LoginType.GUEST, account, null, fApiName, listener)
            } else if (response.errno == 2000) {
                onLoginBlocked(response, Auth.LoginType.GUEST, fApiName, listener)
            } else {
                onLoginFail(resultOf(response, ResultAPI.Code.AuthNetworkErrorGuestLogin, response.error), Auth.LoginType.GUEST, fApiName, listener)
            }
        }
    }

    /**
     * A web page shown in HiveUiActivity. A link to a scheme other than http(s) (c2s://...) ends the
     * page through onScheme, the back key through onClose. A page ends once.
     */
    open class AuthWebLifecycle(private val url: String?) : OnActivityLifecycle() {
        /**
         * Guards the single ending: end and onDestroy both check it, so onScheme or onClose runs
         * at most once per page.
         */
        private var isEnded = false

        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
            // Nothing to load: the page finishes at once and reports a close.
            if (url.isNullOrBlank()) {
                end(activity) { onClose() }
                return
            }
            val webView = WebView(activity)
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val uri = request.url
                    if (uri.scheme == "http" || uri.scheme == "https") return false
                    end(activity) { onScheme(uri) }
                    return true
                }
            }
            activity.setContentView(webView)
            webView.loadUrl(url)
        }

        /**
         * The back key is consumed and ends the page as a close.
         */
        override fun onBackPressed(activity: Activity): Boolean {
            end(activity) { onClose() }
            return true
        }

        /**
         * If the activity is destroyed before a scheme or the back key, for example by the system,
         * onClose still runs once.
         */
        override fun onDestroy(activity: Activity) {
            if (!isEnded) {
                isEnded = true
                onClose()
            }
        }

        /**
         * finish only requests the activity's end, so the action runs while it may still be on
         * screen; the onDestroy that follows finds isEnded set and stays quiet.
         */
        protected fun end(activity: Activity, action: () -> Unit) {
            if (isEnded) return
            isEnded = true
            activity.finish()
            action()
        }

        /**
         * Pages that do not override this treat any scheme as a plain close.
         */
        open fun onScheme(uri: Uri) {
            onClose()
        }

        open fun onClose() {}
    }

    /**
     * 계정 로그인: 저장된 uid 세션이 없으면 로그인 웹 화면으로 uid 와 token 을 받은 뒤 LoginCenter login.
     * An answer with a url means the guest vid and the account vid both exist: login type SELECT,
     * and the url is the selection page of showLoginSelection.
     */
    class AccountLoginLifecycle(private val fApiName: String, private val listener: Auth.AuthLoginListener?) : AuthWebLifecycle(accountLoginUrl) {
        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
            // With a stored uid and token the web page is skipped and LoginCenter login runs
            // directly.
            if (!Property.INSTANCE.getValue(SocialKeys.UID).isNullOrBlank() && !Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN).isNullOrBlank()) {
                end(activity) { requestLogin() }
                return
            }
            super.onCreate(activity, savedInstanceState)
        }

        override fun onScheme(uri: Uri) {
            val uid = uri.getQueryParameter("uid")
            val token = uri.getQueryParameter("token")
            // A scheme without uid or token counts as a cancelled login.
            if (uid.isNullOrBlank() || token.isNullOrBlank()) {
                onClose()
                return
            }
            // Stored before the request, so the LoginCenter login below and later logins can use
            // them.
            Property.INSTANCE.setValue(SocialKeys.UID, uid)
            Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, token)
            Property.INSTANCE.writeProperties()
            requestLogin()
        }

        override fun onClose() {
            // Reached on back key, destruction or a bad scheme; the login is reported as
            // cancelled.
            isLoginInProgress = false
            onLoginFail(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthHIVESocialLoginCancelled, ""), Auth.LoginType.ACCOUNT, fApiName, listener)
        }

        private fun requestLogin() {
            AuthNetwork.LoginCenter.login().request { login ->
                val response = login.response
                LoggerImpl.i(Auth.TAG, "[Login] login : $response")
                isLoginInProgress = false
                val uid = Property.INSTANCE.getValue(SocialKeys.UID)
                val did = getDID()
                // errno 2000 shows the block dialog; other failures use resultOf with the
                // LoginCenter login code.
                if (!response.isSuccess()) {
                    if (response.errno == 2000) {
                        onLoginBlocked(response, Auth.LoginType.ACCOUNT, fApiName, listener)
                    } else {
                        onLoginFail(resultOf(response, ResultAPI.Code.AuthNetworkErrorLoginCenterLogin, response.error), Auth.LoginType.ACCOUNT, fApiName, listener)
                    }
                } else if (response.url.isNotBlank()) {
                    // SELECT branch: the selection url is kept for showLoginSelection. The result
                    // is posted straight to the listener, so onLoginFinish side effects do not run
                    // and the stored v1 account is not changed.
                    loginType = Auth.LoginType.SELECT
                    recentSelectAccountUrl = response.url
                    // The account from the answer has an empty session, and the stored guest keys
                    // fill the used account.
                    val current = Auth.Account(response.accountVid, uid, did, "")
                    val used = Auth.Account(Property.INSTANCE.getValue(AuthKeys.GUEST_VID), null, did, Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY))
                    Handler(Looper.getMainLooper()).post(LoginFinishRunnable(fApiName, ResultAPI(), listener, Auth.LoginType.SELECT, current, used))
                } else {
                    // The account took the guest's vid (the server replaced its session): forget the guest, so AUTO signs the account in.
                    for (key in arrayOf(AuthKeys.GUEST_VID, AuthKeys.GUEST_VID_TYPE, AuthKeys.GUEST_SESSION_KEY)) Property.INSTANCE.setValue(key, "")
                    // Guest keys were blanked first, so a later AUTO login with no guest vid goes
                    // to the account path.
                    saveAccount(response.accountVid, response.accountSessionkey)
                    val account = Auth.Account(response.accountVid, uid, did, response.accountSessionkey)
                    loginType = Auth.LoginType.ACCOUNT
                    setCurrentAccount(account)
                    onLoginFinish(ResultAPI(), Auth.LoginType.ACCOUNT, account, null, fApiName, listener)
                }
            }
        }
    }

    /**
     * 계정 선택 화면: 선택 페이지(recentSelectAccountUrl)에 두 계정 정보를 넘기고, c2s://select?vid= 로 고른
     * vid 를 받아 requestUpdate 한다.
     */
    class ProfileCallback(private val currentVidData: Map<String, Any>, private val usedVidData: Map<String, Any>,
                          private val fApiName: String, private val listener: Auth.AuthLoginListener) : SocialHive.ProfileListener {
        override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
            val activity = HiveActivity.getRecentActivity()
            // Profile failure or no activity ends the selection with a network error and releases
            // the login gate.
            if (result.isFailure() || activity == null) {
                isLoginInProgress = false
                onLoginFail(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorShowLoginSelection, result.toString()), Auth.LoginType.SELECT, fApiName, listener)
                return
            }
            // Example: currentVidData {"vid":"a"} adds current={"vid":"a"} URL-encoded to the
            // selection url; usedVidData is added as used the same way.
            val url = Uri.parse(recentSelectAccountUrl).buildUpon()
                .appendQueryParameter("current", JSONObject(currentVidData).toString())
                .appendQueryParameter("used", JSONObject(usedVidData).toString())
                .build().toString()
            activity.runOnUiThread {
                HiveUiActivity.launch(activity, object : AuthWebLifecycle(url) {
                    override fun onScheme(uri: Uri) {
                        val selectedVid = uri.getQueryParameter("vid")
                        // A missing vid counts as a cancel; otherwise requestUpdate runs with
                        // isLoginInProgress still set.
                        if (selectedVid.isNullOrBlank()) onClose() else requestUpdate(selectedVid, listener, fApiName)
                    }

                    override fun onClose() {
                        isLoginInProgress = false
                        onLoginFail(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthUserCanceled, ""), Auth.LoginType.SELECT, fApiName, listener)
                    }
                })
            }
        }
    }

    class UpdateLoginCallback(private val fApiName: String, private val listener: Auth.AuthLoginListener?) : (Update) -> Unit {
        override fun invoke(update: Update) {
            val response = update.response
            LoggerImpl.i(Auth.TAG, "[Login] update : $response")
            // Cleared before the branch so both outcomes release the login gate.
            isLoginInProgress = false
            if (response.isSuccess()) {
                saveAccount(response.accountVid, response.accountSessionkey)
                // 게스트 계정은 선택한 계정으로 합쳐졌다.
                Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
                Property.INSTANCE.writeProperties()

                val account = Auth.Account(response.accountVid, Property.INSTANCE.getValue(SocialKeys.UID), getDID(), response.accountSessionkey)
                loginType = Auth.LoginType.ACCOUNT
                recentSelectAccountUrl = null
                setCurrentAccount(account)
                onLoginFinish(ResultAPI(), Auth.LoginType.ACCOUNT, account, null, fApiName, listener)
            } else {
                onLoginFail(resultOf(response, ResultAPI.Code.AuthNetworkErrorRequestUpdate, response.error), Auth.LoginType.SELECT, fApiName, listener)
            }
        }
    }

    class LogoutCallback(private val fApiName: String, private val listener: Auth.AuthLogoutListener?) : (Logout) -> Unit {
        override fun invoke(logout: Logout) {
            val response = logout.response
            LoggerImpl.i(Auth.TAG, "[logout] logout : $response")
            // On failure nothing is cleared, so the device stays signed in locally.
            if (!response.isSuccess()) {
                onLogoutFinish(resultOf(response, ResultAPI.Code.AuthServerResponseNotSuccessful, response.error), fApiName, listener)
                return
            }
            // Clears eight keys: the three guest and three account values plus uid and uid token,
            // then marks the device not authorized.
            for (key in arrayOf(AuthKeys.GUEST_VID, AuthKeys.GUEST_VID_TYPE, AuthKeys.GUEST_SESSION_KEY,
                    AuthKeys.ACCOUNT_VID, AuthKeys.ACCOUNT_VID_TYPE, AuthKeys.ACCOUNT_SESSION_KEY,
                    SocialKeys.UID, SocialKeys.UID_SESSION_TOKEN)) {
                Property.INSTANCE.setValue(key, "")
            }
            Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "false")
            Property.INSTANCE.writeProperties()
            memoryReset()
            onLogoutFinish(ResultAPI(), fApiName, listener)
        }
    }

    class ShowTermsLifecycle(private val url: String?, private val fApiName: String, private val listener: Auth.AuthShowTermsListener?) : AuthWebLifecycle(url) {
        override fun onClose() {
            isInProgressTerms = false
            // Because the default onScheme also ends in onClose, any page with a non-blank url
            // reports success however it was closed.
            val result = if (url.isNullOrBlank()) ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthInvalidServerResponse, "[showTerms] terms url is empty") else ResultAPI()
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
            listener?.onAuthShowTerms(result)
        }
    }

    /**
     * 성인 인증 여부 조회 (adultconfirm adult_check): "Y" 는 성공, "N" 은 인증되지 않음.
     */
    class AdultConfirmLifecycle(private val fApiName: String, private val listener: Auth.AuthAdultConfirmListener?) : OnActivityLifecycle() {
        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
            // With no current account, uid, vid and vid session are sent as null.
            val account = currentAccount
            Protocol<AdultCheck>().apply {
                setParam(HiveKeys.KEY_api, "adult_check")
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_appversion, Android.appVersion)
                setParam(HiveKeys.KEY_country, Android.country)
                setParam(HiveKeys.KEY_did, getDID())
                setParam(HiveKeys.KEY_uid, account?.uid)
                setParam(HiveKeys.KEY_uid_sessionkey, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
                setParam(HiveKeys.KEY_vid, account?.vid)
                setParam(HiveKeys.KEY_vid_sessionkey, account?.accessToken)
            }.request { adultCheck ->
                val response = adultCheck.response
                // Example: "y" matches "Y" case-insensitively and gives success; any other answer
                // is reported as a user cancel carrying the server's message.
                val result = when {
                    !response.isSuccess() -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorRequestAdultConfirm, response.adultConfirmResultMsg)
                    "Y".equals(response.adultConfirmResult, true) -> ResultAPI()
                    else -> ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthUserCanceled, response.adultConfirmResultMsg)
                }
                Handler(Looper.getMainLooper()).post {
                    // The activity is finished and the listener called on the main looper, because
                    // the response may arrive on another thread.
                    activity.finish()
                    LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
                    listener?.onAuthAdultConfirm(result)
                }
            }
        }
    }

    /**
     * get_notice 응답의 첫 notice 항목 (없으면 점검 아님). isShow 면 점검 팝업의 버튼 동작이 결과가 된다.
     */
    class MaintenanceCallback(private val isShow: Boolean, private val fApiName: String, private val listener: Auth.AuthMaintenanceListener?) : (GetNotice) -> Unit {
        override fun invoke(getNotice: GetNotice) {
            val response = getNotice.response
            LoggerImpl.i(Auth.TAG, "[checkMaintenance] getNotice : $response")
            if (!response.isSuccess()) {
                // Transport failure gives NETWORK, a server error RESPONSE_FAIL; the message is
                // the whole response text.
                val result = if (response.result.isFailure) ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorCheckMaintenance, response.toString())
                    else ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthResponseFailCheckMaintenance, response.toString())
                notify(result, null)
                return
            }
            // Only the first notice item is read; no item means no maintenance and a success with
            // null info.
            val json = response.noticeJSONArray?.optJSONObject(0)
            if (json == null) {
                notify(ResultAPI(), null)
                return
            }
            // Missing fields fall back to opt defaults: empty strings, 0, and DONE for an unknown
            // action.
            val info = Auth.AuthMaintenanceInfo(json.optString("title"), json.optString("message"), json.optString("button"),
                Auth.AuthMaintenanceActionType.findValue(json.optInt("action")) ?: Auth.AuthMaintenanceActionType.DONE,
                json.optString("url"), json.optInt("remaining_time"), json.optString("customerButton"), json.optString("customerLink"))
            // Without the popup the caller gets success and the info and decides itself.
            if (!isShow) {
                notify(ResultAPI(), info)
                return
            }
            Handler(Looper.getMainLooper()).post {
                MaintenanceDialog(HiveActivity.getRecentActivity(), info, object : MaintenanceDialog.OnDismissListener {
                    override fun onDismiss(buttonAction: Auth.AuthMaintenanceActionType) {
                        // The result follows the button pressed, mapped with isBlacklist false.
                        notify(maintenanceResult(buttonAction, false), info)
                    }
                }).show()
            }
        }

        private fun notify(result: ResultAPI, info: Auth.AuthMaintenanceInfo?) {
            // Every result, including the synchronous early ones, reaches the listener on the main
            // looper.
            Handler(Looper.getMainLooper()).post {
                LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
                listener?.onAuthMaintenance(result, info)
            }
        }
    }

    object SendAgreementLogCallback : (Agreement) -> Unit {
        override fun invoke(agreement: Agreement) {
            LoggerImpl.i(Auth.TAG, "[sendAgreementLogWithVid] agreement : ${agreement.response}")
            // Records loginedVid under the current country only on success, so the log for that
            // vid is not sent again on a later login.
            if (agreement.response.isSuccess()) setAgreementVidInfo(loginedVid)
        }
    }

    class InitializeFinishRunnable(private val resultApi: ResultAPI, private val authInitResult: Auth.AuthInitResult) : Runnable {
        override fun run() {
            // The only place isInitialize becomes true; both flags change before the listener
            // runs, so the listener may call login immediately.
            isInitialize = true
            isInProgressInitialize = false
            internalAuthInitializeListener?.onAuthInitialize(resultApi, authInitResult)
        }
    }

    class InitializeFailRunnable(private val resultApi: ResultAPI) : Runnable {
        override fun run() {
            // isInitialize stays false, so a later initialize call runs the whole flow again.
            isInProgressInitialize = false
            internalAuthInitializeListener?.onAuthInitialize(resultApi, null)
        }
    }

    class LoginFinishRunnable(private val fApiName: String, private val result: ResultAPI, private val listener: Auth.AuthLoginListener?,
                              private val loginType: Auth.LoginType?, private val currentAccount: Auth.Account?, private val usedAccount: Auth.Account?) : Runnable {
        override fun run() {
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, "$result\nloginType = $loginType\ncurrentAccount = $currentAccount\nusedAccount = $usedAccount")
            // currentAccount and usedAccount are those passed in; in SELECT they are the account
            // and guest candidates.
            listener?.onAuthLogin(result, loginType, currentAccount, usedAccount)
        }
    }

    class LoginFailRunnable(private val fApiName: String, private val result: ResultAPI, private val listener: Auth.AuthLoginListener?,
                            private val loginType: Auth.LoginType?) : Runnable {
        override fun run() {
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
            // Failures always carry null accounts, with the login type given by the caller.
            listener?.onAuthLogin(result, loginType, null, null)
        }
    }

    class LogoutFinishRunnable(private val fApiName: String, private val result: ResultAPI, private val listener: Auth.AuthLogoutListener?) : Runnable {
        override fun run() {
            // The result is logged under the captured method name before the listener is called.
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
            listener?.onAuthLogout(result)
        }
    }
}
