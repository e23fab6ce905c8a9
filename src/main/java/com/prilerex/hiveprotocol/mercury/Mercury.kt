/*
 * Provides the shared base for the Mercury requests and their replies. Subclasses fill jsonBody in
 * their init blocks and set the URL, then call this toCoreRequest, which applies putCI and writes
 * jsonBody as the body before ProtocolRequest finishes the request. On replies, subclasses call
 * the no-op toResponse and then build a response that reads a status code from the JSON.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class Mercury : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        // This is a byte snapshot in UTF-8, the default for toByteArray, so later changes to
        // jsonBody do not reach this body.
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

    open class MercuryResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Stays -1 when the transport failed or parsing threw; for example {"error":0} succeeds
         * and {"error":3} fails.
         */
        var error: Int = -1
        var errormsg: String? = null
        override fun isSuccess() = error == 0

        init {
            try {
                if (coreResponse.isSuccess) {
                    // If getInt throws, the catch resets error to -1 even when a value was partly
                    // read.
                    error = contentJSONObject.getInt("error")
                    errormsg = contentJSONObject.optString("errormsg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString())
                error = -1
                errormsg = "[Exception] ${e}"
            }
        }
    }

    open class PromotionV1Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var result_code: Int = -1
        var result_message: String? = null
        /**
         * Success here means result_code 200, not 0.
         */
        override fun isSuccess() = result_code == 200

        init {
            try {
                if (coreResponse.isSuccess) {
                    result_code = contentJSONObject.getInt("result_code")
                    result_message = contentJSONObject.optString("result_message")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString())
                result_code = -1
                result_message = "[Exception] ${e}"
            }
        }
    }
}
