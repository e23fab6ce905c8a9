/*
 * Fetches user profiles through the profile URL. The constructor adds the uid list key to
 * jsonBody, and toCoreRequest sets the URL and defers to the base class. ProfileGetUserResponse
 * reads result_code and the data array from the reply content.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class ProfileGetUser internal constructor() : SocialApi() {

    lateinit var response: ProfileGetUserResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_uid_list)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.profileGetUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ProfileGetUserResponse(coreResponse)
    }

    class ProfileGetUserResponse internal constructor(coreResponse: Response) :
        SocialApi.SocialApiResponse(coreResponse) {

        var resultCode: Int = -1
        var dataListJsonArray: JSONArray? = null

        init {
            // optInt returns 0 when result_code is missing, so a reply without it also takes this
            // branch and resultCode becomes 0; any other code leaves resultCode at -1 and
            // dataListJsonArray null.
            if (contentJSONObject.optInt("result_code") == 0) {
                try {
                    dataListJsonArray = contentJSONObject.optJSONArray("data")
                    resultCode = contentJSONObject.optInt("result_code")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
