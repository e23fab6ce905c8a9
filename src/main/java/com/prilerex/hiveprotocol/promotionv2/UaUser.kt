/*
 * Sends the UA user call: toCoreRequest sets its URL before the base class builds the request, and
 * toResponse wraps the reply; response is lateinit, so reading it earlier throws.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UaUser : PromotionV2() {
    class UaUserResponse(coreResponse: Response): PromotionV2Response(coreResponse)

    lateinit var response: UaUserResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.uaUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UaUserResponse(coreResponse)
    }
}
