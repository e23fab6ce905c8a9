package com.galvivo.iapv4

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.galvivo.AuthV4
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.plugin.HivePlugin
import com.prilerex.hivecore.Configuration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import server.StandInServer
import testhost.TestHost
import testhost.TestHost.Companion.answer

/**
 * The IAP v4 jobs as a game runs them: AuthV4 setup and sign-in, market connect (Google Play through
 * the billing stand-in), product info, purchase, transaction finish and restore.
 */
@RunWith(RobolectricTestRunner::class)
class IAPV4Test {
    /**
     * A new host for each test, created in setUp after the log sender reset.
     */
    private lateinit var host: TestHost

    @Before
    fun setUp() {
        // What earlier tests left in the JVM: the resend queue (before the activity start sends it),
        // the store, the connected market.
        IAPV4LogSender.reset()
        host = TestHost()
        BillingClient.reset()
        // A static flag in PlayStore that would otherwise carry over from an earlier test.
        com.galvivo.iapv4.google.PlayStore.isGetSubscriptionProductList = false
        // No market stays connected from an earlier test. The refused-before-connect test relies
        // on this.
        IAPV4Impl.onDestroy(host.activity)
        // The server product and the billing SKU share PID, 0.99 and USD. 990000 micros is 0.99 ×
        // 1,000,000.
        host.server.iapV4.addProduct(2, "consumable", PID, "USD", 0.99, "10 gems", "a pouch of gems")
        BillingClient.addSkuDetails(JSONObject().put("productId", PID).put("type", BillingClient.SkuType.INAPP).put("price", "$0.99")
            .put("price_amount_micros", 990000).put("price_currency_code", "USD").put("title", "10 gems").put("description", "a pouch of gems").toString())

        // Purchases need a signed-in player, so each test starts with a guest.
        host.signInGuest()
    }

    @After
    fun tearDown() {
        // The player signs out, so the next test signs in anew on its own server.
        answer<ResultAPI> { done ->
            AuthV4.signOut(object : AuthV4.AuthV4SignOutListener {
                override fun onAuthV4SignOut(result: ResultAPI) = done(result)
            })
        }
        host.stop()
    }

    /**
     * Each helper blocks until its listener answers, then returns what it got.
     */
    private fun marketConnect() = answer<Pair<ResultAPI, ArrayList<IAPV4Type>?>> { done ->
        IAPV4.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) = done(result to iapV4TypeList)
        })
    }

    private fun productInfo() = answer<Pair<ResultAPI, ArrayList<IAPV4.IAPV4Product>?>> { done ->
        IAPV4.getProductInfo(object : IAPV4.IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) = done(result to iapV4ProductList)
        })
    }

    private fun purchase(pid: String = PID) = answer<Pair<ResultAPI, IAPV4.IAPV4Receipt?>> { done ->
        IAPV4.purchase(pid, "chest 7", object : IAPV4.IAPV4PurchaseListener {
            override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) = done(result to iapV4Receipt)
        })
    }

    private fun transactionFinish(pid: String = PID) = answer<ResultAPI> { done ->
        IAPV4.transactionFinish(pid, object : IAPV4.IAPV4TransactionFinishListener {
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = done(result)
        })
    }

    private fun restore() = answer<Pair<ResultAPI, ArrayList<IAPV4.IAPV4Receipt>?>> { done ->
        IAPV4.restore(object : IAPV4.IAPV4RestoreListener {
            override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt>?) = done(result to iapv4ReceiptList)
        })
    }

    /**
     * Product info must load after connect, because purchase refuses a product that is not loaded.
     */
    private fun connectAndLoadProducts() {
        assertTrue(marketConnect().first.isSuccess())
        assertTrue(productInfo().first.isSuccess())
    }

    /** The purchase-family logs of this api that reached the server, once [count] have. */
    private fun logs(api: String, count: Int = 1, server: StandInServer = host.server): List<JSONObject> {
        // The server fills purchaseLogs from its own threads, so the list is read under its lock.
        val arrived = { synchronized(server.iapV4.purchaseLogs) { server.iapV4.purchaseLogs.filter { it.getString("api") == api } } }
        // Logs go out apart from the game's answer, so they are awaited, not read at once.
        TestHost.await { arrived().size >= count }
        return arrived()
    }

    @Test
    fun marketConnectThenProductInfo() {
        val (connected, markets) = marketConnect()
        assertTrue(connected.toString(), connected.isSuccess())
        assertEquals(listOf(IAPV4Type.GOOGLE_PLAYSTORE), markets)

        val (result, products) = productInfo()
        assertTrue(result.toString(), result.isSuccess())
        val product = products!!.single()
        assertEquals(PID, product.marketPid)
        assertEquals(0.99, product.price, 0.0)
        assertEquals("USD", product.currency)
    }

    @Test
    fun purchaseComesBackCancelledByDefault() {
        connectAndLoadProducts()

        val (result, receipt) = purchase()
        // The billing client answers cancel unless a test scripts another answer.
        assertEquals(ResultAPI.CANCELED, result.errorCode)
        assertEquals(ResultAPI.Code.IAPV4CancelPayment, result.code)
        assertNull(receipt)
        logs("pre-purchase")
        // A cancelled purchase sends only pre-purchase, one log in all.
        assertEquals(1, host.server.iapV4.purchaseLogs.size)
    }

    @Test
    fun paidPurchaseThenTransactionFinish() {
        connectAndLoadProducts()
        // Scripts the billing answer for the purchases that follow.
        BillingClient.answerPaid()

        val (result, receipt) = purchase()
        assertTrue(result.toString(), result.isSuccess())
        val google = receipt as IAPV4.IAPV4ReceiptGoogle
        assertEquals(PID, google.sku)
        assertEquals("chest 7", google.additionalInfo)
        assertTrue(google.bypassInfo!!.isNotEmpty())
        val purchaseLog = logs("purchase").single()
        // A purchase logs request_type 1, and a restore logs 2.
        assertEquals(1, purchaseLog.getInt("request_type"))
        assertEquals(receipt.hiveiapReceipt, purchaseLog.getString("hiveiap_receipt"))

        assertTrue(transactionFinish().isSuccess())
        logs("post-purchase")
        // consumed: the store holds nothing more to restore
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().first.errorCode)
    }

    @Test
    fun restoreGivesTheOwnedPurchases() {
        connectAndLoadProducts()
        // Owned before restore, as if bought earlier, with no purchase flow.
        BillingClient.addOwnedPurchase(host.activity.packageName, PID, BillingClient.SkuType.INAPP)

        val (result, receipts) = restore()
        assertTrue(result.toString(), result.isSuccess())
        assertEquals(PID, (receipts!!.single() as IAPV4.IAPV4ReceiptGoogle).sku)
        // A restored purchase is logged as "purchase" with request_type 2.
        assertEquals(2, logs("purchase").single().getInt("request_type"))
    }

    @Test
    fun purchaseIsRefusedBeforeMarketConnectAndForAProductNotLoaded() {
        // No market is connected yet, because setUp's onDestroy dropped it.
        assertEquals(ResultAPI.Code.IAPV4NeedMarketConnect, purchase().first.code)
        connectAndLoadProducts()
        // gem999 is known to neither the server nor the billing client.
        assertEquals(ResultAPI.Code.IAPV4ProductNotExist, purchase("gem999").first.code)
    }

    @Test
    fun billingAnswersOtherThanPaidOrCancelled() {
        connectAndLoadProducts()
        BillingClient.answerPending()
        val (pending, receipt) = purchase()
        // Pending gives no receipt.
        assertEquals(ResultAPI.ITEM_PENDING, pending.errorCode)
        assertNull(receipt)
        BillingClient.answerCode(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        // ITEM_ALREADY_OWNED maps to NEED_RESTORE, not to a payment failure.
        assertEquals(ResultAPI.NEED_RESTORE, purchase().first.errorCode)
        BillingClient.answerCode(BillingClient.BillingResponseCode.ERROR)
        assertEquals(ResultAPI.Code.IAPV4FailPayment, purchase().first.code)
        // Each of the three purchases sent its own pre-purchase log.
        logs("pre-purchase", 3)
    }

    @Test
    fun multiFinishAnswersEachPidInItsPlace() {
        connectAndLoadProducts()
        BillingClient.answerPaid()
        assertTrue(purchase().first.isSuccess())

        // Results come back in the order the pids were asked. A failing pid does not stop the ones
        // after it.
        val (results, pids) = answer<Pair<ArrayList<ResultAPI>, ArrayList<String>>> { done ->
            IAPV4.transactionMultiFinish(arrayListOf("gem999", PID), object : IAPV4.IAPV4TransactionMultiFinishListener {
                override fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>) = done(resultList to marketPidList)
            })
        }
        assertEquals(listOf("gem999", PID), pids)
        // gem999 was never bought, so its finish fails.
        assertEquals(ResultAPI.Code.IAPV4PlayStoreFinishFail, results[0].code)
        assertTrue(results[1].toString(), results[1].isSuccess())
        logs("post-purchase")
    }

    @Test
    fun serverResultCodes() {
        // 0 and the two "already handled" codes leave a purchase log done; any other is kept for resend
        listOf(0, 1000503, 1000512).forEach { assertTrue(IAPV4Network.sendAnalyticsRevenue(it, null)) }
        listOf(-1, 1000400).forEach { assertFalse(IAPV4Network.sendAnalyticsRevenue(it, null)) }

        // With the server down, marketConnect fails as a network error and gives no market list.
        host.server.stop()
        val (result, markets) = marketConnect()
        assertEquals(ResultAPI.NETWORK, result.errorCode)
        assertEquals(ResultAPI.Code.IAPV4NetworkError, result.code)
        assertNull(markets)
    }

    @Test
    fun purchaseLogsTheServerMissedAreResentOnTheNextStart() {
        connectAndLoadProducts()
        // Stopped after product info, so both the pre-purchase and the purchase log fail and are
        // queued.
        host.server.stop()
        BillingClient.answerPaid()
        // the game's answer does not wait on the logs
        assertTrue(purchase().first.isSuccess())
        // Two: pre-purchase and purchase, stored in Property.
        TestHost.await { queuedLogs() == 2 }

        // A second server stands for the next start and gets the same product.
        val server = StandInServer.start()
        try {
            server.iapV4.addProduct(2, "consumable", PID, "USD", 0.99, "10 gems", "a pouch of gems")
            // Must point at the new server before the activity start sends the queue.
            Configuration.serverUrl = server.baseUrl()
            // A new activity start is what sends the queue.
            Robolectric.buildActivity(Activity::class.java).setup()
            logs("pre-purchase", server = server)
            logs("purchase", server = server)
            // The queue empties only after both logs reached the server.
            TestHost.await { queuedLogs() == 0 }
        } finally {
            // In finally, so the second server stops even when an assertion fails.
            server.stop()
        }
    }

    /**
     * Counts the queued logs from the serialized queue stored under this key.
     */
    private fun queuedLogs() = (Android.deserialize(Property.INSTANCE.getValue("iapv4.purchase_log_queue")) as List<*>).size

    private fun restoreSubscription() = answer<ArrayList<IAPV4.IAPV4Receipt>> { done ->
        IAPV4.restoreSubscription(object : IAPV4.IAPV4RestoreListener {
            // A null list becomes empty so results compare as lists.
            override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt>?) = done(iapv4ReceiptList ?: arrayListOf())
        })
    }

    /** Puts subscriptions on sale; the user holds the first one. */
    private fun sellSubscriptions(vararg subscriptions: Pair<String, Double>) {
        subscriptions.forEach { (pid, price) ->
            host.server.iapV4.addProduct(2, "subscription", pid, "USD", price, pid, "VIP pass")
            // "$$price" is a literal dollar sign and then the price, e.g. $4.99. The micros for
            // 4.99 are 4990000.
            BillingClient.addSkuDetails(JSONObject().put("productId", pid).put("type", BillingClient.SkuType.SUBS).put("price", "$$price")
                .put("price_amount_micros", (price * 1000000).toLong()).put("price_currency_code", "USD").put("title", pid).put("description", "VIP pass").toString())
        }
        // Only the first subscription is owned.
        BillingClient.addOwnedPurchase(host.activity.packageName, subscriptions[0].first, BillingClient.SkuType.SUBS)
        assertTrue(marketConnect().first.isSuccess())
    }

    @Test
    fun subscriptionProductInfoThenUpdate() {
        sellSubscriptions("vip_month" to 4.99, "vip_year" to 49.99)
        val products = answer<ArrayList<IAPV4.IAPV4Product>> { done ->
            IAPV4.getSubscriptionProductInfo(object : IAPV4.IAPV4ProductInfoListener {
                override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) = done(iapV4ProductList ?: arrayListOf())
            })
        }
        assertEquals(setOf("vip_month", "vip_year"), products.map { it.marketPid }.toSet())

        BillingClient.answerPaid()
        val (result, receipt) = answer<Pair<ResultAPI, IAPV4.IAPV4Receipt?>> { done ->
            IAPV4.purchaseSubscriptionUpdate("vip_year", "vip_month", null, object : IAPV4.IAPV4PurchaseListener {
                override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) = done(result to iapV4Receipt)
            })
        }
        assertTrue(result.toString(), result.isSuccess())
        assertEquals("vip_year", (receipt as IAPV4.IAPV4ReceiptGoogle).sku)
        // Only vip_year is restored afterwards, so vip_month is no longer held.
        assertEquals(listOf("vip_year"), restoreSubscription().map { (it as IAPV4.IAPV4ReceiptGoogle).sku })
    }

    @Test
    fun restoreSubscriptionLoadsTheSubscriptionListItself() {
        // a pid of its own: PlayStore keeps the product lists of earlier tests
        sellSubscriptions("vip_week" to 1.99)
        // No getSubscriptionProductInfo call first, so restoreSubscription must load the list
        // itself.
        assertEquals(listOf("vip_week"), restoreSubscription().map { it.product.marketPid })
    }

    @Test
    fun promotedPurchaseIsHandedOnOnce() {
        // Set before connect, so the pid is waiting when the game checks.
        IAPV4.setPromotePurchaseMarketPid(PID)
        connectAndLoadProducts()
        val check = {
            answer<Pair<ResultAPI, String?>> { done ->
                IAPV4.checkPromotePurchase(object : IAPV4.IAPV4CheckPromotePurchaseListener {
                    override fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String?) = done(result to marketPid)
                })
            }
        }
        assertEquals(PID, check().second)
        // A second check finds nothing, because the pid is handed on once.
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, check().first.errorCode)
    }

    @Test
    fun engineBridgeConnectsAndListsProducts() {
        val messages = ArrayList<JSONObject>()
        val engine = object : HivePlugin() {
            override fun callEngine(targetObject: String, message: String) {
                // Each engine callback arrives as a JSON string.
                messages.add(JSONObject(message))
            }
        }
        // handler is the index, matching each answer to its call. Calls run in turn, since product
        // info needs the connect.
        listOf("marketConnect", "getProductInfo").forEachIndexed { i, method ->
            engine.executeNative(JSONObject().put("class", "IAPV4").put("method", method).put("handler", i).put("targetObject", "game").toString())
            TestHost.await { messages.size > i }
            // Code 0 means success.
            assertEquals(0, messages[i].getJSONObject("resultAPI").getInt("code"))
        }
        assertEquals("GOOGLE_PLAYSTORE", messages[0].getJSONArray("iapV4TypeList").getString(0))
        assertEquals(PID, messages[1].getJSONArray("iapV4ProductList").getJSONObject(0).getString("marketPid"))
    }

    @Test
    fun extrasOnGooglePlay() {
        assertTrue(marketConnect().first.isSuccess())
        assertEquals(IAPV4Type.GOOGLE_PLAYSTORE, IAPV4.selectedMarket)
        // one market connected: the selection answers it without a page
        val (selected, markets) = answer<Pair<ResultAPI, ArrayList<IAPV4Type>?>> { done ->
            IAPV4.showMarketSelection(object : IAPV4.IAPV4MarketInfoListener {
                override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) = done(result to iapV4TypeList)
            })
        }
        assertTrue(selected.isSuccess())
        assertEquals(listOf(IAPV4Type.GOOGLE_PLAYSTORE), markets)
        // the balance is a Lebi service
        val balance = answer<ResultAPI> { done ->
            IAPV4.getBalanceInfo(object : IAPV4.IAPV4BalanceInfoListener {
                override fun onIAPV4Balance(result: ResultAPI, balance: Int) = done(result)
            })
        }
        assertEquals(ResultAPI.NOT_SUPPORTED, balance.errorCode)
    }

    @Test
    fun marketSelectionPageOpensWhenTheServerListsMoreThanOneMarket() {
        // A HIVE_LEBI product gives the server a second market, so the selection must open a page.
        host.server.iapV4.addProduct(IAPV4Type.HIVE_LEBI.value, "consumable", "lebi10", "KRW", 1100.0, "10 gems", "a pouch of gems")
        assertTrue(marketConnect().first.isSuccess())
        val answers = ArrayList<Pair<ResultAPI, ArrayList<IAPV4Type>?>>()
        IAPV4.showMarketSelection(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) {
                answers.add(result to iapV4TypeList)
            }
        })
        // The page is shown in a dialog, so wait for it before reading its views.
        TestHost.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The WebView is the first child of the dialog's content root.
        val page = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // Tapping the lebi entry answers with that market alone.
        TestHost.tap(page, "lebi")
        TestHost.await { answers.isNotEmpty() }
        assertTrue(answers[0].first.isSuccess())
        assertEquals(listOf(IAPV4Type.HIVE_LEBI), answers[0].second)
    }

    companion object {
        /**
         * The same id on the server and the billing client. Any other id is unknown to both.
         */
        const val PID = "gem10"
    }
}
