package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/**
 * Adds only market_pid_type to the base keys; the reply is read only for result and result_msg.
 */
class Product : IapV4() {
    class ProductResponse(coreResponse: Response) : IapV4Response(coreResponse)

    lateinit var response: ProductResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_market_pid_type)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.product
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ProductResponse(coreResponse)
    }
}
