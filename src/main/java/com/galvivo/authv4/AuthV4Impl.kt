/*
 * Runs the account layer as one shared singleton: a chained, callback-driven setup, then sign-in,
 * sign-out, provider connect and disconnect, conflict handling, and the UI screens for profile,
 * cafe, inquiry, terms and adult confirmation. Setup moves through download and permission check,
 * blocked-country lookup, agreement fetch and agreement UI, integration with maintenance dialogs,
 * and the identity-provider list, ending in processSignInType and onSetupFinish. Each step is
 * started from the previous step's callback. Public calls are gated by isSetup and one shared
 * isInProgressSign flag. The signed-in player is held in playerInfo and, serialized, under
 * PLAYER_INFO_SERIALIZE in Property, and the on*Finish helpers deliver results, mostly posted to
 * the main looper.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.Toast
import com.facebook.FacebookSdk
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.prilerex.hiveprotocol.provision.Integration
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4AdultConfirmListener
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener
import com.galvivo.AuthV4.AuthV4ResolveConflictListener
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.AuthV4ShowCafeListener
import com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener
import com.galvivo.AuthV4.AuthV4ShowInquiryListener
import com.galvivo.AuthV4.AuthV4ShowProfileListener
import com.galvivo.AuthV4.AuthV4ShowTermsListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.base.Resource
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.social.HiveGraph
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

@Suppress("RemoveRedundantQualifierName")
object AuthV4Impl {

    /**
     * Every listener result posted through this handler runs on the UI thread. Because the result
     * is queued rather than delivered inline, the callback runs only after the current method has
     * returned, even when the method rejects the call at once.
     */
    private val mainLooperHandler = Handler(Looper.getMainLooper())

    /**
     * Set to true by onSetupFinish when a saved player was found, and by a successful
     * onSignInFinish. Cleared by onSignOutFinish and memoryReset.
     */
    private var isAutoSignIn: Boolean = false
    /**
     * Becomes true only inside the main-thread runnable posted by onSetupFinish, and only for a
     * successful result. Almost every public method checks it first and answers NEED_INITIALIZE
     * while it is false.
     */
    private var isSetup = false
    /**
     * Blocks a second setup while one is running. It is set at the start of setup and cleared on
     * configuration-parse failure and inside the runnables posted by onSetupFinish and
     * onSetupFail. Any new failure path in the setup chain has to end in one of these, or setup
     * stays blocked.
     */
    private var isInProgressSetup = false
    /**
     * One flag shared by signIn, signOut, connect, disconnect, selectConflict, resolveConflict,
     * showSignIn and showConflictSelection, so only one of these operations runs at a time.
     * Whichever path sets it must reach onSignInFinish or clear it in its own callback.
     */
    private var isInProgressSign = false
    /**
     * Guards showTerms on its own, independent of the sign-in flag. It is cleared only when the
     * terms frame reports a result.
     */
    private var isInProgressTerms = false
    /**
     * Replaced by a new list in the requestGetIDPList callback, never modified in place. On a
     * failed or empty response it becomes an empty list.
     */
    private var idpList: ArrayList<AuthV4.ProviderType> = ArrayList()
    /**
     * Wraps the listener passed to the latest setup call with logging. onSetupFinish and
     * onSetupFail reach the caller through this field because the setup chain ends in callbacks
     * long after setup has returned.
     */
    private var internalAuthV4SetupListener: AuthV4SetupListener? = null
    /**
     * The next two flags act as a join. The integration callback sets isExecutedAgreement, the
     * identity-provider callback sets isExecutedGetIDPList, and processSignInType runs only when
     * both are true, resetting both before it finishes setup.
     */
    private var isExecutedGetIDPList = false
    private var isExecutedAgreement = false
    /**
     * The other player returned by a connect that hit a conflict. It is read by selectConflict,
     * resolveConflict and showConflictSelection, and cleared by the switch path, by
     * resolveConflict and by memoryReset.
     */
    private var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null
    /**
     * Recomputed in processSignInType from whether the identity-provider list contains GOOGLE.
     */
    internal var hasGoogleProvider: Boolean = false
    /**
     * Stored only. It is written through setCheckProviderListener, which accepts null, and through
     * setProviderChangedListener, which ignores null.
     */
    private var checkProviderListener: AuthV4.AuthV4CheckProviderListener? = null
    /**
     * Exposed to other code through getAUTHV4_AGREEMENT_ACTION and
     * getAUTHV4_AGREEMENT_REQUEST_CODE.
     */
    private var AUTHV4_AGREEMENT_ACTION: String = "com.galvivo.authv4.AUTHV4_AGREEMENT"
    private var AUTHV4_AGREEMENT_REQUEST_CODE: Int = 28947

    /**
     * Current signed-in player in memory. The persisted copy lives separately under
     * PLAYER_INFO_SERIALIZE, and the two are kept in step by hand.
     */
    private var playerInfo: AuthV4.PlayerInfo? = null
        set(value) {
            field = value
            // Runs after the field is assigned, so accountV4 already reads the new value. Every
            // assignment, including null on sign-out, switch or memoryReset, pushes a freshly
            // built account to HiveLifecycle.
            HiveLifecycle.setAccount(accountV4)
        }

    fun isAutoSignIn(): Boolean {
        return isAutoSignIn
    }

    fun isSetup(): Boolean {
        return isSetup
    }

    /**
     * Returns the live list object rather than a copy, so callers see it until the next
     * requestGetIDPList callback swaps in a new list.
     */
    fun getIdpList(): ArrayList<AuthV4.ProviderType> {
        return idpList
    }

    fun getPlayerInfo(): AuthV4.PlayerInfo? {
        return playerInfo
    }

    fun getHasGoogleProvider(): Boolean {
        return hasGoogleProvider
    }

    fun getCheckProviderListener(): AuthV4CheckProviderListener? {
        return checkProviderListener
    }

    fun setCheckProviderListener(checkProviderListener: AuthV4CheckProviderListener?) {
        AuthV4Impl.checkProviderListener = checkProviderListener
    }

    fun getAUTHV4_AGREEMENT_ACTION(): String {
        return AUTHV4_AGREEMENT_ACTION
    }

    fun getAUTHV4_AGREEMENT_REQUEST_CODE(): Int {
        return AUTHV4_AGREEMENT_REQUEST_CODE
    }


    /**
     * Builds a new AccountV4 on every read, so changes to the returned object never reach back
     * into this singleton. The older AuthImpl account wins when AuthImpl is initialized, even if
     * this class is also set up. Otherwise the fields come from playerInfo when isSetup is true,
     * and all fields are null when neither holds.
     */
    val accountV4: AccountV4
    get() {
        var accountV4 = AccountV4()
        if (AuthImpl.isInitialize()) {
            // Marks the account as coming from AuthImpl; the other branches set the same value
            // through property syntax.
            accountV4.setVidType("v1")

            val temp = AuthImpl.accountV1
            if (temp != null) {
                accountV4.vid = temp.vid
                accountV4.accessToken = temp.accessToken
                accountV4.uid =  temp.uid
                accountV4.did = temp.did
                accountV4.uidSession = temp.uidSession
            }else{
                accountV4.vid = null
                accountV4.accessToken = null
                accountV4.uid = null
                accountV4.did = null
                accountV4.uidSession = null
            }
        } else if (isSetup) {
            accountV4.vidType = "v4"
            val info = playerInfo
            if (info != null) {
                // A playerId of 0 means no player, so vid is null; for example, playerId 12345
                // becomes vid "12345".
                accountV4.vid = if(info.playerId == 0L) null else info.playerId.toString()
                accountV4.accessToken = info.playerToken
                accountV4.did = info.did
                // uid and uidSession come only from the HIVE provider entry, and the session comes
                // from the persisted HIVE_SESSION property rather than from playerInfo.
                val providerData = info.providerInfoData[AuthV4.ProviderType.HIVE]
                if (providerData != null) {
                    accountV4.uid = providerData.providerUserId
                    accountV4.uidSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
                }
                // A blank uid clears both fields, so uidSession is never reported without a uid.
                if(accountV4.uid.isNullOrBlank()){
                    accountV4.uid = null
                    accountV4.uidSession = null
                }
            }else{
                accountV4.vid = null
                accountV4.accessToken = null
                accountV4.uid = null
                accountV4.did = null
                accountV4.uidSession = null
            }
        }else{
            accountV4.vidType = null
            accountV4.vid = null
            accountV4.accessToken = null
            accountV4.uid = null
            accountV4.did = null
            accountV4.uidSession = null
        }
        return accountV4
    }

    /**
     * Forwards to PermissionImpl and logs the result under the name of the method that called this
     * one before handing it on unchanged.
     */
    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        val method = LoggerImpl.getCallMethodName(2)
        PermissionImpl.requestPermissionViewData(object : Permission.PermissionViewDataListener {
            override fun onPermissionViewData(result: ResultAPI, viewData: Permission.PermissionViewData?) {
                LoggerImpl.d(AuthV4.TAG, "[$method] requestPermissionViewData - result: $result")
                listener.onPermissionViewData(result, viewData)
            }
        })
    }

    /**
     * Maps a provider type to its localized display name through Resource. A missing resource
     * gives "". GUEST, AUTO, WEIBO and any other type not listed fall to the else branch and also
     * give "".
     */
    fun providerTypeToString(context: Context, type: AuthV4.ProviderType): String {
        when (type) {
            AuthV4.ProviderType.HIVE -> return Resource.getString("hive_authv4impl_provider_type_hive") ?: ""
            AuthV4.ProviderType.FACEBOOK -> return Resource.getString("hive_authv4impl_provider_type_facebook") ?: ""
            AuthV4.ProviderType.GOOGLE -> return Resource.getString("hive_authv4impl_provider_type_googleplay") ?: ""
            AuthV4.ProviderType.QQ -> return Resource.getString("hive_authv4impl_provider_type_qq") ?: ""
            AuthV4.ProviderType.VK -> return Resource.getString("hive_authv4impl_provider_type_vk") ?: ""
            AuthV4.ProviderType.WECHAT -> return Resource.getString("hive_authv4impl_provider_type_wechat") ?: ""
            AuthV4.ProviderType.APPLE -> return Resource.getString("hive_authv4impl_provider_type_apple") ?: ""
            AuthV4.ProviderType.LINE -> return Resource.getString("hive_authv4impl_provider_type_line") ?: ""

            else -> return ""
        }

    }

    /**
     * Entry point of the setup chain. Rejections for an already initialized AuthImpl or a setup in
     * progress are posted and leave every flag as it is. After the configuration file parses, it
     * initializes analytics and logging, wraps the listener, and starts steps 1 and 2. The rest of
     * the chain continues from callbacks after this method returns. Emulator detection runs last,
     * in parallel with the network steps, and its outcome never affects setup.
     */
    @Synchronized
    fun setup(setupListener: AuthV4SetupListener?) {
        if (AuthImpl.isInitialize()) {
            // Checked before isInProgressSetup is touched, so rejecting this call cannot disturb a
            // setup that is already running.
            mainLooperHandler.post { setupListener?.onAuthV4Setup(ResultAPI(ResultAPI.ALREADY_INITIALIZE, ResultAPI.Code.AuthV4AlreadyInitialized, "auth already initialized."), false, null, null) }
            return
        }

        if (isInProgressSetup) {
            mainLooperHandler.post { setupListener?.onAuthV4Setup(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "auth in progress setup."), false, null, null) }
            return
        }
        // Set before any asynchronous work so that overlapping calls are refused. Every exit from
        // here on has to clear it again.
        isInProgressSetup = true

        val fnName = LoggerImpl.getCallMethodName(2)
        val sb = StringBuilder()
        sb.append("\n\n=== HIVE Core Version ===\n")
        sb.append("HIVE Core = ").append("15.0.5").append("\n")
        sb.append("HIVE Protocol = ").append("15.0.5").append("\n")

        sb.append("\n=== SDK Version ===\n\n")
        sb.append("HIVE SDK = ").append(Configuration.getHiveSDKVersion()).append("\n")
        val reference = Configuration.referenceSDKVersion
        if (reference.isNotEmpty())
            sb.append(reference).append("\n")

        LoggerImpl.i("HIVE", sb.toString())

        // A false parse result ends setup at once, before any network step has started.
        if (ConfigurationImpl.parseXmlConfigurationFile() == false) {
            // Cleared before posting, so a listener that retries setup from inside its callback is
            // not refused as IN_PROGRESS.
            isInProgressSetup = false
            mainLooperHandler.post {
                setupListener?.onAuthV4Setup(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.AuthV4ConfigurationDoNotContainNecessaryData,
                        "did not load 'appId' or 'hive-config.xml'."
                    ),
                    false, null, null
                )
            }
            return
        }

        // The version block is logged twice: at info level before the parse, and again at verbose
        // level once the configuration has loaded.
        LoggerImpl.v(sb.toString())
        

        // The age-gate flag is copied into ConfigurationImpl only when it is true. A false value
        // here does not clear an earlier true, and any exception from the copy is swallowed.
        val ageGateU13 = com.prilerex.hivecore.Configuration.ageGateU13
        if(ageGateU13) {
            try {
                LoggerImpl.i(
                    AuthV4.TAG,
                    "Saved AgeGateU13 : $ageGateU13"
                )
                ConfigurationImpl.setAgeGateU13(ageGateU13)
            }catch (ex: Exception){}
        }

        // The advertising ID is only logged here; when it is null a fallback message takes its
        // place in the log.
        val advertisingId = Android.getAdvertisingId()
        LoggerImpl.v(
            StringBuilder()
            .append("\n=== Advertising ID in setup ===\n")
            .append(if (advertisingId != null) advertisingId else "It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()")
            .append("\n=== Advertising ID ===\n\n")
            .toString())
        Android.isEmulator()

        // Analytics and remote-logging checks run before the network chain starts, so later steps
        // can send funnel and emulator logs.
        AnalyticsImpl.initialize()
        RemoteLoggerV2.remoteLoggingValidation(HiveActivity.recentActivity)

        // The permission map value may be any type or absent, so the `is Boolean` test allows only
        // a real true to enable the storage-permission request.
        val sdWritePermission = Configuration.getPermissions()[Configuration.HIVEPermissionType.SDWRITE]
        if (sdWritePermission is Boolean && sdWritePermission) {
            CheckPermission.setEnableRequestStoragePermission()
        }

        // Captures the caller's listener for the asynchronous steps. fnName was resolved at the
        // start of setup, so log lines keep naming the original caller.
        internalAuthV4SetupListener = object : AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?) {
                LoggerImpl.d(AuthV4.TAG, "[$fnName] setup listener - result: $result")
                setupListener?.onAuthV4Setup(result, isAutoSignIn, did, providerTypeList)
            }
        }

        LoggerImpl.i(AuthV4.TAG, String.format("[API_CALL] ===  %s() ===\nlistener = %s", "AuthV4.setup()", setupListener))

        //Setup order
        requestProvisionDownload()
        // Step 1 is fire-and-forget. Step 2's completion, either directly or through the
        // CheckPermission listener, is what starts step 3 and, through it, the rest of the chain.
        checkPermission()


        // Emulator bookkeeping compares the values persisted by the last launch with a fresh
        // detection, so that an analytics log is sent only when something changed. Both keys read
        // as "" when nothing has been stored.
        val beforeEmulatorDetector:String = Property.INSTANCE.getValue("EmulatorDetector", "")
        val beforeEmulatorCause:String = Property.INSTANCE.getValue("EmulatorCause", "")
        val recentActivity = HiveActivity.recentActivity
        var detector:EmulatorDetector = EmulatorDetector(recentActivity)

        try {
            val afterEmulatorDetector: EmulatorDetector.Emulator? = detector.checkEmulator()
            afterEmulatorDetector?.let {
                // The toast shows only when logging is enabled, and is posted to the main thread
                // because setup may run elsewhere.
                if (Configuration.useLog()) {
                    Android.runOnMainThread(Runnable {
                        Toast.makeText(
                            recentActivity, String.format(
                                "[EmulatorDetector]\n    Name : %s\n    Cause : %s",
                                it.emulatorName,
                                it.cause
                            ),
                            Toast.LENGTH_LONG
                        ).show()
                    })
                }
            }


            // First detection on this install: store name and cause, then report both.
            if (beforeEmulatorDetector.isEmpty() && afterEmulatorDetector != null) {
                val DetectorName = afterEmulatorDetector.emulatorName
                val DetectorCause = afterEmulatorDetector.cause

                Property.INSTANCE.setValue("EmulatorDetector", DetectorName)
                Property.INSTANCE.setValue("EmulatorCause", DetectorCause)

                AnalyticsImpl.sendClientEmulatorBaseDataLog(
                    DetectorName,
                    DetectorCause
                )
            } else if (beforeEmulatorDetector.isNotEmpty() && afterEmulatorDetector == null) {
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(
                    beforeEmulatorDetector,
                    ""
                )
                Property.INSTANCE.setValue("EmulatorDetector", beforeEmulatorDetector)
            } else if (beforeEmulatorDetector.isNotEmpty() && afterEmulatorDetector != null) {
                // Same emulator as before: log only when the cause differs. Nothing is sent if
                // both name and cause match, or if nothing was stored and nothing is detected.
                if(beforeEmulatorDetector == afterEmulatorDetector.emulatorName){
                    if(beforeEmulatorCause != afterEmulatorDetector.cause){
                        val DetectorCause = afterEmulatorDetector.cause
                        Property.INSTANCE.setValue("EmulatorCause", DetectorCause)

                        AnalyticsImpl.sendClientEmulatorBaseDataLog(
                            beforeEmulatorDetector,
                            DetectorCause
                        )
                    }
                }else{
                    val DetectorName = afterEmulatorDetector.emulatorName
                    val DetectorCause = afterEmulatorDetector.cause

                    Property.INSTANCE.setValue("EmulatorDetector", DetectorName)
                    Property.INSTANCE.setValue("EmulatorCause", DetectorCause)

                    AnalyticsImpl.sendClientEmulatorBaseDataLog(
                        DetectorName,
                        DetectorCause
                    )
                }
            }

        } catch (ex: Exception) {
            // Detection failures are only printed. The setup chain has already been started and is
            // not affected.
            ex.printStackTrace()
        }

    }

    /**
     * Step 1. Runs only when AuthV4Verifier.checkDownload(true) allows it, and records a
     * successful download so the check can change on later launches. Nothing in the setup chain
     * waits for this request.
     */
    private fun requestProvisionDownload() {
        LoggerImpl.i(AuthV4.TAG, "[Setup 1. requestProvisionDownload]")
        if (AuthV4Verifier.checkDownload(true)) {
            val download = AuthV4Network.Provision.addDownload()
            download.request { resultAPI ->
                if (resultAPI.response.isSuccess()) AuthV4Verifier.saveCheckDownloadResult(true)
                LoggerImpl.iL(
                    AuthV4.TAG,
                    "Download success. - resultAPI: $resultAPI"
                )
                LoggerImpl.iR(
                    AuthV4.TAG,
                    "Download success."
                )
            }
        }
    }

    /**
     * Step 2. On Android 6.0 and later it registers a listener that starts step 3 once
     * CheckPermission reports back. The request that shows a description is chosen only when
     * permissions have not been checked, no caller has fetched permission view data, and the
     * permission view is enabled in configuration. Older platforms skip straight to step 3.
     */
    private fun checkPermission() {
        LoggerImpl.i(AuthV4.TAG, "[Setup 2. Android permission check]")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LoggerImpl.i(AuthV4.TAG, "[Setup 2. Android 6.0 permission check]")
            // The listener is registered before either request call, so a completion reported
            // during the request still has a target.
            CheckPermission.setListener(object : CheckPermission.OnAuthCheckPermissionListener {
                override fun onAuthCheckPermission(resultAPI: ResultAPI) {
                    // The permission result is not inspected: step 3 runs whether permissions were
                    // granted or not.
                    requestProvisionBlockedCountry()
                }
            })
            if (!CheckPermission.isChecked() && !PermissionImpl.hasCalledRequestPermissionViewData() && ConfigurationImpl.getHivePermissionViewOn()) {
                LoggerImpl.i(AuthV4.TAG, "[Setup 2. Android 6.0 permission check]")
                CheckPermission.requestPermission(Configuration.getContext())
            } else {
                CheckPermission.requestPermissionWithoutPermissionDescription(Configuration.getContext())
            }
        } else {
            LoggerImpl.i(AuthV4.TAG, "[Setup 2. Android 6.0 permission check ...PASS]")
            requestProvisionBlockedCountry()
        }
    }

    /**
     * Step 3. The response itself is not checked. A non-empty maintenance list shows the dialog
     * chain first, a final DONE moves on to step 4, and any other button ends setup through
     * onMaintenanceFail. A null or empty list goes straight to step 4, even when the request
     * failed.
     */
    internal fun requestProvisionBlockedCountry() {
        LoggerImpl.i(AuthV4.TAG, "[Setup 3. provision/get-blocked-country 통신]")
        AuthV4Network.Provision.getBlockedCountry { resultAPI, resultData, maintenanceInfoList ->
            LoggerImpl.iL(
                AuthV4.TAG,
                "[Setup 3-1. onGetBlockedCountry] \nresult: $resultAPI\nresultData: $resultData"
            )
            LoggerImpl.iR(
                AuthV4.TAG,
                "[Setup 3-1. onGetBlockedCountry]"
            )
            if (maintenanceInfoList != null && maintenanceInfoList.isNotEmpty()) {
                mainLooperHandler.post(
                    createMaintenanceRunnable(
                        0,
                        maintenanceInfoList,
                        object : MaintenanceDialog.OnDismissListener {
                            override fun onDismiss(buttonAction: Auth.AuthMaintenanceActionType) {
                                if (buttonAction == Auth.AuthMaintenanceActionType.DONE) {
                                    requestProvisionGetAgreement()
                                } else {
                                    onMaintenanceFail(buttonAction)
                                }
                            }
                        }
                    ))
            } else {
                requestProvisionGetAgreement()
            }
        }
    }


    /**
     * Step 4. Sends the permission-popup funnel log, then fetches agreements. Setup continues only
     * when both the response and the maintenance list are non-null; otherwise onAgreementFail ends
     * setup with the network result.
     */
    internal fun requestProvisionGetAgreement() {
        LoggerImpl.i(AuthV4.TAG, "[Setup 4. provision/get-agreement 통신]")
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PERMISSION_POPUP)
        AuthV4Network.Provision.getAgreement { resultAPI, resultData, maintenanceInfoList ->
            LoggerImpl.iL(
                AuthV4.TAG,
                "[Setup 4-1. onGetAgreement] \nresult: $resultAPI\nresultData: $resultData"
            )
            LoggerImpl.iR(
                AuthV4.TAG,
                "[Setup 4-1. onGetAgreement]"
            )

            // An empty but non-null maintenance list still passes, and processAgreementMaintenance
            // then skips the dialogs.
            if (resultData != null && maintenanceInfoList != null) {
                processAgreementMaintenance(resultData, maintenanceInfoList)
            } else {
                onAgreementFail(resultAPI)
            }
        }
    }

    /**
     * Step 5. An unsuccessful agreement response skips the maintenance notices and goes to
     * processAgreement, which then finishes from stored agreement data. A successful response
     * shows any maintenance notices first and continues only on DONE.
     */
    internal fun processAgreementMaintenance(
        responseProvisionGetAgreement: GetAgreement.GetAgreementResponse,
        maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>
    ) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 5. process agreement maintenance]")
        if (!responseProvisionGetAgreement.isSuccess) {
            processAgreement(responseProvisionGetAgreement)
            return
        }

        if(maintenanceInfoList.isNotEmpty())
            mainLooperHandler.post(
                createMaintenanceRunnable(
                    0,
                    maintenanceInfoList,
                    object : MaintenanceDialog.OnDismissListener {
                        override fun onDismiss(buttonAction: Auth.AuthMaintenanceActionType) {
                            if (buttonAction == Auth.AuthMaintenanceActionType.DONE) {
                                processAgreement(responseProvisionGetAgreement)
                            } else {
                                onMaintenanceFail(buttonAction)
                            }
                        }
                    }
                ))
        else
            processAgreement(responseProvisionGetAgreement)
    }

    /**
     * Returns a runnable that shows maintenance notice number index and chains itself for the next
     * one. The outer listener is called exactly once: after the last notice is confirmed, or as
     * soon as any notice is dismissed with another action. For example, with three notices, DONE,
     * DONE, DONE reports DONE after the third, while EXIT on the first reports EXIT and the other
     * two never show. Callers pass 0 only for a non-empty list.
     */
    internal fun createMaintenanceRunnable(index: Int
                                           , maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>
                                           , listener: MaintenanceDialog.OnDismissListener): Runnable {
        // Logged when the runnable is built, not when the dialog appears.
        LoggerImpl.i(AuthV4.TAG, "[Setup : $index. process Maintenance : create Maintenance Runnable]")

        return Runnable {
            // The entry is read when the runnable runs on the main thread, so index must still be
            // inside the list at that point.
            val info = maintenanceInfoList[index]
            // The dialog receives its position and the total count along with the notice, and is
            // attached to the most recent activity.
            MaintenanceDialog(
                HiveActivity.recentActivity,
                index, maintenanceInfoList.size, info, object : MaintenanceDialog.OnDismissListener {
                    override fun onDismiss(buttonAction: Auth.AuthMaintenanceActionType) {
                        // show the next maintenance notice only while the user keeps confirming
                        val nextIndex = index + 1
                        if (buttonAction == Auth.AuthMaintenanceActionType.DONE && nextIndex < maintenanceInfoList.size) {
                            mainLooperHandler.post(createMaintenanceRunnable(nextIndex, maintenanceInfoList, listener))
                        } else {
                            listener.onDismiss(buttonAction)
                        }
                    }
                }
            ).show()
        }
    }

    /**
     * Step 6. Sends the notice-popup funnel log, parses the agreement array from a successful
     * response, keeps only entries that can be shown or carry a scheme, and opens the agreement
     * frame when any remain. With nothing to show, or after a failed response, it finishes with
     * the agreement data already stored.
     */
    internal fun processAgreement(responseProvisionGetAgreement: GetAgreement.GetAgreementResponse) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 6. process Agreement]")
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)
        val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val temp = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_EVER)
        val agreedBefore = (temp ?: "false").toBoolean()

        if(responseProvisionGetAgreement.isSuccess){
            var agreementList:MutableList<Agreement> = mutableListOf<Agreement>()
            var hiveCountry = responseProvisionGetAgreement.hiveCountry
            var agreementDataJsonArray: JSONArray? = responseProvisionGetAgreement.agreementJSONArray
            if (agreementDataJsonArray != null) {
                // Each entry is built separately. A null element is skipped, and a blank type
                // throws inside the try, so only that entry is dropped. did is always "" and the
                // country comes from the response. An unknown view_mode becomes OPTION, and a
                // missing version becomes -1.
                for (i in 0 until agreementDataJsonArray.length()) {
                    val agreementDataJsonObject = agreementDataJsonArray.optJSONObject(i) ?: continue
                    try {
                        var agreement: Agreement = Agreement(
                            "",
                            hiveCountry,
                            agreementDataJsonObject.optBoolean("show"),
                            Agreement.ViewMode.getViewMode(agreementDataJsonObject.optString("view_mode"))
                                ?: Agreement.ViewMode.OPTION,
                            agreementDataJsonObject.optString("type").let { type ->
                                if (type.isNullOrBlank()) {
                                    throw Exception("invalid agreement type: $type")
                                } else {
                                    type
                                }
                            },
                            agreementDataJsonObject.optString("url"),
                            agreementDataJsonObject.optString("group_code"),
                            agreementDataJsonObject.optInt("version", -1),
                            agreementDataJsonObject.optString("review_url"),
                            agreementDataJsonObject.optString("scheme")
                        )
                        agreementList.add(agreement)
                    } catch (ex: Exception) {
                        LoggerImpl.w("ResponseProvisionGetAgreement agreement data exception: $ex")
                    }
                }
            }


            // Keeps an entry if it is shown with a non-blank url, or if it has any non-blank
            // scheme. For example, show=false with url "u" and an empty scheme is dropped, while
            // show=false with a non-blank scheme is kept.
            val resultList:ArrayList<Agreement> = ArrayList<Agreement>()
            agreementList.forEach { agreementData ->
                if((agreementData.show && !agreementData.url.isNullOrBlank())
                    || !agreementData.scheme.isNullOrBlank()){
                    resultList.add(agreementData)
                }
            }

            // After the launch nothing here continues the chain; setup resumes only when
            // onAgreementResult or onSetupCanceled is called.
            if (!resultList.isNullOrEmpty()) {
                HiveUiActivity.launch(HiveActivity.recentActivity,object : OnActivityLifecycle(){
                    // The list and frame are set in onResume, so they are applied once the UI
                    // activity is actually running, and again on every later resume.
                    override fun onResume(activity: Activity?) {
                        HiveUiActivity.putValue(HiveUiActivity.AGREEMENT_LIST, resultList)
                        HiveUiActivity.setCurrentFrame(AuthFragmentManager.FRAME.AGREEMENT)
                    }
                })
            }else{
                // Nothing to show: finish with the agreement data persisted from earlier runs.
                onAgreementFinish()
            }

        } else {
            onAgreementFinish()
        }
    }

    /**
     * Step 7. Merges the agreement results into the JSON array persisted under
     * AGREEMENT_AGREED_DATA. It replaces an entry of the same type, where "terms" must also match
     * country, and appends the rest. It passes any push consent found in a scheme to PushImpl and
     * persists the array with the sent markers cleared. It then marks AGREED_EVER and finishes
     * with the merged array, which may be empty.
     */
    internal fun onAgreementResult(agreementList: ArrayList<Agreement>?) {
        LoggerImpl.d(AuthV4.TAG, "[Setup 7. on agreement result & finish}")
        var jsonArray:JSONArray? = null
        val jsonArrayStr = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var notDuplicated = false

        // A blank or unparseable stored string starts a fresh array instead of failing.
        jsonArray = if(jsonArrayStr.isNullOrBlank()){
            JSONArray()
        }else{
            try {
                JSONArray(jsonArrayStr)
            }catch (ex: Exception){
                JSONArray()
            }
        }

        if (agreementList != null) {
            try {
                agreementList.forEach { agreement ->
                    LoggerImpl.d(AuthV4.TAG, "[onAgreementResult] $agreement")
                    // Entries with both type and scheme blank are skipped. notDuplicated turns
                    // true as soon as any entry is recorded, so it means "at least one entry
                    // written".
                    if (!agreement.type.isNullOrBlank() || !agreement.scheme.isNullOrBlank()) {

                        notDuplicated = true
                        var jsonObject = JSONObject()
                        jsonObject.put(HiveKeys.KEY_type, agreement.type)
                        jsonObject.put(HiveKeys.KEY_scheme, agreement.scheme)
                        jsonObject.put(HiveKeys.KEY_app_version, Android.getAppVersion())
                        jsonObject.put(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                        jsonObject.put(HiveKeys.KEY_country, agreement.country)
                        jsonObject.put(HiveKeys.KEY_language, Android.getLanguage())
                        jsonObject.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())


                        // Replaces the first matching entry in place, otherwise appends. For
                        // example, with stored [{type:"terms",country:"KR"},{type:"privacy"}], an
                        // incoming terms entry for "US" finds no match and is appended, while an
                        // incoming privacy entry replaces index 1.
                        var needAdd = true
                        for (i in 0 until jsonArray.length()) {
                            val temp = jsonArray.optJSONObject(i)
                            if (temp != null && temp.optString("type") == agreement.type) {
                                if ("terms" == agreement.type) {
                                    if (temp.optString("country") == agreement.country) {
                                        jsonArray.put(i, jsonObject)
                                        needAdd = false
                                        break
                                    }
                                } else {
                                    jsonArray.put(i, jsonObject)
                                    needAdd = false
                                    break
                                }
                            }
                        }

                        if (needAdd) {
                            jsonArray.put(jsonObject)
                        }

                        // The scheme's "agreement" query parameter is Base64-decoded into JSON.
                        // Only when its "item" object has a "push" key are push and night_push
                        // passed on, each defaulting to false. A failure here is logged and only
                        // skips the push step for this entry.
                        try {
                            val scheme = Uri.parse(agreement.scheme)
                            val agreementData =
                                scheme.getQueryParameter("agreement")
                            val decodeAgreementData: JSONObject? = if (agreementData != null) {
                                val decodeAgreementDataByteArray =
                                    StringUtil.toBase64Decode(agreementData.toByteArray(Charsets.UTF_8))

                                if (decodeAgreementDataByteArray != null)
                                    JSONObject(String(decodeAgreementDataByteArray, Charsets.UTF_8))
                                else
                                    null
                            } else {
                                null
                            }

                            if (decodeAgreementData != null) {
                                val item = decodeAgreementData.optJSONObject("item")
                                if (item != null && item.has("push")) {
                                    val isPushAgree = item.optBoolean("push", false)
                                    val isPushNightAgree = item.optBoolean("night_push", false)

                                    PushImpl.onAgreement(
                                        agreement.show, Push.RemotePush(
                                            isPushAgree, isPushNightAgree
                                        )
                                    )
                                }
                            }
                        } catch (ex: Exception) {
                            LoggerImpl.i(
                                AuthV4.TAG,
                                "AUTHV4_AGREEMENT_REQUEST scheme parsing failed. - $ex"
                            )
                        }
                    }
                }

                // Persists only when the array is non-empty and this call recorded something. The
                // sent-player list and both is-sent markers are reset in the same write, so the
                // new data is not marked as already sent.
                if (jsonArray.length() > 0 && notDuplicated ) {
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_DATA, jsonArray.toString())
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, "")
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT, "false")
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "false")
                    Property.INSTANCE.writeProperties()
                    LoggerImpl.i(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST added.")
                } else {
                    LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST in onAgreementResult, agreement JsonArray length is ZERO")
                }
            } catch (ex: Exception) {
                LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST exception in onAgreementResult: $ex")
            }
        }

        // Marked even when agreementList is null or the merge threw.
        Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_EVER, "true")
        Property.INSTANCE.writeProperties()
        // Hands over the in-memory array, which already holds any merged entries without
        // re-reading Property.
        onAgreementFinish(jsonArray)
    }

    /**
     * Reloads the persisted agreement array, with the same blank or unparseable fallback to an
     * empty array, for the paths that skip the agreement UI.
     */
    private fun onAgreementFinish() {
        var jsonArray:JSONArray? = null
        val jsonArrayStr = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)


        jsonArray = if(jsonArrayStr.isNullOrBlank()){
            JSONArray()
        }else{
            try {
                JSONArray(jsonArrayStr)
            }catch (ex: Exception){
                JSONArray()
            }
        }

        onAgreementFinish(jsonArray)
    }

    /**
     * Step 8. Sends the agreement-popup funnel log and finds the terms entry for the configured
     * country. From its decoded scheme it applies the age gate and the hardware-ID privacy
     * switches, then sets immersive mode and starts step 9. Any decoding or parsing failure is
     * logged, and setup continues without those settings.
     */
    private fun onAgreementFinish(agreementJsonArray: JSONArray){
        LoggerImpl.i(AuthV4.TAG, "[Setup 8. save privacy list (age_gate_u13) & initialize 3rd party tracker]")

        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)
        var termsSchemeData:String? = null
        var targetCountry = ConfigurationImpl.getHiveCountry()

        // The first entry whose type is "terms" and whose country equals the configured country
        // wins; other countries are ignored.
        for (i in 0 until agreementJsonArray.length()) {
            val temp = agreementJsonArray.optJSONObject(i) ?: continue
            if (temp.optString("type") == "terms" && temp.optString("country") == targetCountry) {
                termsSchemeData = temp.optString("scheme")
                break
            }
        }

        try {
            if (!termsSchemeData.isNullOrBlank()) {
                var agreementJsonStr: String? = null
                val agreement = Uri.parse(termsSchemeData).getQueryParameter("agreement")
                if (agreement != null) {
                    val decodeAgreementDataByteArray =
                        StringUtil.toBase64Decode(agreement.toByteArray(Charsets.UTF_8), 4)
                    if (decodeAgreementDataByteArray != null)
                        agreementJsonStr = String(decodeAgreementDataByteArray, Charsets.UTF_8)
                }

                // A missing parameter or failed decode is turned into an exception so the catch
                // below logs it together with the scheme.
                if (agreementJsonStr == null) {
                    throw Exception("onAgreementFinish, Query Parameter 'agreement' is empty.")
                }

                val agreementJsonObject = JSONObject(agreementJsonStr)

                LoggerImpl.iL(
                    AuthV4.TAG,
                    "[Setup 8-1. Agreement Scheme ($targetCountry) ] : \n" + agreementJsonObject.toString(
                        4
                    ) + "\n"
                )

                LoggerImpl.iR(
                    AuthV4.TAG,
                    "[Setup 8-1. Agreement Scheme ($targetCountry) ]"
                )

                val agreementInfo = agreementJsonObject.optJSONObject("item")
                if (agreementInfo != null) {
                    // Only the value 1 sets the age gate; any other value leaves an earlier
                    // setting in place.
                    if (agreementInfo.optInt("age_gate_u13") == 1) {
                        ConfigurationImpl.setAgeGateU13(true)
                    }

                    val privacyList = agreementInfo.optJSONObject("privacy_list")
                    // Every listed ID switch is written, and a key missing from privacy_list
                    // becomes false. A list that turns on only the Android ID therefore turns off
                    // the other nine.
                    if (privacyList != null) {
                        Android.getHwIds()[Android.HW_IDS_ANDROID_ID] =
                            privacyList.optBoolean(Android.HW_IDS_ANDROID_ID, false)
                        Android.getHwIds()[Android.HW_IDS_IMEI] =
                            privacyList.optBoolean(Android.HW_IDS_IMEI, false)
                        Android.getHwIds()[Android.HW_IDS_ADVERTISING_ID] =
                            privacyList.optBoolean(Android.HW_IDS_ADVERTISING_ID, false)
                        Android.getHwIds()[Android.HW_IDS_IS_LIMIT_AD_TRACKING] =
                            privacyList.optBoolean(Android.HW_IDS_IS_LIMIT_AD_TRACKING, false)
                        Android.getHwIds()[Android.HW_IDS_VENDOR_ID] =
                            privacyList.optBoolean(Android.HW_IDS_VENDOR_ID, false)
                        Android.getHwIds()[Android.HW_IDS_DEVICE_TOKEN] =
                            privacyList.optBoolean(Android.HW_IDS_DEVICE_TOKEN, false)
                        Android.getHwIds()[Android.HW_IDS_DEVICE_MODEL] =
                            privacyList.optBoolean(Android.HW_IDS_DEVICE_MODEL, false)
                        Android.getHwIds()[Android.HW_IDS_MDN] =
                            privacyList.optBoolean(Android.HW_IDS_MDN, false)
                        Android.getHwIds()[Android.HW_IDS_MCC] =
                            privacyList.optBoolean(Android.HW_IDS_MCC, false)
                        Android.getHwIds()[Android.HW_IDS_MNC] =
                            privacyList.optBoolean(Android.HW_IDS_MNC, false)
                        LoggerImpl.dL(
                            AuthV4.TAG,
                            "Setup 8-2. save privacy list : \n" + Android.getHwIds()
                        )
                        LoggerImpl.dR(
                            AuthV4.TAG,
                            "Setup 8-2. save privacy list"
                        )
                    }
                }
            }
        } catch (ex: Exception) {
            LoggerImpl.w(
                AuthV4.TAG,
                "[Setup 8. onAgreementFinish exception]\n    Target Scheme : $termsSchemeData\n    $ex\n"
            )
        }

        // Runs whether or not the agreement UI appeared, and only when the most recent activity
        // has a window with a decor view. The flags are applied on that activity's UI thread.
        val w = HiveActivity.recentActivity.window
        val decorView = w?.decorView
        if (w != null && decorView != null) {
            HiveActivity.recentActivity
                .runOnUiThread(object : Runnable {
                    override fun run() {
                        decorView.systemUiVisibility =
                            (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                    }
                })
        } else {
            LoggerImpl.i(AuthV4.TAG, "setSystemUiVisibility is not call.")
        }

        //9. request Provision Integration
        requestProvisionIntegration()
    }

    /**
     * Step 9. The integration callback marks the agreement half of the join and requests promotion
     * download info for any result. It then shows maintenance notices before step 11, or goes
     * straight to step 11 when the response or list is missing. Unlike step 4, a missing response
     * does not end setup.
     */
    private fun requestProvisionIntegration() {
        LoggerImpl.i(AuthV4.TAG, "[Setup 9. request Provision Integration]")

        AuthV4Network.Provision.integration { resultAPI, resultData, maintenanceInfoList ->
            LoggerImpl.iL(
                AuthV4.TAG,
                "[Setup 9-1. onIntegration] \nresult: $resultAPI\nresultData: $resultData"
            )
            LoggerImpl.iR(
                AuthV4.TAG,
                "[Setup 9-1. onIntegration]"
            )
            isExecutedAgreement = true
            requestPromotionDownloadInfo()
            if (resultData != null && maintenanceInfoList != null) {
                processProvisionIntegrationMaintenance(resultData, maintenanceInfoList)
            } else {
                requestGetIDPList()
            }
        }
    }

    /**
     * Requests promotion download info with "v4"; the setup chain does not wait for it.
     */
    internal fun requestPromotionDownloadInfo() {
        LoggerImpl.i(AuthV4.TAG, "[Setup 10-1. request promotion download info, for CPI")

        PromotionImpl.requestDownloadInfo("v4")
    }

    /**
     * Step 10. Only the maintenance list decides the path here. Notices confirmed through to DONE
     * lead to the identity-provider list, any other button ends setup, and an empty list goes
     * straight on.
     */
    internal fun processProvisionIntegrationMaintenance(
        responseProvisionIntegration: Integration.IntegrationResponse,
        maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>
    ) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 10-2. Provision Integration Maintenance]")

        if (maintenanceInfoList.isNotEmpty()){
            mainLooperHandler.post(
                createMaintenanceRunnable(
                    0,
                    maintenanceInfoList,
                    object : MaintenanceDialog.OnDismissListener {
                        override fun onDismiss(buttonAction: Auth.AuthMaintenanceActionType) {
                            if (buttonAction == Auth.AuthMaintenanceActionType.DONE) {
                                requestGetIDPList()
                            } else {
                                onMaintenanceFail(buttonAction)
                            }
                        }
                    }
                ))
        } else {
            requestGetIDPList()
        }
    }

    /**
     * Ends setup with the agreement fetch result; no later step runs.
     */
    internal fun onAgreementFail(resultAPI: ResultAPI) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 6. Agreement Fail, Skip all processes remained]")
        onSetupFail(resultAPI)
    }

    /**
     * Translates the maintenance button into a result code for the setup listener. TIMEOVER,
     * OPEN_URL, EXIT and unknown actions get _DoExit codes, which make onSetupFail wipe the
     * in-memory session.
     */
    internal fun onMaintenanceFail(buttonAction: Auth.AuthMaintenanceActionType) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 3, 5 or 10. Maintenance Fail, Skip all processes remained]")
        var resultAPI: ResultAPI
        if (buttonAction == Auth.AuthMaintenanceActionType.TIMEOVER) {
            resultAPI = ResultAPI(ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "")
        } else if (buttonAction == Auth.AuthMaintenanceActionType.OPEN_URL) {
            resultAPI = ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "")
        } else if (buttonAction == Auth.AuthMaintenanceActionType.EXIT) {
            resultAPI = ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "")
        } else if (buttonAction == Auth.AuthMaintenanceActionType.DONE) {
            resultAPI = ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDone, "")
        } else {
            resultAPI = ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "")
        }
        onSetupFail(resultAPI)
    }


    /**
     * Step 11. Returns true at once, and the result arrives in the callback. A failed call, or a
     * successful one without a list, leaves an empty list. Either way, processSignInType runs
     * next.
     */
    internal fun requestGetIDPList(): Boolean {
        LoggerImpl.i(AuthV4.TAG, "[Setup 11. request Get IDP List]")

        AuthV4Network.idp { resultAPI, resultData, _ ->
            LoggerImpl.d(
                AuthV4.TAG, "onIDP " +
                    "result: " + resultAPI + "\n" +
                    "resultData: " + resultData + "\n"
            )

            isExecutedGetIDPList = true

            if (resultAPI.isSuccess && resultData != null) {
                idpList = resultData.idpList ?: ArrayList<AuthV4.ProviderType>()
            } else {
                idpList = ArrayList<AuthV4.ProviderType>()
            }

            processSignInType()
        }
        return true
    }

    /**
     * Step 12. Runs only after both halves of the join are done and resets them first. It reports
     * an invalid-did error when no did is stored, and a response failure when there is neither a
     * saved player nor any provider. The later assignment wins: with a blank did, no saved player
     * and an empty list, the result is AuthV4InvalidResponseData.
     */
    @Synchronized
    internal fun processSignInType() {
        LoggerImpl.i(AuthV4.TAG, "[Setup 12. processSignInType]")

        if(isExecutedGetIDPList && isExecutedAgreement) {
            isExecutedGetIDPList = false
            isExecutedAgreement = false

            var result: ResultAPI = ResultAPI()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            if (did.isNullOrBlank()) {
                result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4InvalidParamDid, "did is null")
            }

            var autoSignIn = false
            // The local shadows the field. The saved player only decides auto sign-in and feeds
            // onSetupFinish; the field stays null until signIn(AUTO) succeeds.
            var playerInfo = AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
            if (playerInfo != null) {
                autoSignIn = true
            } else {
                // A saved value that does not deserialize is wiped, so later reads find an empty
                // string.
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
                Property.INSTANCE.writeProperties()
            }

            if (!autoSignIn && idpList.isEmpty()) {
                result =
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData)
            }
            hasGoogleProvider = idpList.contains(AuthV4.ProviderType.GOOGLE)

            onSetupFinish(result, autoSignIn, did, idpList, playerInfo)

        } else {
            // Reached when only one half of the join has finished; the later caller completes
            // setup.
            LoggerImpl.w(AuthV4.TAG, "processSignInType - In Progress thread" +
                                                        "\nisExecutedGetIDPList: $isExecutedGetIDPList" +
                                                        "\nisExecutedAgreement: $isExecutedAgreement")
        }
    }

    /**
     * Every path after the null-listener check ends in onSignInFinish, which clears
     * isInProgressSign. A saved session is required for AUTO and forbidden for every other type.
     * All listed provider types, and any unlisted one, go to signInProvider.
     */
    @Synchronized
    fun signIn(providerType: AuthV4.ProviderType, listener: AuthV4SignInListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG


        // With no listener the call only logs and returns, without touching any flag.
        if(listener == null){
            LoggerImpl.e(tag, "[SignIn] AuthV4SignInListener is null")
            return
        }

        if(!isSetup){
            val msg = "[SignIn] Need AuthV4 setup first"
            LoggerImpl.w(tag, msg)
            onSignInFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, msg), null, fnName, listener)
            return
        }else if(isInProgressSign){
            val msg = "[SignIn] Sign is already in progress"
            LoggerImpl.w(tag, msg)
            onSignInFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, msg), null, fnName, listener)
            return
        }else{
            var player: AuthV4.PlayerInfo? = AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
            // A saved session with a non-AUTO type gives SessionExist, and no saved session with
            // AUTO gives SessionNotExist. Only the two consistent combinations reach the dispatch.
            if(player != null && providerType != AuthV4.ProviderType.AUTO){
                val msg = "[SignIn] Exist remain session. please SignOut first."
                LoggerImpl.w(tag, msg)
                onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4SessionExist, msg), null, fnName, listener)
                return
            }else if(player == null && providerType == AuthV4.ProviderType.AUTO){
                val msg = "[SignIn] Does not exist remain session. please SignIn Provider."
                LoggerImpl.w(tag, msg)
                onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4SessionNotExist, msg), null, fnName, listener)
                return
            }else{
                // Set only after every check has passed.
                isInProgressSign = true
                when (providerType) {
                    AuthV4.ProviderType.AUTO -> internalSignInPlayer(fnName, listener)
                    AuthV4.ProviderType.GUEST -> internalSignInGuest(fnName, listener)
                    AuthV4.ProviderType.HIVE,
                    AuthV4.ProviderType.FACEBOOK,
                    AuthV4.ProviderType.GOOGLE,
                    AuthV4.ProviderType.QQ,
                    AuthV4.ProviderType.WEIBO,
                    AuthV4.ProviderType.VK,
                    AuthV4.ProviderType.WECHAT,
                    AuthV4.ProviderType.APPLE -> signInProvider(fnName, providerType, listener)
                    else -> signInProvider(fnName, providerType, listener)
                }
            }
        }
    }

    /**
     * Guest sign-in creates or restores a player through the network alone, without a provider
     * login; the returned player goes to onSignInFinish.
     */
    private fun internalSignInGuest(fnName: String, listener: AuthV4SignInListener?) {
        val tag = AuthV4.TAG
        LoggerImpl.i(tag, "internalSignInGuest")

        AuthV4Network.signIn { resultAPI, _, signedInPlayerInfo ->
            onSignInFinish(resultAPI, signedInPlayerInfo, fnName, listener)
        }
    }

    /**
     * Re-reads the saved player because signIn's read and this one are separate. A missing player
     * wipes the stored value and fails. Otherwise, when the response carries no player, the saved
     * one is passed on, and onSignInFinish stores it only if the result succeeded.
     */
    private fun internalSignInPlayer(fnName: String, listener: AuthV4SignInListener?) {
        val tag = AuthV4.TAG

        LoggerImpl.i(tag, "internalSignInPlayer")

        val player = AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
        if(player == null){
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
            Property.INSTANCE.writeProperties()

            val msg = "invalid param (not exist saved player info."
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, msg), null, fnName, listener)
        }else{
            AuthV4Network.signInPlayer(player) { resultAPI, _, signedInPlayerInfo ->
                onSignInFinish(resultAPI, signedInPlayerInfo ?: player, fnName, listener)
            }
        }
    }

    /**
     * Requires no saved session and no player in memory. It logs in with the provider adapter,
     * checks the provider account through processGamerId, and then signs in with the provider's
     * token. An unknown provider type or a failed login ends in onSignInFinish.
     */
    private fun signInProvider(fnName: String, providerType: AuthV4.ProviderType, listener: AuthV4SignInListener?) {
        val tag = AuthV4.TAG

        if (AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)) == null && playerInfo == null) {
            val provider: AuthV4ProviderAdapter = AuthV4ProviderAdapter.getInstance(providerType)
                ?: let {
                    val msg = "[signIn] this provider type is invalid. : $providerType"
                    LoggerImpl.w(tag, msg)
                    onSignInFinish(
                        ResultAPI(
                            ResultAPI.INVALID_PARAM,
                            ResultAPI.Code.AuthV4NotSupportedProviderType,
                            msg
                        ), null, fnName, listener
                    )
                    return
                }

            provider.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
                override fun onProviderLogin(resultAPI: ResultAPI?, idpUserToken: String?) {
                    if (resultAPI != null && resultAPI.isSuccess) {
                        processGamerId(provider, fnName, listener)
                    } else {
                        // A login callback without a result object is reported as an invalid
                        // response.
                        onSignInFinish(
                            resultAPI ?: ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData),
                            null, fnName, listener
                        )
                    }
                }
            })
        } else {
            val msg = "[SignInProvider] Already sign in or Exist remain session. please SignOut or SignIn first."
            LoggerImpl.w(tag, msg)

            onSignInFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4SessionExist,
                    msg
                ), null, fnName, listener
            )
        }
    }

    /**
     * Asks the server about the provider account. It continues only when the call succeeded and
     * both the provider token and the player string came back; anything else ends the sign-in with
     * that result.
     */
    internal fun processGamerId(provider: AuthV4ProviderAdapter, fnName: String, listener: AuthV4SignInListener?) {
        LoggerImpl.i(AuthV4.TAG, "processGamerId()")

        AuthV4Network.isGamerId(provider) { resultAPI, _, idpUserToken, player ->
            if (resultAPI.isSuccess && idpUserToken != null && player != null) {
                internalSignInProvider(provider, idpUserToken, fnName, player, listener)
            } else {
                onSignInFinish(resultAPI, null, fnName, listener)
            }
        }
    }

    /**
     * Final provider sign-in: exchanges the provider token and player string for the signed-in
     * player, which goes to onSignInFinish.
     */
    internal fun internalSignInProvider(provider: AuthV4ProviderAdapter, idpUserToken: String
                                        , fnName: String, player: String, listener: AuthV4SignInListener?) {
        LoggerImpl.i(AuthV4.TAG, "internalSignInProvider")

        AuthV4Network.signInIdp(provider, idpUserToken, player) { resultAPI, _, signedInPlayerInfo ->
            LoggerImpl.d(AuthV4.TAG, "[signInIdp] ${provider.providerType} - $resultAPI")
            onSignInFinish(resultAPI, signedInPlayerInfo, fnName, listener)
        }
    }

    /**
     * Clears the player in memory and in storage before logging out of every provider, and keeps
     * isInProgressSign set until all provider logouts have reported. The result is always success;
     * the failure results come only from the guards.
     */
    @Synchronized
    fun signOut(listener: AuthV4SignOutListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG


        if(listener == null){
            LoggerImpl.e(tag, "[signOut] AuthV4SignOutListener is null")
            return
        }


        if(!isSetup){
            val msg = "[signOut] Need AuthV4 setup first"
            LoggerImpl.w(tag, msg)
            onSignOutFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, msg), fnName, listener)
            return
        }else if(isInProgressSign){
            val msg = "[signOut] Sign is already in progress"
            LoggerImpl.w(tag, msg)
            onSignOutFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, msg), fnName, listener)
            return
        }else{
            isInProgressSign = true
            // Assigning null through the setter also pushes an empty account to HiveLifecycle
            // before storage is cleared.
            playerInfo = null

            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
            Property.INSTANCE.writeProperties()

            AuthV4ProviderAdapter.allLogout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                override fun onProviderLogout() {
                    isInProgressSign = false
                    onSignOutFinish(ResultAPI(), fnName, listener)
                }
            })
        }
    }


    /**
     * Links another provider to the signed-in player. After the guards it logs in with that
     * provider and hands over to internalConnect. The player snapshot taken at entry is the one
     * sent to the server, even if the field changes later.
     */
    @Synchronized
    fun connect(providerType: AuthV4.ProviderType?, listener: AuthV4ConnectListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG
        val playerInfo = getPlayerInfo()

        if(listener == null){
            LoggerImpl.e(tag, "[connect] AuthV4ConnectListener is null.")
            return
        }

        if (!isSetup) {
            val msg = "[connect] Need AuthV4 setup first."
            LoggerImpl.w(tag, msg)
            onConnectFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, msg), null, fnName, listener)
            return
        }else if (providerType == null) {
            val msg = "[connect] ProviderType is null."
            LoggerImpl.w(tag, msg)
            onConnectFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, msg), null, fnName, listener)
            return
        }else if(isInProgressSign){
            val msg = "[connect] Sign is already in progress."
            LoggerImpl.w(tag, msg)
            onConnectFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, msg), null, fnName, listener)
            return
        }else if(playerInfo == null){
            val msg = "[connect] Need sign in first."
            LoggerImpl.w(tag, msg)
            onConnectFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, msg), null, fnName, listener)
            return
        }else if(playerInfo.providerInfoData[providerType] != null){
            val msg = "[connect] this provider type is already connected, disconnect first."
            LoggerImpl.w(tag, msg)
            onConnectFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderAlreadyConnected, msg), null, fnName, listener)
            return
        }else{
            val provider = AuthV4ProviderAdapter.getInstance(providerType) ?: let {
                val msg = "[connect] this provider type is invalid. : ${providerType}"
                LoggerImpl.w(tag, msg)
                isInProgressSign = false
                onConnectFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, msg), null, fnName, listener)
                return
            }

            // Set only after the provider adapter exists; every failure from here on clears it
            // again.
            isInProgressSign = true
            provider.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
                override fun onProviderLogin(resultAPI: ResultAPI?, idpUserToken: String?) {
                    // Needs both a successful result and a non-null token, which is stricter than
                    // signInProvider's check.
                    if (resultAPI?.isSuccess == true && idpUserToken != null) {
                        internalConnect(playerInfo, provider, fnName, listener)
                    } else {
                        isInProgressSign = false
                        onConnectFinish(
                            resultAPI ?: ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData),
                            null, fnName, listener
                        )
                    }
                }
            })
        }
    }

    /**
     * Clears the sign-in flag as soon as the server answers. A conflicting player is kept for
     * selectConflict, resolveConflict and showConflictSelection. On success the provider profile
     * is fetched before finishing, and the conflict player is reported in both cases.
     */
    internal fun internalConnect(
        localPlayerInfo: AuthV4.PlayerInfo, provider: AuthV4ProviderAdapter
        , fnName: String, listener: AuthV4.AuthV4ConnectListener?) {
        LoggerImpl.i(AuthV4.TAG, "[internalConnect]")

        AuthV4Network.connect(localPlayerInfo, provider) { resultAPI, _, conflictPlayer ->
            isInProgressSign = false
            if (conflictPlayer != null) {
                // Only a non-null conflict overwrites the stored one, so an earlier conflict
                // survives a later conflict-free connect.
                recentConflictPlayerInfo = conflictPlayer
            }

            if (resultAPI.isSuccess) {
                // The profile callback's own result is ignored, and the connect result is what
                // gets reported.
                uploadProfile(localPlayerInfo, provider) {
                    onConnectFinish(resultAPI, conflictPlayer, fnName, listener)
                }
            } else {
                onConnectFinish(resultAPI, conflictPlayer, fnName, listener)
            }
        }
    }



    /**
     * Unlinks one provider from the signed-in player. On success the entry is removed from the
     * providerInfoData of the snapshot taken at entry, which is the same object as the field
     * unless it was replaced in the meantime.
     */
    @Synchronized
    fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG
        val playerInfo = getPlayerInfo()


        if(listener == null){
            LoggerImpl.e(tag, "[disconnect] AuthV4DisconnectListener is null.")
            return
        }

        if (!isSetup) {
            val msg = "[disconnect] Need AuthV4 setup first."
            LoggerImpl.w(tag, msg)
            onDisconnectFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, msg), fnName, listener)
            return
        }else if(providerType == null){
            val msg = "[disconnect] ProviderType is null."
            LoggerImpl.w(tag, msg)
            onDisconnectFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, msg), fnName, listener)
            return
        }else if(isInProgressSign){
            val msg = "[disconnect] Sign is already in progress."
            LoggerImpl.w(tag, msg)
            onDisconnectFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, msg), fnName, listener)
            return
        }else if(playerInfo == null){
            val msg = "[disconnect] Need sign in first."
            LoggerImpl.w(tag, msg)
            onDisconnectFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, msg), fnName, listener)
            return
        }else {
            val providerInfo = playerInfo.providerInfoData[providerType]
            if (providerInfo == null) {
                val msg = "[disconnect] this provider type is already disconnected, connect first."
                LoggerImpl.w(tag, msg)
                onDisconnectFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderAlreadyDisconnected, msg), fnName, listener)
                return
            }else{
                isInProgressSign = true


                AuthV4Network.disconnect(playerInfo, providerInfo) { resultAPI, _ ->
                    isInProgressSign = false
                    if (resultAPI.isSuccess) {
                        playerInfo.providerInfoData.remove(providerType)
                    }

                    onDisconnectFinish(resultAPI, fnName, listener)
                }
            }
        }
    }


    fun selectConflict(selectedPlayerId: Long, listener: AuthV4SignInListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG
        val playerInfo = getPlayerInfo()
        val recentConflictPlayerInfo = recentConflictPlayerInfo


        if(listener == null){
            LoggerImpl.e(tag, "[selectConflict] AuthV4SignInListener is null.")
            return
        }

        if(!isSetup){
            val msg = "[selectConflict] Need AuthV4 setup first."
            LoggerImpl.w(tag, msg)
            onSignInFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, msg), null, fnName, listener)
            return
        }else if(isInProgressSign){
            val msg = "[selectConflict] Sign is already in progress."
            LoggerImpl.w(tag, msg)
            onSignInFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, msg), null, fnName, listener)
            return
        }else if(playerInfo == null){
            val msg = "[selectConflict] Need sign in first."
            LoggerImpl.w(tag, msg)
            mainLooperHandler.post(Runnable { listener.onAuthV4SignIn(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, msg), null) })
            return
        }else if(recentConflictPlayerInfo == null || recentConflictPlayerInfo.providerInfoData.isEmpty()){
            val msg = "[selectConflict] Conflict PlayerInfo is null."
            LoggerImpl.w(tag, msg)
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, msg), null, fnName, listener)
            return
        }else {
            var conflictProviderInfo: AuthV4.ProviderInfo? = null
            val tempCollection:kotlin.collections.MutableCollection<AuthV4.ProviderInfo> =  recentConflictPlayerInfo.providerInfoData.values
            for( type in tempCollection ){
                if(type != null ){
                    conflictProviderInfo = type
                    break
                }
            }


            if (conflictProviderInfo == null) {
                val msg = "[selectConflict] Conflict ProviderInfo is null. "
                LoggerImpl.w(tag, msg)
                onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, msg), null, fnName, listener)
                return
            }

            isInProgressSign = true

            // For example, with current player 100 and conflict player 200, selecting 100 binds
            // and selecting 200 switches.
            if (playerInfo.playerId == selectedPlayerId) {
//              * Bind : player info 하나로 합친다.
                internalSelectConflictBind(playerInfo, recentConflictPlayerInfo, conflictProviderInfo, fnName, listener)
            } else {
//              * Switch : 현재 player info 는 로그아웃 후 conflictPlayerInfo로 로그인 한다.
                internalSelectConflictSwitch(playerInfo, conflictProviderInfo, fnName, listener)
            }
        }
    }

    /**
     * Sends both players and the conflicting provider entry to the server. The player returned
     * becomes the signed-in player through onSignInFinish.
     */
    private fun internalSelectConflictBind(localPlayerInfo: AuthV4.PlayerInfo
                                           , localRecentConflictPlayerInfo: AuthV4.PlayerInfo
                                           , conflictProviderInfo: AuthV4.ProviderInfo
                                           , fnName: String, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictBind")
        AuthV4Network.selectIdp(localPlayerInfo, localRecentConflictPlayerInfo, conflictProviderInfo) { resultAPI, _, selectedPlayerInfo ->
            LoggerImpl.d(AuthV4.TAG, "[selectIdp] ${conflictProviderInfo.providerType} - $resultAPI")
            onSignInFinish(resultAPI, selectedPlayerInfo, fnName, listener)
        }
    }

    /**
     * Logs out every provider of the current player except the conflicting type, without waiting
     * for those callbacks. It then drops the current and the conflict player and signs in again
     * with the conflicting provider type. Because no session is left, signIn takes the provider
     * path. An unknown provider type mid-loop reports failure and leaves the current player in
     * place.
     */
    private fun internalSelectConflictSwitch(localPlayerInfo: AuthV4.PlayerInfo, conflictProviderInfo: AuthV4.ProviderInfo
                                             , fnName: String, listener: AuthV4SignInListener?) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictSwitch")

        // 기존 로그인중인 세션은 로그아웃한다.
        for (type in localPlayerInfo.providerInfoData.keys) {

            // The conflicting provider is left logged in, because the sign-in that follows uses
            // that provider type.
            if(type == conflictProviderInfo.providerType)
                continue

            val provider: AuthV4ProviderAdapter = AuthV4ProviderAdapter.getInstance(type) ?: let{
                val msg = "[internalSelectConflictSwitch] this provider type is invalid. : ${type}"
                LoggerImpl.w(AuthV4.TAG, msg)
                onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, msg), null, fnName, listener)
                return
            }

            provider.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                override fun onProviderLogout() {
                }
            })
        }
        playerInfo = null


        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
        Property.INSTANCE.writeProperties()
        recentConflictPlayerInfo = null

        // Must be cleared before calling signIn, which refuses to start while the flag is set.
        isInProgressSign = false
        signIn(conflictProviderInfo.providerType, listener)
    }

    /**
     * Abandons a conflict: it logs out of the conflicting provider and forgets the stored conflict
     * player, leaving the current player signed in. Results go through Android.runOnMainThread
     * rather than the handler.
     */
    fun resolveConflict(listener: AuthV4ResolveConflictListener?) {
        LoggerImpl.i(AuthV4.TAG, "resolveConflict")

        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG
        val playerInfo = getPlayerInfo()
        val recentConflictPlayerInfo = recentConflictPlayerInfo

        if (listener == null) {
            LoggerImpl.e(tag, "[resolveConflict] AuthV4ResolveConflictListener is null.")
            return
        }


        if (!isSetup) {
            val msg = "[resolveConflict] Need AuthV4 setup first."
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                msg
            )

            Android.runOnMainThread(Runnable {
                listener.onResolveConflict(api)
            })
            return
        } else if (isInProgressSign) {
            val msg = "[resolveConflict] Sign is already in progress."
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(
                ResultAPI.IN_PROGRESS,
                ResultAPI.Code.AuthV4InProgress,
                msg
            )

            Android.runOnMainThread(Runnable {
                listener.onResolveConflict(api)
            })
            return
        } else if (playerInfo == null) {
            val msg = "[resolveConflict] Need sign in first."
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(
                ResultAPI.INVALID_SESSION,
                ResultAPI.Code.AuthV4NeedSignIn,
                msg
            )

            Android.runOnMainThread(Runnable {
                listener.onResolveConflict(api)
            })
            return
        } else if (recentConflictPlayerInfo == null || recentConflictPlayerInfo.providerInfoData.isEmpty()) {
            val msg = "[resolveConflict] Conflict PlayerInfo is null."
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4InvalidConflictInfo,
                msg
            )

            Android.runOnMainThread(Runnable {
                listener.onResolveConflict(api)
            })
            return
        } else {

            var conflictProviderType: ProviderType? = null

            val tempCollection:kotlin.collections.MutableCollection<AuthV4.ProviderInfo> =  recentConflictPlayerInfo.providerInfoData.values
            for( type in tempCollection ){
                if(type != null ){
                    conflictProviderType = type.providerType
                    break
                }
            }

            if (conflictProviderType == null) {
                val msg = "[resolveConflict] Conflict ProviderInfo is null. "
                LoggerImpl.w(tag, msg)
                val api = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    msg
                )

                Android.runOnMainThread(Runnable {
                    listener.onResolveConflict(api)
                })
                return
            }

            // Set before the adapter lookup, so that failure path clears it again.
            isInProgressSign = true

            val conflictProvider = AuthV4ProviderAdapter.getInstance(conflictProviderType) ?: let{
                val msg = "[resolveConflict] this provider type is invalid. : ${conflictProviderType}"
                LoggerImpl.w(tag, msg)
                isInProgressSign = false
                val api = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, msg)

                Android.runOnMainThread(Runnable {
                    listener.onResolveConflict(api)
                })
                return
            }

            conflictProvider.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                override fun onProviderLogout() {
                    isInProgressSign = false
                    AuthV4Impl.recentConflictPlayerInfo = null
                    Android.runOnMainThread(Runnable { listener.onResolveConflict(ResultAPI()) })
                }
            })
        }
    }


    /**
     * Fetches profiles for the given player ids. The not-signed-in guard calls the listener
     * directly on the current thread, and the network result is also delivered directly.
     * onSignInFinish calls this before it stores the new player, so on a fresh sign-in it lands in
     * the not-signed-in guard immediately.
     */
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4GetProfileListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG
        val playerInfo = getPlayerInfo()


        if (listener == null) {
            LoggerImpl.e(tag, "[getProfile] AuthV4GetProfileListener is null")
            return
        }

        if(!isSetup){
            val msg = "[getProfile] Need AuthV4 setup first"
            LoggerImpl.w(tag, msg)

            val api = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                msg
            )

            mainLooperHandler.post(Runnable { listener.onAuthV4GetProfile(api, null) })
            return
        }else if(playerInfo == null){
            val msg = "[connect] Need sign in first."
            LoggerImpl.w(tag, msg)

            listener.onAuthV4GetProfile( ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, msg), null )
            return
        }else if(playerIdList == null){
            val msg = "[getProfile] player id list is null."
            LoggerImpl.w(tag, msg)
            var api = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4InvalidPlayeridList,
                msg
            )

            mainLooperHandler.post(Runnable { listener.onAuthV4GetProfile(api, null) })
            return
        }else {
            AuthV4Network.ProfileApi.getPlayer(playerIdList) { resultAPI, profileList ->
                LoggerImpl.d(tag, "[$fnName] getPlayer(${playerInfo.playerId}) - $resultAPI")
                listener.onAuthV4GetProfile(resultAPI, profileList)
            }
        }
    }

    /**
     * Opens the sign-in frame for a user with no session. It sends device details and the stored
     * agreements, and turns the frame's JSON result into a signed-in player. A null result is
     * reported as cancel, and a parse error as an invalid response.
     */
    fun showSignIn(listener: AuthV4SignInListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG

        if(listener == null){
            LoggerImpl.e(tag, "[showSignIn] AuthV4SignInListener is null")
            return
        }

        if(!isSetup){
            val msg = "[showSignIn] Need AuthV4 setup first"
            LoggerImpl.w(tag, msg)
            onSignInFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, msg), null, fnName, listener)
            return
        }else if(isInProgressSign){
            val msg = "[showSignIn] Sign is already in progress"
            LoggerImpl.w(tag, msg)
            onSignInFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, msg), null, fnName, listener)
            return
        }else{
            var player: AuthV4.PlayerInfo? = AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
            if(player != null || playerInfo != null){
                val msg = "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first."
                LoggerImpl.w(tag, msg)
                onSignInFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4SessionExist, msg), null, fnName, listener)
                return
            }else{
                isInProgressSign = true

                val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
                val requestData = JSONObject().putCI()
                val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
                var agreementJSONArray:Any? = null

                try {
                    if(!agreedData.isNullOrBlank()) {
                        // An unparseable stored agreement string is logged and sent as JSON null
                        // instead of failing the sign-in.
                        agreementJSONArray = JSONArray(agreedData)
                    }
                }catch (ex: Exception){
                    val msg = "agreed data parse exception: $ex"
                    LoggerImpl.w(tag, msg)

                    agreementJSONArray = null
                }

                try {
                    requestData.put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                    requestData.put(HiveKeys.KEY_did, did)
                    requestData.put(HiveKeys.KEY_sdk_version, "4.15.0.5")
                    requestData.put(HiveKeys.KEY_os_version, Android.getOSVersion())
                    requestData.put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
                    requestData.put(HiveKeys.KEY_os, Platform.getPlatform())
                    requestData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                    requestData.put(HiveKeys.KEY_country, Android.getCountry())
                    requestData.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())

                    if (agreementJSONArray != null) {
                        requestData.put(HiveKeys.KEY_agreement, agreementJSONArray)
                    } else {
                        requestData.put(HiveKeys.KEY_agreement, JSONObject.NULL)
                    }
                } catch (e: Exception) {
                    val msg = "[showSignIn] invalid post data. $e"
                    LoggerImpl.w(tag, msg)
                    // Reaches onSignInFinish, which clears the sign-in flag set just above.
                    onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4JsonException, msg), null, fnName, listener)
                    return
                }

                val data = requestData.toString()
                HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle(){
                    override fun onResume(activity: Activity?) {
                        HiveUiActivity.putValue(HiveUiActivity.SHOW_SIGN_IN_DATA, data)
                        HiveUiActivity.setCurrentFrame(AuthFragmentManager.FRAME.SHOW_SIGN_IN)
                        HiveUiActivity.setErrPolicyListener(object : ErrPolicyListener{
                            override fun onResult(jsonObject: JSONObject?) {
                                var resultApi: ResultAPI = ResultAPI()
                                var signedInPlayerInfo: AuthV4.PlayerInfo? = null
                                try {
                                    if (jsonObject != null) {
                                        // A non-null result that deserializes to null still
                                        // reports success, but with no player, so onSignInFinish
                                        // only posts it.
                                        signedInPlayerInfo = AuthV4.PlayerInfo.deserialize(jsonObject.toString())
                                    } else {
                                        resultApi = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "")
                                    }
                                } catch (ex: Exception) {
                                    resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData)
                                }
                                val finalResultApi = resultApi
                                val finalPlayerInfo = signedInPlayerInfo
                                // onSignInFinish is run on the main thread, away from the frame's
                                // callback thread.
                                Android.runOnMainThread(Runnable { onSignInFinish(finalResultApi, finalPlayerInfo, fnName, listener) })
                            }
                        })
                    }
                })
            }
        }
    }

    /**
     * Opens the conflict-selection frame with the data the caller supplies for each player. Each
     * map is routed by its "player_id" to the current or the conflict slot, whichever argument it
     * arrived in. Both slots filled sends view "bs", only current sends "bind", only conflict
     * sends "switch", and neither fails. Data is ordered current then conflict.
     */
    fun showConflictSelection(currentPlayerData: Map<String, Any>?
                              , conflictPlayerData: Map<String, Any>?
                              , listener: AuthV4SignInListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG
        val playerInfo = getPlayerInfo()
        val recentConflictPlayerInfo = recentConflictPlayerInfo

        if (listener == null) {
            LoggerImpl.e(tag, "[showConflictSelection] AuthV4SignInListener is null")
            return
        }

        if(!isSetup) {
            val msg = "[showConflictSelection] Need AuthV4 setup first"
            LoggerImpl.w(tag, msg)
            onSignInFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, msg), null, fnName, listener)
            return
        }else if(isInProgressSign){
            val msg = "[showConflictSelection] Sign is already in progress"
            LoggerImpl.w(tag, msg)
            onSignInFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, msg), null, fnName, listener)
            return
        }else if(playerInfo == null){
            val msg = "[showConflictSelection] Need sign in first."
            LoggerImpl.w(tag, msg)
            mainLooperHandler.post(Runnable { listener.onAuthV4SignIn(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, msg), null) })
            return
        }else if(recentConflictPlayerInfo == null){
            val msg = "[showConflictSelection] Conflict PlayerInfo is null."
            LoggerImpl.w(tag, msg)
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, msg), null, fnName, listener)
            return
        }else if(currentPlayerData == null && conflictPlayerData == null){
            val msg = "[showConflictSelection] currentPlayerData, conflictPlayerData is null."
            LoggerImpl.w(tag, msg)
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, msg), null, fnName, listener)
            return
        }else {
            var conflictProviderType: ProviderType? = null
            val tempCollection:kotlin.collections.MutableCollection<AuthV4.ProviderInfo> =  recentConflictPlayerInfo.providerInfoData.values
            for( type in tempCollection ){
                if(type != null ){
                    conflictProviderType = type.providerType
                    break
                }
            }

            if (conflictProviderType == null) {
                val msg = "[showConflictSelection] Conflict ProviderInfo is null. "
                LoggerImpl.w(tag, msg)
                onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, msg), null, fnName, listener)
                return
            }

            // Set before the request is built; the JSON failure path ends in onSignInFinish, which
            // clears it.
            isInProgressSign = true


            var did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val requestData:JSONObject = JSONObject().putCI()

            try {
                var currentPlayerPlayerId: Long? = null
                var currentPlayerJSONObject: JSONObject? = null

                var conflictPlayerPlayerId: Long? = null
                var conflictPlayerJSONObject: JSONObject? = null

                if (currentPlayerData != null) {
                    // The cast requires a Long. An Int or a missing "player_id" throws, and the
                    // catch below reports AuthV4JsonException. For example, with current player
                    // 100 and conflict player 200, passing only {player_id:200} as
                    // currentPlayerData fills the conflict slot and gives "switch".
                    currentPlayerPlayerId = currentPlayerData["player_id"] as Long
                    if (playerInfo.playerId == currentPlayerPlayerId) {
                        currentPlayerJSONObject = Android.mapToJSON(currentPlayerData) as JSONObject
                    } else if (recentConflictPlayerInfo.playerId == currentPlayerPlayerId) {
                        conflictPlayerJSONObject = Android.mapToJSON(currentPlayerData) as JSONObject
                    }
                }

                if (conflictPlayerData != null) {
                    conflictPlayerPlayerId = conflictPlayerData["player_id"] as Long
                    if (playerInfo.playerId == conflictPlayerPlayerId) {
                        currentPlayerJSONObject = Android.mapToJSON(conflictPlayerData) as JSONObject
                    } else if (recentConflictPlayerInfo.playerId == conflictPlayerPlayerId) {
                        conflictPlayerJSONObject = Android.mapToJSON(conflictPlayerData) as JSONObject
                    }
                }

                requestData.put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                requestData.put(HiveKeys.KEY_did, did)
                requestData.put(HiveKeys.KEY_sdk_version, "4.15.0.5")
                requestData.put(HiveKeys.KEY_os_version, Android.getOSVersion())
                requestData.put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
                requestData.put(HiveKeys.KEY_os, Platform.getPlatform())
                requestData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                requestData.put(HiveKeys.KEY_country, Android.getCountry())
                requestData.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())



                if (currentPlayerJSONObject != null) {
                    if (conflictPlayerJSONObject != null) {
                        requestData.put(HiveKeys.KEY_view_id, "bs")
                    } else {
                        requestData.put(HiveKeys.KEY_view_id, "bind")
                    }
                } else if (conflictPlayerJSONObject != null) {
                    requestData.put(HiveKeys.KEY_view_id, "switch")
                } else {
                    throw Exception("currentPlayerData and conflictPlayerData are invaild.")
                }

                val dataJSONArray = JSONArray()
                if (currentPlayerJSONObject != null) {
                    dataJSONArray.put(currentPlayerJSONObject)
                }

                if (conflictPlayerJSONObject != null) {
                    dataJSONArray.put(conflictPlayerJSONObject)
                }
                requestData.put(HiveKeys.KEY_data, dataJSONArray)
            }catch (ex: Exception) {
                if (Configuration.useLog()) ex.printStackTrace()
                var msg = "[selectLogin] invalid post data: $ex"
                LoggerImpl.w(tag, msg)
                onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4JsonException, msg), null, fnName, listener)
                return
            }

            var data = requestData.toString()
            // A non-null copy for the lifecycle callback, after the null check above.
            val providerType: ProviderType = conflictProviderType
            HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle(){
                override fun onResume(activity: Activity?) {
                    HiveUiActivity.putValue(HiveUiActivity.CONFLICT_SELECTION_DATA, data)
                    HiveUiActivity.putValue(HiveUiActivity.CONFLICT_SELECTION_PROVIDER_TYPE, providerType)
                    HiveUiActivity.setCurrentFrame(AuthFragmentManager.FRAME.CONFLICT_SELECTION)
                    HiveUiActivity.setErrPolicyListener(object : ErrPolicyListener {
                        override fun onResult(jsonObject: JSONObject?) {
                            var resultApi: ResultAPI = ResultAPI()
                            var selectedPlayerInfo: AuthV4.PlayerInfo? = null
                            try {
                                if (jsonObject != null) {
                                    selectedPlayerInfo = AuthV4.PlayerInfo.deserialize(jsonObject.toString())
                                } else {
                                    resultApi = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "")
                                }
                            } catch (ex: Exception) {
                                resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL , ResultAPI.Code.AuthV4InvalidResponseData)
                            }
                            val finalResultApi = resultApi
                            val finalPlayerInfo = selectedPlayerInfo
                            Android.runOnMainThread(Runnable { onSignInFinish(finalResultApi, finalPlayerInfo, fnName, listener) })
                        }
                    })
                }
            })

        }
    }


    /**
     * Shows a player's profile. It needs setup, a positive player id and a signed-in player. When
     * the player has a HIVE provider entry but no HIVE_SESSION is stored, the session is fetched
     * first, and a failed fetch is reported instead of showing the profile.
     */
    fun showProfile(playerId: Long, listener: AuthV4ShowProfileListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG
        val playerInfo = getPlayerInfo()

        if (listener == null) {
            LoggerImpl.e(tag, "[showProfile] AuthV4SignInListener is null")
            return
        }

        if(!isSetup){
            val msg = "[showProfile] Need AuthV4 setup first"
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                msg
            )
            mainLooperHandler.post(Runnable { listener.onAuthV4ShowProfile(api) })
            return
        }else if(playerId <= 0L){
            val msg = "[showProfile] invalid player id - $playerId"
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4InvalidParamPlayerID,
                msg
            )
            mainLooperHandler.post(Runnable { listener.onAuthV4ShowProfile(api) })
            return
        }else {
            if(playerInfo != null) {
                val providerInfo = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
                val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
                if (providerInfo != null && (session.isNullOrBlank()) ) {
                    AuthV4Network.Membership.getSession(playerInfo) { resultAPI, _, _, _ ->
                        if (resultAPI.isSuccess) {
                            internalShowProfile(fnName, HiveActivity.recentActivity, playerInfo, playerId, listener)
                        } else {
                            mainLooperHandler.post(Runnable { listener.onAuthV4ShowProfile(resultAPI) })
                        }
                    }
                } else {
                    val activity = HiveActivity.recentActivity
                    internalShowProfile(fnName, activity, playerInfo, playerId, listener)
                }
            } else {
                mainLooperHandler.post(Runnable {
                    listener.onAuthV4ShowProfile(
                        ResultAPI(
                            ResultAPI.INVALID_SESSION,
                            ResultAPI.Code.AuthV4NeedSignIn,
                            "need sign in first."
                        )
                    )
                })
            }
        }
    }

    /**
     * Builds the request from the device, the signed-in player's token, the HIVE user id and the
     * stored session, then opens the profile frame over a clear background. The frame's result is
     * always reported as success.
     */
    internal fun internalShowProfile(fnName: String, activity: Activity, playerInfo:AuthV4.PlayerInfo
                                     , targetPlayerId: Long, listener: AuthV4ShowProfileListener?) {
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        val hiveProviderUserId: String?
        val providerData = playerInfo.providerInfoData.get(AuthV4.ProviderType.HIVE)
        hiveProviderUserId = providerData?.providerUserId

        val hiveToken = playerInfo.playerToken
        val hiveSessionKey = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)

        val jsonObject = JSONObject()
        try {
            jsonObject.put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
            jsonObject.put(HiveKeys.KEY_did, did)
            jsonObject.put(HiveKeys.KEY_sdk_version, "4.15.0.5")
            jsonObject.put(HiveKeys.KEY_os_version, Android.getOSVersion())
            jsonObject.put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
            jsonObject.put(HiveKeys.KEY_os, Platform.getPlatform())
            jsonObject.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
            jsonObject.put(HiveKeys.KEY_country, Android.getCountry())
            jsonObject.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
            jsonObject.put(HiveKeys.KEY_player_id, playerInfo.playerId)
            jsonObject.put(HiveKeys.KEY_authorization, hiveToken)
            // org.json drops a key whose value is null, so a player without a HIVE entry sends no
            // user_id at all.
            jsonObject.put(HiveKeys.KEY_user_id, hiveProviderUserId)
            jsonObject.put(HiveKeys.KEY_session_key, hiveSessionKey)
            jsonObject.put(HiveKeys.KEY_is_ingame, "Y")
        } catch (e: Exception) {
            val msg = "[showProfile] invalid post data. $e"
            LoggerImpl.w(AuthV4.TAG, msg)

            val api = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4JsonException,
                msg
            )
            mainLooperHandler.post(Runnable { listener?.onAuthV4ShowProfile(api) })
            return
        }
        val data = jsonObject.toString()
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle(){
            override fun onResume(activity: Activity?) {
                HiveUiActivity.putValue(HiveUiActivity.SHOW_PROFILE_DATA, data)
                HiveUiActivity.putValue(HiveUiActivity.SHOW_PROFILE_PLAYER_ID, targetPlayerId)
                HiveUiActivity.putValue(HiveUiActivity.SHOW_PROFILE_PLAYER_INFO, playerInfo)
                HiveUiActivity.setCurrentFrame(AuthFragmentManager.FRAME.SHOW_PROFILE)
                HiveUiActivity.setErrPolicyListener(object : ErrPolicyListener{
                    override fun onResult(jsonObject: JSONObject?) {
                        LoggerImpl.d(AuthV4.TAG, "[$fnName] showProfile result: $jsonObject")
                        mainLooperHandler.post(Runnable { listener?.onAuthV4ShowProfile(ResultAPI()) })
                    }
                })
            }
        })

    }


    /**
     * Opens the cafe page and does not require sign-in. A member session is fetched first only
     * when the player has a HIVE entry and no HIVE_MEMBER_SESSION is stored.
     */
    fun showCafe(listener: AuthV4ShowCafeListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG
        val playerInfo = getPlayerInfo()

        if (listener == null) {
            LoggerImpl.e(tag, "[showCafe] AuthV4ShowCafeListener is null")
            return
        }

        if(!isSetup){
            val msg = "[showCafe] Need AuthV4 setup first."
            LoggerImpl.w(tag, msg)

            val api = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                msg
            )
            mainLooperHandler.post(Runnable { listener.onAuthV4ShowCafe(api) })
            return
        }else {
            val providerInfo = playerInfo?.providerInfoData?.let{ providerInfo ->
                providerInfo[AuthV4.ProviderType.HIVE]
            }
            var memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
            if (providerInfo != null && memberSession.isNullOrBlank()) {

                // playerInfo cannot be null here, because providerInfo was read from it.
                AuthV4Network.Membership.getSession(playerInfo!!) { resultAPI, _, _, _ ->
                    if(resultAPI.isSuccess)
                        internalShowCafe(fnName, listener)
                    else
                        mainLooperHandler.post(Runnable { listener.onAuthV4ShowCafe(resultAPI) })
                }
            } else {
                internalShowCafe(fnName, listener)
            }
        }
    }

    /**
     * Puts the stored member session into HiveGraph's default data whenever one exists, then opens
     * the cafe frame over a clear background. The frame's result is always reported as success.
     */
    internal fun internalShowCafe(fnName: String, listener: AuthV4ShowCafeListener?) {
        val url = UrlManager.SocialWeb.getCafe()

        val memberSessionKey = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        if (memberSessionKey != null) HiveGraph.addDefaultData("peppermint", memberSessionKey)

        var intent:Intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle(){
            override fun onResume(activity: Activity?) {
                HiveUiActivity.putValue(HiveUiActivity.SHOW_CAFE_DATA, url)
                HiveUiActivity.setCurrentFrame(AuthFragmentManager.FRAME.SHOW_CAFE)
                HiveUiActivity.setErrPolicyListener(object : ErrPolicyListener {
                    override fun onResult(jsonObject: JSONObject?) {
                        LoggerImpl.d(AuthV4.TAG, "[$fnName] showCafe result: $jsonObject")
                        mainLooperHandler.post(Runnable { listener?.onAuthV4ShowCafe(ResultAPI()) })
                    }
                })
            }
        })


    }


    /**
     * Same flow as showCafe, for the inquiry page: sign-in is optional, and a member session is
     * fetched first only when needed.
     */
    fun showInquiry(listener: AuthV4ShowInquiryListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG
        val playerInfo = getPlayerInfo()

        if (listener == null) {
            LoggerImpl.e(tag, "[showInquiry] AuthV4ShowInquiryListener is null")
            return
        }

        if(!isSetup){
            val msg = "[showInquiry] Need AuthV4 setup first."
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4NotInitialized,
                    msg
            )
            mainLooperHandler.post(Runnable { listener.onAuthV4ShowInquiry(api) })
            return
        }else {
            val providerInfo = playerInfo?.providerInfoData?.let{ providerInfo ->
                providerInfo[AuthV4.ProviderType.HIVE]
            }
            val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
            if (providerInfo != null && memberSession.isNullOrBlank()) {

                AuthV4Network.Membership.getSession(playerInfo!!) { resultAPI, _, _, _ ->
                    if(resultAPI.isSuccess){
                        internalShowInquiry(fnName, listener)
                    }else{
                        mainLooperHandler.post(Runnable { listener.onAuthV4ShowInquiry(resultAPI) })
                    }
                }
            } else {
                internalShowInquiry(fnName, listener)
            }
        }
    }

    /**
     * Adds the member session to HiveGraph, then opens the inquiry frame; any frame result is
     * reported as success.
     */
    internal fun internalShowInquiry(fnName: String, listener: AuthV4ShowInquiryListener?) {
        val url = UrlManager.SocialWeb.getInquiry()

        val memberSessionKey = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        if (memberSessionKey != null) HiveGraph.addDefaultData("peppermint", memberSessionKey)

        var intent:Intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle(){
            override fun onResume(activity: Activity?) {
                HiveUiActivity.putValue(HiveUiActivity.SHOW_INQUIRY_DATA, url)
                HiveUiActivity.setCurrentFrame(AuthFragmentManager.FRAME.SHOW_INQUIRY)
                HiveUiActivity.setErrPolicyListener(object : ErrPolicyListener{
                    override fun onResult(jsonObject: JSONObject?) {
                        LoggerImpl.d(AuthV4.TAG, "[$fnName] showInquiry result: $jsonObject")
                        mainLooperHandler.post(Runnable { listener?.onAuthV4ShowInquiry(ResultAPI()) })
                    }
                })
            }
        })

    }

    /**
     * Same flow as showInquiry, with the caller's additional info passed through to the chatbot
     * frame.
     */
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG
        val playerInfo = getPlayerInfo()

        if (listener == null) {
            LoggerImpl.e(tag, "[showChatbotInquiry] AuthV4ShowChatbotInquiryListener is null")
            return
        }

        if(!isSetup ){
            val msg = "[showChatbotInquiry] Need AuthV4 setup first."
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                msg
            )
            mainLooperHandler.post(Runnable { listener.onAuthV4ShowChatbotInquiry(api) })
            return
        }else {
            val providerInfo = playerInfo?.providerInfoData?.let{ providerInfo ->
                providerInfo[AuthV4.ProviderType.HIVE]
            }
            val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
            if (providerInfo != null && memberSession.isNullOrBlank()) {

                AuthV4Network.Membership.getSession(playerInfo!!) { resultAPI, _, _, _ ->
                    if(resultAPI.isSuccess){
                        internalShowChatbotInquiry(fnName, additionalInfo, listener)
                    }else{
                        mainLooperHandler.post(Runnable { listener.onAuthV4ShowChatbotInquiry(resultAPI) })
                    }
                }
            } else {
                internalShowChatbotInquiry(fnName, additionalInfo, listener)
            }
        }
    }

    /**
     * Uses the customer-center inquiry URL and puts the additional info beside it for the frame;
     * any frame result is reported as success.
     */
    internal fun internalShowChatbotInquiry(fnName: String, additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener?) {
        val url = UrlManager.CustomerCenter.getInquiry()

        var memberSessionKey = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        if (memberSessionKey != null) HiveGraph.addDefaultData("peppermint", memberSessionKey)

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle(){
            override fun onResume(activity: Activity?) {
                HiveUiActivity.putValue(HiveUiActivity.SHOW_CHATBOT_INQUIRY_DATA, url)
                HiveUiActivity.putValue(HiveUiActivity.SHOW_CHATBOT_INQUIRY_ADDITIONAL_INFO, additionalInfo)
                HiveUiActivity.setCurrentFrame(AuthFragmentManager.FRAME.SHOW_CHATBOT_INQUIRY)
                HiveUiActivity.setErrPolicyListener(object : ErrPolicyListener{
                    override fun onResult(jsonObject: JSONObject?) {
                        LoggerImpl.d(AuthV4.TAG, "[$fnName] showChatbotInquiry result: $jsonObject")
                        mainLooperHandler.post(Runnable { listener?.onAuthV4ShowChatbotInquiry(ResultAPI()) })
                    }
                })
            }
        })
    }


    /**
     * Opens the terms frame with the stored review URL and needs no sign-in. Its own progress flag
     * means a second call is answered directly, without posting, until the frame reports back.
     */
    fun showTerms(listener: AuthV4ShowTermsListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG


        if (listener == null) {
            LoggerImpl.e(tag, "[showTerms] AuthV4ShowTermsListener is null")
            return
        }

        if(!isSetup){
            val msg = "[showTerms] Need AuthV4 setup first."
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                msg
            )
            mainLooperHandler.post(Runnable { listener.onAuthV4ShowTerms(api) })
            return
        }else if(isInProgressTerms){
            val msg = "[showTerms] is in progress."
            LoggerImpl.w(tag, msg)
            listener.onAuthV4ShowTerms(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, msg))
            return
        }else{
            isInProgressTerms = true

            val reviewUrl = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_REVIEW_URL)
            LoggerImpl.d(tag, "[showTerms] reviewUrl: $reviewUrl")

            HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle(){
                override fun onResume(activity: Activity?) {
                    HiveUiActivity.putValue(HiveUiActivity.SHOW_TERMS_REVIEW_URL, reviewUrl)
                    HiveUiActivity.setCurrentFrame(AuthFragmentManager.FRAME.SHOW_TERMS)
                    HiveUiActivity.setErrPolicyListener(object : ErrPolicyListener{
                        override fun onResult(jsonObject: JSONObject?) {
                            LoggerImpl.d(AuthV4.TAG, "[$fnName] showTerms result: $jsonObject")
                            // Cleared only from the frame's result, so a frame that never reports
                            // keeps later calls refused.
                            isInProgressTerms = false
                            mainLooperHandler.post(Runnable { listener.onAuthV4ShowTerms(ResultAPI()) })
                        }
                    })
                }
            })
        }
    }


    /**
     * Opens the adult-confirmation frame for a signed-in player when no sign-in operation is
     * running. The frame's result is always reported as success.
     */
    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG
        val playerInfo = getPlayerInfo()

        if (listener == null) {
            LoggerImpl.e(tag, "[showAdultConfirm] AuthV4AdultConfirmListener is null")
            return
        }

        if(!isSetup){
            val msg = "[showAdultConfirm] need setup first"
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(
                ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, msg)
            mainLooperHandler.post(Runnable { listener.onAuthV4AdultConfirm(api)})
            return
        }else if(isInProgressSign){
            val msg = "[selectConflict] Sign is already in progress."
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, msg)
            mainLooperHandler.post(Runnable { listener.onAuthV4AdultConfirm(api)})
            return
        }else if(playerInfo == null){
            val msg = "[selectConflict] Need sign in first."
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, msg)
            mainLooperHandler.post(Runnable { listener.onAuthV4AdultConfirm(api)})
            return
        }else{
            val intent = Intent()
            intent.putExtra("hive_ui_clear_background", true)
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle(){
                override fun onResume(activity: Activity?) {
                    HiveUiActivity.setCurrentFrame(AuthFragmentManager.FRAME.ADULT_CONFIRM)
                    HiveUiActivity.setErrPolicyListener(object :  ErrPolicyListener{
                        override fun onResult(jsonObject: JSONObject?) {
                            LoggerImpl.d(AuthV4.TAG, "[$fnName] showAdultConfirm result: $jsonObject")
                            mainLooperHandler.post(Runnable { listener.onAuthV4AdultConfirm(ResultAPI()) })
                        }
                    })
                }
            })
        }
    }


    /**
     * Runs only the provider's own login and reports that result; providerInfo is passed as null
     * on every path. It neither needs a signed-in player nor checks the sign-in flag.
     */
    fun checkProvider(providerType: ProviderType?, listener: AuthV4CheckProviderListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG

        if (listener == null) {
            LoggerImpl.e(tag, "[checkProvider] AuthV4CheckProviderListener is null.")
            return
        }

        if(!isSetup){
            val msg = "[checkProvider] Need AuthV4 setup first."
            LoggerImpl.w(tag, msg)
            onCheckProviderFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, msg), null, fnName, listener)
            return
        }else if (providerType == null) {
            val msg = "[checkProvider] ProviderType is null."
            LoggerImpl.w(tag, msg)
            onCheckProviderFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, msg), null, fnName, listener)
            return
        }else{
            val provider: AuthV4ProviderAdapter = AuthV4ProviderAdapter.getInstance(providerType) ?: let {
                val msg = "[checkProvider] this provider type is invalid. : $providerType"
                LoggerImpl.w(tag, msg)
                onCheckProviderFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4NotSupportedProviderType, msg), null, fnName, listener)
                return
            }


            provider.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
                override fun onProviderLogin(resultAPI: ResultAPI?, idpUserToken: String?) {
                    LoggerImpl.d(tag, "[checkProvider] ${provider.providerType} login - $resultAPI")
                    onCheckProviderFinish(
                        resultAPI ?: ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData),
                        null,
                        fnName,
                        listener
                    )
                }
            })
        }
    }

    /**
     * Fetches current maintenance notices after setup. With isShow and a non-empty list, the
     * notices are shown as a dialog chain and the listener gets the fetch result after the last
     * dismissal, whatever button was used. Otherwise the result is posted at once. Setup state is
     * not affected.
     */
    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG

        if (listener == null) {
            LoggerImpl.e(tag, "[checkMaintenance] AuthV4MaintenanceListener is null.")
            return
        }

        if (!isSetup) {
            val msg = "[checkMaintenance] Need AuthV4 setup first."
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                msg
            )
            mainLooperHandler .post(Runnable { listener.onAuthV4Maintenance(api) })
            return

        } else {
            AuthV4Network.Provision.getMaintenance { resultAPI, _, maintenanceInfoList ->
                LoggerImpl.d(tag, "[$fnName] getMaintenance - $resultAPI")
                if (isShow && maintenanceInfoList != null && maintenanceInfoList.isNotEmpty()) {
                    mainLooperHandler.post(
                        createMaintenanceRunnable(
                            0,
                            maintenanceInfoList,
                            object : MaintenanceDialog.OnDismissListener {
                                override fun onDismiss(buttonAction: Auth.AuthMaintenanceActionType) {
                                    // Called directly from the dismiss callback rather than posted
                                    // through the handler.
                                    listener.onAuthV4Maintenance(resultAPI, maintenanceInfoList)
                                }
                            }
                        )
                    )
                } else {
                    mainLooperHandler.post(Runnable { listener.onAuthV4Maintenance(resultAPI, maintenanceInfoList) })
                }
            }


        }
    }


    /**
     * Same flow as checkMaintenance, but it asks the server whether the signed-in player is
     * blacklisted, so a signed-in player is required.
     */
    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG
        val playerInfo = getPlayerInfo()

        if (listener == null) {
            LoggerImpl.e(tag, "[checkBlacklist] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            val msg = "[checkBlacklist] Need AuthV4 setup first"
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                msg
            )
            mainLooperHandler.post(Runnable { listener.onAuthV4Maintenance(api) })
            return

        } else if(playerInfo == null) {
            LoggerImpl.w(tag, "[checkBlacklist] Need AuthV4 signIn first")
            val msg = "[checkBlacklist] Need AuthV4 signIn first"
            mainLooperHandler.post(Runnable {
                LoggerImpl.d(tag, "[$fnName] $msg")
                listener.onAuthV4Maintenance(
                    ResultAPI(
                        ResultAPI.INVALID_SESSION,
                        ResultAPI.Code.AuthV4NeedSignIn,
                        msg
                    )
                )
            })
            return
        } else {
            AuthV4Network.blacklist(AuthV4Impl.playerInfo) { resultAPI, _, maintenanceInfoList ->
                LoggerImpl.d(tag, "[$fnName] blacklist - $resultAPI")
                if (isShow && maintenanceInfoList != null && maintenanceInfoList.isNotEmpty()) {
                    mainLooperHandler.post(
                        createMaintenanceRunnable(
                            0,
                            maintenanceInfoList,
                            object : MaintenanceDialog.OnDismissListener {
                                override fun onDismiss(buttonAction: Auth.AuthMaintenanceActionType) {
                                    listener.onAuthV4Maintenance(resultAPI, maintenanceInfoList)
                                }
                            }
                        )
                    )
                } else {
                    mainLooperHandler.post(Runnable { listener.onAuthV4Maintenance(resultAPI, maintenanceInfoList) })
                }
            }
        }
    }

    /**
     * Requests the "GDPR" policy for the player, logs it, and invokes callback on every response,
     * success or failure.
     */
    internal fun checkGDPRAgreement(playerInfo: AuthV4.PlayerInfo, callback: () -> Unit) {
        AuthV4Network.getPolicy(playerInfo, "GDPR") { resultAPI, response ->
            LoggerImpl.d(AuthV4.TAG, "checkGDPRAgreement() - result: $resultAPI, policy: $response")
            callback()
        }
    }




    /**
     * Unlike setCheckProviderListener, this ignores null, so the listener cannot be cleared
     * through it.
     */
    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?) {
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[setProviderChangedListener] AuthV4SignInListener is null")
            return
        }

        checkProviderListener = listener
    }

    /**
     * Ends the session through signOut with an empty listener, so the same guards apply: before
     * setup, or while a sign-in operation runs, nothing is cleared.
     */
    fun reset() {
        signOut(object : AuthV4SignOutListener {
            override fun onAuthV4SignOut(resultAPI: ResultAPI) {
            }
        })
    }


    /**
     * Clears only memory: the persisted player, isSetup and the setup flags stay as they are.
     * Assigning null to playerInfo also pushes an empty account to HiveLifecycle.
     */
    internal fun memoryReset() {
        isAutoSignIn = false
        isInProgressSign = false
        playerInfo = null
        recentConflictPlayerInfo = null
    }

    /**
     * Only FACEBOOK and VK are supported; any other type fails at once without posting. The
     * provider's friends are collected in its callback, and a separate thread waits on the latch,
     * joins their provider user ids with commas and asks the server to map them. For example, ids
     * "a" and "b" become "a,b", and a failed fetch sends "". The final listener call comes from
     * the network callback, not the handler.
     */
    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener?) {
        val fnName = LoggerImpl.getCallMethodName(2)
        val tag = AuthV4.TAG
        val playerInfo = getPlayerInfo()
        // The adapter is looked up before the guards, so an unknown type is reported as invalid
        // only after the setup check.
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        var friendsList = ArrayList<AuthV4.ProviderFriend>()


        if(listener == null){
            LoggerImpl.e(tag, "[getProviderFriendsList] AuthV4ProfileProviderFriendsListener is null.")
            return
        }

        if(!isSetup){
            val msg = "[getProviderFriendsList] Need AuthV4 setup first."
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                msg
            )
            mainLooperHandler.post(Runnable { listener.onGetProviderFriendsList(api, providerType, null) })
            return
        }else if(provider == null){
            val msg = "[getProviderFriendsList] invalid ProviderType."
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4InvalidProviderType,
                msg
            )
            mainLooperHandler.post(Runnable { listener.onGetProviderFriendsList(api, providerType, null) })
            return
        }else if(playerInfo == null){
            val msg = "[getProviderFriendsList] Need sign in first."
            LoggerImpl.w(tag, msg)
            val api = ResultAPI(
                ResultAPI.INVALID_SESSION,
                ResultAPI.Code.AuthV4NeedSignIn,
                msg
            )
            mainLooperHandler.post(Runnable { listener.onGetProviderFriendsList(api, providerType, null) })
            return
        }else{
            // Counted down exactly once by the provider callback; the waiting thread then sees
            // friendsList as that callback left it.
            val latch = CountDownLatch(1)
            when (providerType) {
                AuthV4.ProviderType.FACEBOOK, AuthV4.ProviderType.VK -> {
                    provider.getFriends(object : AuthV4ProviderAdapter.ProviderFriendsListener {
                        override fun onProviderFriends(resultAPI: ResultAPI, friends: ArrayList<AuthV4.ProviderFriend>?) {
                            if (resultAPI.isSuccess && friends != null) {
                                friendsList = friends
                            } else {
                                LoggerImpl.w(tag, "[getProviderFriendsList] $providerType friends fail. $resultAPI")
                            }
                            latch.countDown()
                        }
                    })

                    // waits for the provider callback off the calling thread
                    Thread(Runnable {
                        try {
                            latch.await()
                            LoggerImpl.d(tag, "[$fnName] player ${playerInfo.playerId} $providerType friends list: $friendsList")
                            AuthV4Network.getIdpUid(playerInfo, providerType, friendsList.joinToString(",") { it.providerUserId }) { resultAPI, _, idpUidMap ->
                                listener.onGetProviderFriendsList(resultAPI, providerType, idpUidMap) }
                        } catch (e: Exception) {
                            LoggerImpl.e(tag, "[getProviderFriendsList] getFriends latch Exception.$e")
                            val api = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData)
                            listener.onGetProviderFriendsList(api, providerType, null)
                        }
                    }).start()
                }
                else -> {
                    LoggerImpl.w(tag, "[getProviderFriendsList] try Other provider : Fail.")
                    val resultAPI = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType
                        , "[getProviderFriendsList] try Other provider : Fail.")
                    listener.onGetProviderFriendsList(resultAPI, providerType, null)
                }
            }
        }
    }


    /**
     * Asks the provider adapter for its profile, logs it with the player id, and passes the
     * provider's result to callback. The profile object itself goes only to the log.
     */
    internal fun uploadProfile(playerInfo: AuthV4.PlayerInfo, provider: AuthV4ProviderAdapter
                               , callback: (result: ResultAPI) -> Unit) {
         provider.getProfile(object : AuthV4ProviderAdapter.ProviderGetProfileListener {
             override fun onGetProfile( resultAPI: ResultAPI, result: AuthV4.ProviderProfile?) {
                 LoggerImpl.d(AuthV4.TAG, "[uploadProfile] player ${playerInfo.playerId}, ${provider.providerType} profile: $result")
                 callback(resultAPI)
             }
         })
    }

    /**
     * Final setup step. On success it initializes promotions, and push and trackers unless the age
     * gate has removed the device token, then applies the age-gate tracker settings. Flags change
     * and the listener runs on the main thread. isSetup is still false when accountV4 is read
     * here, so the getter returns all nulls, and only vid, vidType and did are filled in
     * afterwards.
     */
    private fun onSetupFinish(
        result: ResultAPI,
        isAutoSignIn: Boolean,
        did: String?,
        providerList: ArrayList<ProviderType>?,
        player: AuthV4.PlayerInfo?
    ) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 12. onSetupFinish] - " +
                "\nisAutoSignIn: $isAutoSignIn" +
                "\n" +
                "did: $did" +
                "\n" +
                "providerList: " + providerList?.toString())

        if (result.isSuccess) {
            this.isAutoSignIn = isAutoSignIn

            PromotionImpl.initialize()

            // 에라 정책에서 디바이스 토큰 제거시에는 push/3rd party sdk 초기화 하지 않는다.
            if (!ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                // The local shadows the property, so the getter runs once; accessToken and uid
                // stay null in this object.
                val accountV4 = accountV4
                if (player != null) {
                    accountV4.vid = player.playerId.toString()
                }

                accountV4.vidType = "v4"
                accountV4.did = did
                PushImpl.initialize(null, accountV4)
                AnalyticsImpl.initializeTrackers(did, com.prilerex.hivecore.Configuration.analyticsId)

            }

            // u13 정책 결과에 따른 처리(3rd party)
            if (ConfigurationImpl.getAgeGateU13()) {
                AnalyticsImpl.setAgeGateU13()
            } else {
                // The Facebook SDK flags are switched on only when they are currently off; under
                // the age gate they are left alone.
                if (!FacebookSdk.getAutoLogAppEventsEnabled())
                    FacebookSdk.setAutoLogAppEventsEnabled(true)
                if (!FacebookSdk.getAdvertiserIDCollectionEnabled())
                    FacebookSdk.setAdvertiserIDCollectionEnabled(true)
            }

        }

        // isSetup and the in-progress flag change in the same runnable that calls the listener, so
        // the listener already sees the final state.
        mainLooperHandler.post(Runnable {
            isInProgressSetup = false
            isSetup = result.isSuccess
            internalAuthV4SetupListener?.onAuthV4Setup(result, isAutoSignIn, did, providerList)
        })
    }

    /**
     * Ends setup with an error. The four maintenance _DoExit codes also wipe the in-memory
     * session. isSetup is not changed, so an earlier success keeps its value.
     */
    private fun onSetupFail(resultApi: ResultAPI) {
        when(resultApi.code){
            ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit ->   memoryReset()
            else -> {}
        }

        mainLooperHandler.post( Runnable {
            isInProgressSetup = false
            internalAuthV4SetupListener?.onAuthV4Setup(resultApi, false, null, null)
        } )
    }

 
    /**
     * Clears the sign-in flag first. A success with a player fires a set-info request and fetches
     * a missing HIVE session, then stores the player and notifies push and promotion before
     * posting to the listener. AuthV4NeedSignIn signs out first and reports INVALID_SESSION.
     * Anything else is posted as it is.
     */
    internal fun onSignInFinish(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?, fnName: String, listener: AuthV4SignInListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onSignInFinish - \nresult: $result\nplayerInfo: $playerInfo")
        LoggerImpl.iR(AuthV4.TAG, "onSignInFinish - \nresult: $result\nplayerInfo: ${playerInfo?.playerId}")


        // Cleared before the NeedSignIn branch calls signOut, which would otherwise refuse to run
        // while the flag is set.
        isInProgressSign = false

        if (result.isSuccess && playerInfo != null) {
            isAutoSignIn = true
            // The set-info request is not waited for, and its result is ignored.
            AuthV4Network.Provision.addSetInfo(playerInfo, true) { _, _ -> }


            val providerInfo = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
            val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
            if (providerInfo != null && ( session.isNullOrBlank()) ) {
                AuthV4Network.Membership.getSession(playerInfo) { resultAPI, _, _, _ ->
                    LoggerImpl.d(AuthV4.TAG, "[$fnName] getSession - $resultAPI")
                }
            }


            val playerList = ArrayList<Long>()
            playerList.add(playerInfo.playerId)
            getProfile(playerList, object : AuthV4GetProfileListener {
                override fun onAuthV4GetProfile(resultAPI: ResultAPI, profileList: ArrayList<AuthV4.ProfileInfo>?) {
                    LoggerImpl.d(AuthV4.TAG, "[$fnName] getProfile - $resultAPI")

                    // Stored whatever getProfile returned. The setter also pushes the new account
                    // to HiveLifecycle.
                    AuthV4Impl.playerInfo = playerInfo
                    // Read after the assignment, so push gets an account built from the new
                    // player.
                    PushImpl.onLogin(accountV4)
                    PromotionImpl.setLoggedIn(true)
                    PromotionImpl.requestNavigation()

                    mainLooperHandler.post(Runnable { listener?.onAuthV4SignIn(result, playerInfo) })
                }
            })
        } else if (result.code == ResultAPI.Code.AuthV4NeedSignIn) {
            signOut(object : AuthV4SignOutListener {
                override fun onAuthV4SignOut(resultAPI: ResultAPI ) {
                    LoggerImpl.d(AuthV4.TAG, "[$fnName] signOut - $resultAPI")
                    mainLooperHandler.post( Runnable { listener?.onAuthV4SignIn(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn), playerInfo) })
                }
            })
        } else {
            mainLooperHandler.post( Runnable { listener?.onAuthV4SignIn(result, playerInfo) })
        }
    }

    /**
     * A successful sign-out detaches push, promotion, analytics user tracking and HiveLifecycle
     * from the old player. The listener is posted for every result.
     */
    internal fun onSignOutFinish(result: ResultAPI, fnName: String, listener: AuthV4SignOutListener?) {
        LoggerImpl.i(AuthV4.TAG, "onSignOutFinish - \nresult: $result")


        if (result.isSuccess) {
            isAutoSignIn = false
            PushImpl.onLogout()
            PromotionImpl.setLoggedIn(false)
            AnalyticsImpl.setCustomUserId(null)
            AnalyticsImpl.deactivateConcurrentUserLog()
            HiveLifecycle.onSignOut()
        }

        mainLooperHandler.post(Runnable {
            LoggerImpl.d(AuthV4.TAG, "[$fnName] onSignOutFinish")
            listener?.onAuthV4SignOut(result)
        })
    }

    /**
     * A successful connect refreshes the current player's profile, then reports a fresh success
     * result rather than the original one. Failures report the original result, and both report
     * any conflict player.
     */
    internal fun onConnectFinish(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?, fnName: String, listener: AuthV4ConnectListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish - \nresult: $result\nconflictPlayer: $conflictPlayer")
        LoggerImpl.iR(AuthV4.TAG, "onConnectFinish - \nresult: $result\nconflictPlayer: ${conflictPlayer?.playerId}")

        val playerInfo = getPlayerInfo()

        if (result.isSuccess && playerInfo != null) {
            val playerList = ArrayList<Long>()
            playerList.add(playerInfo.playerId)
            getProfile(playerList, object : AuthV4GetProfileListener {
                override fun onAuthV4GetProfile(resultAPI: ResultAPI, profileList: ArrayList<AuthV4.ProfileInfo>?) {
                    LoggerImpl.d(AuthV4.TAG, "[$fnName] getProfile(${playerInfo.playerId}) - $resultAPI")
                    mainLooperHandler.post(Runnable { listener?.onAuthV4Connect(ResultAPI(), conflictPlayer) })
                }
            })
        } else {
            mainLooperHandler.post(Runnable {
                listener?.onAuthV4Connect(
                    result, conflictPlayer
                )
            })
        }
    }

    internal fun onDisconnectFinish(result: ResultAPI, fnName: String, listener: AuthV4DisconnectListener?) {
        LoggerImpl.i(AuthV4.TAG, "onDisconnectFinish - \nresult: $result")


        mainLooperHandler.post( Runnable { listener?.onAuthV4Disconnect(result) })
    }

    internal fun onCheckProviderFinish(result: ResultAPI, providerInfo: ProviderInfo?, fnName: String, listener: AuthV4CheckProviderListener?) {
        LoggerImpl.i(AuthV4.TAG, "onConnectFinish - \nresult: $result\nproviderInfo: $providerInfo")


        mainLooperHandler.post(Runnable { listener?.onDeviceProviderInfo(result, providerInfo) })
    }

    /**
     * Lets other code seed the conflict player that selectConflict, resolveConflict and
     * showConflictSelection read.
     */
    fun setRecentConflictPlayerInfo(playerInfo: AuthV4.PlayerInfo) {
        recentConflictPlayerInfo = playerInfo
    }


    /**
     * A null list is ignored; otherwise the list goes to the Facebook social instance.
     */
    fun setFacebookPermission(permission: List<String>?) {
        if (permission == null) return

        val facebook: SocialFacebookImpl = SocialFacebookImpl.getInstance()
        facebook.setPermissions(permission)
    }

    /**
     * Ends setup as a canceled dialog. CANCELED is not one of the _DoExit codes, so the in-memory
     * session is kept.
     */
    fun onSetupCanceled() {
        onSetupFail(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, ""))
    }

    fun onStart(activity: Activity) {

    }

    fun onStop(activity: Activity) {
    }

    /**
     * Maintenance notice with an HTML message and a dialog type. Its one constructor sets the type
     * to BLACKLIST, replacing the DEFAULT initializer for every instance built this way.
     */
    class AuthV4MaintenanceInfoInternal : AuthV4.AuthV4MaintenanceInfo {


        public var htmlMessage: String = ""
        var dialogType: AuthV4MaintenanceDialogType = AuthV4MaintenanceDialogType.DEFAULT

        constructor(title: String, message: String, htmlMessage: String, button: String
                    , action: AuthV4.AuthV4MaintenanceActionType, url: String, remainingTime: Int
                    , startDate: String, endDate: String, customerButton: String, customerLink: String) :
                super(title, message, button, action, url, remainingTime
                    , startDate, endDate
                    , customerButton, customerLink) {
            this.htmlMessage = htmlMessage
            this.dialogType = AuthV4MaintenanceDialogType.BLACKLIST
        }

        enum class AuthV4MaintenanceDialogType(private val value:Int) {
            UNDEFINED(-1),
            DEFAULT(0),
            BLACKLIST(1);

            fun getValue(): Int {
                return value
            }

            fun getStringValue(): String {
                return value.toString()
            }

            companion object {
                /**
                 * Only 0 and 1 map back; -1, which is UNDEFINED, and every other value give null.
                 */
                fun findValue(value: Int): AuthV4MaintenanceDialogType? {
                    return when (value) {
                        0 -> DEFAULT
                        1 -> BLACKLIST
                        else -> null
                    }
                }
            }
        }
    }

    /**
     * Keeps vidType and uidSession in its own fields behind the base class's overridden accessors;
     * the accountV4 getter fills them in.
     */
    class AccountV4: Auth.Account() {
        private var vidType: String? = null
        private var uidSession: String? = null

        override fun getVidType(): String? {
            return vidType
        }

        override fun setVidType(vidType: String?) {
            this.vidType = vidType
        }

        override fun getUidSession(): String? {
            return uidSession
        }

        override fun setUidSession(uidSession: String?) {
            this.uidSession = uidSession
        }
    }

    /**
     * Agreement entry handed to the agreement UI as a Parcelable list and returned through
     * onAgreementResult. writeToParcel and readFromParcel must keep the same field order: did,
     * country, show, view mode, type, url, groupCode, version, reviewUrl, scheme.
     */
    class Agreement: Parcelable, DataModel {
        enum class ViewMode(val value: String) {
            REQUIRE("require"),
            OPTION("option");

            companion object {
                /**
                 * Filled once from the enum values, so lookups are exact and case-sensitive:
                 * "require" gives REQUIRE, while "REQUIRE" or null gives null.
                 */
                private val map = HashMap<String, ViewMode>()

                init {
                    for (type in ViewMode.values()) {
                        map.put(type.value, type)
                    }
                }

                fun getViewMode(key: String?): ViewMode? {
                    val viewMode = map[key]
                    return viewMode
                }
            }
        }

        var did: String? = null
        var country: String? = null
        var show: Boolean = false
        var VIEWMODE: ViewMode? = null
        var type: String? = null
        var url: String? = null
        var groupCode: String? = null
        var version = 0
        var reviewUrl: String? = null
        var scheme: String? = null

        constructor(parcel: Parcel) {
            readFromParcel(parcel)
        }

        constructor(did: String?
                    , country: String?
                    , show: Boolean
                    , mode: ViewMode
                    , type: String?
                    , url: String?
                    , groupCode: String?
                    , version: Int
                    , reviewUrl: String?
                    , scheme: String?) {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = mode
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(did)
            dest.writeString(country)
            // show is stored as 1 or 0, and any value other than 1 reads back as false.
            dest.writeInt(if (show) 1 else 0)
            // The view mode travels as its string value and is turned back into the enum through
            // getViewMode, so null stays null.
            dest.writeString(VIEWMODE?.value)
            dest.writeString(type)
            dest.writeString(url)
            dest.writeString(groupCode)
            dest.writeInt(version)
            dest.writeString(reviewUrl)
            dest.writeString(scheme)
        }

        private fun readFromParcel(parcel: Parcel) {
            did = parcel.readString()
            country = parcel.readString()
            show = parcel.readInt() == 1
            VIEWMODE = ViewMode.getViewMode(parcel.readString())
            type = parcel.readString()
            url = parcel.readString()
            groupCode = parcel.readString()
            version = parcel.readInt()
            reviewUrl = parcel.readString()
            scheme = parcel.readString()
        }

        override fun toString(): String {
            return "Agreement : \n" +
                "  did: $did\n" +
                "  country: $country\n" +
                "  show: $show\n" +
                "  VIEWMODE: $VIEWMODE\n" +
                "  type: $type\n" +
                "  url: $url\n" +
                "  groupCode: $groupCode\n" +
                "  version: $version\n" +
                "  reviewUrl: $reviewUrl\n" +
                "  scheme: $scheme\n"
        }

        /**
         * Named CREATOR so the class exposes the static CREATOR field that Android's Parcelable
         * machinery looks up.
         */
        companion object CREATOR : Parcelable.Creator<Agreement> {
            override fun createFromParcel(parcel: Parcel): Agreement {
                return Agreement(parcel)
            }

            override fun newArray(size: Int): Array<Agreement?> {
                return arrayOfNulls(size)
            }
        }
    }

}
