/*
 * Base for adult-confirm requests: toCoreRequest adds the putCI fields, writes the JSON body as
 * bytes and defers to ProtocolRequest, while subclasses set the URL and build their own response.
 * AdultConfirmResponse judges success by the server's result field, not only by the transport
 * status.
 */
package com.prilerex.hiveprotocol.adultconfirm

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import java.util.Locale

open class AdultConfirm : ProtocolRequest() {

    open class AdultConfirmResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var adultConfirmResult: String? = null
        var adultConfirmResultMsg: String? = null

        init {
            try {
                if (coreResponse.isSuccess) {
                    adultConfirmResult = contentJSONObject.optString("result")
                    adultConfirmResultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                adultConfirmResult = null
                adultConfirmResultMsg = "[Exception] $e"
            }
        }

        override fun isSuccess(): Boolean {
            // Success needs a result of Y or N in either case, compared after US-locale
            // upper-casing. For example, "n" counts, while "X" or a null result, left by a failed
            // call or a parse error, does not.
            return if (adultConfirmResult != null) {
                "Y" == adultConfirmResult!!.toUpperCase(Locale.US) || "N" == adultConfirmResult!!.toUpperCase(Locale.US)
            } else {
                false
            }
        }
    }

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    /**
     * Left empty, and each subclass assigns its own response here.
     */
    override fun toResponse(coreResponse: Response) {
    }
}
