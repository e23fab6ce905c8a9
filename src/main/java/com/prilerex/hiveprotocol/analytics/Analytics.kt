/*
 * Sends analytics payloads as gzip-compressed JSON and reads back a success flag and an optional
 * message. Subclasses set the request URL in their own toCoreRequest and then call this one, which
 * serializes the body, compresses it and passes it to ProtocolRequest. Results are read through
 * AnalyticsResponse, which subclasses build in their toResponse.
 */
package com.prilerex.hiveprotocol.analytics

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class Analytics : ProtocolRequest() {
    /**
     * jsonBody.putCI() runs before serialization, so whatever it adds is part of the compressed
     * body; the url must already be set by the subclass.
     */
    override fun toCoreRequest(): Request {
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.header["Accept-Encoding"] = Request.ContentType.GZIP.value
        coreRequest.header["Content-Encoding"] = Request.ContentType.GZIP.value

        jsonBody.putCI()
        coreRequest.body = Crypto.gzip(jsonBody.toString())

        return super.toCoreRequest()
    }

    /**
     * Deliberately empty: subclasses call super and then build their own typed response.
     */
    override fun toResponse(coreResponse: Response) {}

    open class AnalyticsResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var success = false
        var message: String? = null

        /**
         * success is true only when the transport succeeded and the content holds "success": true.
         * The `as? String` cast turns a non-string message into null. Any exception forces success
         * to false and puts the exception text in message.
         */
        init {
            try {
                if (coreResponse.isSuccess()) {
                    success = contentJSONObject.optBoolean("success", false)
                    message = contentJSONObject.opt("message") as? String
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString())
                success = false
                message = "[Exception] $e"
            }
        }

        override fun isSuccess() = success
    }
}
