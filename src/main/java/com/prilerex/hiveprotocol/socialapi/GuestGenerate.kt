/*
 * Requests creation of a guest account and tags the reply. toCoreRequest takes a request type and
 * extra data, sets the guest-create URL and hands both to the base class. toResponse builds
 * GuestGeneratedResponse, which on success takes the content JSON and sets its type field to
 * guest/create.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class GuestGenerate internal constructor() : SocialApi() {
    internal var tempData: Int = 0
    lateinit var response: GuestGeneratedResponse
        private set


    override fun toCoreRequest(requestType: Int, additionalData: String): Request {
        coreRequest.url = UrlManager.SocialApi.guestGenereate

        return super.toCoreRequest(requestType,additionalData)
    }
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestGeneratedResponse(coreResponse)
    }



    class GuestGeneratedResponse internal constructor(coreResponse: Response) :
        SocialApi.SocialApiResponse(coreResponse) {
        var jsonResponseData: JSONObject = JSONObject()

        init {
            // On an unsuccessful reply jsonResponseData stays an empty JSONObject.
            if (isSuccess) {
                try {
                    jsonResponseData = contentJSONObject
                    // Any type the server sent is dropped, so type ends as guest/create whatever
                    // the reply held.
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
