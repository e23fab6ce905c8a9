package com.galvivo.push

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.push.fcm.FCM
import com.galvivo.push.local.LocalMessaging

/**
 * Every listener here is called through the main looper, never inside the call that started it.
 */
object PushImpl {
    enum class RemotePushType {
        FCM
    }

    var senderIDsList: Array<String>? = null
    private var remotePush: BaseRemotePush? = null
    private val mainLooperHandler = Handler(Looper.getMainLooper())

    fun initialize(senderIDs: Array<String>?, account: AuthV4Impl.AccountV4) {
        LoggerImpl.i(Push.TAG, "[PushImpl] initialize")
        // The FCM client is created once, and later initialize calls reuse it.
        val push = remotePush ?: FCM(Configuration.context, RemotePushType.FCM).also { remotePush = it }
        push.initialize(senderIDs, account)
    }

    fun onLogin(account: AuthV4Impl.AccountV4? = null) {
        remotePush?.onLogin()
    }

    fun onLogout() {
        remotePush?.onLogout()
    }

    /**
     * Lifecycle calls do nothing before initialize.
     */
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) { remotePush?.onCreate(activity, savedInstanceState) }
    fun onStart(activity: Activity) { remotePush?.onStart(activity) }
    fun onResume(activity: Activity) { remotePush?.onResume(activity) }
    fun onPause(activity: Activity) { remotePush?.onPause(activity) }
    fun onStop(activity: Activity) { remotePush?.onStop(activity) }
    fun onNewIntent(activity: Activity, intent: Intent?) { remotePush?.onNewIntent(activity, intent) }
    fun onDestroy() { remotePush?.onDestroy() }

    /**
     * The consent given on the terms screen is stored on the server and the token is sent again
     * with it.
     */
    fun onAgreement(show: Boolean, remotePush: Push.RemotePush) {
        LoggerImpl.i(Push.TAG, "[PushImpl] onAgreement show: $show, remotePush: $remotePush")
        PushNetwork.setAgreement(AuthV4Impl.accountV4, remotePush) { agreeV1Set ->
            LoggerImpl.i(Push.TAG, "[PushImpl] onAgreement setAgreement: ${agreeV1Set.response}")
            // The token is registered again whatever the server answered.
            this.remotePush?.registerToken(remotePush, "agreement")
        }
    }

    fun getForegroundPush(listener: Push.PushSettingListener) {
        // An unset setting reads as enabled; only the stored text "false" disables it.
        val pushSetting = Push.PushSetting(
            Property.INSTANCE.getValue(PushKeys.FOREGROUND_REMOTE_PUSH) != "false",
            Property.INSTANCE.getValue(PushKeys.FOREGROUND_LOCAL_PUSH) != "false"
        )
        mainLooperHandler.post { listener.onPushSetting(ResultAPI(), pushSetting) }
    }

    fun setForegroundPush(pushSetting: Push.PushSetting, listener: Push.PushSettingListener) {
        Property.INSTANCE.setValue(PushKeys.FOREGROUND_REMOTE_PUSH, pushSetting.isRemotePushEnabledWhileRunning.toString())
        // Stored as "true" or "false", which getForegroundPush reads back.
        Property.INSTANCE.setValue(PushKeys.FOREGROUND_LOCAL_PUSH, pushSetting.isLocalPushEnabledWhileRunning.toString())
        Property.INSTANCE.writeProperties()
        mainLooperHandler.post { listener.onPushSetting(ResultAPI(), pushSetting) }
    }

    fun getRemotePush(listener: Push.RemotePushListener) {
        val account = AuthV4Impl.accountV4
        // Fails without a server call when checkRemotePush refuses.
        checkRemotePush(account)?.let { result ->
            mainLooperHandler.post { listener.onPushToken(result, null) }
            return
        }
        PushNetwork.getAgreement(account) { agreeV1Get ->
            val response = agreeV1Get.response
            val result = toResultAPI(response.result.isFailure, response.isSuccess(), response.error)
            // The consent is returned only with a success result.
            val remotePush = if (result.isSuccess()) Push.RemotePush(response.adPush, response.nightPush) else null
            mainLooperHandler.post { listener.onPushToken(result, remotePush) }
        }
    }

    fun setRemotePush(remotePush: Push.RemotePush?, listener: Push.RemotePushListener) {
        // Checked before the account checks, so a null argument is always reported as
        // INVALID_PARAM.
        if (remotePush == null) {
            mainLooperHandler.post { listener.onPushToken(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PushInvalidParamRemotePush, "remotePush is null"), null) }
            return
        }
        val account = AuthV4Impl.accountV4
        checkRemotePush(account)?.let { result ->
            mainLooperHandler.post { listener.onPushToken(result, null) }
            return
        }
        PushNetwork.setAgreement(account, remotePush) { agreeV1Set ->
            val response = agreeV1Set.response
            val result = toResultAPI(response.result.isFailure, response.isSuccess(), response.error)
            if (result.isSuccess()) {
                // The token is sent again only after the server accepted the consent.
                this.remotePush?.registerToken(remotePush, "setRemotePush")
            }
            // On failure the listener gets null, not the rejected consent.
            mainLooperHandler.post { listener.onPushToken(result, if (result.isSuccess()) remotePush else null) }
        }
    }

    fun registerLocalPush(localPush: Push.LocalPush, listener: Push.LocalPushListener) {
        try {
            LocalMessaging.registerLocalpush(localPush)
            mainLooperHandler.post { listener.onRegisterLocalPush(ResultAPI(), localPush) }
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushImpl] registerLocalPush failed: $e")
            // Any exception from registration is reported as INVALID_PARAM with a null push.
            mainLooperHandler.post { listener.onRegisterLocalPush(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PushInvalidParamLocalPush, e.toString()), null) }
        }
    }

    fun unregisterLocalPush(noticeID: Int) {
        LocalMessaging.unRegisterLocalpush(noticeID)
    }

    /**
     * Consent needs a signed-in player and is not kept for players under the age gate.
     */
    private fun checkRemotePush(account: AuthV4Impl.AccountV4): ResultAPI? {
        // The age gate is checked first, so a player under it gets PushAgeGateUnder13 even when
        // not signed in.
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            return ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PushAgeGateUnder13, "Push can't use because of age gate under 13 rule.")
        }
        if (account.vid.isNullOrBlank()) {
            return ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNeedSignIn, "vid is empty")
        }
        return null
    }

    private fun toResultAPI(isNetworkFailure: Boolean, isSuccess: Boolean, error: String): ResultAPI {
        return when {
            // Network failure is tested before success. The server's error text is the message of
            // both failures.
            isNetworkFailure -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PushNetworkError, error)
            !isSuccess -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PushServerResponseError, error)
            else -> ResultAPI()
        }
    }
}
