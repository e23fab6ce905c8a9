/*
 * Sends a friend request: the URL is set on coreRequest before the base toCoreRequest serializes
 * the body, and toResponse wraps the reply in a response carrying only the base error fields.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsRequest : SocialFriendApi() {

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsRequest

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsRequestResponse(coreResponse)
    }

    lateinit var response: FriendsRequestResponse

    class FriendsRequestResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)

}
