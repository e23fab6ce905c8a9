/*
 * Sends the current vid and session key along with platform, uid, token and update_vid to the
 * login center, and reads back a replacement vid and session key. The constructor fills the six
 * body entries, toCoreRequest sets the update URL before LoginCenter builds the request, and
 * toResponse must run before the lateinit response is read.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Update : LoginCenter() {

    lateinit var response: UpdateResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_sessionkey)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_token)
        jsonBody.put(HiveKeys.KEY_update_vid)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.update
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UpdateResponse(coreResponse)
    }

    class UpdateResponse(coreResponse : Response) : LoginCenterResponse(coreResponse) {
        /**
         * Both fields come from the reply's vid and sessionkey keys. They stay empty if the call
         * failed, and also if an exception was caught, in which case errno becomes -1 and error
         * holds the exception text.
         */
        var accountVid = ""
        var accountSessionkey = ""

        init {
            if (isSuccess()) {
                try {
                    accountVid = contentJSONObject.optString("vid")
                    accountSessionkey = contentJSONObject.optString("sessionkey")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
