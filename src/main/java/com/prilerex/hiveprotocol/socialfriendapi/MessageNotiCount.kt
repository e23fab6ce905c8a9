/*
 * Fetches a message notification count: toCoreRequest sets the URL and then defers to the base
 * request builder, and toResponse builds a response that, after the base reads error_code, pulls
 * messages_count out of the data object.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class MessageNotiCount : SocialFriendApi() {

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.messageNotiCount
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MessageNotiCountResponse(coreResponse)
    }

    lateinit var response: MessageNotiCountResponse

    class MessageNotiCountResponse (coreResponse: Response) : SocialFriendApiResponse (coreResponse) {

        var messageCount: Int = 0

        init {
            if (isSuccess) {
                try {
                    // With {"data":{"messages_count":3}} this yields 3, and a missing data object
                    // falls to 0 through the elvis.
                    messageCount = contentJSONObject.optJSONObject("data")?.optInt("messages_count") ?: 0
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)

                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }

}
