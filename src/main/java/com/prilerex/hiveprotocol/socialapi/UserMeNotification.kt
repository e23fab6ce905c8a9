/*
 * Sends a request to the userMeNotifications URL with the uid list key put into the body at
 * construction. The reply is kept as a UserMeNotificationResponse, which parses nothing beyond the
 * base SocialApiResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class UserMeNotification : SocialApi() {
    init {
        jsonBody.put(HiveKeys.KEY_uid_list)
    }

    override fun toCoreRequest(): Request {
        // Set just before the base class builds the Request, so each call uses this URL.
        coreRequest.url = UrlManager.SocialApi.userMeNotifications
        return super.toCoreRequest()
    }

    lateinit var response: UserMeNotificationResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeNotificationResponse(coreResponse)
    }

    class UserMeNotificationResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
