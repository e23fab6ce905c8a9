/*
 * Sends the image upload call with the JSON body from SocialApi and keeps the reply; read response
 * only after toResponse has run.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UploadImage : SocialApi() {

    lateinit var response: UploadImagedResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.setUrl(UrlManager.SocialApi.getUploadImage())
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UploadImagedResponse(coreResponse)
    }

    class UploadImagedResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse) {

    }
}
