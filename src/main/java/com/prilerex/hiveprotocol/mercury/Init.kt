/*
 * Prepares the Init request, which has the largest body of these Mercury calls: the twelve keys it
 * shares with Badge plus advertising, screen size, act and additional-info keys. The body is
 * serialized when toCoreRequest runs, after the init URL is set. toResponse turns the reply into
 * an InitResponse whose error field decides success.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Init : Mercury() {
    class InitResponse(coreResponse: Response) : MercuryResponse(coreResponse)

    /**
     * Holds the parsed reply; it stays unset until toResponse has run.
     */
    lateinit var response: InitResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_mac)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_lan)
        jsonBody.put(HiveKeys.KEY_con)
        jsonBody.put(HiveKeys.KEY_devicetype)
        jsonBody.put(HiveKeys.KEY_appver)
        jsonBody.put(HiveKeys.KEY_osver)
        jsonBody.put(HiveKeys.KEY_libver)
        jsonBody.put(HiveKeys.KEY_showtype)
        // From here on the keys go beyond Badge's list.
        jsonBody.put(HiveKeys.KEY_advertising_id)
        jsonBody.put(HiveKeys.KEY_is_limit_ad_tracking)
        jsonBody.put(HiveKeys.KEY_width)
        jsonBody.put(HiveKeys.KEY_height)
        jsonBody.put(HiveKeys.KEY_act)
        jsonBody.put(HiveKeys.KEY_additionalInfo)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.getInit()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = InitResponse(coreResponse)
    }
}
