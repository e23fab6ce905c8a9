/*
 * Sends an adult-check request to the adult-confirm service with app, device, user and session
 * fields. toCoreRequest sets the adult-check URL, then AdultConfirm's version writes the body.
 * toResponse stores an AdultCheckResponse, which adds nothing to the parent's reading of result
 * and result_msg.
 */
package com.prilerex.hiveprotocol.adultconfirm

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class AdultCheck : AdultConfirm() {
    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_market_id)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_uid_sessionkey)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_vid_sessionkey)
        jsonBody.put(HiveKeys.KEY_world)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AdultConfirm.adultCheck
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // The parent's toResponse is empty, so all parsing happens in the AdultCheckResponse
        // constructor.
        super.toResponse(coreResponse)
        response = AdultCheckResponse(coreResponse)
    }

    class AdultCheckResponse(coreResponse: Response) : AdultConfirmResponse(coreResponse) {
    }

    lateinit var response: AdultCheckResponse
        private set
}
