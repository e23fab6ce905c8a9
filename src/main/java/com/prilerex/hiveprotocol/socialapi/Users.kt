/*
 * Queries the users URL with a body seeded with the uid list key. After the base class processes
 * the reply, UsersResponse pulls the user_list array from a successful reply so callers can read
 * it through response.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class Users : SocialApi() {

    init {
        jsonBody.put(HiveKeys.KEY_uid_list)
    }

    override fun toCoreRequest(): Request {
        // Assigned before delegating so the superclass builds the Request against this URL.
        coreRequest.url = UrlManager.SocialApi.users
        return super.toCoreRequest()
    }

    lateinit var response: UsersResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UsersResponse(coreResponse)
    }

    class UsersResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {

        /**
         * Stays null when the call failed, or when user_list is missing or not an array.
         */
        var uidListJsonArray: JSONArray? = null

        init {
            if (isSuccess()) {
                try {
                    uidListJsonArray = contentJSONObject.optJSONArray("user_list")
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    // A parse failure turns a successful reply into an error with code -1.
                    this.errorCode = -1
                    this.errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
