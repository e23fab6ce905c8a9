/*
 * Reports that a video was closed, setting the video close URL before the base class builds the
 * request and wrapping the reply in a response with no extra fields.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class VideoClose: PromotionV2() {
    class VideoCloseResponse(coreResponse: Response): PromotionV2Response(coreResponse)
    lateinit var response: VideoCloseResponse
        private set

    /**
     * The runtime, message and close-type keys enter the body at construction, before any request
     * is built.
     */
    init {
        jsonBody.put(HiveKeys.KEY_runtime)
        jsonBody.put(HiveKeys.KEY_message)
        jsonBody.put(HiveKeys.KEY_type_video_close)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.videoClose
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VideoCloseResponse(coreResponse)
    }
}
