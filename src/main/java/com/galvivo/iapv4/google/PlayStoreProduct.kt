/*
 * Wraps one Play Store product listing as a MarketProduct, built either as a bare placeholder from
 * just an id or filled from a PlayStoreSkuDetails. Both constructors first copy the Play fields
 * and then derive marketPid, marketCurrency, marketPrice, marketTitle and marketDescription from
 * those copies, so the derivation must stay after the copies. toJSONObject and toString output the
 * Play fields only, not the market-side ones.
 */
package com.galvivo.iapv4.google

import com.galvivo.iapv4.MarketProduct

import org.json.JSONException
import org.json.JSONObject

class PlayStoreProduct : MarketProduct {
    /**
     * Set only by the details constructor; it stays null for a product built from an id alone.
     */
    var skuDetails: PlayStoreSkuDetails? = null
        internal set

    var productId: String = ""
        internal set

    var type: String = ""
        internal set

    var price: String = ""
        internal set

    var priceAmountMicros: Long = 0
        internal set

    var priceCurrencyCode: String = ""
        internal set

    var title: String = ""
        internal set

    var description: String = ""
        internal set

    var originalPrice: String = ""
        internal set

    var originalPriceMicros: Long = 0
        internal set

    var iconUrl: String = ""
        internal set

    /**
     * Builds an id-only product whose price, currency and text are blank and whose amounts are 0,
     * so the derived market price is 0.0.
     */
    constructor(product_id: String) {
        this.productId = product_id
        this.type = ""
        this.price = ""
        this.priceAmountMicros = 0
        this.priceCurrencyCode = ""
        this.title = ""
        this.description = ""
        // These read the price fields just blanked above, so the original price also ends up blank
        // and 0.
        this.originalPrice = price
        this.originalPriceMicros = priceAmountMicros
        this.iconUrl = ""


        marketPid = productId
        marketCurrency = priceCurrencyCode
        marketPrice = priceAmountMicros.toDouble()
        marketTitle = title
        marketDescription = description
    }

    /**
     * Takes every field from the details object, including the original price and the icon URL.
     */
    constructor(skuDetails: PlayStoreSkuDetails) {
        this.skuDetails = skuDetails
        this.productId = skuDetails.sku
        this.type = skuDetails.type
        this.price = skuDetails.price
        this.priceAmountMicros = skuDetails.price_amount_micros
        this.priceCurrencyCode = skuDetails.price_currency_code
        this.title = skuDetails.title
        this.description = skuDetails.description
        this.originalPrice = skuDetails.originalPrice
        this.originalPriceMicros = skuDetails.originalPriceAmountMicros
        this.iconUrl = skuDetails.iconUrl

        // Market fields are derived from the values copied above; for example, priceAmountMicros
        // 1990000 becomes a marketPrice of 1.99.
        marketPid = productId
        marketCurrency = priceCurrencyCode
        // micros to whole currency units
        marketPrice = priceAmountMicros / 1e6
        marketTitle = title
        marketDescription = description
    }

    /**
     * Can throw JSONException from put; the micros amounts are written as raw longs, not converted
     * to currency units.
     */
    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("product_id", productId)
        json.put("type", type)
        json.put("price", price)
        json.put("price_amount_micros", priceAmountMicros)
        json.put("price_currency_code", priceCurrencyCode)
        json.put("title", title)
        json.put("description", description)
        json.put("original_price", originalPrice)
        json.put("original_price_micros", originalPriceMicros)
        json.put("iconUrl", iconUrl)
        return json
    }

    /**
     * Dumps the same ten fields in the same order as toJSONObject, one per line.
     */
    override fun toString(): String {
        val format = "PlayStoreProduct Info\n product_id: %s\n type: %s\n price: %s\n price_amount_micros: %s\n price_currency_code: %s\n title: %s\n description: %s\n original_price: %s\n original_price_micros: %s\n iconUrl: %s"
        return String.format(
            format,
            productId,
            type,
            price,
            priceAmountMicros,
            priceCurrencyCode,
            title,
            description,
            originalPrice,
            originalPriceMicros,
            iconUrl
        )
    }
}
