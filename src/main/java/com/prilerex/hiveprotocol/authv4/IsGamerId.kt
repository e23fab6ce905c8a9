/*
 * Builds the AuthV4 request sent to the isGamerId endpoint with app, identity-provider and country
 * fields, and parses its reply into IsGamerIdResponse. The constructor fills jsonBody,
 * toCoreRequest sets the URL before the base class assembles the request, and toResponse must run
 * before response is read, because the lateinit property is assigned only there.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class IsGamerId : AuthV4() {
    class IsGamerIdResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var signature: String = ""
        var url: String = ""
        var data: JSONObject? = null

        init {
            if (isSuccess()) {
                try {
                    // optJSONObject and optString give null and an empty string for missing keys,
                    // so a reply without data leaves signature and url empty instead of failing;
                    // any exception sets resultCode to -1.
                    data = contentJSONObject.optJSONObject("data")
                    data?.apply {
                        signature = this.optString("signature")
                        url = this.optString("url")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: IsGamerIdResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_idp_user_id)
        jsonBody.put(HiveKeys.KEY_hive_country)
    }

    override fun toCoreRequest(): Request {
        coreRequest.apply {
            url = UrlManager.AuthV4.isGamerId()
        }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IsGamerIdResponse(coreResponse)
    }
}
