/*
 * Builds and sends the auth, provisioning, profile and membership requests, then turns each reply
 * into a ResultAPI plus typed data for the caller. Each request method fills a Protocol made by
 * one of the xxxInvoke factories with device and app fields read from Property, ConfigurationImpl
 * and Android, and hands it a matching xxxCallback that maps the reply. Those callbacks write
 * shared state back into Property: the saved player, agreement-sent flags, DID, sessions and the
 * review URL. Later requests read that state, so addSetInfo and integration decide what to send
 * from flags their own callbacks set. Sign-in replies pass through signedInPlayer and then
 * finishSignIn, which saves the player and shows any blacklist notice before the caller hears
 * back.
 */
package com.galvivo.authv4

import android.app.Activity
import android.util.Base64
import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.Result
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.Blacklist
import com.prilerex.hiveprotocol.authv4.Connect
import com.prilerex.hiveprotocol.authv4.Disconnect
import com.prilerex.hiveprotocol.authv4.GetIdpUid
import com.prilerex.hiveprotocol.authv4.GetPolicy
import com.prilerex.hiveprotocol.authv4.Idp
import com.prilerex.hiveprotocol.authv4.IsGamerId
import com.prilerex.hiveprotocol.authv4.SelectIdp
import com.prilerex.hiveprotocol.authv4.SignIn
import com.prilerex.hiveprotocol.authv4.SignInIdp
import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.prilerex.hiveprotocol.membership.GetSession
import com.prilerex.hiveprotocol.profileapi.GetPlayer
import com.prilerex.hiveprotocol.profileapi.Upload
import com.prilerex.hiveprotocol.profileapi.UploadFile
import com.prilerex.hiveprotocol.provision.AddDownload
import com.prilerex.hiveprotocol.provision.AddSetInfo
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.prilerex.hiveprotocol.provision.GetBlockedCountry
import com.prilerex.hiveprotocol.provision.GetMaintenance
import com.prilerex.hiveprotocol.provision.Integration
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceExtraButton
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone
import java.util.concurrent.CountDownLatch

object AuthV4Network {

    /**
     * Each of the four response families exposes the same result, resultCode and resultMsg trio.
     * These one-line extensions forward it to the single private mapper, so every family maps
     * server codes in the same way.
     */
    fun com.prilerex.hiveprotocol.authv4.AuthV4.AuthV4Response.toResultAPI() = toResultAPI(result, resultCode, resultMsg)

    fun com.prilerex.hiveprotocol.provision.Provision.ProvisionResponse.toResultAPI() = toResultAPI(result, resultCode, resultMsg)

    fun com.prilerex.hiveprotocol.profileapi.ProfileApi.ProfileApiResponse.toResultAPI() = toResultAPI(result, resultCode, resultMsg)

    fun com.prilerex.hiveprotocol.membership.Membership.MembershipResponse.toResultAPI() = toResultAPI(result, resultCode, resultMsg)

    private fun toResultAPI(result: Result, resultCode: Int, resultMsg: String): ResultAPI {

        // A transport failure is checked before any resultCode. A reply that never arrived has no
        // usable code, so the message comes from Result and not from the server.
        if (result.isFailure) {
            return ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, result.message)
        }

        var code = ResultAPI.RESPONSE_FAIL
        var codeType = ResultAPI.Code.AuthV4ServerResponseError
        // Status classes come from the thousands digit of resultCode: 0xxx is success, 1xxx
        // already authorized, 2xxx blacklist, 7xxx invalid session, 8xxx server error. Example:
        // 1002 / 1000 = 1, so 1002 reaches the conflict branch below. Any other class (3xxx to
        // 6xxx, 9xxx and above, and a negative code for a reply that could not be read) keeps the
        // RESPONSE_FAIL defaults set just above.
        when (if (resultCode < 0) -1 else resultCode / 1000) {
            0 -> {
                code = ResultAPI.SUCCESS
                codeType = ResultAPI.Code.Success
            }
            1 -> {
                // Within the 1xxx class only 1002 means the IdP account belongs to another player,
                // and connectCallback reacts to that code. Any other code, for example 1001,
                // becomes AUTHORIZED.
                if (resultCode == 1002) {
                    code = ResultAPI.CONFLICT_PLAYER
                    codeType = ResultAPI.Code.AuthV4ConflictPlayer
                } else {
                    code = ResultAPI.AUTHORIZED
                    codeType = ResultAPI.Code.AuthV4AlreadyAuthorized
                }
            }
            2 -> {
                // 2004 is the one 2xxx code reported as success. Any other, for example 2001,
                // becomes AuthV4UserInBlacklist, which is the code that finishSignIn and
                // blacklistCallback look for.
                if (resultCode == 2004) {
                    code = ResultAPI.SUCCESS
                    codeType = ResultAPI.Code.Success
                } else {
                    code = ResultAPI.BLACKLIST
                    codeType = ResultAPI.Code.AuthV4UserInBlacklist
                }
            }
            7 -> {
                code = ResultAPI.INVALID_SESSION
                codeType = ResultAPI.Code.AuthV4InvalidSession
            }
            8 -> {
                // 8005 is the one 8xxx code reported as success. Every other 8xxx code is set
                // explicitly to the same RESPONSE_FAIL pair as the defaults.
                if (resultCode == 8005) {
                    code = ResultAPI.SUCCESS
                    codeType = ResultAPI.Code.Success
                } else {
                    code = ResultAPI.RESPONSE_FAIL
                    codeType = ResultAPI.Code.AuthV4ServerResponseError
                }
            }
            else -> {
            }
        }

        // The server's resultMsg is passed on unchanged for every class, including success.
        return ResultAPI(code, codeType, resultMsg)
    }

    /**
     * Builds a notice from the response's block fields only when setBlacklistData() returns true.
     * Otherwise it returns null, which showBlacklistDialog and blacklistCallback both treat as "no
     * notice to show".
     */
    fun com.prilerex.hiveprotocol.authv4.AuthV4.AuthV4Response.getBlacklistData(): AuthV4Impl.AuthV4MaintenanceInfoInternal? {

        return if (setBlacklistData()) {
            // An action code that findValue does not know falls back to EXIT here. Maintenance
            // entries fall back to DONE instead.
            var actionType =
                AuthV4MaintenanceActionType.findValue(blockAction) ?: AuthV4MaintenanceActionType.EXIT
            AuthV4Impl.AuthV4MaintenanceInfoInternal(
                blockTitle,
                blockMsg,
                blockHtmlMsg,
                blockButton,
                actionType,
                blockUrl,
                remainingTime,
                "",
                "",
                blockCustomerButton,
                blockCustomerLink
            )
        } else {
            null
        }
    }

    fun com.prilerex.hiveprotocol.authv4.AuthV4.AuthV4Response.showBlacklistDialog(
        resultApi: ResultAPI,
        listener: AuthV4MaintenanceListener
    ) {
        // With no notice data the listener is called at once with a fresh ResultAPI() and no list,
        // and no UI opens. Otherwise the listener fires only when the dialog in
        // blacklistDialogLifecycle is dismissed.
        var data = getBlacklistData()
        if (data == null) {
            listener.onAuthV4Maintenance(ResultAPI(), null)
        } else
            HiveUiActivity.launch(HiveActivity.recentActivity, blacklistDialogLifecycle(data, listener, resultApi))
    }

    // 게임 접속 제한 목록 API 응답
    fun com.prilerex.hiveprotocol.provision.Provision.ProvisionResponse.getMaintenanceInfoList(maintenanceInfoJSONArray: JSONArray): ArrayList<AuthV4MaintenanceInfo> {

        // The result list is never null; it holds one entry per usable object in the array and is
        // empty when the array is empty.
        var maintenanceInfoList = ArrayList<AuthV4MaintenanceInfo>()
        var maintenanceInfo: JSONObject

        for (i in 0 until maintenanceInfoJSONArray.length()) {
            // optJSONObject gives null for elements that are not objects, such as strings or
            // numbers, and those elements are skipped without a log.
            maintenanceInfo = maintenanceInfoJSONArray.optJSONObject(i) ?: continue

            try {
                val title = maintenanceInfo.optString("title")
                val msg = maintenanceInfo.optString("message")
                val button = maintenanceInfo.optString("button")
                // A missing or unknown "action" (optInt gives 0 when absent) falls back to DONE.
                var actionType =
                    AuthV4MaintenanceActionType.findValue(maintenanceInfo.optInt("action"))
                        ?: AuthV4MaintenanceActionType.DONE

                val url = maintenanceInfo.optString("url")
                // optInt and optString give 0 and "" for missing keys, so an entry with only a
                // title still produces an item.
                val remainTime = maintenanceInfo.optInt("remaining_time")
                val startDate = maintenanceInfo.optString("start_date")
                val endDate = maintenanceInfo.optString("end_date")

                // isNull is true both when "button_list" is absent and when it holds JSON null,
                // and both cases go to the plain constructor in the else branch.
                if (!maintenanceInfo.isNull("button_list")) {
                    // getJSONArray throws when "button_list" is some other type, for example a
                    // string. The catch below then logs the error and drops this entry.
                    val buttonListArray: JSONArray? = maintenanceInfo.getJSONArray("button_list")
                    // An empty array gives the same plain item as a missing list; continue moves
                    // straight on to the next element.
                    if (buttonListArray == null || buttonListArray.length() < 1) { // button_list가 없는 경우
                        maintenanceInfoList.add(
                                AuthV4MaintenanceInfo(
                                        title,
                                        msg,
                                        button,
                                        actionType,
                                        url,
                                        remainTime,
                                        startDate,
                                        endDate
                                )
                        )
                        continue
                    }
                    var buttonListObj: JSONObject?
                    var buttonList = ArrayList<AuthV4MaintenanceExtraButton>()
                    for (j in 0 until buttonListArray.length()) {
                        // getJSONObject throws for an element that is not an object. That ends the
                        // whole entry in the catch below, so one malformed button drops the entry
                        // together with its other buttons.
                        buttonListObj = buttonListArray.getJSONObject(j)
                        if (buttonListObj == null) {
                            continue
                        }
                        // Each extra button gets its own action code, with the same DONE fallback
                        // as the entry itself.
                        var buttonActionType: AuthV4MaintenanceActionType =
                                AuthV4MaintenanceActionType.findValue(buttonListObj.optInt("action"))
                                        ?: AuthV4MaintenanceActionType.DONE
                        var buttonUrl: String = buttonListObj.optString("url")
                        var buttonText: String = buttonListObj.optString("button")
                        buttonList.add(
                                AuthV4MaintenanceExtraButton(
                                        buttonActionType,
                                        buttonUrl,
                                        buttonText
                                )
                        )
                    }

                    // Only this path passes buttonList. It holds at least one button unless every
                    // element failed, and a failing element ends in the catch anyway.
                    maintenanceInfoList.add(
                            AuthV4MaintenanceInfo(
                                    title,
                                    msg,
                                    button,
                                    actionType,
                                    url,
                                    remainTime,
                                    startDate,
                                    endDate,
                                    buttonList
                            )
                    )
                } else {
                    maintenanceInfoList.add(
                            AuthV4MaintenanceInfo(
                                    title,
                                    msg,
                                    button,
                                    actionType,
                                    url,
                                    remainTime,
                                    startDate,
                                    endDate
                            )
                    )
                }
            } catch (e: Exception) {
                // Only the failing entry is lost; the loop goes on with the next element.
                LoggerImpl.w(AuthV4.TAG, "ResponseProvisionMaintenance data exception: $e")
            }
        }

        return maintenanceInfoList
    }

    // 블랙리스트 조회
    fun blacklist(
        playerInfo: PlayerInfo?,
        callback: (ResultAPI, Blacklist?, ArrayList<AuthV4MaintenanceInfo>?) -> Unit
    ) {
        // Sends device fields and, when a player is known, the player id and token.
        // blacklistCallback then turns a blacklist code into a one-item notice list.
        var request = Protocol(blacklistInvoke)

        // DID is read again on each call, so a value that integrationCallback stored is picked up
        // by the next request.
        var did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            request.setParam(KEY_appid, ConfigurationImpl.appId)
            request.setParam(KEY_did, did)
            // The SDK version is a literal here and in every request below. It is also repeated
            // inside the module-version objects and in getGamerIdWebViewPostData, so a change must
            // touch every copy.
            request.setParam(KEY_sdk_version, "4.15.0.5")
            request.setParam(KEY_os_version, Android.getOSVersion())
            request.setParam(KEY_os_api_level, Android.getOSVersionCode())
            request.setParam(KEY_os, Platform.platform)
            request.setParam(KEY_device_model, Android.deviceModel)
            request.setParam(KEY_country, Android.country)
            request.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

            // Without a player the request carries neither player_id nor the Authorization header.
            playerInfo?.run {
                request.setParam(KEY_player_id, playerId)
                request.setHeader(KEY_Authorization, playerToken)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] blacklist Exception: $e")
        }

        // The request is sent even when a setParam above threw. Parameters after the throwing one
        // are then missing from the body.
        request.request(blacklistCallback(callback))
    }

    // IDP 연결
    fun connect(
        playerInfo: PlayerInfo,
        provider: AuthV4ProviderAdapter,
        callback: (ResultAPI, Connect?, PlayerInfo?) -> Unit
    ) {

        // Links the provider's IdP account to the signed-in player. connectCallback then either
        // updates the saved player's links or reports the conflicting player.
        var request = Protocol(connectInvoke)

        var did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            request.setParam(KEY_appid, ConfigurationImpl.appId)
            request.setParam(KEY_did, did)
            request.setParam(KEY_sdk_version, "4.15.0.5")
            request.setParam(KEY_os_version, Android.getOSVersion())
            request.setParam(KEY_os_api_level, Android.getOSVersionCode())
            request.setParam(KEY_os, Platform.platform)
            request.setParam(KEY_device_model, Android.deviceModel)
            request.setParam(KEY_country, Android.country)
            request.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

            request.setParam(KEY_idp_id, provider.idpType.value)
            request.setParam(KEY_idp_user_id, provider.userId)
            request.setParam(KEY_idp_token, provider.userToken)
            request.setParam(KEY_player_id, playerInfo.playerId)
            request.setParam(KEY_idp_appid, provider.idpAppId)

            // The player token travels only in the Authorization header here, not as a body
            // parameter.
            request.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] connect Exception: $e")
        }

        request.request(connectCallback(callback))
    }

    // 연동 해제
    fun disconnect(
        playerInfo: PlayerInfo,
        providerInfo: ProviderInfo,
        callback: (ResultAPI, Disconnect?) -> Unit
    ) {

        // Unlike connect, no IdP token is sent, only the provider type, user id and app id of the
        // link to remove.
        var request = Protocol(disconnectInvoke)

        var did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            request.setParam(KEY_appid, ConfigurationImpl.appId)
            request.setParam(KEY_did, did)
            request.setParam(KEY_sdk_version, "4.15.0.5")
            request.setParam(KEY_os_version, Android.getOSVersion())
            request.setParam(KEY_os_api_level, Android.getOSVersionCode())
            request.setParam(KEY_os, Platform.platform)
            request.setParam(KEY_device_model, Android.deviceModel)
            request.setParam(KEY_country, Android.country)
            request.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

            request.setParam(KEY_idp_id, providerInfo.providerType.value)
            request.setParam(KEY_idp_user_id, providerInfo.providerUserId)
            request.setParam(KEY_player_id, playerInfo.playerId)
            request.setParam(KEY_idp_appid, providerInfo.providerAppId)

            request.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] disconnect Exception: $e")
        }

        request.request(disconnectCallback(callback))
    }

    // IDP 사용자아이디 획득
    fun getIdpUid(
        playerInfo: PlayerInfo,
        providerType: ProviderType,
        providerUserIds: String,
        callback: (ResultAPI, GetIdpUid?, HashMap<String, Long>?) -> Unit
    ) {

        // providerUserIds is sent as one string under idp_user_id, and os_api_level is not among
        // the device fields here. The reply is a map from each IdP user id to a player id.
        var request = Protocol(getIdpUidInvoke)
        var did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            request.setParam(KEY_appid, ConfigurationImpl.appId)
            request.setParam(KEY_did, did)
            request.setParam(KEY_sdk_version, "4.15.0.5")
            request.setParam(KEY_os_version, Android.getOSVersion())
            request.setParam(KEY_os, Platform.platform)
            request.setParam(KEY_device_model, Android.deviceModel)
            request.setParam(KEY_country, Android.country)
            request.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

            request.setParam(KEY_player_id, playerInfo.playerId)
            request.setParam(KEY_idp_id, providerType.value)
            request.setParam(KEY_idp_user_id, providerUserIds)
            request.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getIdpUid Exception: $e")
        }

        request.request(getIdpUidCallback(callback))
    }

    /**
     * Holds an optional latch that getIdpUidCallback counts down after it has invoked the caller's
     * callback. A thread waiting on the latch therefore resumes only once the result has been
     * delivered.
     */
    object getIdpUid {

        /**
         * Null means nobody waits. A waiter must set the latch before the request is sent, and
         * each reply counts it down once.
         */
        var loopLatch: CountDownLatch? = null
    }

    // 정책 목록 조회
    fun getPolicy(
        playerInfo: PlayerInfo,
        policyType: String,
        callback: (ResultAPI, GetPolicy?) -> Unit
    ) {
        // Sends no device fields and no DID, only the app id, player id, policy type and token
        // header.
        var request = Protocol(getPolicyInvoke)

        try {

            request.setParam(KEY_appid, ConfigurationImpl.appId)

            request.setParam(KEY_player_id, playerInfo.playerId)
            request.setParam(KEY_policy_type, policyType)
            request.setHeader(KEY_Authorization, playerInfo.playerToken)

        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getPolicy Exception: $e")
        }

        request.request(getPolicyCallback(callback))
    }

    // 사용 가능한 IDP 타입 조회
    fun idp(callback: (ResultAPI, Idp?, ArrayList<ProviderType>?) -> Unit) {
        // Sends the device fields and the stored agreement list. idpCallback passes the server's
        // IdP list straight to the caller.
        val requester = Protocol(idpInvoke)
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)

        // agreed data 파싱 시 null 가능성 있어 따로 처리
        var agreedArray: JSONArray? = null
        // A stored value that is not a JSON array is logged and treated as absent, so the request
        // still goes out with JSON null in its place.
        try {
            if (!agreedData.isNullOrBlank()) {
                agreedArray = JSONArray(agreedData)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
        }

        try {
            requester.setParam(KEY_appid, ConfigurationImpl.appId)
            requester.setParam(KEY_did, did)
            requester.setParam(KEY_sdk_version, "4.15.0.5")
            requester.setParam(KEY_os_version, Android.getOSVersion())
            requester.setParam(KEY_os_api_level, Android.getOSVersionCode())
            requester.setParam(KEY_os, Platform.platform)
            requester.setParam(KEY_device_model, Android.deviceModel)
            requester.setParam(KEY_country, Android.country)
            requester.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            // Param이 없을 경우 null이 아닌 JSONObject.NULL로 설정
            requester.setParam(KEY_agreement, agreedArray ?: JSONObject.NULL)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] idp Exception: $e")
        }

        requester.request(idpCallback(callback))
    }

    // IDP 중복 시 사용자 선택
    fun selectIdp(
        playerInfo: PlayerInfo,
        conflictPlayer: PlayerInfo,
        providerInfo: ProviderInfo,
        callback: (ResultAPI, SelectIdp?, PlayerInfo?) -> Unit
    ) {

        // Resolves an IdP conflict. The nested player object names the conflicting player together
        // with the contested IdP account, while the top-level fields describe the signed-in
        // player.
        var request = Protocol(selectIdpInvoke)
        var plyaer = JSONObject()
        var did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            request.setParam(KEY_appid, ConfigurationImpl.appId)
            request.setParam(KEY_did, did)
            request.setParam(KEY_sdk_version, "4.15.0.5")
            request.setParam(KEY_os_version, Android.getOSVersion())
            request.setParam(KEY_os_api_level, Android.getOSVersionCode())
            request.setParam(KEY_os, Platform.platform)
            request.setParam(KEY_device_model, Android.deviceModel)
            request.setParam(KEY_country, Android.country)
            request.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

            request.setParam(KEY_idp_id, providerInfo.providerType.value)
            request.setParam(KEY_idp_user_id, providerInfo.providerUserId)
            request.setParam(KEY_player_id, playerInfo.playerId)

            // plyaer repeats the IdP id and user id next to conflictPlayer's id, so the server
            // receives the same provider both at top level and inside player.
            plyaer.put(KEY_player_id, conflictPlayer.playerId)
            plyaer.put(KEY_idp_id, providerInfo.providerType.value)
            plyaer.put(KEY_idp_user_id, providerInfo.providerUserId)
            request.setParam(KEY_player, plyaer)

            request.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] selectIdp Exception: $e")
        }

        // playerInfo goes to the callback as well, so that selectIdpCallback can fill in a token
        // and did that the reply leaves out.
        request.request(selectIdpCallback(callback, playerInfo))
    }

    // 로그인
    fun signIn(callback: (ResultAPI, SignIn?, PlayerInfo?) -> Unit) {
        // Carries no player id and no Authorization header, only the device fields, DID and
        // agreement list.
        val request = Protocol(signInInvoke)
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)

        // agreed data 파싱 시 null 가능성 있어 따로 처리
        var agreedArray: JSONArray? = null
        try {
            if (!agreedData.isNullOrBlank()) {
                agreedArray = JSONArray(agreedData)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
        }

        try {
            request.setParam(KEY_appid, ConfigurationImpl.appId)
            request.setParam(KEY_did, did)
            request.setParam(KEY_sdk_version, "4.15.0.5")
            request.setParam(KEY_os_version, Android.getOSVersion())
            request.setParam(KEY_os_api_level, Android.getOSVersionCode())
            request.setParam(KEY_os, Platform.platform)
            request.setParam(KEY_device_model, Android.deviceModel)
            request.setParam(KEY_country, Android.country)
            request.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

            // Param이 없을 경우 null이 아닌 JSONObject.NULL로 설정
            request.setParam(KEY_agreement, agreedArray ?: JSONObject.NULL)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] agreement Exception: $e")
        }

        // signInCallback saves a returned player, shows a blacklist notice when the code calls for
        // one, and only then calls back.
        request.request(signInCallback(callback))
    }

    // IDP 로그인
    fun signInIdp(
        provider: AuthV4ProviderAdapter,
        idpUserToken: String,
        player: String,
        callback: (ResultAPI, SignInIdp?, PlayerInfo?) -> Unit
    ) {
        // idpUserToken is passed in rather than read from provider.userToken. player is the string
        // that isGamerIdCallback hands out from its reply's data.
        val request = Protocol(signInIdpInvoke)
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)

        // agreed data 파싱 시 null 가능성 있어 따로 처리
        var agreedArray: JSONArray? = null
        try {
            if (!agreedData.isNullOrBlank()) {
                agreedArray = JSONArray(agreedData)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
        }

        try {
            request.setParam(KEY_appid, ConfigurationImpl.appId)
            request.setParam(KEY_did, did)
            request.setParam(KEY_sdk_version, "4.15.0.5")
            request.setParam(KEY_os_version, Android.getOSVersion())
            request.setParam(KEY_os_api_level, Android.getOSVersionCode())
            request.setParam(KEY_os, Platform.platform)
            request.setParam(KEY_device_model, Android.deviceModel)
            request.setParam(KEY_country, Android.country)
            request.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

            request.setParam(KEY_idp_id, provider.idpType.value)
            request.setParam(KEY_idp_user_id, provider.userId)
            request.setParam(KEY_idp_token, idpUserToken)
            request.setParam(KEY_idp_appid, provider.idpAppId)

            // Param이 없을 경우 null이 아닌 JSONObject.NULL로 설정
            request.setParam(KEY_agreement, agreedArray ?: JSONObject.NULL)
            // player is set as a plain string, not as a JSONObject like the nested player in
            // selectIdp.
            request.setParam(KEY_player, player)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] signInIdp Exception: $e")
        }

        request.request(signInIdpCallback(callback))
    }

    // 허브 아이디 조회
    fun isGamerId(
        provider: AuthV4ProviderAdapter,
        callback: (ResultAPI, Boolean, String, String) -> Unit
    ) {
        // Sends no DID and no device fields. The country sent is ConfigurationImpl.hiveCountry,
        // which getAgreementCallback can overwrite.
        var request = Protocol(isGamerIdInvoke)

        try {
            request.setParam(KEY_appid, ConfigurationImpl.appId)
            request.setParam(KEY_idp_id, provider.idpType.value)
            request.setParam(KEY_idp_user_id, provider.userId)
            request.setParam(KEY_hive_country, ConfigurationImpl.hiveCountry)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] isGamerId Exception: $e")
        }

        // The provider goes to the callback, which returns its userToken so the caller can use it
        // in signInIdp.
        request.request(isGamerIdCallback(provider, callback))
    }

    /**
     * Builds a body for a web view post; nothing is sent here. It returns a plain JSONObject
     * carrying a subset of the device fields plus the IdP user id and signature.
     */
    fun getGamerIdWebViewPostData(idpUserId: String, signature: String): JSONObject {
        var did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        var request = JSONObject().putCI()

        request.put(KEY_appid, ConfigurationImpl.appId)
        request.put(KEY_did, did)
        request.put(KEY_sdk_version, "4.15.0.5")
        request.put(KEY_os_version, Android.getOSVersion())
        // os is the literal "A" here, whereas the Protocol requests use Platform.platform.
        request.put(KEY_os, "A")
        request.put(KEY_device_model, Android.deviceModel)
        request.put(KEY_hive_country, ConfigurationImpl.hiveCountry)
        request.put(KEY_game_language, ConfigurationImpl.hiveLanguage)

        request.put(KEY_idp_user_id, idpUserId)
        request.put(KEY_signature, signature)

        return request
    }

    // 플레이어 로그인
    fun signInPlayer(
        playerInfo: PlayerInfo,
        callback: (ResultAPI, SignInPlayer?, PlayerInfo?) -> Unit
    ) {

        // The Protocol itself is passed to SignInPlayerHandler along with the player, so the
        // handler receives the request as well as its reply.
        var request = Protocol(signInPlayerInvoke)

        var did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)

        // agreed data 파싱 시 null 가능성 있어 따로 처리
        var agreedArray: JSONArray? = null
        try {
            if (!agreedData.isNullOrBlank()) {
                agreedArray = JSONArray(agreedData)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
        }

        try {
            request.setParam(KEY_appid, ConfigurationImpl.appId)
            request.setParam(KEY_did, did)
            request.setParam(KEY_sdk_version, "4.15.0.5")
            request.setParam(KEY_os_version, Android.getOSVersion())
            request.setParam(KEY_os_api_level, Android.getOSVersionCode())
            request.setParam(KEY_os, Platform.platform)
            request.setParam(KEY_device_model, Android.deviceModel)

            request.setParam(KEY_country, Android.country)
            request.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            request.setParam(KEY_player_id, playerInfo.playerId)

            // Param이 없을 경우 null이 아닌 JSONObject.NULL로 설정
            request.setParam(KEY_agreement, agreedArray ?: JSONObject.NULL)
            // The token goes in the header, and the player id in the body.
            request.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] authSignInPlayer Exception: $e")
        }

        // On success the player that the handler hands over is saved before finishSignIn runs.
        request.request(signInPlayerCallback(playerInfo, request, callback))
    }

    // 프로비저닝
    object Provision {

        // 다운로드 조회
        fun addDownload(): Protocol<AddDownload> {

            // Builds the download-report request but does not send it; the caller owns the
            // returned Protocol and must call request() itself.
            var request = Protocol(addDownloadInvoke)

            var did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            // The install referrer is read from the AuthKeys store, not AuthV4Keys, and may be
            // null.
            var referrer = Property.INSTANCE.getValue(AuthKeys.INSTALL_REFERRER)

            try {
                request.setParam(KEY_appid, ConfigurationImpl.appId)
                request.setParam(KEY_did, did)
                request.setParam(KEY_app_version, Android.appVersion)
                request.setParam(KEY_os, Platform.platform)
                request.setParam(KEY_os_version, Android.getOSVersion())
                request.setParam(KEY_os_api_level, Android.getOSVersionCode())
                request.setParam(KEY_device_model, Android.deviceModel)
                request.setParam(KEY_country, Android.country)
                request.setParam(KEY_language, Android.language)
                request.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                request.setParam(KEY_referrer, referrer)

                // 모듈버전
                val moduleVersion = JSONObject().apply {
                    put(KEY_hivev4, "4.15.0.5KS")
                    put("core", "1.0.0")
                }
                request.setParam(KEY_module_version, moduleVersion)

                // 인증 키
                request.setParam(
                    KEY_hive_certification_key,
                    ConfigurationImpl.hiveCertificationKey
                )
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] addDownload Exception: $e")
            }

            // The Protocol is returned even when a setParam threw, with the parameters set up to
            // that point.
            return request
        }

        // 최종정보입력 (재설치 감지, 폰정보 변경 이벤트 동시 감지)
        fun addSetInfo(
            playerInfo: PlayerInfo?,
            isFinishLogined: Boolean,
            callback: (ResultAPI, AddSetInfo?) -> Unit
        ) {

            // Chooses which parts to send: device and download data only before login, and
            // agreement data only while the stored flags say it is still unsent.
            // addSetInfoCallback records what went out.
            var request = Protocol(addSetInfoInvoke)

            var did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            // Both checks run on every call, even when isFinishLogined later makes their results
            // unused.
            var checkDeviceChanged = AuthV4Verifier.checkDeviceChanged()
            var checkDownload = AuthV4Verifier.checkDownload(false)

            // Each phase uses its own flag with its own default. Example: nothing stored and
            // isFinishLogined false gives "true".toBoolean() = true, negated to false, so no
            // agreement is sent. After login the default "false" gives true, so it is sent.
            var shouldSendAgreement =
                if (isFinishLogined)
                    !Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT, "false").toBoolean()
                else
                    !Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "true").toBoolean()

            // After login both flags are always false, so device and download go out as JSON null
            // whatever the checks returned.
            var isSendDevice = if (!isFinishLogined && checkDeviceChanged) true else false
            var isSendDownload = if (!isFinishLogined && checkDownload) true else false
            var json = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST)
            // sentPlayerList maps player id strings to true. Missing or unreadable JSON gives an
            // empty object, so no player counts as already sent.
            var sentPlayerList = try {
                if (json.isNullOrBlank()) JSONObject() else JSONObject(json)
            } catch (e: Exception) {
                JSONObject()
            }
            // A listed player suppresses the agreement in both phases. Example: list
            // {"12345":true} and playerId 12345 set shouldSendAgreement to false.
            if (playerInfo != null) {
                for (player in sentPlayerList.keys()) {
                    if (player == playerInfo.playerId.toString()) {
                        shouldSendAgreement = false
                    }
                }
            }

            // A null osApiLevel becomes 0, and 0 is sent as JSON null in the device and download
            // objects below.
            val osApiLevel = AuthV4Verifier.osApiLevel?.toInt() ?: 0

            val referrer = Property.INSTANCE.getValue(AuthKeys.INSTALL_REFERRER)
            var agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)

            var agreedData1: JSONArray? = null
            try {
                // An unreadable stored array is logged and left null, which later means the
                // agreement key is not set at all.
                agreedData1 = if (agreedData.isNullOrBlank()) null else JSONArray(agreedData)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            }

            try {
                request.setParam(KEY_appid, ConfigurationImpl.appId)
                request.setParam(KEY_did, did)
                // player_id is set to JSON null rather than left out. addSetInfoCallback reads
                // null or JSON null there as "before login" when it records the agreement.
                if (isFinishLogined && playerInfo != null) {
                    request.setParam(KEY_player_id, playerInfo.playerId)
                } else
                    request.setParam(KEY_player_id, JSONObject.NULL)

                // 디바이스 정보
                if (isSendDevice) {
                    // Only this branch sends device data. addSetInfoCallback calls saveDeviceInfo
                    // only when this key is non-null.
                    val deviceInfo = JSONObject().apply {
                        put(KEY_app_version, AuthV4Verifier.curVersion)
                        put(KEY_country, AuthV4Verifier.country)
                        put(KEY_language, AuthV4Verifier.language)
                        put(KEY_game_language, AuthV4Verifier.gameLanguage)
                        put(KEY_device_model, AuthV4Verifier.deviceModel)
                        put(KEY_os_version, AuthV4Verifier.osVersion)
                        put(
                            KEY_os_api_level,
                            if (osApiLevel == 0) JSONObject.NULL else osApiLevel
                        )
                        put(KEY_is_hack, AuthV4Verifier.isRooting)
                        put(KEY_emulator, AuthV4Verifier.emulator)
                        put(KEY_advertising_id, AuthV4Verifier.advertisingId)
                        put(KEY_android_id, AuthV4Verifier.androidId)
                        put(KEY_mdn, AuthV4Verifier.mdn)
                        put(KEY_zone, AuthV4Verifier.zone)
                        put(KEY_did, AuthV4Verifier.did)
                    }
                    // deviceInfo takes its values from AuthV4Verifier, not from Android as the
                    // other requests do.
                    request.setParam(KEY_device, deviceInfo)
                } else {
                    request.setParam(KEY_device, JSONObject.NULL)
                }

                // 다운로드 정보
                if (isSendDownload) {
                    val downloadInfo = JSONObject().apply {
                        put(KEY_app_version, AuthV4Verifier.curVersion)
                        put(KEY_os, Platform.platform)
                        put(KEY_os_version, AuthV4Verifier.osVersion)
                        put(
                            KEY_os_api_level,
                            if (osApiLevel == 0) JSONObject.NULL else osApiLevel
                        )
                        put(KEY_device_model, AuthV4Verifier.deviceModel)
                        put(KEY_country, AuthV4Verifier.country)
                        // The same AuthV4Verifier.country is sent under both country and
                        // device_country.
                        put(KEY_device_country, AuthV4Verifier.country)
                        put(KEY_language, AuthV4Verifier.language)
                        put(KEY_game_language, AuthV4Verifier.gameLanguage)
                        put(KEY_referrer, referrer)
                        put(KEY_advertising_id, AuthV4Verifier.advertisingId)
                        put(KEY_android_id, AuthV4Verifier.androidId)
                        put(KEY_mdn, AuthV4Verifier.mdn)
                        // vendor_id and device_token are always JSON null in this object.
                        put(KEY_vendor_id, JSONObject.NULL)
                        put(KEY_device_token, JSONObject.NULL)
                        put(KEY_is_hack, AuthV4Verifier.isRooting)
                        put(KEY_emulator, AuthV4Verifier.emulator)
                        put(KEY_module_version, JSONObject().apply {
                            put("hivev4", "4.15.0.5KS")
                            put("core", "1.0.0")
                        })
                    }
                    request.setParam(KEY_download, downloadInfo)
                } else {
                    request.setParam(KEY_download, JSONObject.NULL)
                }

                // When nothing is to be sent the agreement key is left out entirely, not set to
                // null. addSetInfoCallback uses has() on that key, so no flag changes.
                if (shouldSendAgreement) {
                    agreedData1?.let {
                        request.setParam(KEY_agreement, agreedData1)
                    }
                }

                // 인증 키
                request.setParam(
                    KEY_hive_certification_key,
                    ConfigurationImpl.hiveCertificationKey
                )
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] addSetInfo Exception: $e")
            }

            // The flags written by addSetInfoCallback decide what the next call to this method
            // sends.
            request.request(addSetInfoCallback(callback))
        }

        // 허브 약관 조회
        fun getAgreement(callback: (ResultAPI, GetAgreement.GetAgreementResponse?, ArrayList<AuthV4MaintenanceInfo>?) -> Unit) {
            // Sends the DID, phone-number data and the stored agreement list. getAgreementCallback
            // keeps the returned hive country and review URL, and returns any maintenance entries.
            val request = Protocol(getAgreementInvoke)
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)

            // agreed data 파싱 시 null 가능성 있어 따로 처리
            var agreedArray: JSONArray? = null
            try {
                if (!agreedData.isNullOrBlank()) {
                    agreedArray = JSONArray(agreedData)
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            }

            try {
                request.setParam(KEY_appid, ConfigurationImpl.appId)
                request.setParam(KEY_did, did)
                // is_exist_mdn is true only when internalGetMobileDeviceNumber returns a non-blank
                // value, while the mdn parameter comes from getMobileDeviceNumber.
                request.setParam(
                    KEY_is_exist_mdn,
                    !Android.internalGetMobileDeviceNumber().isNullOrBlank()
                )
                request.setParam(KEY_mdn, Android.getMobileDeviceNumber())
                // Param이 없을 경우 null이 아닌 JSONObject.NULL로 설정
                request.setParam(KEY_agreement, agreedArray ?: JSONObject.NULL)
                request.setParam(
                    KEY_hive_certification_key,
                    ConfigurationImpl.hiveCertificationKey
                )
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getAgreement Exception: $e")
            }

            // A network failure makes the callback pass a null response and a null list.
            request.request(getAgreementCallback(callback))
        }

        // 허브 점검 차단 국가 여부 확인
        fun getBlockedCountry(callback: (ResultAPI, GetBlockedCountry?, ArrayList<AuthV4MaintenanceInfo>?) -> Unit) {
            // Asks whether the current country is blocked, sending only the app id, local time,
            // zone offset and certification key.
            val request = Protocol(getBlockedCountryInvoke)
            Property.INSTANCE.getValue(AuthV4Keys.DID)

            val now = System.currentTimeMillis()
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            // timestamp is UTC milliseconds shifted by the zone offset. Example: offset 32400000
            // ms and now 1000000000000 give 1000032400000, sent as 1000032400 s with offset 32400.
            val timestamp = now + offset

            try {
                request.setParam(KEY_appid, ConfigurationImpl.appId)
                // Integer division truncates toward zero, so both the time and the offset are sent
                // in whole seconds.
                request.setParam(KEY_timestamp, timestamp / 1000)
                request.setParam(KEY_timezone_offset, offset / 1000)
                request.setParam(
                    KEY_hive_certification_key,
                    ConfigurationImpl.hiveCertificationKey
                )
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getMaintenance Exception: $e")
            }

            request.request(getBlockedCountryCallback(callback))
        }

        // 허브 점검 조회
        fun getMaintenance(callback: (ResultAPI, GetMaintenance?, ArrayList<AuthV4MaintenanceInfo>?) -> Unit) {
            // Sends the same local-time pair as getBlockedCountry, plus app version, DID, server
            // id and languages.
            val request = Protocol(getMaintenanceInvoke)

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val now = System.currentTimeMillis()
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = now + offset

            try {
                request.setParam(KEY_appid, ConfigurationImpl.appId)
                request.setParam(KEY_app_version, Android.appVersion)
                request.setParam(KEY_did, did)
                request.setParam(KEY_server_id, ConfigurationImpl.serverId)
                request.setParam(KEY_country, Android.country)
                request.setParam(KEY_language, Android.language)
                request.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                request.setParam(KEY_timestamp, (timestamp / 1000))
                request.setParam(KEY_timezone_offset, (offset / 1000))
                request.setParam(
                    KEY_hive_certification_key,
                    ConfigurationImpl.hiveCertificationKey
                )
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getMaintenance Exception: $e")
            }

            request.request(getMaintenanceCallback(callback))
        }

        /**
         * Reports the device at start-up and attaches the stored agreements and download data only
         * while they are still unsent. integrationCallback stores the DID the server assigns.
         */
        fun integration(callback: (ResultAPI, Integration.IntegrationResponse?, ArrayList<AuthV4MaintenanceInfo>?) -> Unit) {
            val request = Protocol(integrationInvoke)
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val osApiLevel = Android.getOSVersionCode()
            // Here a missing flag reads as false, so the stored agreement goes out when nothing is
            // recorded. addSetInfo reads the same key with the default "true".
            val isSentBeforeLogin =
                Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "false").toBoolean()

            var agreementArr: JSONArray? = null
            // Once integrationCallback has set the flag to "true", later calls send JSON null for
            // the agreement.
            if (!isSentBeforeLogin) {
                // 로그인 전 약관이 전송되지 않았을 경우 함께 전송
                val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
                try {
                    agreementArr =
                        if (agreedData.isNullOrBlank()) null else JSONArray(agreedData)
                } catch (e: Exception) {
                    LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                }
            }

            val referrer = Property.INSTANCE.getValue(AuthKeys.INSTALL_REFERRER)
            val downloadInfo = JSONObject()
            // download is non-null only when checkDownload(false) says the report is due, and it
            // carries only the referrer, hack, emulator and module-version fields.
            var download: JSONObject? =
                if (AuthV4Verifier.checkDownload(false)) downloadInfo else null

            if (download != null) {
                try {
                    download.put(KEY_referrer, referrer)
                    download.put(KEY_is_hack, AuthV4Verifier.isRooting)
                    download.put(KEY_emulator, AuthV4Verifier.emulator)
                    // 모듈버전
                    val moduleVersion = JSONObject().apply {
                        put(KEY_hivev4, "4.15.0.5KS")
                        put("core", "1.0.0")
                    }
                    download.put(KEY_module_version, moduleVersion)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any failure while filling the object drops the download part entirely, so it
                    // goes out as JSON null.
                    download = null
                }
            }

            try {
                request.setParam(KEY_appid, ConfigurationImpl.appId)
                request.setParam(KEY_did, did)
                request.setParam(KEY_app_version, Android.appVersion)
                request.setParam(KEY_sdk_version, "4.15.0.5")
                request.setParam(KEY_os, Platform.platform)
                request.setParam(KEY_os_version, Android.getOSVersion())
                // An API level of 0 is sent as JSON null rather than 0.
                request.setParam(
                    KEY_os_api_level,
                    if (osApiLevel == 0) JSONObject.NULL else osApiLevel
                )
                request.setParam(KEY_device_model, Android.deviceModel)
                request.setParam(KEY_advertising_id, Android.advertisingId)
                request.setParam(KEY_is_limit_ad_tracking, Android.isLimitAdTracking)
                request.setParam(KEY_android_id, Android.androidId)
                request.setParam(KEY_mdn, Android.getMobileDeviceNumber())
                // getOffset gives milliseconds; the server takes seconds, e.g. -18000000 becomes -18000.
                request.setParam(KEY_timezone_offset, offset / 1000)
                request.setParam(KEY_agreement, agreementArr ?: JSONObject.NULL)
                // integrationCallback checks this key with isNull, so JSON null here means the
                // download result is not marked as sent.
                request.setParam(KEY_download, download ?: JSONObject.NULL)
                request.setParam(
                    KEY_hive_certification_key,
                    ConfigurationImpl.hiveCertificationKey
                )
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] integration Exception: $e")
            }

            request.request(integrationCallback(callback))
        }
    }

    // 프로파일API
    object ProfileApi {

        // 프로필 정보 요청
        fun getPlayer(
            playerIdList: ArrayList<Long>,
            callback: (ResultAPI, ArrayList<ProfileInfo>?) -> Unit
        ) {

            // Asks for profiles of several players at once. The ids go as one JSON array under
            // player_id, with no DID or token.
            var request = Protocol(getPlayerInvoke)

            val homeIds = JSONArray()
            try {
                // An empty list sends an empty array.
                for (id in playerIdList) {
                    homeIds.put(id)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                request.setParam(KEY_appid, ConfigurationImpl.appId)
                request.setParam(KEY_country, Android.country)
                request.setParam(KEY_player_id, homeIds)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] getPlayer Exception: $e")
            }

            request.request(getPlayerCallback(callback))
        }

        // 업로드
        fun upload(
            playerInfo: PlayerInfo,
            providerType: ProviderType,
            profileImageUrl: String,
            profileName: String,
            callback: (ResultAPI, Upload?) -> Unit
        ) {

            // Sends a profile image URL and name for the player, authorised by the player token in
            // the header.
            var request = Protocol(uploadInvoke)
            var did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            try {
                request.setParam(KEY_appid, ConfigurationImpl.appId)
                request.setParam(KEY_did, did)
                request.setParam(KEY_sdk_version, "4.15.0.5")
                request.setParam(KEY_os_version, Android.getOSVersion())
                request.setParam(KEY_os_api_level, Android.getOSVersionCode())
                request.setParam(KEY_os, Platform.platform)
                request.setParam(KEY_device_model, Android.deviceModel)
                request.setParam(KEY_country, Android.country)
                request.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

                request.setParam(KEY_player_id, playerInfo.playerId)
                request.setParam(KEY_idp_id, providerType.value)
                request.setParam(KEY_profile_img, profileImageUrl)
                request.setParam(KEY_profile_name, profileName)
                request.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] upload Exception: $e")
            }

            request.request(uploadCallback(callback))
        }

        // 유저 프로필 업로드 서비스 파일 전송
        fun uploadFile(
            playerInfo: PlayerInfo,
            providerType: ProviderType,
            profileImageData: ByteArray,
            profileName: String,
            callback: (ResultAPI, UploadFile?) -> Unit
        ) {

            var request = Protocol(uploadFileInvoke)
            var did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            // With Base64.CRLF and no NO_WRAP flag, the Android encoder splits its output into
            // lines of 76 characters that end in "\r\n", and those line breaks are sent inside the
            // image_data string.
            var encoedImageData = Base64.encodeToString(profileImageData, Base64.CRLF)

            try {
                request.setParam(KEY_appid, ConfigurationImpl.appId)
                request.setParam(KEY_did, did)
                request.setParam(KEY_sdk_version, "4.15.0.5")
                request.setParam(KEY_os_version, Android.getOSVersion())
                request.setParam(KEY_os_api_level, Android.getOSVersionCode())
                request.setParam(KEY_os, Platform.platform)
                request.setParam(KEY_device_model, Android.deviceModel)
                request.setParam(KEY_country, Android.country)
                request.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

                request.setParam(KEY_player_id, playerInfo.playerId)
                request.setParam(KEY_idp_id, providerType.value)
                request.setParam(KEY_image_data, encoedImageData)
                request.setParam(KEY_profile_name, profileName)

                request.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] uploadFile Exception: $e")
            }

            request.request(uploadFileCallback(callback))
        }
    }

    // 멤버쉽
    object Membership {

        // 멤버쉽 세션 요청
        fun getSession(
            playerInfo: PlayerInfo,
            callback: (ResultAPI, GetSession?, String, String) -> Unit
        ) {

            // The token is sent both as the player_token parameter and in the Authorization
            // header.
            var request = Protocol(getSessionInvoke)

            var did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            try {
                request.setParam(KEY_appid, ConfigurationImpl.appId)
                request.setParam(KEY_did, did)
                request.setParam(KEY_sdk_version, "4.15.0.5")
                request.setParam(KEY_os_version, Android.getOSVersion())
                request.setParam(KEY_os_api_level, Android.getOSVersionCode())
                request.setParam(KEY_os, Platform.platform)
                request.setParam(KEY_device_model, Android.deviceModel)
                request.setParam(KEY_country, Android.country)
                request.setParam(KEY_player_id, playerInfo.playerId)
                request.setParam(KEY_player_token, playerInfo.playerToken)

                request.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] getSession Exception: $e")
            }

            // getSessionCallback stores both returned sessions, but only on success.
            request.request(getSessionCallback(callback))
        }
    }

    // Request factories, one per call (Protocol(xxxInvoke) makes the request object)
    val blacklistInvoke: () -> Blacklist = { Blacklist() }
    /**
     * Each property builds a new request object on every call, so one Protocol never shares its
     * message object with another.
     */
    val connectInvoke: () -> Connect = { Connect() }
    val disconnectInvoke: () -> Disconnect = { Disconnect() }
    val getIdpUidInvoke: () -> GetIdpUid = { GetIdpUid() }
    val getPolicyInvoke: () -> GetPolicy = { GetPolicy() }
    val idpInvoke: () -> Idp = { Idp() }
    val selectIdpInvoke: () -> SelectIdp = { SelectIdp() }
    val signInInvoke: () -> SignIn = { SignIn() }
    val signInIdpInvoke: () -> SignInIdp = { SignInIdp() }
    val isGamerIdInvoke: () -> IsGamerId = { IsGamerId() }
    val signInPlayerInvoke: () -> SignInPlayer = { SignInPlayer() }
    val addDownloadInvoke: () -> AddDownload = { AddDownload() }
    val addSetInfoInvoke: () -> AddSetInfo = { AddSetInfo() }
    val getAgreementInvoke: () -> GetAgreement = { GetAgreement() }
    val getBlockedCountryInvoke: () -> GetBlockedCountry = { GetBlockedCountry() }
    val getMaintenanceInvoke: () -> GetMaintenance = { GetMaintenance() }
    val integrationInvoke: () -> Integration = { Integration() }
    val getPlayerInvoke: () -> GetPlayer = { GetPlayer() }
    val uploadInvoke: () -> Upload = { Upload() }
    val uploadFileInvoke: () -> UploadFile = { UploadFile() }
    val getSessionInvoke: () -> GetSession = { GetSession() }

    /** The result of an AuthV4-family reply (SignInPlayerHandler's form). */
    @JvmName("resultOf")
    fun toResultAPI(response: com.prilerex.hiveprotocol.authv4.AuthV4.AuthV4Response): ResultAPI = response.toResultAPI()

    /**
     * Used when a success reply carries no readable player. Its message embeds the raw data text,
     * for example "invalid player data: null" when data is absent.
     */
    private fun invalidPlayerData(msg: String) =
        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invalid player data: $msg")

    /** Keeps the signed-in player, so that setup reports an auto sign-in and AUTO signs it in again. */
    private fun savePlayer(playerInfo: PlayerInfo) {
        // The player is stored in serialized form under one key, and each save replaces the
        // previous player.
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, playerInfo.serialize())
        Property.INSTANCE.writeProperties()
    }

    /**
     * A blacklisted player (2xxx) sees the block notice first; then the caller gets the result.
     * Any other result goes on at once.
     */
    private fun com.prilerex.hiveprotocol.authv4.AuthV4.AuthV4Response.finishSignIn(resultAPI: ResultAPI, finish: () -> Unit) {
        // Only AuthV4UserInBlacklist, meaning a 2xxx code other than 2004, leads to the notice.
        // Every other result, failures included, calls finish at once.
        if (resultAPI.code != ResultAPI.Code.AuthV4UserInBlacklist) {
            finish()
            return
        }
        // finish runs from the listener, so it runs after the dialog is dismissed, or at once when
        // getBlacklistData gives null. The listener's own ResultAPI is ignored and the caller
        // keeps the original result.
        showBlacklistDialog(resultAPI, object : AuthV4MaintenanceListener {
            override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>?) {
                finish()
            }
        })
    }

    /** The player object of a sign-in reply, saved; null (and RESPONSE_FAIL) when data holds none. */
    private fun signedInPlayer(resultAPI: ResultAPI, data: JSONObject?, finish: (ResultAPI, PlayerInfo?) -> Unit) {
        // Any non-success, a blacklist code included, passes through unchanged with no player and
        // saves nothing.
        if (!resultAPI.isSuccess()) {
            finish(resultAPI, null)
            return
        }
        // The player comes from the reply's whole data object, so any field the server leaves out
        // is missing from the player.
        val player = PlayerInfo.deserialize(data?.toString())
        if (player == null) {
            // A success reply whose data does not give a player is turned into RESPONSE_FAIL with
            // AuthV4InvalidResponseData.
            finish(invalidPlayerData("$data"), null)
            return
        }
        // The player is saved before the caller is told, so anything that reads the saved player
        // from the callback sees the new one.
        savePlayer(player)
        finish(resultAPI, player)
    }

    /**
     * The list is never null. It has one item only for a blacklist code whose response yields
     * notice data, and is empty in every other case.
     */
    fun blacklistCallback(callback: (ResultAPI, Blacklist?, ArrayList<AuthV4MaintenanceInfo>?) -> Unit): (Blacklist) -> Unit = { blacklist ->
        val resultAPI = blacklist.response.toResultAPI()
        val list = ArrayList<AuthV4MaintenanceInfo>()
        if (resultAPI.code == ResultAPI.Code.AuthV4UserInBlacklist) {
            blacklist.response.getBlacklistData()?.let { list.add(it) }
        }
        callback(resultAPI, blacklist, list)
    }

    /**
     * Success: data is the player with the new link, which replaces the signed-in player's links.
     * Conflict (1002): data is the player the IdP account already belongs to.
     */
    fun connectCallback(callback: (ResultAPI, Connect?, PlayerInfo?) -> Unit): (Connect) -> Unit = { connect ->
        val resultAPI = connect.response.toResultAPI()
        val dataPlayer = PlayerInfo.deserialize(connect.response.data?.toString())
        var conflictPlayer: PlayerInfo? = null
        if (resultAPI.isSuccess()) {
            // The saved player is updated only when the reply's player has the same id. Only its
            // provider links are replaced, and its token and other fields stay as they were.
            val current = AuthV4Impl.getPlayerInfo()
            if (current != null && dataPlayer != null && dataPlayer.playerId == current.playerId) {
                current.providerInfoData = dataPlayer.providerInfoData
                savePlayer(current)
            }
        } else if (resultAPI.code == ResultAPI.Code.AuthV4ConflictPlayer) {
            // On conflict the reply's player is the other player. On success the third argument
            // stays null.
            conflictPlayer = dataPlayer
        }
        callback(resultAPI, connect, conflictPlayer)
    }

    /**
     * Nothing local changes here; the saved player's links are not touched when a link is removed.
     */
    fun disconnectCallback(callback: (ResultAPI, Disconnect?) -> Unit): (Disconnect) -> Unit = { disconnect ->
        callback(disconnect.response.toResultAPI(), disconnect)
    }

    /** data maps each idp_user_id to its player id. */
    fun getIdpUidCallback(callback: (ResultAPI, GetIdpUid?, HashMap<String, Long>?) -> Unit): (GetIdpUid) -> Unit = { getIdpUid ->
        val resultAPI = getIdpUid.response.toResultAPI()
        var map: HashMap<String, Long>? = null
        val data = getIdpUid.response.data
        if (resultAPI.isSuccess() && data != null) {
            // The map is built only on success with data present. optLong gives 0 for a value that
            // is not a number, so such an IdP user id maps to 0.
            map = HashMap()
            for (key in data.keys()) map[key] = data.optLong(key)
        }
        callback(resultAPI, getIdpUid, map)
        AuthV4Network.getIdpUid.loopLatch?.countDown()
    }

    /**
     * A pass-through; no state is kept from a policy reply.
     */
    fun getPolicyCallback(callback: (ResultAPI, GetPolicy?) -> Unit): (GetPolicy) -> Unit = { getPolicy ->
        callback(getPolicy.response.toResultAPI(), getPolicy)
    }

    /**
     * The IdP list is passed even when the result is a failure.
     */
    fun idpCallback(callback: (ResultAPI, Idp?, ArrayList<ProviderType>?) -> Unit): (Idp) -> Unit = { idp ->
        callback(idp.response.toResultAPI(), idp, idp.response.idpList)
    }

    /** Bind: data is the signed-in player with the conflict player's IdP merged in; it keeps its token. */
    fun selectIdpCallback(callback: (ResultAPI, SelectIdp?, PlayerInfo?) -> Unit, playerInfo: PlayerInfo): (SelectIdp) -> Unit = { selectIdp ->
        val resultAPI = selectIdp.response.toResultAPI()
        val data = selectIdp.response.data
        if (resultAPI.isSuccess() && data != null) {
            // A reply without player_token or did gets the current player's values, so the merged
            // player keeps its session. This changes the response's data object in place before
            // deserializing.
            if (data.isNull("player_token")) data.put("player_token", playerInfo.playerToken)
            if (data.isNull("did")) data.put("did", playerInfo.did)
        }
        signedInPlayer(resultAPI, data) { result, player -> callback(result, selectIdp, player) }
    }

    /**
     * Example: a 2001 reply is not a success, so no player is saved. The blacklist notice shows
     * next, and the caller then gets the blacklist result with a null player.
     */
    fun signInCallback(callback: (ResultAPI, SignIn?, PlayerInfo?) -> Unit): (SignIn) -> Unit = { signIn ->
        val response = signIn.response
        signedInPlayer(response.toResultAPI(), response.data) { result, player ->
            response.finishSignIn(result) { callback(result, signIn, player) }
        }
    }

    /**
     * Same order as signInCallback: save on success, then the blacklist step, then the caller.
     */
    fun signInIdpCallback(callback: (ResultAPI, SignInIdp?, PlayerInfo?) -> Unit): (SignInIdp) -> Unit = { signInIdp ->
        val response = signInIdp.response
        signedInPlayer(response.toResultAPI(), response.data) { result, player ->
            response.finishSignIn(result) { callback(result, signInIdp, player) }
        }
    }

    /**
     * isGamerId: the IdP account is known (the reply carries its signature). The IdP token is the
     * provider's; the reply's data goes to signInIdp as the player string.
     */
    fun isGamerIdCallback(provider: AuthV4ProviderAdapter, callback: (ResultAPI, Boolean, String, String) -> Unit): (IsGamerId) -> Unit = { isGamerId ->
        val response = isGamerId.response
        val resultAPI = response.toResultAPI()
        callback(resultAPI, resultAPI.isSuccess() && response.signature.isNotBlank(), provider.userToken ?: "", response.data?.toString() ?: "")
    }

    /**
     * The handler's lambda always receives a player, which is saved only on success.
     */
    fun signInPlayerCallback(playerInfo: PlayerInfo, request: Protocol<SignInPlayer>,
                             callback: (ResultAPI, SignInPlayer?, PlayerInfo?) -> Unit): (SignInPlayer) -> Unit =
        SignInPlayerHandler(playerInfo, request) { resultAPI, signInPlayer, player ->
            if (resultAPI.isSuccess()) savePlayer(player)
            // The blacklist notice, if any, is shown before the caller's callback runs.
            signInPlayer.response.finishSignIn(resultAPI) { callback(resultAPI, signInPlayer, player) }
        }

    /** What a successful add-set-info sent is remembered, so it is not sent again. */
    fun addSetInfoCallback(callback: (ResultAPI, AddSetInfo?) -> Unit): (AddSetInfo) -> Unit = { addSetInfo ->
        val resultAPI = addSetInfo.response.toResultAPI()
        if (resultAPI.isSuccess()) {
            // jsonBody is the body that was sent, so the flags record what actually went out
            // rather than what the reply says.
            val sent = addSetInfo.jsonBody
            // An absent agreement key means nothing was sent, and no flag changes.
            if (sent.has(KEY_agreement.value)) {
                val playerId = sent.opt(KEY_player_id.value)
                // A body without a player id marks the pre-login agreement as sent, which
                // addSetInfo and integration then read.
                if (playerId == null || playerId == JSONObject.NULL) {
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "true")
                } else {
                    val json = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST)
                    val sentPlayerList = try { if (json.isNullOrBlank()) JSONObject() else JSONObject(json) } catch (e: Exception) { JSONObject() }
                    // Example: a body with player_id 12345 adds "12345": true, so the next
                    // addSetInfo for player 12345 leaves the agreement out.
                    sentPlayerList.put(playerId.toString(), true)
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, sentPlayerList.toString())
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT, "true")
                }
                Property.INSTANCE.writeProperties()
            }
            // Device and download data are marked saved only when they were sent non-null, that is
            // only before login.
            if (!sent.isNull(KEY_device.value)) AuthV4Verifier.saveDeviceInfo()
            if (!sent.isNull(KEY_download.value)) AuthV4Verifier.saveCheckDownloadResult(false)
        }
        callback(resultAPI, addSetInfo)
    }

    /** A reply that did not arrive gives no response and no list, so setup stops. */
    private fun com.prilerex.hiveprotocol.provision.Provision.ProvisionResponse.maintenanceList(resultAPI: ResultAPI) =
        if (resultAPI.code == ResultAPI.Code.AuthV4NetworkError) null else getMaintenanceInfoList(maintenanceJSONArray ?: JSONArray())

    /** Keeps the hive country the server chose and the terms review page. */
    fun getAgreementCallback(callback: (ResultAPI, GetAgreement.GetAgreementResponse?, ArrayList<AuthV4MaintenanceInfo>?) -> Unit): (GetAgreement) -> Unit = { getAgreement ->
        val response = getAgreement.response
        val resultAPI = response.toResultAPI()
        val list = response.maintenanceList(resultAPI)
        if (resultAPI.isSuccess()) {
            // A blank country leaves the configured one unchanged. A non-blank one replaces it in
            // the core Configuration, which isGamerId and getGamerIdWebViewPostData read through
            // ConfigurationImpl.hiveCountry.
            if (response.hiveCountry.isNotBlank()) com.prilerex.hivecore.Configuration.hiveCountry = response.hiveCountry
            val agreements = response.agreementJSONArray ?: JSONArray()
            // Only the first non-blank review_url is kept; the loop stops at once after saving it.
            for (i in 0 until agreements.length()) {
                val reviewUrl = agreements.optJSONObject(i)?.optString("review_url").orEmpty()
                if (reviewUrl.isNotBlank()) {
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_REVIEW_URL, reviewUrl)
                    Property.INSTANCE.writeProperties()
                    break
                }
            }
        }
        callback(resultAPI, if (list == null) null else response, list)
    }

    /**
     * Unlike getAgreement and integration, the blocked-country object is passed even when the
     * reply never arrived; only the list is null then.
     */
    fun getBlockedCountryCallback(callback: (ResultAPI, GetBlockedCountry?, ArrayList<AuthV4MaintenanceInfo>?) -> Unit): (GetBlockedCountry) -> Unit = { getBlockedCountry ->
        val resultAPI = getBlockedCountry.response.toResultAPI()
        callback(resultAPI, getBlockedCountry, getBlockedCountry.response.maintenanceList(resultAPI))
    }

    fun getMaintenanceCallback(callback: (ResultAPI, GetMaintenance?, ArrayList<AuthV4MaintenanceInfo>?) -> Unit): (GetMaintenance) -> Unit = { getMaintenance ->
        val resultAPI = getMaintenance.response.toResultAPI()
        callback(resultAPI, getMaintenance, getMaintenance.response.maintenanceList(resultAPI))
    }

    /** Keeps the device id (data.did) the server gave this device, and what was sent with it. */
    fun integrationCallback(callback: (ResultAPI, Integration.IntegrationResponse?, ArrayList<AuthV4MaintenanceInfo>?) -> Unit): (Integration) -> Unit = { integration ->
        val response = integration.response
        val resultAPI = response.toResultAPI()
        val list = response.maintenanceList(resultAPI)
        if (resultAPI.isSuccess()) {
            // A blank or missing did leaves the stored DID unchanged. A non-blank one is what
            // every later request sends.
            val did = response.data?.optString("did").orEmpty()
            if (did.isNotBlank()) Property.INSTANCE.setValue(AuthV4Keys.DID, did)
            val sent = integration.jsonBody
            // The flag is set only when the sent agreement was non-null, so integration stops
            // sending it from then on.
            if (!sent.isNull(KEY_agreement.value)) Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "true")
            // A single write covers both the DID and the agreement flag.
            Property.INSTANCE.writeProperties()
            if (!sent.isNull(KEY_download.value)) AuthV4Verifier.saveCheckDownloadResult(false)
        }
        callback(resultAPI, if (list == null) null else response, list)
    }

    /** data: [{player_id, player_name, player_img_url}]. */
    fun getPlayerCallback(callback: (ResultAPI, ArrayList<ProfileInfo>?) -> Unit): (GetPlayer) -> Unit = { getPlayer ->
        val resultAPI = getPlayer.response.toResultAPI()
        var profiles: ArrayList<ProfileInfo>? = null
        val data = getPlayer.response.data
        if (resultAPI.isSuccess() && data != null) {
            // Entries that are not objects are skipped. A missing player_id becomes 0 and missing
            // strings become "".
            profiles = ArrayList()
            for (i in 0 until data.length()) {
                val item = data.optJSONObject(i) ?: continue
                profiles.add(ProfileInfo(item.optLong("player_id"), item.optString("player_name"), item.optString("player_img_url")))
            }
        }
        callback(resultAPI, profiles)
    }

    /**
     * A pass-through; the saved player is not changed after an upload.
     */
    fun uploadCallback(callback: (ResultAPI, Upload?) -> Unit): (Upload) -> Unit = { upload ->
        callback(upload.response.toResultAPI(), upload)
    }

    /**
     * A pass-through, like uploadCallback.
     */
    fun uploadFileCallback(callback: (ResultAPI, UploadFile?) -> Unit): (UploadFile) -> Unit = { uploadFile ->
        callback(uploadFile.response.toResultAPI(), uploadFile)
    }

    /** Keeps the membership sessions that the web screens and accountV4 use. */
    fun getSessionCallback(callback: (ResultAPI, GetSession?, String, String) -> Unit): (GetSession) -> Unit = { getSession ->
        val response = getSession.response
        val resultAPI = response.toResultAPI()
        if (resultAPI.isSuccess()) {
            // Both sessions are stored only on success, but the callback receives them in every
            // case.
            Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, response.hiveSession)
            Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, response.memberSession)
            Property.INSTANCE.writeProperties()
        }
        callback(resultAPI, getSession, response.hiveSession, response.memberSession)
    }

    /** Shows one blacklist notice in HiveUiActivity, then reports resultApi with it. */
    fun blacklistDialogLifecycle(info: AuthV4Impl.AuthV4MaintenanceInfoInternal, listener: AuthV4MaintenanceListener, resultApi: ResultAPI) =
        object : OnActivityLifecycle() {
            // isShown keeps later onResume calls, for example after returning from another screen,
            // from opening a second dialog.
            private var isShown = false

            override fun onResume(activity: Activity?) {
                // A null activity leaves isShown false, so the next onResume with a real activity
                // still shows the notice.
                if (isShown || activity == null) return
                isShown = true
                MaintenanceDialog(activity, 0, 1, info, object : MaintenanceDialog.OnDismissListener {
                    override fun onDismiss(buttonAction: Auth.AuthMaintenanceActionType) {
                        // The host activity is finished before the listener runs, and the listener
                        // gets resultApi together with a one-item list holding the notice.
                        activity.finish()
                        listener.onAuthV4Maintenance(resultApi, arrayListOf<AuthV4MaintenanceInfo>(info))
                    }
                }).show()
            }
        }
}
