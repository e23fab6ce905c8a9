/*
 * Builds the AuthV4 request for the getSelectIdp endpoint and turns its reply into
 * SelectIdpResponse. The constructor adds device, app, player and identity-provider fields to
 * jsonBody, toCoreRequest sets the URL before delegating to the base class, and toResponse runs
 * the base handling first, then builds the typed response. Reading response before toResponse has
 * run throws, since it is lateinit.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class SelectIdp : AuthV4() {
    class SelectIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var data: JSONObject? = null

        init {
            if (isSuccess()) {
                try {
                    // getJSONObject throws when data is missing or not an object, so the catch
                    // leaves data null, sets resultCode to -1 and puts the exception text after
                    // "[Exception] " in resultMsg.
                    data = contentJSONObject.getJSONObject("data")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: SelectIdpResponse
        private set

    /**
     * Same device and app fields as SignIn, without agreement, plus player_id, idp_user_id, idp_id
     * and player.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_idp_user_id)
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_player)
    }

    override fun toCoreRequest(): Request {
        coreRequest.apply {
            url = UrlManager.AuthV4.getSelectIdp()
        }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SelectIdpResponse(coreResponse)
    }
}
