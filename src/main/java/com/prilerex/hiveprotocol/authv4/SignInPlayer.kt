/*
 * Builds the AuthV4 request that signs in a chosen player by player_id, along with the SignIn
 * device, language and agreement fields, and parses the reply into SignInPlayerResponse.
 * toCoreRequest sets the signInPlayer URL before the base class assembles the request. toResponse
 * runs the base handling first, then the typed parse, and response can be read only afterwards.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class SignInPlayer : AuthV4() {
    class SignInPlayerResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var data: JSONArray? = null
        var ageGateU13: Boolean = false

        init {
            if (isSuccess()) {
                try {
                    // Here data is an array, not an object: getJSONArray throws if data is missing
                    // or is an object, which sets resultCode to -1 and leaves data null.
                    data = contentJSONObject.getJSONArray("data")

                    val policy = contentJSONObject.optJSONObject("policy")
                    // A missing policy or age_gate_u13 key gives false, and the value is not
                    // written to Configuration.
                    ageGateU13 = policy?.optBoolean("age_gate_u13", false)?: false
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: SignInPlayerResponse
        private set

    /**
     * Same fields as SignIn, with player_id added last.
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
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_player_id)
    }

    override fun toCoreRequest(): Request {
        coreRequest.apply {
            url = UrlManager.AuthV4.signInPlayer
        }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInPlayerResponse(coreResponse)
    }
}
