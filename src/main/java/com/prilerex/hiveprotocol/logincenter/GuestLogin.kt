/*
 * Performs a guest login. The request sends country, language, vid and sessionkey, along with the
 * shared LoginCenter keys, to the guestLogin URL. GuestLoginResponse then pulls the new vid and
 * sessionkey out of the decrypted content.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class GuestLogin: LoginCenter() {
    /**
     * Assigned in toResponse and unset until then.
     */
    lateinit var response: GuestLoginResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_sessionkey)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.guestLogin
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestLoginResponse(coreResponse)
    }

    class GuestLoginResponse(coreResponse: Response): LoginCenterResponse(coreResponse) {
        var guestVid = ""
        var guestSessionkey =""

        init {
            // These fields are read whatever errno says, and optString leaves a field empty when
            // its key is absent. So only isSuccess tells a real guest login apart from an empty
            // one.
            try {
                guestVid = contentJSONObject.optString("vid")
                guestSessionkey = contentJSONObject.optString("sessionkey")
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }
    }
}
