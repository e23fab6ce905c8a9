/*
 * Sends only the uid and hash keys to the check-uid URL and wraps the reply in a CheckUidResponse,
 * using the same build-then-parse sequence as the other Mercury requests.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class CheckUid : Mercury() {
    class CheckUidResponse(coreResponse: Response) : MercuryResponse(coreResponse)

    /**
     * Set only by toResponse, so it can be read only after a reply has arrived.
     */
    lateinit var response: CheckUidResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_hash)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.getCheckUid()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CheckUidResponse(coreResponse)
    }
}
