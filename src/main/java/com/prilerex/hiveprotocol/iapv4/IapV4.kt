package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/** Base of the in-app purchase calls: plain JSON with the common identifiers; "api" names the call. */
open class IapV4 : ProtocolRequest() {
    /**
     * The superclass init runs before each subclass init, so these base keys are in place before a
     * subclass adds its own.
     */
    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_market_id)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_vid_type)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_vid_sessionkey)
        jsonBody.put(HiveKeys.KEY_uid_sessionkey)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_api_ver)
    }

    override fun toCoreRequest(): Request {
        // Added at send time, after the subclass has set the URL and its init has put its keys.
        jsonBody.putCI()
        // toByteArray() with no argument encodes UTF-8 in Kotlin, the same bytes ActiveUser sends.
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

    /** iapV4Result stays -1 when no server result was parsed (a transport failure). */
    open class IapV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var iapV4Result = -1
        var iapV4ResultMsg = ""

        /**
         * Success is the server's result field being 0, not transport success.
         */
        override fun isSuccess(): Boolean {
            return iapV4Result == 0
        }

        init {
            try {
                if (coreResponse.isSuccess) {
                    // getInt throws when result is missing or not a number; the catch resets
                    // iapV4Result to -1 and puts the exception text in iapV4ResultMsg.
                    iapV4Result = contentJSONObject.getInt("result")
                    iapV4ResultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                iapV4Result = -1
                iapV4ResultMsg = "[Exception] $e"
            }
        }
    }
}
