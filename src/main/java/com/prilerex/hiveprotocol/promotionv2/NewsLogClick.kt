package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * The news banner click log; the caller sets its fields through Protocol.setParam.
 */
class NewsLogClick : PromotionV2() {
    class NewsLogClickResponse(coreResponse: Response) : PromotionV2Response(coreResponse)

    /**
     * lateinit: throws if read before the reply has been handed to toResponse.
     */
    lateinit var response: NewsLogClickResponse
        private set

    override fun toCoreRequest(): Request {
        // The URL is set here on each send; a caller setting coreRequest.url itself would be
        // overwritten.
        coreRequest.url = UrlManager.PromotionV2.newsLogClick
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = NewsLogClickResponse(coreResponse)
    }
}
