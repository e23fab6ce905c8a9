/*
 * Builds the Review request with the same thirteen mq_ keys as MoreGames, orientation included, so
 * only the URL differs between the two. As in the other Mercury requests, toCoreRequest sets the
 * URL first and then lets the base class serialize jsonBody. toResponse wraps the reply in a
 * ReviewResponse.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Review : Mercury() {
    class ReviewResponse(coreResponse: Response) : MercuryResponse(coreResponse)

    /**
     * Assigned only by toResponse, so read it only after the reply has been handled.
     */
    lateinit var response: ReviewResponse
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
        jsonBody.put(HiveKeys.KEY_mq_orient)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.getReview()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReviewResponse(coreResponse)
    }
}
