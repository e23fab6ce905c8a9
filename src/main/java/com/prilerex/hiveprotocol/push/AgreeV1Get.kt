/*
 * Fetches the push agreement settings: appid, did and vid are listed for the JSON body,
 * toCoreRequest sets the agreeV1Get URL before Push serializes the body, and toResponse wraps the
 * reply in AgreeV1GetResponse, which reads agreement and the two push flags.
 */
package com.prilerex.hiveprotocol.push

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class AgreeV1Get : Push() {
    internal override fun toCoreRequest(): Request {
        // Set API.
        coreRequest.url = UrlManager.Push.agreeV1Get
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Set response.
        response = AgreeV1GetResponse(coreResponse)
    }

    init {
        jsonBody put HiveKeys.KEY_appid
        jsonBody put HiveKeys.KEY_did
        jsonBody put HiveKeys.KEY_vid
    }

    /**
     * Assigned only in toResponse; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response : AgreeV1GetResponse

    class AgreeV1GetResponse(coreResponse: Response) : PushResponse(coreResponse) {
        var agreement = -1
        var adPush = true
        var nightPush = false

        init {
            // This runs after PushResponse's init, so isSuccess already reflects the parsed errno;
            // if a field is missing, errno becomes -1 and fields read before it keep their values,
            // e.g. agreement is set but adPush stays true when ad_push is absent.
            if(this.isSuccess()) {
                try {
                    agreement = contentJSONObject.getInt("agreement")
                    // Only the value 1 means on: ad_push 0 or 2 both give false.
                    adPush = contentJSONObject.getInt("ad_push") == 1
                    nightPush = contentJSONObject.getInt("night_push") == 1
                }
                catch (e : Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
