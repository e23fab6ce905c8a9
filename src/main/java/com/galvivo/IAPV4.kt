/*
 * Defines the in-app purchase data model (a store enum, a product record, and one receipt subclass
 * per store) together with a facade object whose methods log each call, forward it to IAPV4Impl
 * and log the return. Results are never returned directly; they arrive through the listener
 * interfaces declared here. Each receipt subclass copies a store-specific purchase object into its
 * own fields and then builds the hiveiapReceipt JSON string from some of them. IAPV4Receipt.toJSON
 * picks which subclass fields to emit by switching on type, so a receipt's type and its runtime
 * subclass must match. Numeric store ids are turned back into IAPV4Type through findValue.
 */
package com.galvivo

import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.google.PlayStorePurchase
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.iapv4.lebi.LebiStorePurchaseInfo
import com.galvivo.standalone.HiveLifecycle
import com.onestore.iap.api.PurchaseData
import org.json.JSONException
import org.json.JSONObject

///////////////////////////////////////////////////////////////////////////////////////////////////
// Class IAPV4
///////////////////////////////////////////////////////////////////////////////////////////////////
object IAPV4 {
    /**
     * Log tag passed as the first argument to every LoggerImpl call below; for this object it is
     * the simple class name "IAPV4".
     */
    val TAG = IAPV4::class.java.simpleName

    /**
     * Each constant carries a fixed integer id, and findValue maps those ids back to constants.
     */
    enum class IAPV4Type constructor(val value: Int) {
        NOT_SELECTED(0),
        APPLE_APPSTORE(1),
        GOOGLE_PLAYSTORE(2),
        HIVE_LEBI(3),
        ONESTORE(4),
        AMAZON_APPSTORE(5),
        SAMSUNG_GALAXYSTORE(6),
        HUAWAI_APPGALLERY(7);

        companion object {
            /**
             * Reverse lookup of value by an explicit when. Any id outside 0..7 falls to
             * NOT_SELECTED instead of throwing, so findValue(9) and findValue(-1) both give
             * NOT_SELECTED, the same as findValue(0).
             */
            fun findValue(marketId: Int): IAPV4Type {
                return when (marketId) {
                    0 -> NOT_SELECTED
                    1 -> APPLE_APPSTORE
                    2 -> GOOGLE_PLAYSTORE
                    3 -> HIVE_LEBI
                    4 -> ONESTORE
                    5 -> AMAZON_APPSTORE
                    6 -> SAMSUNG_GALAXYSTORE
                    7 -> HUAWAI_APPGALLERY
                    else -> NOT_SELECTED
                }
            }
        }

        /**
         * Decimal text of the id, so ONESTORE.stringValue is "4" and HUAWAI_APPGALLERY.stringValue
         * is "7".
         */
        val stringValue: String
            get() = value.toString()
    }

    /**
     * Callback for marketConnect and showMarketSelection; the type list is nullable, so receivers
     * must handle null.
     */
    interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?)
    }

    /**
     * Callback for both product queries; the product list is nullable and balance is passed next
     * to it.
     */
    interface IAPV4ProductInfoListener {
        fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int)
    }

    /**
     * Callback for purchase and purchaseSubscriptionUpdate; the receipt may be null.
     */
    interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?)
    }

    /**
     * Callback for restore and restoreSubscription; the receipt list may be null.
     */
    interface IAPV4RestoreListener {
        fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?)
    }

    /**
     * Callback for transactionFinish, reporting the result together with the market product id it
     * applies to.
     */
    interface IAPV4TransactionFinishListener {
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String)
    }

    /**
     * Callback for transactionMultiFinish; it receives one list of results and one list of market
     * product ids.
     */
    interface IAPV4TransactionMultiFinishListener {
        fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>)
    }

    /**
     * Callback shared by getBalanceInfo and showCharge.
     */
    interface IAPV4BalanceInfoListener {
        fun onIAPV4Balance(result: ResultAPI, balance: Int)
    }

    /**
     * Callback for checkPromotePurchase; marketPid is nullable.
     */
    interface IAPV4CheckPromotePurchaseListener {
        fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String?)
    }

    /**
     * Product record filled either by hand or from a JSON string. Its toJSON output uses different
     * key names from the ones the JSON constructor reads.
     */
    class IAPV4Product : DataModel {
        var productType: String = ""
        var marketPid: String = ""
        var currency: String = ""
        var price: Double = 0.toDouble()
        var displayPrice: String = ""
        var title: String = ""
        var description: String = ""
        /**
         * Holds the raw input string when built by the JSON constructor, and whatever the caller
         * passed when built by the eight-argument one.
         */
        var originalJson: String = ""

        /**
         * These four fields are set only by the JSON constructor; the other two constructors leave
         * them at "", 0.0, "" and 0.
         */
        var displayOriginalPrice: String = ""
        var originalPrice: Double = 0.toDouble()
        var iconURL: String = ""
        var coinsReward: Int = 0

        /**
         * Leaves every field at its declared default.
         */
        constructor() : super() {}

        /**
         * Takes only the first eight fields, so displayOriginalPrice, originalPrice, iconURL and
         * coinsReward keep their defaults.
         */
        constructor(
            productType: String,
            marketPid: String,
            currency: String,
            price: Double,
            displayPrice: String,
            title: String,
            description: String,
            originalJson: String
        ) : super() {
            this.productType = productType
            this.marketPid = marketPid
            this.currency = currency
            this.price = price
            this.displayPrice = displayPrice
            this.title = title
            this.description = description
            this.originalJson = originalJson
        }

        /**
         * Parses one product object; a blank string or malformed JSON ends in a JSONException,
         * while missing keys fall back to defaults.
         */
        constructor(jsonProductInfo: String) : super() {
            // Blank includes whitespace-only input such as "  ", which is rejected before any
            // parsing.
            if (jsonProductInfo.isBlank()) throw JSONException("jsonProductInfo is null")
            originalJson = jsonProductInfo
            // originalJson is assigned before this parse, so it already holds the input text if
            // JSONObject throws here.
            val json = JSONObject(originalJson)
            // optString gives "" for a missing key, so absent string keys leave the fields empty
            // rather than null.
            productType = json.optString("product_type")
            marketPid = json.optString("market_pid")
            currency = json.optString("currency")
            // A missing or non-numeric price becomes 0.0, so 0.0 does not tell a free product
            // apart from a missing price.
            price = json.optDouble("price", 0.0)
            displayPrice = json.optString("display_price")
            title = json.optString("title")
            description = json.optString("description")
            displayOriginalPrice = json.optString("display_original_price")
            originalPrice = json.optDouble("original_price", 0.0)
            // The input key is "iconUrl", while toJSON writes it as "iconURL".
            iconURL = json.optString("iconUrl")
            // optInt gives 0 when coins_reward is missing.
            coinsReward = json.optInt("coins_reward")
        }

        /**
         * Serializes with camelCase keys, writes description under "productDescription", and
         * includes originalJson.
         */
        override fun toJSON(): JSONObject {
            // A NaN price or originalPrice is passed as null, which makes JSONObject drop the key;
            // putting a NaN number itself would throw a JSONException. For example, price = NaN
            // gives an object with no "price" key.
            return JSONObject().put("productType",productType)
                .put("marketPid",marketPid)
                .put("currency",currency)
                .put("price", if (price.isNaN()) null else price)
                .put("displayPrice",displayPrice)
                .put("title",title)
                .put("productDescription",description)
                .put("originalJson",originalJson)
                .put("displayOriginalPrice",displayOriginalPrice)
                .put("originalPrice", if (originalPrice.isNaN()) null else originalPrice)
                .put("iconURL",iconURL)
                .put("coinsReward",coinsReward)
        }

        /**
         * Multi-line dump for logs. It leaves out originalJson and labels the original price
         * fields with snake_case names.
         */
        override fun toString(): String {
            var objectString: String = "[IAPV4Product]"
            objectString += "\n    productType: $productType"
            objectString += "\n    marketPid: $marketPid"
            objectString += "\n    currency: $currency"
            objectString += "\n    price: $price"
            objectString += "\n    displayPrice: $displayPrice"
            objectString += "\n    title: $title"
            objectString += "\n    description: $description"
            objectString += "\n    display_original_price: $displayOriginalPrice"
            objectString += "\n    original_price: $originalPrice"
            objectString += "\n    iconURL: $iconURL"
            objectString += "\n    coinsReward: $coinsReward"
            objectString += "\n"

            return objectString
        }
    }

    /**
     * Base receipt holding the store type, the product and store-neutral extras. Subclasses pass a
     * fixed type to this constructor, and toJSON relies on that type to cast back to the right
     * subclass.
     */
    open class IAPV4Receipt : DataModel {
        /**
         * Selects the subclass branch in toJSON, so it must agree with the runtime class when it
         * is GOOGLE_PLAYSTORE, HIVE_LEBI, AMAZON_APPSTORE, HUAWAI_APPGALLERY or ONESTORE.
         */
        var type: IAPV4Type
        /**
         * Passed in by the caller for most stores; the Huawei receipt replaces it with
         * developerPayload from its purchase data.
         */
        var additionalInfo: String?
        var product: IAPV4Product
        /**
         * JSON text built by each subclass constructor from the store's purchase fields. It stays
         * null when that build throws, or when a OneStore receipt has no purchase data.
         */
        var hiveiapReceipt: String? = null
        /**
         * No constructor here sets this; it stays null unless assigned from outside, and toJSON
         * then leaves it out.
         */
        var bypassInfo: String? = null

        constructor(type: IAPV4Type, product: IAPV4Product, additionalInfo: String?) : super() {
            this.type = type
            this.product = product
            this.additionalInfo = additionalInfo
        }

        /**
         * Writes the common fields first and then the subclass fields chosen by type. Null values
         * such as a missing additionalInfo or hiveiapReceipt are put as null, so their keys do not
         * appear.
         */
        override fun toJSON(): JSONObject {
            val objectData = JSONObject()
            // Every put and cast sits inside this one try, so any failure stops filling and
            // returns what was written so far.
            try {
                objectData.put("type", this.type.name)
                objectData.put("product", this.product.toJSON())
                objectData.put("additionalInfo", this.additionalInfo)
                objectData.put("hiveiapReceipt", this.hiveiapReceipt)
                objectData.put("bypassInfo", this.bypassInfo)

                // SAMSUNG_GALAXYSTORE and NOT_SELECTED reach the empty else branch and get only
                // the common fields.
                when (this.type) {
                    IAPV4Type.GOOGLE_PLAYSTORE -> {
                        // If type is GOOGLE_PLAYSTORE but the object is not an IAPV4ReceiptGoogle,
                        // this cast throws ClassCastException. The catch below absorbs it, and the
                        // JSON keeps only the five common fields. The same holds for the other
                        // casting branches.
                        val google = this as IAPV4ReceiptGoogle
                        objectData.put("purchaseData", google.purchaseData)
                        objectData.put("signature", google.signature)
                        objectData.put("itemType", google.itemType)
                        objectData.put("orderId", google.orderId)
                        objectData.put("packageName", google.packageName)
                        objectData.put("sku", google.sku)
                        objectData.put("developerPayload", google.developerPayload)
                        objectData.put("token", google.token)
                        objectData.put("vid", google.vid)
                        objectData.put("gameCurrency", google.gameCurrency)
                        objectData.put("gamePrice", google.gamePrice)
                        objectData.put("serverId", google.serverId)
                    }
                    // The Apple branch adds no fields, so originReceipt from IAPV4ReceiptApple is
                    // not part of the JSON.
                    IAPV4Type.APPLE_APPSTORE -> {
                    }
                    IAPV4Type.HIVE_LEBI -> {
                        val lebi: IAPV4ReceiptLebi = this as IAPV4ReceiptLebi
                        objectData.put("tradeno", lebi.tradeno)
                        objectData.put("uid", lebi.uid)
                        objectData.put("vid", lebi.vid)
                        objectData.put("billItemId", lebi.billItemId)
                        objectData.put("gameName", lebi.gameName)
                        objectData.put("appId", lebi.appId)
                        objectData.put("tradeMoney", lebi.tradeMoney)
                        objectData.put("tradeDate", lebi.tradeDate)
                        objectData.put("itemName", lebi.itemName)
                        objectData.put("originalJson", lebi.originalJson)
                    }
                    IAPV4Type.AMAZON_APPSTORE -> {
                        val amazon: IAPV4ReceiptAmazon = this as IAPV4ReceiptAmazon
                        objectData.put("userId", amazon.userId)
                        objectData.put("marketPlace", amazon.marketPlace)
                        objectData.put("receiptId", amazon.receiptId)
                        objectData.put("sku", amazon.sku)
                        objectData.put("productType", amazon.productType)
                        objectData.put("purchaseDate", amazon.purchaseDate)
                        objectData.put("cancelDate", amazon.cancelDate)
                    }
                    IAPV4Type.HUAWAI_APPGALLERY -> {
                        val huawei: IAPV4ReceiptHuawei = this as IAPV4ReceiptHuawei
                        objectData.put("purchaseData", huawei.purchaseData)
                        objectData.put("signature", huawei.signature)
                        objectData.put("orderId", huawei.orderId)
                        objectData.put("productId", huawei.productId)
                        objectData.put("priceType", huawei.priceType)
                    }
                    IAPV4Type.ONESTORE -> {
                        val oneStore: IAPV4ReceiptOneStoreV5 = this as IAPV4ReceiptOneStoreV5
                        objectData.put("orderId", oneStore.orderId)
                        objectData.put("packageName", oneStore.packageName)
                        objectData.put("productId", oneStore.productId)
                        objectData.put("purchaseTime", oneStore.purchaseTime)
                        objectData.put("developerPayload", oneStore.developerPayload)
                        objectData.put("purchaseId", oneStore.purchaseId)
                        objectData.put("purchaseState", oneStore.purchaseState)
                        objectData.put("signature", oneStore.signature)
                        objectData.put("recurringState", oneStore.recurringState)
                        objectData.put("originPurchaseData", oneStore.originPurchaseData)
                    }
                    else -> {
                    }
                }
            } catch (e:Exception) {
                // The exception is only printed; callers get no signal that the object is
                // incomplete.
                e.printStackTrace()

            }
            // This is always a JSONObject, possibly partial, and never null.
            return objectData
        }

        /**
         * Log dump of the common fields only; subclasses override it to add their own fields.
         */
        override fun toString(): String {
            var objectString: String = "[IAPV4Receipt]"
            objectString += "\n    type: $type"
            objectString += "\n    product: $product"
            objectString += "\n    additionalInfo: $additionalInfo"
            objectString += "\n"
            objectString += "\n" + "    hiveiapReceipt: $hiveiapReceipt"
            objectString += "\n"
            return objectString
        }
    }

    /**
     * Apple receipt that adds only the raw originReceipt string and leaves hiveiapReceipt null.
     */
    class IAPV4ReceiptApple : IAPV4Receipt {
        var originReceipt: String

        constructor(
            product: IAPV4Product,
            additionalInfo: String?,
            originReceipt: String
        ) : super(IAPV4Type.APPLE_APPSTORE, product, additionalInfo) {
            // Stored as given; this class neither parses it nor copies it into hiveiapReceipt.
            this.originReceipt = originReceipt
        }

        /**
         * Same layout as the base dump, with originReceipt appended at the end.
         */
        override fun toString(): String {
            var objectString: String = "[IAPV4ReceiptApple]"
            objectString += "\n    type: $type"
            objectString += "\n    product: $product"
            objectString += "\n    additionalInfo: $additionalInfo"
            objectString += "\n"
            objectString += "\n" + "    hiveiapReceipt: $hiveiapReceipt"
            objectString += "\n"
            objectString += "\n" + "    originReceipt: $originReceipt"
            objectString += "\n"
            return objectString
        }
    }

    /**
     * Amazon receipt built from the Amazon SDK user data and receipt. Dates and the product type
     * are flattened to strings when they are copied.
     */
    class IAPV4ReceiptAmazon : IAPV4Receipt {
        var userId: String = ""
        var marketPlace: String = ""
        var receiptId: String = ""
        var sku: String = ""
        var productType: String = ""
        var purchaseDate: String = ""
        var cancelDate: String = ""

        constructor(
            product: IAPV4Product,
            additionalInfo: String?,
            userData: UserData,
            receipt: Receipt
        ) : super(IAPV4Type.AMAZON_APPSTORE, product, additionalInfo) {
            this.userId = userData.userId
            this.marketPlace = userData.marketplace
            this.receiptId = receipt.receiptId
            this.sku = receipt.sku
            // The enum constant name is stored as text.
            this.productType = receipt.productType.name
            // The date's toString form is stored, so its format is whatever Date.toString produces
            // and not a timestamp number.
            this.purchaseDate = receipt.purchaseDate.toString()
            // A receipt without a cancel date stores "" rather than null.
            this.cancelDate = receipt.cancelDate?.toString() ?: ""

            try {

                // Builds the hiveiapReceipt text from the same seven string fields, under HiveKeys
                // key names.
                this.hiveiapReceipt = JSONObject().put(HiveKeys.KEY_userId, this.userId)
                    .put(HiveKeys.KEY_marketPlace, this.marketPlace)
                    .put(HiveKeys.KEY_receiptId, this.receiptId)
                    .put(HiveKeys.KEY_sku, this.sku)
                    .put(HiveKeys.KEY_productType, this.productType)
                    .put(HiveKeys.KEY_purchaseDate, this.purchaseDate)
                    .put(HiveKeys.KEY_cancelDate, this.cancelDate)
                    .toString()
            } catch (e: Exception) {
                // On failure, hiveiapReceipt stays null while the copied fields remain set.
                e.printStackTrace()
            }
        }

        /**
         * Dumps the common fields followed by every Amazon field.
         */
        override fun toString(): String {
            var objectString: String = "[IAPV4ReceiptAmazon]"
            objectString += "\n    type: $type"
            objectString += "\n    product: $product"
            objectString += "\n    additionalInfo: $additionalInfo"
            objectString += "\n"
            objectString += "\n" + "    hiveiapReceipt: $hiveiapReceipt"
            objectString += "\n"
            objectString += "\n" + "    userId: $userId"
            objectString += "\n" + "    marketPlace: $marketPlace"
            objectString += "\n"
            objectString += "\n" + "    receiptId: $receiptId"
            objectString += "\n"
            objectString += "\n" + "    sku: $sku"
            objectString += "\n" + "    productType: $productType"
            objectString += "\n" + "    purchaseDate: $purchaseDate"
            objectString += "\n" + "    cancelDate: $cancelDate"

            objectString += "\n"
            return objectString
        }
    }

    /**
     * Google Play receipt that copies every field from PlayStorePurchase. Only the raw purchase
     * JSON and the signature go into hiveiapReceipt.
     */
    class IAPV4ReceiptGoogle : IAPV4Receipt {
        lateinit var purchaseData: String //JSON 원본 구매정보.
        lateinit var signature: String
        lateinit var itemType: String
        lateinit var orderId: String
        lateinit var packageName: String
        lateinit var sku: String
        var purchaseTime: Long = 0
        var purchaseState: Int = 0
        /**
         * This is the only nullable copied field; when it is null, toJSON omits developerPayload.
         */
        var developerPayload: String? = null
        lateinit var token: String
        lateinit var vid: String
        lateinit var gameCurrency: String
        var gamePrice: Double = 0.toDouble()
        lateinit var serverId: String

        /**
         * Every lateinit field is assigned here before anything reads it, so toString and toJSON
         * do not hit uninitialized properties.
         */
        constructor(
            product: IAPV4Product,
            additionalInfo: String?,
            playStorePurchase: PlayStorePurchase
        ) : super(IAPV4Type.GOOGLE_PLAYSTORE, product, additionalInfo) {
            this.purchaseData = playStorePurchase.originalJson
            this.signature = playStorePurchase.signature
            this.itemType = playStorePurchase.itemType
            this.orderId = playStorePurchase.orderId
            this.packageName = playStorePurchase.packageName
            this.sku = playStorePurchase.sku
            this.purchaseTime = playStorePurchase.purchaseTime
            this.purchaseState = playStorePurchase.purchaseState
            this.developerPayload = playStorePurchase.developerPayload
            this.token = playStorePurchase.token
            this.vid = playStorePurchase.vid
            this.gameCurrency = playStorePurchase.gameCurrency
            this.gamePrice = playStorePurchase.gamePrice
            this.serverId = playStorePurchase.serverId

            try {
                // Inside apply, this refers to the JSONObject, so the receipt's own fields need
                // the this@IAPV4ReceiptGoogle qualifier.
                this.hiveiapReceipt = JSONObject().apply {
                    put(HiveKeys.KEY_purchase_data, this@IAPV4ReceiptGoogle.purchaseData)
                    put(HiveKeys.KEY_signature, this@IAPV4ReceiptGoogle.signature)
                }.toString()
            } catch (e: Exception) {
                // If building the JSON throws, hiveiapReceipt stays null and the copied fields are
                // kept.
                e.printStackTrace()
            }
        }

        /**
         * Dumps the common fields and every copied Google field.
         */
        override fun toString(): String {
            var objectString: String = "[IAPV4ReceiptGoogle]"
            objectString += "\n    type: $type"
            objectString += "\n    product: $product"
            objectString += "\n    additionalInfo: $additionalInfo"
            objectString += "\n"
            objectString += "\n" + "    hiveiapReceipt: $hiveiapReceipt"
            objectString += "\n"
            objectString += "\n    purchaseData: $purchaseData"
            objectString += "\n    signature: $signature"
            objectString += "\n"
            objectString += "\n    itemType: $itemType"

            objectString += "\n    orderId: $orderId"
            objectString += "\n    packageName: $packageName"
            objectString += "\n    sku: $sku"
            objectString += "\n    purchaseTime: $purchaseTime"

            objectString += "\n    purchaseState: $purchaseState"
            objectString += "\n    developerPayload: $developerPayload"
            objectString += "\n    token: $token"
            objectString += "\n    vid: $vid"

            objectString += "\n    gameCurrency: $gameCurrency"
            objectString += "\n    gamePrice: $gamePrice"
            objectString += "\n    serverId: $serverId"

            objectString += "\n"

            return objectString
        }
    }

    /**
     * Huawei receipt built from the raw purchase JSON and its signature. It pulls orderId,
     * productId, payType and developerPayload out of that JSON.
     */
    class IAPV4ReceiptHuawei : IAPV4Receipt {
        var purchaseData: String = ""
        var signature: String = ""
        var orderId: String = ""
        var productId: String = ""
        var priceType : String = ""

        constructor(
            product: IAPV4Product,
            purchaseData: String,
            signature: String
        ) : super(IAPV4Type.HUAWAI_APPGALLERY, product, null) {
            this.purchaseData = purchaseData
            this.signature = signature

            try {
                // hiveiapReceipt is built before purchaseData is parsed, so it is still set when
                // purchaseData is not valid JSON.
                this.hiveiapReceipt = JSONObject().put(HiveKeys.KEY_purchase_data, this.purchaseData)
                    .put(HiveKeys.KEY_signature, this.signature)
                    .toString()

                // If purchaseData is not a JSON object, this throws, and orderId, productId and
                // priceType stay "" while additionalInfo stays null.
                val objectData = JSONObject(this.purchaseData)
                this.orderId = objectData.optString("orderId")
                this.productId = objectData.optString("productId")
                // The payType key is stored in priceType.
                this.priceType = objectData.optString("payType")
                // additionalInfo is overwritten with developerPayload, or with "" when that key is
                // missing.
                this.additionalInfo = objectData.optString("developerPayload")

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Prints only purchaseData, pretty-printed when possible, and none of the other fields.
         */
        override fun toString(): String {
            var objectString: String = "[IAPV4ReceiptHuawei]"
            var strPurchaseData = this.purchaseData
            try {
                // Pretty-prints with an indent of 4; if parsing fails, the empty catch keeps the
                // raw string.
                strPurchaseData = JSONObject(purchaseData).toString(4)
            } catch (e: Exception) {}

            objectString += "\n    " + strPurchaseData

            objectString += "\n"

            return objectString
        }
    }

    /**
     * Lebi receipt that copies trade and item details from LebiStorePurchaseInfo. Its
     * hiveiapReceipt holds the ids needed to identify the trade.
     */
    class IAPV4ReceiptLebi : IAPV4Receipt {
        var tradeno: Long = 0
        var uid: Long = 0
        var vid: Long = 0
        lateinit var billItemId: String
        lateinit var gameName: String
        lateinit var appId: String
        var tradeMoney: Int = 0
        lateinit var tradeDate: String
        lateinit var itemName: String
        lateinit var originalJson: String

        /**
         * Every lateinit field is assigned from lebiStorePurchaseInfo before any use.
         */
        constructor(
            product: IAPV4Product,
            additionalInfo: String?,
            lebiStorePurchaseInfo: LebiStorePurchaseInfo
        ) : super(IAPV4Type.HIVE_LEBI, product, additionalInfo) {
            this.tradeno = lebiStorePurchaseInfo.tradeNo
            this.uid = lebiStorePurchaseInfo.uid
            this.vid = lebiStorePurchaseInfo.vid
            this.billItemId = lebiStorePurchaseInfo.billItemId
            this.gameName = lebiStorePurchaseInfo.gameName
            this.appId = lebiStorePurchaseInfo.appId
            this.tradeMoney = lebiStorePurchaseInfo.tradeMoney
            this.tradeDate = lebiStorePurchaseInfo.tradeDate
            this.itemName = lebiStorePurchaseInfo.itemName
            this.originalJson = lebiStorePurchaseInfo.originalJson
            try {
                // Numeric uid, vid and tradeno are put as numbers, and billItemId as a string.
                this.hiveiapReceipt = JSONObject().put(HiveKeys.KEY_uid, uid)
                    .put(HiveKeys.KEY_vid, vid)
                    .apply {
                        // The vid type is added only when this receipt's vid, as decimal text,
                        // equals the current account's vid. For example, vid 12345 matches an
                        // account vid of "12345"; otherwise the key is left out.
                        var account = HiveLifecycle.getAccount()
                        if (vid.toString() == account.vid)
                            put(HiveKeys.KEY_vid_type, account.vidType)
                    }
                    .put(HiveKeys.KEY_tradeno, tradeno)
                    .put(HiveKeys.KEY_billitemid, billItemId)
                    .toString()
            } catch (e: Exception) {
                // On failure, hiveiapReceipt stays null while the copied fields remain set.
                e.printStackTrace()
            }

        }

        /**
         * Dumps the common fields and every Lebi field, including originalJson.
         */
        override fun toString(): String {
            var objectString: String = "[IAPV4ReceiptLebi]"
            objectString += "\n    type: $type"
            objectString += "\n    product: $product"
            objectString += "\n    additionalInfo: $additionalInfo"
            objectString += "\n"
            objectString += "\n" + "    hiveiapReceipt: $hiveiapReceipt"
            objectString += "\n"
            objectString += "\n" + "    billItemId: $billItemId"
            objectString += "\n"
            objectString += "\n" + "    uid: $uid"
            objectString += "\n" + "    vid: $vid"
            objectString += "\n" + "    tradeno: $tradeno"
            objectString += "\n"
            objectString += "\n" + "    gameName: $gameName"

            objectString += "\n" + "    appId: $appId"
            objectString += "\n" + "    tradeMoney: $tradeMoney"
            objectString += "\n" + "    tradeDate: $tradeDate"
            objectString += "\n" + "    itemName: $itemName"
            objectString += "\n" + "    originalJson: $originalJson"

            objectString += "\n"

            return objectString
        }
    }

    /**
     * OneStore receipt built from an optional PurchaseData. Without it, every store field keeps
     * its default.
     */
    class IAPV4ReceiptOneStoreV5 : IAPV4Receipt {
        var orderId: String = ""
        var packageName: String = ""
        var productId: String = ""
        var purchaseTime: Long = 0
        var developerPayload: String = ""
        var purchaseId: String = ""
        var purchaseState: Int = 0
        var signature: String = ""
        var recurringState: Int = 0
        var originPurchaseData: String = ""

        /**
         * Always assigned by the constructor, even when purchaseData is null; toJSON and toString
         * do not include it.
         */
        lateinit var purchaseVid: String

        /**
         * Unlike the other receipts, additionalInfo here is a non-null String.
         */
        constructor(
            product: IAPV4Product,
            additionalInfo: String,
            purchaseVid: String,
            purchaseData: PurchaseData?
        ) : super(IAPV4Type.ONESTORE, product, additionalInfo) {
            this.purchaseVid = purchaseVid
            // With null purchaseData, orderId and the other fields stay "" or 0 and hiveiapReceipt
            // stays null.
            if (purchaseData != null) {
                this.purchaseTime = purchaseData.purchaseTime
                this.signature = purchaseData.signature
                this.orderId = purchaseData.orderId
                this.packageName = purchaseData.packageName
                this.productId = purchaseData.productId
                this.developerPayload = purchaseData.developerPayload
                this.purchaseId = purchaseData.purchaseId
                this.purchaseState = purchaseData.purchaseState
                this.recurringState = purchaseData.recurringState
                this.originPurchaseData = purchaseData.purchaseData

                try {
                    // Builds a JSON string of the order fields and assigns it to hiveiapReceipt.
                    hiveiapReceipt = JSONObject().put(HiveKeys.KEY_orderId, orderId)
                        .put(HiveKeys.KEY_packageName, packageName)
                        .put(HiveKeys.KEY_productId, productId)
                        .put(HiveKeys.KEY_purchaseTime, purchaseTime)
                        .put(HiveKeys.KEY_developerPayload, developerPayload)
                        .put(HiveKeys.KEY_purchaseState, purchaseState)
                        .put(HiveKeys.KEY_recurringState, recurringState)
                        .toString()

                    try {
                        // This second assignment replaces the first, so after a normal run
                        // hiveiapReceipt holds the raw purchase data and the signature.
                        hiveiapReceipt = JSONObject().put(HiveKeys.KEY_purchase_data, originPurchaseData)
                            .put(HiveKeys.KEY_signature, signature)
                            .toString()

                    } catch (e: Exception) {
                        e.printStackTrace()
                        // If the second build throws, hiveiapReceipt is set to null instead of
                        // keeping the first value.
                        hiveiapReceipt = null
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Dumps the common fields and every OneStore field except purchaseVid.
         */
        override fun toString(): String {
            var objectString: String = "[IAPV4ReceiptOneStoreV5]"
            objectString += "\n    type: $type"
            objectString += "\n    product: $product"
            objectString += "\n    additionalInfo: $additionalInfo"
            objectString += "\n"
            objectString += "\n" + "    hiveiapReceipt: $hiveiapReceipt"
            objectString += "\n"
            objectString += "\n" + "    orderId: $orderId"
            objectString += "\n" + "    packageName: $packageName"
            objectString += "\n" + "    productId: $productId"
            objectString += "\n" + "    purchaseTime: $purchaseTime"
            objectString += "\n" + "    developerPayload: $developerPayload"
            objectString += "\n" + "    purchaseId: $purchaseId"
            objectString += "\n" + "    purchaseState: $purchaseState"
            objectString += "\n" + "    signature: $signature"
            objectString += "\n" + "    recurringState: $recurringState"
            objectString += "\n" + "    originPurchaseData: $originPurchaseData"

            objectString += "\n"

            return objectString
        }
    }

    /********************************************************************************************
     * 마켓 사용 가능 정보를 요청한다.
     * @param listener 마켓 사용 가능 정보를 받을 리스너
     * @return Void

     *********************************************************************************************/
    fun marketConnect(listener: IAPV4MarketInfoListener) {

        // Same three steps as each forwarding method below: log the arguments, delegate to
        // IAPV4Impl, then log an empty return. The outcome arrives only through the listener.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.marketConnect(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /********************************************************************************************
     * 상품 정보를 요청한다.
     * @param listener 상품 정보를 받을 리스너
     * @return Void

     *********************************************************************************************/
    fun getProductInfo(listener: IAPV4ProductInfoListener) {

        // Forwards to the general product query; the subscription query below uses the same
        // listener type.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.getProductInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /********************************************************************************************
     * 구독 상품 정보를 요청한다.
     * @param listener 상품 정보를 받을 리스너
     *
     * @return Void
     *********************************************************************************************/
    fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {

        // Forwards to IAPV4Impl.getSubscriptionProductInfo, so the listener must accept the
        // product list and balance for subscription items.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.getSubscriptionProductInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /********************************************************************************************
     * 상품 구매를 요청한다.
     * @param marketPid 마켓상품 id
     * @param additionalInfo 추가적으로 전달할 정보
     * @param listener 상품 구매 정보를 받을 리스너
     *
     * @return Void
     *********************************************************************************************/
    fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {

        // Unlike purchaseSubscriptionUpdate, this logs the full additionalInfo text.
        LoggerImpl.apiCalledLog(TAG, String.format("marketPid = %s, additionalInfo = %s, listener = %s", marketPid, additionalInfo, listener))
        IAPV4Impl.purchase(marketPid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }


    // 로그에는 additionalInfo 의 길이만 남긴다.
    fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        // A null additionalInfo logs "", and "abc" logs 3. oldMarketPid is forwarded but not
        // logged.
        LoggerImpl.apiCalledLog(TAG, String.format("marketPid = %s, additionalInfo = %s, listener = %s", marketPid, additionalInfo?.length ?: "", listener))
        IAPV4Impl.purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }


    /********************************************************************************************
     * 이전 상품 구매정보를 요청한다.
     * @param listener 구매정보를 받을 리스너
     *
     * @return Void
     *********************************************************************************************/
    fun restore(listener: IAPV4RestoreListener) {

        // Forwards to IAPV4Impl.restore; results come back as a nullable receipt list on the
        // listener.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.restore(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /********************************************************************************************
     * 이전 구독 상품 구매정보를 요청한다.
     * @param listener 구매정보를 받을 리스너
     *
     * @return Void
     *********************************************************************************************/
    fun restoreSubscription(listener: IAPV4RestoreListener) {

        // Forwards to IAPV4Impl.restoreSubscription and uses the same listener type as restore.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.restoreSubscription(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /********************************************************************************************
     * 트랜잭션 종료를 요청한다.
     * @param marketPid 마켓상품 id
     * @param listener  종료 정보를 받을 리스너
     *
     * @return Void
     *********************************************************************************************/
    fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {

        // Forwards the single market product id to IAPV4Impl.transactionFinish.
        LoggerImpl.apiCalledLog(TAG, String.format("marketPid = %s listener = %s", marketPid, listener))
        IAPV4Impl.transactionFinish(marketPid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /********************************************************************************************
     * 여러 상품의 트랜잭션 종료를 요청한다.
     * @param marketPidList 마켓상품 Id List
     * @param listener 종료 정보를 받을 리스너
     *
     * @return Void
     *********************************************************************************************/
    fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        // Only the listener is logged; marketPidList is forwarded but its contents do not appear
        // in the log.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.transactionMultiFinish(marketPidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /********************************************************************************************
     * SDK에서 제공하는 스토어 선택창을 보여준다.
     * @param listener 스토어 선택창 정보를 받을 리스너
     *
     * @return Void
     *********************************************************************************************/
    fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        // Forwards to IAPV4Impl.showMarketSelection and uses the same listener type as
        // marketConnect.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.showMarketSelection(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /********************************************************************************************
     * google account id 사용 여부를 설정한다.
     *
     * @param isOn  boolean 사용 여부
     *********************************************************************************************/
    var useGoogleAccountId: Boolean
        /**
         * Reads and writes go straight through to IAPV4Impl with no logging; this object keeps no
         * copy of the flag.
         */
        @SuppressWarnings("unused")
        get() = IAPV4Impl.useGoogleAccountId
        set(isOn) {
            IAPV4Impl.useGoogleAccountId = isOn
        }

    /********************************************************************************************
     * 계정의 uid 를 설정한다.
     *
     * @param uid       String 유일값
     * @return Void
     *********************************************************************************************/
    fun setUid(uid: String?) {
        // Writes straight to the account object returned by HiveLifecycle.getAccount(), without
        // logging or going through IAPV4Impl; null is accepted.
        HiveLifecycle.getAccount().uid = uid
    }

    /********************************************************************************************
     * 잔액 정보를 요청한다.
     * @param listener 잔액 정보를 받을 리스너
     *
     * @return Void
     *********************************************************************************************/
    fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        // Forwards to IAPV4Impl.getBalanceInfo; the balance arrives as an Int on the listener.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.getBalanceInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /********************************************************************************************
     * 충전소를 보여준다.
     * @param listener 충전소의 충전 결과를 받을 리스너
     *
     * @return Void
     *********************************************************************************************/
    fun showCharge(listener: IAPV4BalanceInfoListener) {
        // Shares the balance listener type with getBalanceInfo.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.showCharge(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /********************************************************************************************
     * 프로모션 결제 정보를 요청한다.
     * listener 로 결제할 마켓 상품 아이디를 전달한다.
     *
     * @return Void
     *********************************************************************************************/
    fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) {
        // The listener receives a nullable market product id.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        IAPV4Impl.checkPromotePurchase(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /********************************************************************************************
     * 결제 완료된 프로모션 상품 아이디를 설정한다.
     * @param marketPID 결제 완료한 프로모션 상품 아이디
     */
    fun setPromotePurchaseMarketPid(marketPID: String) {
        // The id is logged with string concatenation rather than String.format.
        LoggerImpl.apiCalledLog(TAG, "marketPID : " + marketPID)
        IAPV4Impl.setPromotePurchaseMarketPid(marketPID)
        LoggerImpl.apiReturnLog(TAG, "")

    }

    /**
     * Each read logs the call and the result, and converts the integer held by
     * IAPV4Impl.selectedMarket through findValue. An unknown value therefore reads as
     * NOT_SELECTED.
     */
    val selectedMarket: IAPV4Type
        get() {
            LoggerImpl.apiCalledLog(TAG, "")
            val iapVer4Type = IAPV4Type.findValue(IAPV4Impl.selectedMarket)
            LoggerImpl.apiReturnLog(TAG, "getSelectedMarket : $iapVer4Type")
            return iapVer4Type
        }

    /**
     * Passes the value through from LebiOnWXPay on every read, with no logging.
     */
    val wechatAppId: String
        get() = LebiOnWXPay.getWechatAppId()

    fun setWechatAppId(wechatAppId: String?) {
        // Null is stored as "", so LebiOnWXPay never receives null from this setter.
        LebiOnWXPay.setWechatAppId(wechatAppId ?: "")
    }

    /**
     * Passes the value through from LebiOnWXPay on every read, with no logging.
     */
    val wechatPaymentKey: String
        get() = LebiOnWXPay.getWechatPaymentKey()

    fun setWechatPaymentKey(wechatPaymentKey: String?) {
        // Null is stored as "", the same as in setWechatAppId.
        LebiOnWXPay.setWechatPaymentKey(wechatPaymentKey ?: "")
    }
}
