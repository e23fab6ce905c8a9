/*
 * Sends the push agreement choices: appid, did, vid, ad_push and night_push go into the JSON body,
 * the request targets the agreeV1Set URL, and the reply carries only the errno and error parsed by
 * PushResponse.
 */
package com.prilerex.hiveprotocol.push

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class AgreeV1Set : Push() {
    internal override fun toCoreRequest(): Request {
        // Set API.
        coreRequest.url = UrlManager.Push.agreeV1Set
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Set response.
        response = AgreeV1SetResponse(coreResponse)
    }

    init {
        jsonBody put HiveKeys.KEY_appid
        jsonBody put HiveKeys.KEY_did
        jsonBody put HiveKeys.KEY_vid
        jsonBody put HiveKeys.KEY_ad_push
        jsonBody put HiveKeys.KEY_night_push
    }

    /**
     * Set only by toResponse, so it must not be read before a reply is handled.
     */
    lateinit var response : AgreeV1SetResponse

    class AgreeV1SetResponse(coreResponse: Response) : PushResponse(coreResponse)
}
