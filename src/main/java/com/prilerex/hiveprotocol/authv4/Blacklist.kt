/*
 * Requests block status for a device and player from the blacklist URL, using AuthV4's signing and
 * encryption. Fields are added at construction, the URL is set before the base class builds the
 * request, and toResponse stores a BlacklistResponse. Callers then use setBlacklistData to read
 * the block details.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Blacklist : AuthV4() {
    /**
     * Assigned only in toResponse; reading it earlier throws.
     */
    lateinit var response: BlacklistResponse
        private set

    /**
     * All of these are in jsonBody before AuthV4 serializes and encrypts it.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_player_id)
    }

    override fun toCoreRequest(): Request {
        // The URL must be set before super, because AuthV4 and ProtocolRequest build the request
        // afterwards.
        coreRequest.url = UrlManager.AuthV4.blacklist
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = BlacklistResponse(coreResponse)
    }

    /**
     * Adds nothing to AuthV4Response.
     */
    class BlacklistResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
