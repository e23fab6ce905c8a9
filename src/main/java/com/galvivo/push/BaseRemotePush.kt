/*
 * Base class for a push provider that stores the signed-in account and sends the device's push
 * token to the server through PushNetwork.tokens. Login and logout clear the account and then send
 * the token. onStart sends it again only while isRequireSendToken is true. The other lifecycle
 * hooks do nothing here, so subclasses override the ones they need.
 */
package com.galvivo.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import com.prilerex.hiveprotocol.pushv4.Tokens
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl

abstract class BaseRemotePush protected constructor(
    val context: Context,
    val remotePushType: PushImpl.RemotePushType
) {
    /**
     * Passed to every token request. Login and logout set it to null, so those requests and any
     * later ones carry no account until initialize runs again.
     */
    private var cachedAccount: AuthV4Impl.AccountV4? = null
    var isRequireSendToken = false
    var isEnablePush = true
    var packageName: String? = null
    open fun initialize(userSenderIDs: Array<String>?, cachedAccount: AuthV4Impl.AccountV4) {
        this.cachedAccount = cachedAccount
    }

    open fun onLogin() {
        cachedAccount = null
        registerToken(null, "login")
    }

    open fun onLogout() {
        cachedAccount = null
        registerToken(null, "logout")
    }

    open fun onPause(activity: Activity) {}
    open fun onResume(activity: Activity) {}
    open fun onStop(activity: Activity) {}

    /**
     * Looks up className as an installed package name. Any exception, such as the package not
     * being found, counts as unavailable and returns false.
     */
    protected fun checkForAvailability(className: String): Boolean {
        var isServiceAvailable = true
        try {
            LoggerImpl.d(Push.TAG, "checkIfServiceAvailable of <$className>")
            context.packageManager.getPackageInfo(className, PackageManager.GET_ACTIVITIES)
            LoggerImpl.d(Push.TAG, "checkIfServiceAvailable return true")
        } catch (ignore: Exception) {
            LoggerImpl.d(Push.TAG, "checkIfServiceAvailable return false")
            isServiceAvailable = false
        }
        return isServiceAvailable
    }

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
    open fun onNewIntent(activity: Activity, intent: Intent?) {}
    open fun onStart(activity: Activity) {
        // Stays true after a request that failed or has not yet answered, so each start retries
        // the request.
        if (isRequireSendToken) {
            registerToken(null, "resume")
        }
    }

    open fun onDestroy() {}
    fun registerToken(remotePush: Push.RemotePush?, logMessage: String) {
        LoggerImpl.iL(
            Push.TAG, "[PushImpl::registerToken] " + "\n" +
                    "    remotePush : " + remotePush + "\n" +
                    "    remotePushType : " +
                    remotePushType + "\n" + "    logMessage : " + logMessage + "\n"
        )
        val origin = LoggerImpl.getCallMethodName(2)
        // Returns early without touching isRequireSendToken, so the age gate by itself never
        // triggers a retry on start.
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(Push.TAG, "[registerToken] Push can't use because of age gate under 13 rule.")
            return
        }
        // The token is sent again on the next start while the request has not succeeded
        // Set before sending: a failure answered before tokens() returns must not be overwritten.
        isRequireSendToken = true
        PushNetwork.tokens(cachedAccount, remotePush, remotePushType, logMessage) { tokens: Tokens ->
            isRequireSendToken = !tokens.response.isSuccess
            LoggerImpl.apiCallbackLog(Push.TAG, origin, tokens.response.result.toString())
        }
    }
}
