/*
 * Logs in a guest account. toCoreRequest takes a request type and extra data, sets the guest-login
 * URL and passes both to the base class. toResponse builds GuestLoginResponse, which on success
 * takes the content JSON and sets its type to guest/auth.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class GuestLogin internal constructor() : SocialApi() {

    lateinit var response: GuestLoginResponse
        private set


    override fun toCoreRequest(requestType: Int, additionalData: String): Request {
        coreRequest.url = UrlManager.SocialApi.guestLogin

        return super.toCoreRequest(requestType,additionalData)
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestLoginResponse(coreResponse)
    }

    class GuestLoginResponse internal constructor(coreResponse: Response) :
        SocialApi.SocialApiResponse(coreResponse) {
        var jsonResponseData: JSONObject = JSONObject()

        init {
            // An unsuccessful reply leaves jsonResponseData as an empty JSONObject.
            if (isSuccess) {
                try {
                    jsonResponseData = contentJSONObject
                    if (jsonResponseData.has("type")) {
                        jsonResponseData.remove("type")
                    }
                    // Replaces any server-sent type with guest/auth, distinct from the
                    // guest/create used by GuestGenerate and GuestKey.
                    jsonResponseData.put("type", "guest/auth")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
