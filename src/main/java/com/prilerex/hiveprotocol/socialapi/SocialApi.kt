/*
 * Base for the social calls: it writes jsonBody as a plain-text body with a JSON Accept header,
 * and it parses error_code and error_msg from replies. Subclasses set the URL and then delegate
 * here. The base toResponse does nothing, so each subclass builds its own response.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class SocialApi : ProtocolRequest() {

    internal override fun toCoreRequest(): Request {
        jsonBody.putCI()

        coreRequest.header.put("Accept", Request.ContentType.JSON.value)
        coreRequest.contentType = Request.ContentType.TEXT_PLAIN
        // The body is the JSON text as bytes, while the content type says plain text; the Accept
        // header still asks for JSON.
        coreRequest.body = jsonBody.toString().toByteArray()

        return super.toCoreRequest()
    }

    internal override fun toCoreRequest(requestType:Int, additionalData:String): Request {
        when (requestType) {
            1 -> {
                coreRequest.header.put("Accept", Request.ContentType.JSON.value)
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN

                // Encrypt the body with the supplied public key; fall back to plain JSON on failure
                try {
                    // The key is read and removed before encryption, so neither the encrypted body
                    // nor the fallback body contains public_key; unlike the other branches, putCI
                    // is not called.
                    val key = jsonBody.optString("public_key")
                    jsonBody.remove("public_key")
                    coreRequest.body = Crypto.encryptRSA(jsonBody.toString(), key).toByteArray()
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    coreRequest.body = jsonBody.toString().toByteArray()
                }

                return super.toCoreRequest()
            }
            // Type 2, and any value other than 1, builds the same request as the no-argument
            // toCoreRequest.
            2 -> {
                jsonBody.putCI()

                coreRequest.header.put("Accept", Request.ContentType.JSON.value)
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN
                coreRequest.body = jsonBody.toString().toByteArray()

                return super.toCoreRequest()
            }
            else -> {
                jsonBody.putCI()

                coreRequest.header.put("Accept", Request.ContentType.JSON.value)
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN
                coreRequest.body = jsonBody.toString().toByteArray()

                return super.toCoreRequest()
            }
        }
    }

    internal override fun toResponse(coreResponse: Response) = Unit


    open class SocialApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var errorCode: Int = -1
        var errorMsg: String = ""

        override fun isSuccess(): Boolean {
            return errorCode == 0
        }

        init {
            try {
                // Only a successful core response is parsed; otherwise errorCode stays -1 and
                // errorMsg stays empty. A missing error_code makes getInt throw, which also ends
                // in -1 with an "[Exception] ..." message, so isSuccess holds only for an explicit
                // 0.
                if (coreResponse.isSuccess) {
                    this.errorCode = contentJSONObject.getInt("error_code")
                    this.errorMsg = contentJSONObject.optString("error_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                this.errorCode = -1
                this.errorMsg = "[Exception] " + e
            }
        }
    }
}
