/*
 * Fetches the full friend list through the V2 endpoint: toCoreRequest sets friendsAllV2 as the URL
 * before the base class builds the request, and toResponse wraps the processed reply in a response
 * exposing friend_list.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class FriendsAllEx : SocialFriendApi() {
    lateinit var response: FriendsAllExResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsAllV2
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = FriendsAllExResponse(coreResponse)
    }


    class FriendsAllExResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        /**
         * Stays null unless the reply succeeded and friend_list is a JSON array; an exception
         * while reading logs a warning and sets error code -1.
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
