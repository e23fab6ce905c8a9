/*
 * Fetches in-game friends via the V2 URL: toCoreRequest sets friendsInGameV2 before the base class
 * builds the request, and toResponse, after base handling, builds a response that reads
 * friend_list.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class FriendsInGameEx : SocialFriendApi() {
    lateinit var response: FriendsInGameExResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsInGameV2
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = FriendsInGameExResponse(coreResponse)
    }


    class FriendsInGameExResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        /**
         * Null on a failed reply or a missing or non-array friend_list; if reading throws, the
         * exception is logged as a warning and the error code becomes -1 with an "[Exception]"
         * message.
         */
        var friendJsonArray: JSONArray? = null

        init {
            if (isSuccess()) {
                try {
                    friendJsonArray = getContentJSONObject().optJSONArray("friend_list")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    setErrorCode(-1)
                    setErrorMsg("[Exception] $e")
                }
            }
        }
    }
}
