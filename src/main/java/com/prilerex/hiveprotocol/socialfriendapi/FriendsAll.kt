/*
 * Fetches the full friend list: toCoreRequest sets the friends-all URL before delegating, and
 * toResponse wraps the reply, after the base class handles it, in a response holding the
 * friend_list array.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class FriendsAll : SocialFriendApi() {
    lateinit var response: FriendsAllResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsAll
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = FriendsAllResponse(coreResponse)
    }


    class FriendsAllResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        /**
         * Null if the reply failed or friend_list is absent or not an array; a parse exception
         * also leaves it null and sets error code -1.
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
