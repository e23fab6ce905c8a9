/*
 * Sends a friends-reject call: the URL is set before the base toCoreRequest serializes the body,
 * and toResponse wraps the reply in a response whose own fields are just the base error fields.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsRejectRequest : SocialFriendApi() {

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsRejectRequest
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MessageNotiCountResponse(coreResponse)
    }

    lateinit var response: MessageNotiCountResponse

    class MessageNotiCountResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)

}
