/*
 * Registers the device's push tokens: app, device, locale and version fields, together with the
 * GCM token and sender, the Amazon token and the JPush token, are listed for the JSON body,
 * toCoreRequest sets the tokenReg URL before Push serializes the body, and the reply carries only
 * errno and error.
 */
package com.prilerex.hiveprotocol.push

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class TokenReg : Push() {
    internal override fun toCoreRequest(): Request {
        // Set API.
        coreRequest.url = UrlManager.Push.tokenReg
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Set response.
        response = TokenRegResponse(coreResponse)
    }

    init {
        jsonBody put HiveKeys.KEY_appid
        jsonBody put HiveKeys.KEY_did
        jsonBody put HiveKeys.KEY_vid
        jsonBody put HiveKeys.KEY_os
        jsonBody put HiveKeys.KEY_vidstatus
        jsonBody put HiveKeys.KEY_gcm_token
        jsonBody put HiveKeys.KEY_gcm_sender
        jsonBody put HiveKeys.KEY_amazon_token
        jsonBody put HiveKeys.KEY_jpush_token
        jsonBody put HiveKeys.KEY_device
        jsonBody put HiveKeys.KEY_country
        jsonBody put HiveKeys.KEY_language
        jsonBody put HiveKeys.KEY_appver
        jsonBody put HiveKeys.KEY_libver
    }

    /**
     * Assigned in toResponse; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var response : TokenRegResponse
    
    class TokenRegResponse(coreResponse: Response) : PushResponse(coreResponse) {
    }
}
