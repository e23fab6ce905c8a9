/*
 * Reports a review button click. Construction adds the button type key to the body, toCoreRequest
 * sets the review click URL before the base class builds the request, and toResponse wraps the
 * reply without extra parsing.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class ReviewClick : PromotionV2() {
    class ReviewClickResponse(coreResponse: Response) : PromotionV2Response(coreResponse)

    init {
        jsonBody.put(HiveKeys.KEY_type_button)
    }

    lateinit var response: ReviewClickResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.reviewClick
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReviewClickResponse(coreResponse)
    }
}
