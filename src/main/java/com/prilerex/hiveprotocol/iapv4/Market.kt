package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/**
 * Adds market_pid_type and both service-availability flags to the IapV4 base keys; posts to
 * IapV4/market.
 */
class Market : IapV4() {
    class MarketResponse(coreResponse: Response) : IapV4Response(coreResponse)

    lateinit var response: MarketResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_market_pid_type)
        jsonBody.put(HiveKeys.KEY_google_service_available)
        jsonBody.put(HiveKeys.KEY_ios_service_available)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.market
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // lateinit response: reading it before this assignment throws.
        response = MarketResponse(coreResponse)
    }
}
