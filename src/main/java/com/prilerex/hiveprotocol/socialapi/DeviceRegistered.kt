/*
 * Wraps the device-registered call: toCoreRequest sets its URL on the shared coreRequest before
 * the base class builds the request, and toResponse lets the base class handle the reply before
 * wrapping it in DeviceRegisteredResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class DeviceRegistered internal constructor() : SocialApi() {

    lateinit var response: DeviceRegisteredResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.deviceRegistered
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceRegisteredResponse(coreResponse)
    }

    class DeviceRegisteredResponse internal constructor(coreResponse: Response) :
        SocialApi.SocialApiResponse(coreResponse)
}
