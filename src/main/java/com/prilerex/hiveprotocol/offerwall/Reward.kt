/*
 * Builds the offerwall reward request. Construction puts thirteen HiveKeys fields into jsonBody;
 * this matches Init's set without the vid key. toCoreRequest points the request at the reward URL,
 * and Offerwall serializes the body. toResponse must run before response is read.
 */
package com.prilerex.hiveprotocol.offerwall

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Reward : Offerwall() {

    init {
        put(jsonBody, HiveKeys.KEY_oq_appid)
        put(jsonBody, HiveKeys.KEY_oq_did)
        put(jsonBody, HiveKeys.KEY_oq_advertising_id)
        put(jsonBody, HiveKeys.KEY_oq_is_limit_ad_tracking)
        put(jsonBody, HiveKeys.KEY_oq_uid)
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
     * Reading this before toResponse throws UninitializedPropertyAccessException.
     */
    lateinit var response: RewardResponse
        private set

    override fun toCoreRequest(): Request {
        // This is set ahead of super because Offerwall's toCoreRequest ends by returning the
        // Request.
        coreRequest.url = UrlManager.Offerwall.reward
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = RewardResponse(coreResponse)
    }

    class RewardResponse(coreResponse: Response) : OfferwallResponse(coreResponse) {

    }
}
