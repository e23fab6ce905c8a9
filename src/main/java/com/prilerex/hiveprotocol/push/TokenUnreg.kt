/*
 * Removes the device's push registration: appid, did and os go into the JSON body, toCoreRequest
 * sets the tokenUnreg URL before Push serializes the body, and the reply reports only errno and
 * error.
 */
package com.prilerex.hiveprotocol.push

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class TokenUnreg : Push() {
    internal override fun toCoreRequest(): Request {
        // Set API.
        coreRequest.url = UrlManager.Push.tokenUnreg
        return super.toCoreRequest()
    }

    /**
     * Calls the empty base method first, then wraps the reply.
     */
    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Set response.
        response = TokenUnregResponse(coreResponse)
    }

    init {
        jsonBody put HiveKeys.KEY_appid
        jsonBody put HiveKeys.KEY_did
        jsonBody put HiveKeys.KEY_os
    }

    lateinit var response : TokenUnregResponse

    class TokenUnregResponse(coreResponse: Response) : PushResponse(coreResponse) {
    }
}
