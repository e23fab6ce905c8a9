/*
 * Offerwall is the base for offerwall calls. At send time, toCoreRequest passes jsonBody to putCI
 * and then turns the whole JSON object into the request body bytes before ProtocolRequest finishes
 * the Request. OfferwallResponse reads the server's numeric error and its message from the reply
 * content, and it counts only error 0 as success.
 */
package com.prilerex.hiveprotocol.offerwall

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class Offerwall: ProtocolRequest() {
    override fun toCoreRequest(): Request {
        putCI(jsonBody)
        // The body is serialized here, so any field put into jsonBody before toCoreRequest ends up
        // in the bytes.
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

    open class OfferwallResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * If the core reply is not a success, this stays at -1, so isSuccess returns false.
         */
        var error: Int = -1
        var errormsg: String? = null
        init {
            try {
                if (coreResponse.isSuccess) {
                    error = contentJSONObject.getInt("error")
                    errormsg = contentJSONObject.optString("errormsg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString())
                error = -1
                errormsg = "[Exception] $e"
            }
        }
        /**
         * A core reply that succeeded but carries error 3 still yields false here.
         */
        override fun isSuccess(): Boolean {
            return error == 0
        }
    }
}
