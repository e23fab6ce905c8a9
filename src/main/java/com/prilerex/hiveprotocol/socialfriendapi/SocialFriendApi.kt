/*
 * Shared base for the social friend calls. Subclasses set coreRequest.url and then call
 * toCoreRequest here, which finishes jsonBody and encodes it. After the reply arrives, each
 * subclass calls the empty toResponse and builds a SocialFriendApiResponse subtype, whose init
 * reads error_code before the subclass init parses its own fields.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class SocialFriendApi : ProtocolRequest() {

    override fun toCoreRequest(): Request {

        jsonBody.putCI()
        coreRequest.header.put("Accept", Request.ContentType.JSON.value)

        // The JSON body is sent as UTF-8 plain text
        coreRequest.contentType = Request.ContentType.TEXT_PLAIN
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {}

    open class SocialFriendApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var errorCode: Int = -1
        var errorMsg: String = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    // getInt throws when error_code is missing, which lands in the catch.
                    // errorCode also stays -1 when coreResponse is not successful, so isSuccess()
                    // is false unless the server sent 0.
                    errorCode = contentJSONObject.getInt("error_code")
                    errorMsg = contentJSONObject.optString("error_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)

                errorCode = -1
                errorMsg = "[Exception] $e"
            }
        }

        override fun isSuccess(): Boolean =
            errorCode == 0
    }
}

// Setter-call forms used by the subclasses' catch blocks.
fun SocialFriendApi.SocialFriendApiResponse.setErrorCode(code: Int) { errorCode = code }
fun SocialFriendApi.SocialFriendApiResponse.setErrorMsg(msg: String) { errorMsg = msg }
