package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import org.json.JSONObject

/**
 * One server call: the JSON body the caller fills, and the HTTP request its family builds from it.
 * Protocol calls toCoreRequest, sends the request, then hands the reply to toResponse.
 */
open class ProtocolRequest {
    val jsonBody = JSONObject()
    val coreRequest = Request()

    internal open fun toCoreRequest(): Request = coreRequest

    /**
     * The two-argument form ignores both arguments and builds the same request as toCoreRequest(),
     * unless a family overrides it.
     */
    internal open fun toCoreRequest(requestType: Int, additionalData: String): Request = toCoreRequest()

    internal open fun toResponse(coreResponse: Response) {}

    override fun toString() = "${javaClass.simpleName}(url=${coreRequest.url}, body=$jsonBody)"
}
