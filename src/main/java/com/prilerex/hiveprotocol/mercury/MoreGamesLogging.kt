/*
 * Builds the logging request that goes with MoreGames, sending the same mq_ keys except that the
 * button-type key replaces orientation. toCoreRequest sets the logging URL and leaves body
 * serialization to Mercury. toResponse keeps the reply as a MoreGamesLoggingResponse whose error
 * field decides success.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class MoreGamesLogging : Mercury() {
    class MoreGamesLoggingResponse(coreResponse: Response) : MercuryResponse(coreResponse)

    /**
     * Stays unset until toResponse runs; reading it earlier throws.
     */
    lateinit var response: MoreGamesLoggingResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_mq_appid)
        jsonBody.put(HiveKeys.KEY_mq_did)
        jsonBody.put(HiveKeys.KEY_mq_mac)
        jsonBody.put(HiveKeys.KEY_mq_vid)
        jsonBody.put(HiveKeys.KEY_mq_uid)
        jsonBody.put(HiveKeys.KEY_mq_lan)
        jsonBody.put(HiveKeys.KEY_mq_con)
        jsonBody.put(HiveKeys.KEY_mq_devicetype)
        jsonBody.put(HiveKeys.KEY_mq_appver)
        jsonBody.put(HiveKeys.KEY_mq_appvercode)
        jsonBody.put(HiveKeys.KEY_mq_osver)
        jsonBody.put(HiveKeys.KEY_mq_libver)
        // This is the only key that differs from MoreGames.
        jsonBody.put(HiveKeys.KEY_mq_buttontype)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.getMoreGamesLogging()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MoreGamesLoggingResponse(coreResponse)
    }
}
