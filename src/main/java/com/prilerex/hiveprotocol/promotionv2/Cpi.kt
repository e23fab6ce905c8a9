package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * The install (download) report; the caller sets its fields through Protocol.setParam.
 */
class Cpi : PromotionV2() {
    class CpiResponse(coreResponse: Response) : PromotionV2Response(coreResponse)

    /**
     * Reading response before toResponse throws, since it is lateinit.
     */
    lateinit var response: CpiResponse
        private set

    /**
     * Sets the URL on every send before super runs, so a new configured address applies to the
     * next call.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.cpi
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CpiResponse(coreResponse)
    }
}
