/*
 * Fetches a player's profile record. The constructor adds the request keys to the body, and
 * toCoreRequest sets the endpoint before ProfileApi signs and encrypts it. toResponse then parses
 * the reply into response, whose data holds the returned array.
 */
package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class GetPlayer : ProfileApi() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_origin)
    }

    internal override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.getPlayer
        return super.toCoreRequest()
    }

    /**
     * Assigned only in toResponse, so reading it before a reply is handled throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: GetPlayerResponse
        private set
    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetPlayerResponse(coreResponse)
    }

    class GetPlayerResponse(coreResponse: Response) : ProfileApiResponse(coreResponse) {
        var data: JSONArray? = null

        init {
            try {
                // "data" is read only when the base parsed a non-negative result_code. A missing
                // or non-array "data" throws here, and the catch turns that into resultCode -1, so
                // isSuccess() reports false.
                if (isSuccess()) {
                    data = contentJSONObject.getJSONArray("data")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
    }
}
