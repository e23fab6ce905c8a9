/*
 * Sends the social connect call: toCoreRequest sets the URL before SocialApi builds the body, and
 * toResponse keeps the reply, which counts as a success only when error_code is 0.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SocialConnect : SocialApi() {

    lateinit var response: SocialConnectResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.setUrl(UrlManager.SocialApi.getSocialConnect())
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SocialConnectResponse(coreResponse)
    }

    class SocialConnectResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse) {

    }
}
