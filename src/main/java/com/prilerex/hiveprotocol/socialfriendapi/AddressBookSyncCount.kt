/*
 * Requests the address-book sync count: toCoreRequest sets the count URL before delegating, and
 * toResponse lets the base class handle the reply first, then builds a response that reads is_mdn
 * and sync_count from its data object.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class AddressBookSyncCount : SocialFriendApi() {
    lateinit var response: AddressBookSyncCountResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.addressBookSyncCount
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = AddressBookSyncCountResponse(coreResponse)
    }


    class AddressBookSyncCountResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        /**
         * These stay false and 0 when the reply failed, when data is missing, or when a key inside
         * it is missing.
         */
        var isMdn: Boolean = false
        var syncCount: Int = 0

        init {
            if (isSuccess()) {
                try {
                    // For {"data":{"is_mdn":true,"sync_count":3}} this sets isMdn to true and
                    // syncCount to 3.
                    val dataObject = getContentJSONObject().optJSONObject("data")
                    if (dataObject != null) {
                        isMdn = dataObject.optBoolean("is_mdn")
                        syncCount = dataObject.optInt("sync_count")
                    }
                } catch (e: Exception) {
                    // Any exception while reading turns the result into error code -1, with the
                    // exception text as the message.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    setErrorCode(-1)
                    setErrorMsg("[Exception] $e")
                }
            }
        }
    }
}
