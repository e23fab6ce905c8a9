/*
 * Sends a request to the userModify URL, with the comment key put into the body once per instance.
 * The reply is exposed through DeviceUsePgsResponse, which adds no fields to the base
 * SocialApiResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class UserModify : SocialApi() {

    init {
        // Runs in the constructor, so the key is in the body before any toCoreRequest call.
        jsonBody.put(HiveKeys.KEY_comment)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userModify
        return super.toCoreRequest()
    }

    lateinit var response: DeviceUsePgsResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceUsePgsResponse(coreResponse)
    }

    class DeviceUsePgsResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
