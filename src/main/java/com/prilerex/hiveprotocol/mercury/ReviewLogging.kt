/*
 * Builds the logging request paired with Review, sending the same key set as MoreGamesLogging,
 * with button type in place of orientation, to the review-logging URL. Serialization happens in
 * Mercury.toCoreRequest after the URL is set. toResponse stores a ReviewLoggingResponse that
 * reports success only when the reply carries error 0.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class ReviewLogging : Mercury() {
    class ReviewLoggingResponse(coreResponse: Response) : MercuryResponse(coreResponse)

    /**
     * Stays unset until toResponse runs.
     */
    lateinit var response: ReviewLoggingResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_mq_appid)
        jsonBody.put(HiveKeys.KEY_mq_did)
        jsonBody.put(HiveKeys.KEY_mq_mac)
        jsonBody.put(HiveKeys.KEY_mq_vid)
        jsonBody.put(HiveKeys.KEY_mq_uid)
        jsonBody.put(HiveKeys.KEY_mq_lan)
        jsonBody.put(HiveKeys.KEY_mq_con)
        jsonBody.put(HiveKeys.KEY_mq_devicetype)
        jsonBody.put(HiveKeys.KEY_mq_appver)
        jsonBody.put(HiveKeys.KEY_mq_appvercode)
        jsonBody.put(HiveKeys.KEY_mq_osver)
        jsonBody.put(HiveKeys.KEY_mq_libver)
        // Button type replaces the orientation key that Review sends.
        jsonBody.put(HiveKeys.KEY_mq_buttontype)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.getReviewLogging()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReviewLoggingResponse(coreResponse)
    }
}
