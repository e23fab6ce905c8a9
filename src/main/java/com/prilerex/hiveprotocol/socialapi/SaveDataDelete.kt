/*
 * Sends the save-data delete call and wraps its reply; the URL is set first, then SocialApi fills
 * in the headers and body.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SaveDataDelete : SocialApi() {

    /**
     * Assigned only in toResponse, so reading it before a reply has been handled throws.
     */
    lateinit var response: SaveDataDeleteResponse
        private set

    internal override fun toCoreRequest(): Request {
        coreRequest.setUrl(UrlManager.SocialApi.getSaveDataDelete())
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SaveDataDeleteResponse(coreResponse)
    }

    class SaveDataDeleteResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse) {

    }
}
