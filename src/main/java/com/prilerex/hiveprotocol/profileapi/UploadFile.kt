/*
 * Uploads a player's profile with device, OS, locale and identity-provider details, plus the name
 * and raw image data. It sets its own endpoint and relies on ProfileApi for signing and
 * encryption, then wraps the reply in UploadFileResponse.
 */
package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class UploadFile : ProfileApi() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_profile_name)
        // Here the image travels as image_data in the body, where Upload sends profile_img
        // instead.
        jsonBody.put(HiveKeys.KEY_image_data)
    }

    internal override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.uploadFile
        return super.toCoreRequest()
    }

    /**
     * Set only by toResponse; reading it before a reply is handled throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: UploadFileResponse
        private set
    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UploadFileResponse(coreResponse)
    }

    /**
     * Adds no fields; success is judged by the inherited resultCode.
     */
    class UploadFileResponse(coreResponse: Response) : ProfileApiResponse(coreResponse) {
    }
}
