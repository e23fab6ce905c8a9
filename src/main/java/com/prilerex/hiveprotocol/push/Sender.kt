/*
 * Asks the server for the push sender value: only appid goes into the JSON body, the request
 * targets the sender URL, and SenderResponse reads the sender string after the base response has
 * parsed errno.
 */
package com.prilerex.hiveprotocol.push

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Sender : Push() {
    internal override fun toCoreRequest(): Request {
        // Set API.
        coreRequest.url = UrlManager.Push.sender
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Set response.
        response = SenderResponse(coreResponse)
    }

    init {
        jsonBody put HiveKeys.KEY_appid
    }

    /**
     * Assigned in toResponse; reading it before a reply is handled throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response : SenderResponse

    class SenderResponse(coreResponse: Response) : PushResponse(coreResponse) {
        var sender = ""

        init {
            // Parsed only when errno was 0; if sender is missing, errno becomes -1, so isSuccess
            // turns false and sender stays empty.
            if(this.isSuccess()) {
                try {
                    sender = contentJSONObject.getString("sender")
                }
                catch (e : Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
