package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * The engagement coupon use; the caller sets its fields through Protocol.setParam.
 */
class Coupon : PromotionV2() {
    class CouponResponse(coreResponse: Response) : PromotionV2Response(coreResponse)

    /**
     * lateinit: set only by toResponse, so reading it earlier throws.
     */
    lateinit var response: CouponResponse
        private set

    /**
     * The URL is read on each send, so a changed serverUrl takes effect; super then completes the
     * request.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.coupon
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CouponResponse(coreResponse)
    }
}
