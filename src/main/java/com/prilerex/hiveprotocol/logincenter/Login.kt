/*
 * Logs in with a platform uid and token along with the current vid and sessionkey. The request
 * goes to the login URL through LoginCenter's encryption. LoginResponse reads the account vid,
 * sessionkey and url from the decrypted content.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Login: LoginCenter() {
    lateinit var response: LoginResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_sessionkey)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_token)
    }

    override fun toCoreRequest(): Request {
        // The URL is set before super so that it is in place when the base classes build the
        // request.
        coreRequest.url = UrlManager.LoginCenter.login
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LoginResponse(coreResponse)
    }

    class LoginResponse(coreResponse: Response): LoginCenterResponse(coreResponse) {
        var accountVid = ""
        var accountSessionkey =""
        var url = ""

        init {
            // These fields are read whatever errno says, and absent keys become empty strings
            // through optString. A failure inside contentJSONObject is logged and marks errno as
            // -1.
            try {
                accountVid = contentJSONObject.optString("vid")
                accountSessionkey = contentJSONObject.optString("sessionkey")
                url = contentJSONObject.optString("url")
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }
    }
}
