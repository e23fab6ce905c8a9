/*
 * Follows the same flow as the users lookup but targets the usersV2 URL. The uid list key is put
 * into the body at construction, and the URL is set just before the base class builds the Request.
 * UsersInfoResponse then extracts the user_list array from a successful reply.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class UsersInfo : SocialApi() {

    init {
        jsonBody.put(HiveKeys.KEY_uid_list)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.usersV2
        return super.toCoreRequest()
    }

    lateinit var response: UsersInfoResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UsersInfoResponse(coreResponse)
    }

    class UsersInfoResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {

        /**
         * Null if the reply was not a success, or if user_list is absent or not an array.
         */
        var uidListJsonArray : JSONArray? = null

        init {
            if (isSuccess()) {
                try {
                    uidListJsonArray = contentJSONObject.optJSONArray("user_list")
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    // Any exception while reading marks the response failed with code -1 and
                    // records the exception text.
                    this.errorCode = -1
                    this.errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
