/*
 * Extends the billing library's Purchase with the item type, a parsed copy of the purchase JSON,
 * its token and the fields carried in the developer payload. The init block rejects blank purchase
 * JSON, parses the original JSON, then reads the payload as a JSON object. A missing, blank or
 * unparsable payload leaves every payload field blank or zero instead of failing construction.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.Purchase
import com.prilerex.hivecore.HiveKeys

import org.json.JSONException
import org.json.JSONObject

class PlayStorePurchase @Throws(JSONException::class)
constructor(itemType: String, jsonPurchaseInfo: String, signature: String) :
    Purchase(jsonPurchaseInfo, signature) {

    var itemType: String = ""
        internal set

    var originalJsonObject: JSONObject = JSONObject()
        internal set

    /**
     * token and the payload fields have no initializer, so Kotlin requires init to assign each of
     * them on every path, including the catch block.
     */
    var token: String
        internal set

    var pid: String
        internal set

    var vid: String
        internal set

    var uid: String
        internal set

    var marketCurrency: String
        internal set

    var marketPrice: Long
        internal set

    var gameCurrency: String
        internal set

    var gamePrice: Double
        internal set

    var serverId: String
        internal set

    var additionalInfo: String
        internal set

    init {
        // isNullOrBlank also rejects whitespace-only input such as "  " before any parsing
        // happens.
        if (jsonPurchaseInfo.isNullOrBlank()) {
            throw JSONException("jsonPurchaseInfo is null")
        }
        this.itemType = itemType
        this.originalJsonObject = JSONObject(getOriginalJson())
        // Prefers a "token" key and falls back to "purchaseToken", giving an empty string when
        // neither key is present.
        token = originalJsonObject.optString("token", originalJsonObject.optString("purchaseToken"))
        try {
            // A blank payload goes to the else branch; absent keys inside a valid payload give
            // empty strings, 0 or 0.0.
            if (getDeveloperPayload() != null && !getDeveloperPayload().isNullOrBlank()) {
                val payload = JSONObject(getDeveloperPayload())
                pid = payload.optString(HiveKeys.KEY_pid.value)
                vid = payload.optString(PlayStore.JSONTOKEN_VID.value)
                uid = payload.optString(PlayStore.JSONTOKEN_UID.value)
                marketCurrency = payload.optString(PlayStore.JSONTOKEN_MARKET_CURRENCY.value)
                marketPrice = payload.optLong(PlayStore.JSONTOKEN_MARKET_PRICE.value, 0x00000000,)
                gameCurrency = payload.optString(PlayStore.JSONTOKEN_GAME_CURRENCY.value)
                gamePrice = payload.optDouble(PlayStore.JSONTOKEN_GAME_PRICE.value, 0.0)
                serverId = payload.optString(PlayStore.JSONTOKEN_SERVER_ID.value)
                additionalInfo = payload.optString(PlayStore.JSONTOKEN_ADDITIONAL_INFO.value)
                // If the PlayStore additional-info key yields a blank value, the HiveKeys key is
                // tried instead.
                if (additionalInfo.isBlank()) additionalInfo =
                    payload.optString(HiveKeys.KEY_additionalinfo.value) else Unit
            } else {
                pid = ""
                vid = ""
                uid = ""
                marketCurrency = ""
                marketPrice = 0x00000000L
                gameCurrency = ""
                gamePrice = 0.0
                serverId = ""
                additionalInfo = ""
            }
        } catch (e: Exception) {
            // A payload that is not valid JSON, such as plain text "abc", lands here, and all
            // payload fields are reset, even any already read.
            e.printStackTrace()
            pid = ""
            vid = ""
            uid = ""
            marketCurrency = ""
            marketPrice = 0x00000000L
            gameCurrency = ""
            gamePrice = 0.0
            serverId = ""
            additionalInfo = ""
        }
    }

    /**
     * Shows the item type and the raw original JSON, not the parsed payload fields.
     */
    override fun toString(): String {
        return "PurchaseInfo(type:$itemType):$originalJson"
    }
}
