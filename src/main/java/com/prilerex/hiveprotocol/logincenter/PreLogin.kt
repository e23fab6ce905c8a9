/*
 * Builds the pre-login request, which adds no body fields of its own, and reads vid, platform and
 * uid from the reply. toCoreRequest sets the URL and then defers to LoginCenter. toResponse has to
 * run before response is read, because response is lateinit.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class PreLogin : LoginCenter() {

    lateinit var response: PreLoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.preLogin
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PreLoginResponse(coreResponse)
    }

    class PreLoginResponse(coreResponse : Response) : LoginCenterResponse(coreResponse) {
        var vid = ""
        var platform = ""
        var uid = ""

        init {
            // The fields are read only on success and otherwise stay empty strings; optString
            // gives an empty string for an absent key, and any thrown exception sets errno to -1.
            if (isSuccess()) {
                try {
                    vid = contentJSONObject.optString("vid")
                    platform = contentJSONObject.optString("platform")
                    uid = contentJSONObject.optString("uid")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
