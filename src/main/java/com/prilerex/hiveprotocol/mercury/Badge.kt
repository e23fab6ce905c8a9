/*
 * Builds the Badge request. The init block fills the inherited jsonBody with twelve keys.
 * toCoreRequest points the request at the badge URL before the shared Mercury serialization runs.
 * toResponse stores the parsed reply.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Badge : Mercury() {
    class BadgeResponse(coreResponse: Response) : MercuryResponse(coreResponse)
    /**
     * Assigned only in toResponse; reading it before a reply has been handled throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: BadgeResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_mac)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_lan)
        jsonBody.put(HiveKeys.KEY_con)
        jsonBody.put(HiveKeys.KEY_devicetype)
        jsonBody.put(HiveKeys.KEY_appver)
        jsonBody.put(HiveKeys.KEY_osver)
        jsonBody.put(HiveKeys.KEY_libver)
        jsonBody.put(HiveKeys.KEY_showtype)
    }

    /**
     * Sets the URL, then lets Mercury serialize the body and return the finished request.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.getBadge()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = BadgeResponse(coreResponse)
    }
}
