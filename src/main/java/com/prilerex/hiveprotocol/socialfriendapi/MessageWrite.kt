/*
 * Sends a message write call carrying six keys in its JSON body. The keys go in when the object is
 * constructed, the URL is set in toCoreRequest before the base class serializes the body, and
 * toResponse parses the reply into uid, fbid and two result flags.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class MessageWrite : SocialFriendApi() {
    init {
        // These calls run at construction, before any toCoreRequest call serializes jsonBody.
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_text)
        jsonBody.put(HiveKeys.KEY_picture)
        jsonBody.put(HiveKeys.KEY_thumbnail)
        jsonBody.put(HiveKeys.KEY_push)
        jsonBody.put(HiveKeys.KEY_invite)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.messageWrite
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MessageWriteResponse(coreResponse)
    }

    lateinit var response: MessageWriteResponse

    class MessageWriteResponse : SocialFriendApiResponse {

        var uid: String = ""
        var fbid: String = ""
        var pushResult = false
        var inviteResult = false

        constructor(coreResponse: Response) : super(coreResponse) {
            // Unlike the count response, these fields are read from the top level of the content
            // rather than from a data object, and without success they keep their defaults.
            if (isSuccess) {
                try {
                    uid = contentJSONObject.optString("uid")
                    fbid = contentJSONObject.optString("fbid")

                    pushResult = contentJSONObject.optBoolean("push_result")
                    inviteResult = contentJSONObject.optBoolean("invite_result")

                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)

                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
