package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/** Base of the v1 active-user calls: plain UTF-8 JSON with the common identifiers. */
open class ActiveUser : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        // Runs at send time, after the subclass has set the URL and its init has put its own keys.
        jsonBody.putCI()
        // The body is serialized only here; keys put into jsonBody after toCoreRequest are not
        // sent.
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

    open class ActiveUserResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var errno = -1
        var error = ""

        /**
         * Success is the server's errno, not the transport result. errno stays -1 on a transport
         * failure or when errno is missing.
         */
        override fun isSuccess(): Boolean {
            return (errno == 0)
        }

        init {
            try {
                if (coreResponse.isSuccess()) {
                    // getInt throws when errno is absent or not a number; the catch then resets
                    // errno to -1.
                    errno = contentJSONObject.getInt("errno")
                    error = contentJSONObject.optString("error")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }
    }
}
