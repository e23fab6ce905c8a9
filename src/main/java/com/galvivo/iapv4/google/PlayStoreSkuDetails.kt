/*
 * Extends the billing library's SkuDetails with an item type and the raw JSON, and reads the price
 * in micros and the currency code straight from that JSON at construction.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.SkuDetails

import org.json.JSONException
import org.json.JSONObject

class PlayStoreSkuDetails(mItemType: String, mJson: String) : SkuDetails(mJson) {
    internal var mItemType: String
    internal var mJson: String

    var price_amount_micros: Long = 0
        internal set
    var price_currency_code: String = ""
        internal set

    /**
     * Defaults the item type to "inapp".
     */
    constructor(jsonSkuDetails: String) : this("inapp", jsonSkuDetails)

    init {
        this.mItemType = mItemType
        this.mJson = mJson
        if (mJson.isNullOrBlank()) {
            throw JSONException("jsonSkuDetails is null")
        }

        val json = JSONObject(mJson)
        // Missing keys give 0 and an empty string; for example, {"price_amount_micros":990000}
        // yields 990000 and "".
        price_amount_micros = json.optLong("price_amount_micros")
        price_currency_code = json.optString("price_currency_code")
    }

    override fun toString(): String {
        return "SkuDetails:$mJson"
    }
}
