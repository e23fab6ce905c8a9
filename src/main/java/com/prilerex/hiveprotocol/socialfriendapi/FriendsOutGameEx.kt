/*
 * Fetches friends outside the game through the V2 URL: toCoreRequest sets friendsOutGameV2 before
 * delegating, and toResponse, after the base class handles the reply, stores a response that reads
 * friend_list.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class FriendsOutGameEx : SocialFriendApi() {
    lateinit var response: FriendsOutGameExResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsOutGameV2
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = FriendsOutGameExResponse(coreResponse)
    }


    class FriendsOutGameExResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        /**
         * Null when the reply failed or friend_list is missing or not an array; on an exception,
         * the text is logged and the response gets error code -1 and an "[Exception]" message.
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
