/*
 * Wraps an Amazon in-app Product as a MarketProduct, built either from a bare SKU or from a
 * store-returned Product. Both constructors take marketPid from the SKU, and the result can be
 * rendered as text or JSON.
 */
package com.galvivo.iapv4.amazon

import com.amazon.device.iap.internal.model.ProductBuilder
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductType
import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

/**
 * 아마존 마켓 상품
 *
 */
class AmazonStoreProduct : MarketProduct {
    var amazonProduct : Product
        internal set

    constructor(product_id : String) : super() {
        marketPid = product_id
        // Placeholder product that only carries the SKU
        amazonProduct = ProductBuilder().apply {
            setSku(product_id)
            // A SKU-only product is typed CONSUMABLE, with empty strings and zero coins filling
            // the other fields.
            setProductType(ProductType.CONSUMABLE)
            setPrice("")
            setTitle("")
            setDescription("")
            setSmallIconUrl("")
            setCoinsRewardAmount(0)
        }.build()
    }

    constructor(product : Product) : super() {
        amazonProduct = product
        marketPid = amazonProduct.sku
        // The price is fixed at 0.0 here; the store's price string stays on amazonProduct and
        // appears only in toJSONObject.
        marketPrice = 0.0
        marketTitle = amazonProduct.title
        marketDescription = amazonProduct.description
    }

    override fun toString() = StringBuilder().apply {
        append("AmazonStoreProduct Info : \n")
        append(amazonProduct)
    }.toString()

    override fun toJSONObject() : JSONObject = JSONObject().apply {
        with(amazonProduct) {
            put("sku",sku)
            // Safe calls yield null when productType or coinsReward is missing, and JSONObject.put
            // with a null value leaves that key out.
            put("productType",productType?.name)
            put("price",price)
            put("title",title)
            put("description",description)
            put("smallIconUrl",smallIconUrl)
            put("coinsReward",coinsReward?.amount)
        }
    }
}
