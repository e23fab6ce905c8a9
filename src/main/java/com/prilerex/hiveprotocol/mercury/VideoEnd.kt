/*
 * Builds a Mercury request for the end of a video from fourteen HiveKeys entries, which are added
 * to jsonBody at construction. Call toCoreRequest to get a core Request aimed at the video-end
 * URL. Then pass the reply to toResponse, which fills response.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class VideoEnd : Mercury() {

    init {
        put(jsonBody, HiveKeys.KEY_mq_appid)
        put(jsonBody, HiveKeys.KEY_mq_did)
        put(jsonBody, HiveKeys.KEY_mq_mac)
        put(jsonBody, HiveKeys.KEY_mq_vid)
        put(jsonBody, HiveKeys.KEY_mq_uid)
        put(jsonBody, HiveKeys.KEY_mq_lan)
        put(jsonBody, HiveKeys.KEY_mq_con)
        put(jsonBody, HiveKeys.KEY_mq_devicetype)
        put(jsonBody, HiveKeys.KEY_mq_appver)
        put(jsonBody, HiveKeys.KEY_mq_appvercode)
        put(jsonBody, HiveKeys.KEY_mq_osver)
        put(jsonBody, HiveKeys.KEY_mq_libver)
        put(jsonBody, HiveKeys.KEY_mq_imei)
        put(jsonBody, HiveKeys.KEY_mq_pid)
    }

    /**
     * This has no value until toResponse runs, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: VideoEndResponse
        private set

    override fun toCoreRequest(): Request {
        // The URL is assigned before super runs, so the Request that super returns already points
        // here.
        coreRequest.url = UrlManager.Mercury.videoEnd
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // The base handling runs first, and then the typed wrapper is built from the same core
        // Response.
        super.toResponse(coreResponse)
        response = VideoEndResponse(coreResponse)
    }

    class VideoEndResponse(coreResponse: Response) : MercuryResponse(coreResponse) {

    }
}
