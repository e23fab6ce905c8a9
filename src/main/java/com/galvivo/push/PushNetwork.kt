package com.galvivo.push

import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.Platform
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.push.AgreeV1Get
import com.prilerex.hiveprotocol.push.AgreeV1Set
import com.prilerex.hiveprotocol.push.Sender
import com.prilerex.hiveprotocol.pushv4.Tokens
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.Configuration
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl

object PushNetwork {
    /**
     * Sends the stored FCM token with the account and consent. Returns false when there is no
     * token yet, so the caller sends it again later.
     */
    fun tokens(account: AuthV4Impl.AccountV4?, remotePush: Push.RemotePush?, type: PushImpl.RemotePushType, logMessage: String, callback: (Tokens) -> Unit): Boolean {
        // A null or blank token returns false before any request is built, so nothing is sent.
        val token = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
        if (token.isNullOrBlank()) {
            LoggerImpl.i(Push.TAG, "[PushNetwork] tokens: no token yet ($logMessage)")
            return false
        }
        val request = Protocol { Tokens() }
        // Only the parameter setting is guarded: a throwing setParam is logged and the request
        // still goes out with the parameters set so far.
        try {
            request.setParam(KEY_appid, ConfigurationImpl.appId)
            // The given account's did is used; without one, the stored device id.
            request.setParam(KEY_did, account?.did ?: Property.INSTANCE.getValue(com.galvivo.authv4.AuthV4Keys.DID))
            // No account given (BaseRemotePush.onLogin/onLogout): the signed-in one, none after sign-out.
            request.setParam(KEY_vid, (account ?: AuthV4Impl.accountV4).vid)
            request.setParam(KEY_os, Platform.platform)
            // The enum constant name in lower case.
            request.setParam(KEY_type, type.name.lowercase())
            request.setParam(KEY_device_token, token)
            // All sender ids joined with commas, e.g. [a, b] gives "a,b"; an empty list gives "".
            request.setParam(KEY_gcm_sender, PushConfig.loadSenderIDs(Configuration.context).joinToString(","))
            // Consent flags are sent only when remotePush is given; otherwise the request carries
            // neither.
            remotePush?.let {
                request.setParam(KEY_push, it.isAgreeNotice)
                request.setParam(KEY_night_push, it.isAgreeNight)
            }
            request.setParam("log", logMessage)
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] tokens Exception: $e")
        }
        // True means only that the request was issued; its outcome reaches the callback.
        request.request(callback)
        return true
    }

    /**
     * The server keeps the sender ids as one comma separated string.
     */
    fun senderId(callback: (Sender, List<String>) -> Unit) {
        val request = Protocol { Sender() }
        request.setParam(KEY_appid, ConfigurationImpl.appId)
        // The list is split on commas, trimmed and stripped of blanks: " a, ,b" gives [a, b], and
        // "" gives an empty list.
        request.request { sender ->
            callback(sender, sender.response.sender.split(",").map { it.trim() }.filter { it.isNotEmpty() })
        }
    }

    fun getAgreement(account: AuthV4Impl.AccountV4, callback: (AgreeV1Get) -> Unit) {
        val request = Protocol { AgreeV1Get() }
        request.setParam(KEY_appid, ConfigurationImpl.appId)
        request.setParam(KEY_did, account.did)
        request.setParam(KEY_vid, account.vid)
        request.request(callback)
    }

    fun setAgreement(account: AuthV4Impl.AccountV4, remotePush: Push.RemotePush, callback: (AgreeV1Set) -> Unit) {
        val request = Protocol { AgreeV1Set() }
        request.setParam(KEY_appid, ConfigurationImpl.appId)
        request.setParam(KEY_did, account.did)
        request.setParam(KEY_vid, account.vid)
        // The flags go as 1 or 0 here, while tokens passes the Boolean values as they are.
        request.setParam(KEY_ad_push, if (remotePush.isAgreeNotice) 1 else 0)
        request.setParam(KEY_night_push, if (remotePush.isAgreeNight) 1 else 0)
        request.request(callback)
    }
}
