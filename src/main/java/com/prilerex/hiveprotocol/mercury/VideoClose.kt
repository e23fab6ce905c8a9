/*
 * Builds a Mercury request for closing a video. Construction fills jsonBody with seventeen
 * HiveKeys entries, and toCoreRequest sets the video-close URL. After the exchange, toResponse
 * wraps the reply as a VideoCloseResponse, so it must be called before response is read.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class VideoClose : Mercury() {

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
        // These last three keys, the video-close type, message and runtime, are what this body
        // carries beyond the fourteen that VideoEnd sends.
        put(jsonBody, HiveKeys.KEY_mq_type_video_close)
        put(jsonBody, HiveKeys.KEY_mq_message)
        put(jsonBody, HiveKeys.KEY_mq_runtime)
    }

    /**
     * It is assigned only in toResponse, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: VideoCloseResponse
        private set

    override fun toCoreRequest(): Request {
        // The URL is set before delegating, so the base class builds the Request with it in place.
        coreRequest.url = UrlManager.Mercury.videoClose
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VideoCloseResponse(coreResponse)
    }

    class VideoCloseResponse(coreResponse: Response) : MercuryResponse(coreResponse) {

    }
}
