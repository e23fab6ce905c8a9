/*
 * Builds the AuthV4 sign-in request from app, device, language and agreement fields, and parses
 * the reply into SignInResponse. toCoreRequest sets the signIn URL before the base class builds
 * the request. toResponse must run before response is read. A successful reply also updates the
 * shared Configuration.ageGateU13 flag, so other code sees the latest sign-in's age-gate result.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class SignIn : AuthV4() {
    class SignInResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var data: JSONObject? = null
        var ageGateU13: Boolean = false

        init {
            if (isSuccess()) {
                try {
                    // data is required: if it is missing, getJSONObject throws before the
                    // Configuration write, so the global flag keeps its old value and resultCode
                    // becomes -1.
                    data = contentJSONObject.getJSONObject("data")

                    val policy = contentJSONObject.optJSONObject("policy")
                    // The elvis gives false when policy is absent, e.g.
                    // {"policy":{"age_gate_u13":true}} yields true, no policy yields false.
                    ageGateU13 = policy?.optBoolean("age_gate_u13", false)?: false
                    Configuration.ageGateU13= ageGateU13
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: SignInResponse
        private set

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
    }

    override fun toCoreRequest(): Request {
        coreRequest.apply {
            url = UrlManager.AuthV4.signIn
        }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInResponse(coreResponse)
    }
}
