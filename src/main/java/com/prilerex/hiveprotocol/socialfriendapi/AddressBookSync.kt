/*
 * Builds the address-book sync call: construction calls put with jsonBody and the address key,
 * toCoreRequest sets the sync URL before the base class builds the request, and toResponse wraps
 * the reply after the base class processes it.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class AddressBookSync : SocialFriendApi() {
    lateinit var response: AddressBookSyncResponse
        private set

    init {
        put(jsonBody, HiveKeys.KEY_address)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.addressBookSync
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = AddressBookSyncResponse(coreResponse)
    }


    class AddressBookSyncResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)
}
