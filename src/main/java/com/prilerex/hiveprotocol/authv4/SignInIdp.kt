/*
 * Builds the AuthV4 sign-in request that carries identity-provider credentials, and parses the
 * reply into SignInIdpResponse. The constructor adds the SignIn device fields plus the idp ids and
 * token, public_key_url, signature, salt, timestamp and bundle_id. toCoreRequest sets the
 * signInIdp URL before the base class assembles the request, and response exists only after
 * toResponse has run, since it is lateinit.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class SignInIdp : AuthV4() {
    class SignInIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var list: JSONArray? = null
        var data: JSONObject? = null
        var ageGateU13: Boolean = false

        init {
            if (isSuccess()) {
                try {
                    // data must be a JSON object, otherwise getJSONObject throws and resultCode
                    // becomes -1; list is optional and stays null when data has no list array.
                    data = contentJSONObject.getJSONObject("data")
                    list = data?.optJSONArray("list")

                    val policy = contentJSONObject.optJSONObject("policy")
                    // The age-gate result is stored only in this response; unlike SignIn, it is
                    // not copied into Configuration. A missing policy gives false.
                    ageGateU13 = policy?.optBoolean("age_gate_u13", false)?: false
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: SignInIdpResponse
        private set

    /**
     * Field order here only fixes the put order; each key goes into jsonBody once.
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
        jsonBody.put(HiveKeys.KEY_idp_appid)
        jsonBody.put(HiveKeys.KEY_idp_user_id)
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_idp_token)
        jsonBody.put(HiveKeys.KEY_public_key_url)
        jsonBody.put(HiveKeys.KEY_signature)
        jsonBody.put(HiveKeys.KEY_salt)
        jsonBody.put(HiveKeys.KEY_timestamp)
        jsonBody.put(HiveKeys.KEY_bundle_id)
    }

    override fun toCoreRequest(): Request {
        coreRequest.apply {
            url = UrlManager.AuthV4.signInIdp
        }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInIdpResponse(coreResponse)
    }
}
