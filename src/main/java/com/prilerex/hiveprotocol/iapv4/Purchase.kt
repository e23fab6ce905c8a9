package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * Sends only the IapV4 base keys; anything else must be in jsonBody before toCoreRequest
 * serializes it.
 */
class Purchase : IapV4() {
    class PurchaseResponse(coreResponse: Response) : IapV4Response(coreResponse)

    lateinit var response: PurchaseResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.purchase
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PurchaseResponse(coreResponse)
    }
}
