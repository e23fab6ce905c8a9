package com.galvivo.iapv4

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.galvivo.AuthV4
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.StandInServer
import testhost.TestHost

/**
 * The IAP v4 jobs as a game runs them: AuthV4 setup and sign-in, market connect (Google Play through
 * the billing stand-in), product info, purchase, transaction finish and restore.
 */
@RunWith(RobolectricTestRunner::class)
class IAPV4Test {
    private lateinit var host: TestHost

    @Before
    fun setUp() {
        host = TestHost()
        // What earlier tests left in the JVM: the store, the resend queue, the connected market.
        BillingClient.reset()
        IAPV4LogSender.reset()
        IAPV4Impl.onDestroy(host.activity)
        host.server.iapV4.addProduct(2, "consumable", PID, "USD", 0.99, "10 gems", "a pouch of gems")
        BillingClient.addSkuDetails(JSONObject().put("productId", PID).put("type", BillingClient.SkuType.INAPP).put("price", "$0.99")
            .put("price_amount_micros", 990000).put("price_currency_code", "USD").put("title", "10 gems").put("description", "a pouch of gems").toString())

        // The game starts: AuthV4 setup, then sign-in (the kept session, else a guest).
        var signedIn: ResultAPI? = null
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?) {
                AuthV4.signIn(if (isAutoSignIn) AuthV4.ProviderType.AUTO else AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
                    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                        signedIn = result
                    }
                })
            }
        })
        TestHost.await { signedIn != null }
        assertTrue(signedIn.toString(), signedIn!!.isSuccess())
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

    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        var answer: T? = null
        call { answer = it }
        TestHost.await { answer != null }
        return answer!!
    }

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

    private fun connectAndLoadProducts() {
        assertTrue(marketConnect().first.isSuccess())
        assertTrue(productInfo().first.isSuccess())
    }

    private fun logs(server: StandInServer = host.server, count: Int): List<JSONObject> {
        TestHost.await { synchronized(server.iapV4.purchaseLogs) { server.iapV4.purchaseLogs.size >= count } }
        return synchronized(server.iapV4.purchaseLogs) { ArrayList(server.iapV4.purchaseLogs) }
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
        assertEquals(ResultAPI.CANCELED, result.errorCode)
        assertEquals(ResultAPI.Code.IAPV4CancelPayment, result.code)
        assertNull(receipt)
        assertEquals(listOf("pre-purchase"), logs(count = 1).map { it.getString("api") })
    }

    @Test
    fun paidPurchaseThenTransactionFinish() {
        connectAndLoadProducts()
        BillingClient.answerPaid()

        val (result, receipt) = purchase()
        assertTrue(result.toString(), result.isSuccess())
        val google = receipt as IAPV4.IAPV4ReceiptGoogle
        assertEquals(PID, google.sku)
        assertEquals("chest 7", google.additionalInfo)
        assertTrue(google.bypassInfo!!.isNotEmpty())
        val purchaseLog = logs(count = 2)[1]
        assertEquals("purchase", purchaseLog.getString("api"))
        assertEquals(1, purchaseLog.getInt("request_type"))
        assertEquals(receipt.hiveiapReceipt, purchaseLog.getString("hiveiap_receipt"))

        assertTrue(transactionFinish().isSuccess())
        assertEquals("post-purchase", logs(count = 3)[2].getString("api"))
        // consumed: the store holds nothing more to restore
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().first.errorCode)
    }

    @Test
    fun restoreGivesTheOwnedPurchases() {
        connectAndLoadProducts()
        BillingClient.addOwnedPurchase(host.activity.packageName, PID, BillingClient.SkuType.INAPP)

        val (result, receipts) = restore()
        assertTrue(result.toString(), result.isSuccess())
        assertEquals(PID, (receipts!!.single() as IAPV4.IAPV4ReceiptGoogle).sku)
        val log = logs(count = 1).single()
        assertEquals("purchase", log.getString("api"))
        assertEquals(2, log.getInt("request_type"))
    }

    companion object {
        const val PID = "gem10"
    }
}
