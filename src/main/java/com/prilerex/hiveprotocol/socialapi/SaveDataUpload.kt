/*
 * Sends the save-data upload call and keeps its reply, which carries only the error code and
 * message parsed by SocialApiResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SaveDataUpload : SocialApi() {

    lateinit var response: SaveDataUploadResponse
        private set

    internal override fun toCoreRequest(): Request {
        // Set before delegating, so the URL is already in place when SocialApi writes the body and
        // returns the request.
        coreRequest.setUrl(UrlManager.SocialApi.getSaveDataUpload())
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SaveDataUploadResponse(coreResponse)
    }

    class SaveDataUploadResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse) {

    }
}
