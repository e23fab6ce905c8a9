package com.galvivo.iapv4

import org.json.JSONException
import org.json.JSONObject

/**
 * A store's product in store-neutral form. Each market's product class fills these fields, and
 * BaseMarketAPI.internalProductInfo sends toJSONObject() of every product to the server.
 */
abstract class MarketProduct {
    var marketPid: String = ""
    var marketCurrency: String = ""
    var marketPrice: Double = 0.0
    var marketTitle: String = ""
    var marketDescription: String = ""

    @Throws(JSONException::class)
    abstract fun toJSONObject(): JSONObject
}
