/*
 * Sends a push confirmation: appid, did, vid, country, language, sendtype and bulk_id are listed
 * for the JSON body, toCoreRequest sets the confirm URL before Push serializes the body, and
 * toResponse keeps the reply, which carries only errno and error.
 */
package com.prilerex.hiveprotocol.push

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Confirm : Push() {
    internal override fun toCoreRequest(): Request {
        // Set API.
        coreRequest.url = UrlManager.Push.confirm
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Set response.
        response = ConfirmResponse(coreResponse)
    }

    init {
        jsonBody put HiveKeys.KEY_appid
        jsonBody put HiveKeys.KEY_did
        jsonBody put HiveKeys.KEY_vid
        jsonBody put HiveKeys.KEY_country
        jsonBody put HiveKeys.KEY_language
        jsonBody put HiveKeys.KEY_sendtype
        jsonBody put HiveKeys.KEY_bulk_id
    }

    lateinit var response : ConfirmResponse

    class ConfirmResponse(coreResponse: Response) : PushResponse(coreResponse) {
    }
}
