/*
 * Builds the MoreGames request, which uses the mq_-prefixed key set, unlike Badge and Init, and
 * adds app version code and orientation keys. The URL from UrlManager is set before the shared
 * Mercury code serializes jsonBody. toResponse stores the reply as a MoreGamesResponse.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class MoreGames : Mercury() {
    class MoreGamesResponse(coreResponse: Response) : MercuryResponse(coreResponse)

    /**
     * Readable only after toResponse has assigned it; any earlier access throws.
     */
    lateinit var response: MoreGamesResponse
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
        // Review sends these same thirteen keys; MoreGamesLogging replaces this last key with
        // buttontype.
        jsonBody.put(HiveKeys.KEY_mq_orient)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.getMoreGames()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MoreGamesResponse(coreResponse)
    }
}
