/*
 * Fetches friends outside the game: toCoreRequest sets the out-game URL before the base class
 * builds the request, and toResponse stores a response, built after base handling, that reads
 * friend_list.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class FriendsOutGame : SocialFriendApi() {
    lateinit var response: FriendsOutGameResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsOutGame
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = FriendsOutGameResponse(coreResponse)
    }


    class FriendsOutGameResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        /**
         * Set from friend_list only on success; a missing or non-array value gives null, and an
         * exception while reading logs a warning and sets error code -1.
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
