/*
 * Fetches the review prompt and parses it into a state, a link and button labels. The URL is set
 * before the base class builds the request. toResponse must run before response is read, because
 * response is lateinit. Parse failures are logged as warnings and set the result code to -1.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Review : PromotionV2() {
    class ReviewResponse(coreResponse: Response): PromotionV2Response(coreResponse) {
        val keyOk = "ok"
        val keyNo = "no"
        val keyNext = "next"
        /**
         * Stays -1 if the reply failed or parsing threw; a successful reply without a state key
         * gives 0 through optInt.
         */
        var state = -1
        var url = ""
        var labelTitle = ""
        var labelMsg = ""
        var labelOk = ""
        var labelNo = ""
        var labelNext = ""

        init {
            if (isSuccess()) {
                try {
                    state = contentJSONObject.optInt("state")
                    if (state == 1) {
                        url = contentJSONObject.optString("url")
                        contentJSONObject.optJSONObject("label")?.let {
                            labelTitle = it.optString("title")
                            labelMsg = it.optString("msg")
                            // Labels default to their own key names, so a missing "ok" entry
                            // yields "ok"; without a label object all labels stay empty.
                            labelOk = it.optString(keyOk, keyOk)
                            labelNo = it.optString(keyNo, keyNo)
                            labelNext = it.optString(keyNext, keyNext)
                        }
                    }

                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: ReviewResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.review
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReviewResponse(coreResponse)
    }
}
