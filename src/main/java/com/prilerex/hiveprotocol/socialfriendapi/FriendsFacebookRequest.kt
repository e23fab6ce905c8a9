/*
 * Sends the Facebook friend-request call: toCoreRequest sets its URL before the base class builds
 * the request, and toResponse stores the reply after the base class processes it.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsFacebookRequest : SocialFriendApi() {
    lateinit var response: FriendsFacebookRequestResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsFacebookRequest
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = FriendsFacebookRequestResponse(coreResponse)
    }


    /**
     * Declares no fields or parsing of its own.
     */
    class FriendsFacebookRequestResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)
}
