/*
 * Builds the offerwall web request, which has the longest body here at twenty HiveKeys fields.
 * Unlike Init, it omits advertising id and limit-ad-tracking. Instead it adds path, carrier mcc
 * and mnc, event ID, asset code and amount, result and addionalInfo. toCoreRequest sets the web
 * URL, and toResponse fills response.
 */
package com.prilerex.hiveprotocol.offerwall

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Web : Offerwall() {

    init {
        put(jsonBody, HiveKeys.KEY_oq_appid)
        put(jsonBody, HiveKeys.KEY_oq_did)
        put(jsonBody, HiveKeys.KEY_oq_uid)
        put(jsonBody, HiveKeys.KEY_oq_vid)
        put(jsonBody, HiveKeys.KEY_oq_mac)
        put(jsonBody, HiveKeys.KEY_oq_devicetype)
        put(jsonBody, HiveKeys.KEY_oq_lan)
        put(jsonBody, HiveKeys.KEY_oq_con)
        put(jsonBody, HiveKeys.KEY_oq_osver)
        put(jsonBody, HiveKeys.KEY_oq_libver)
        put(jsonBody, HiveKeys.KEY_oq_appver)
        put(jsonBody, HiveKeys.KEY_oq_appvercode)
        // From this key onward, the fields are sent only by this request.
        put(jsonBody, HiveKeys.KEY_oq_addionalInfo)
        put(jsonBody, HiveKeys.KEY_oq_path)
        put(jsonBody, HiveKeys.KEY_oq_mcc)
        put(jsonBody, HiveKeys.KEY_oq_mnc)
        put(jsonBody, HiveKeys.KEY_oq_eventID)
        put(jsonBody, HiveKeys.KEY_oq_assetcode)
        put(jsonBody, HiveKeys.KEY_oq_assetamount)
        put(jsonBody, HiveKeys.KEY_oq_result)
    }

    /**
     * This is assigned only in toResponse, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: WebResponse
        private set

    override fun toCoreRequest(): Request {
        // The URL has to be in place before super finalizes the Request.
        coreRequest.url = UrlManager.Offerwall.web
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = WebResponse(coreResponse)
    }

    class WebResponse(coreResponse: Response) : OfferwallResponse(coreResponse) {

    }
}
