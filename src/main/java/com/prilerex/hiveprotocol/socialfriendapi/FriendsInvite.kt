/*
 * Fetches the invite list: toCoreRequest sets the invite URL before delegating to the base class,
 * and toResponse lets the base class process the reply, then wraps it in a response carrying
 * friend_list.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class FriendsInvite : SocialFriendApi() {
    lateinit var response: FriendsInviteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsInvite
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = FriendsInviteResponse(coreResponse)
    }


    class FriendsInviteResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        /**
         * Null unless the reply succeeded and friend_list is a JSON array; a thrown exception
         * leaves it null and marks the response with error code -1.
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
