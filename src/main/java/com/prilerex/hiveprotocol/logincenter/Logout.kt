/*
 * Builds the logout request. The constructor adds the vid and sessionkey entries to the body, and
 * toCoreRequest sets the logout URL before LoginCenter builds the request. toResponse lets the
 * parent handle the reply, then wraps it in LogoutResponse.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Logout : LoginCenter() {

    lateinit var response: LogoutResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_sessionkey)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.logout
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LogoutResponse(coreResponse)
    }

    class LogoutResponse(coreResponse : Response) : LoginCenterResponse(coreResponse) {

    }
}
