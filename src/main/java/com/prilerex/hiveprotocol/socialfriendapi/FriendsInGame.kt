/*
 * Fetches in-game friends: the URL is set before super.toCoreRequest builds the request, and
 * toResponse runs the base handling before wrapping the reply, so response can only be read after
 * a reply arrives.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class FriendsInGame : SocialFriendApi() {
    lateinit var response: FriendsInGameResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsInGame
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = FriendsInGameResponse(coreResponse)
    }


    class FriendsInGameResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        /**
         * Read from friend_list only on success; optJSONArray yields null when that key is missing
         * or not an array, and any thrown exception becomes error code -1.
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
