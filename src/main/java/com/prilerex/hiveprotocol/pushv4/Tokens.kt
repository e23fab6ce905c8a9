package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.push.Push

/** Uploads the device's push tokens (v4); the fields are set by the caller. */
class Tokens : Push() {
    internal override fun toCoreRequest(): Request {
        // The URL is set first, because super.toCoreRequest builds the request.
        coreRequest.url = UrlManager.PushV4.tokens
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = TokensResponse(coreResponse)
    }

    /**
     * Reading this before toResponse has run throws UninitializedPropertyAccessException.
     */
    lateinit var response : TokensResponse

    class TokensResponse(coreResponse: Response) : PushResponse(coreResponse)
}
