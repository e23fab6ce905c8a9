/*
 * Sends the save-data download call: toCoreRequest sets the URL, then SocialApi builds the headers
 * and body, and toResponse stores the parsed reply.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SaveDataDownload : SocialApi() {

    lateinit var response: SaveDataDownloadResponse
        private set

    internal override fun toCoreRequest(): Request {
        coreRequest.setUrl(UrlManager.SocialApi.getSaveDataDownload())
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // The base toResponse does nothing, so this assignment is the only parsing; error_code
        // handling comes from SocialApiResponse.
        response = SaveDataDownloadResponse(coreResponse)
    }

    class SaveDataDownloadResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse) {

    }
}
