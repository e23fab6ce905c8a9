/*
 * Shared base for the push calls: subclasses list fields in jsonBody and set coreRequest.url, then
 * call this toCoreRequest, which adds fields through putCI and encodes the body as UTF-8.
 * PushResponse turns the reply's errno into the success flag.
 */
package com.prilerex.hiveprotocol.push

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class Push : ProtocolRequest() {
    internal override fun toCoreRequest(): Request {
        // Set json arguments.
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
    }

    open class PushResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Starts at -1, so a reply that fails at transport level or cannot be parsed reports
         * failure; only errno 0 counts as success.
         */
        var errno = -1
        var error = ""
        val isFailure: Boolean get() = !isSuccess()
        val reason: String get() = error

        override fun isSuccess(): Boolean {
            return (errno == 0)
        }

        init {
            try {
                if(coreResponse.isSuccess()) {
                    errno = contentJSONObject.getInt("errno")
                    // optString is used here while errno uses getInt, so only a missing errno
                    // sends parsing into the catch below.
                    error = contentJSONObject.optString("error")
                }
            }
            catch (e : Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }
    }
}
