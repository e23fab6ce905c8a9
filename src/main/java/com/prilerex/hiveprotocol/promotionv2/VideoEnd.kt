/*
 * Reports that a video finished: toCoreRequest sets the video end URL before the base class builds
 * the request, and toResponse stores the wrapped reply, which must happen before response is read.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class VideoEnd: PromotionV2() {
    class VideoEndResponse(coreResponse: Response): PromotionV2Response(coreResponse)

    lateinit var response: VideoEndResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.videoEnd
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VideoEndResponse(coreResponse)
    }
}
