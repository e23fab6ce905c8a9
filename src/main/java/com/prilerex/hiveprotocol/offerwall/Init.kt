/*
 * Builds the offerwall init request. Its fourteen HiveKeys fields go into jsonBody at
 * construction, and the advertising-id and limit-ad-tracking pair are among them.
 * Offerwall.toCoreRequest serializes that body after this class sets the init URL. toResponse then
 * wraps the reply so error and errormsg can be read.
 */
package com.prilerex.hiveprotocol.offerwall

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Init : Offerwall() {

    init {
        put(jsonBody, HiveKeys.KEY_oq_appid)
        put(jsonBody, HiveKeys.KEY_oq_did)
        put(jsonBody, HiveKeys.KEY_oq_advertising_id)
        put(jsonBody, HiveKeys.KEY_oq_is_limit_ad_tracking)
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
    }

    /**
     * This stays uninitialized until toResponse runs, and reading it earlier throws.
     */
    lateinit var response: InitResponse
        private set

    override fun toCoreRequest(): Request {
        // The URL has to be set before super, because super produces the finished Request.
        coreRequest.url = UrlManager.Offerwall.init
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = InitResponse(coreResponse)
    }

    class InitResponse(coreResponse: Response) : OfferwallResponse(coreResponse) {

    }
}
