/*
 * Issues a call whose URL depends on the entry point. The no-argument form targets the
 * device-registered URL, while the typed form targets the undefined-request URL plus a
 * caller-supplied suffix. Both forms keep the reply.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UndefinedRequest : SocialApi() {

    lateinit var response: UndefinedRequestResponse
        private set

    internal override fun toCoreRequest(): Request {
        coreRequest.setUrl(UrlManager.SocialApi.getDeviceRegistered())
        return super.toCoreRequest()
    }

    internal override fun toCoreRequest(requestType:Int, additionalData:String): Request {
        // additionalData is appended with no separator, so a value of "abc" yields the base URL
        // immediately followed by "abc".
        coreRequest.setUrl(UrlManager.SocialApi.getUndefinedRequest() + additionalData)
        return super.toCoreRequest(requestType, additionalData)
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UndefinedRequestResponse(coreResponse)
    }

    class UndefinedRequestResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse) {

    }
}
