/*
 * Requests the received-friend list: toCoreRequest sets its URL before the base class builds the
 * request, and toResponse stores a response after the base class processes the reply.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsReceiveList : SocialFriendApi() {
    lateinit var response: FriendsReceiveListResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsReceiveList
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = FriendsReceiveListResponse(coreResponse)
    }


    /**
     * Adds no fields or parsing of its own.
     */
    class FriendsReceiveListResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)
}
