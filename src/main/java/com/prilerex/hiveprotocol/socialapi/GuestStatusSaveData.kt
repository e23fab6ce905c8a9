/*
 * Sends the guest status save call: toCoreRequest sets its URL on the shared coreRequest before
 * the base class builds it, and toResponse lets the base class process the reply before wrapping
 * it in a response with no fields of its own.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GuestStatusSaveData internal constructor() : SocialApi() {

    lateinit var response: GuestStatusSaveDataResponse
        private set


    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.guestStatusSaveData

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestStatusSaveDataResponse(coreResponse)
    }


    class GuestStatusSaveDataResponse internal constructor(coreResponse: Response) :
        SocialApi.SocialApiResponse(coreResponse)
}
