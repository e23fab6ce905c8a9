/*
 * Fetches a guest key from the server. toCoreRequest sets the guest-key URL before the base class
 * builds the request. GuestKeyResponse keeps the content JSON only when it holds both public_key
 * and signature, and stamps its type as guest/create.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class GuestKey internal constructor() : SocialApi() {

    lateinit var response: GuestKeyResponse
        private set


    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.guestKey
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestKeyResponse(coreResponse)
    }


    class GuestKeyResponse internal constructor(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse) {
        var jsonResponseData: JSONObject = JSONObject()

        init {
            // Gated on these two fields rather than on isSuccess, so a reply lacking either leaves
            // jsonResponseData empty whatever its status.
            if (contentJSONObject.has("public_key") && contentJSONObject.has("signature")) {
                try {
                    jsonResponseData = this.contentJSONObject

                    // type is overwritten with guest/create, the same value GuestGenerate uses.
                    if (jsonResponseData.has("type")) {
                        jsonResponseData.remove("type")
                    }
                    jsonResponseData.put("type", "guest/create")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
