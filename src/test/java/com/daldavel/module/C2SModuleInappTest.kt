package com.daldavel.module

import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The module's purchase job on the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner::class)
class C2SModuleInappTest {
    private val game = ModuleGame()

    @After
    fun tearDown() {
        // This is reset after each test too, so listed products do not carry into the next test.
        BillingClient.reset()
        game.stop()
    }

    @Test
    fun initializeListsTheProductThenABuyComesBackCancelled() {
        // Cleared first so that gem10 is the only listed product.
        BillingClient.reset()
        BillingClient.addSkuDetails("{\"productId\":\"gem10\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"10 gems\",\"description\":\"a handful\"}")
        game.initialize()
        val description = game.awaitDelegated(C2SModuleApi.InappDescription)
        // third holds the error; null means the listing succeeded.
        assertNull(description.third)
        val item = description.second!!.getObject<Array<Any>>("list").single() as C2SModuleArgument
        assertEquals("gem10", item.getString("pid"))
        // 990000 micros is 0.99 USD, matching the price string.
        assertEquals(990000L, item.getLong("amountMicros"))

        game.guestLogin()
        val buy = ModuleGame.Answer()
        // Purchase answers Success at once. The outcome, cancelled because billing answers unpaid,
        // comes to the handler later.
        assertEquals(C2SModuleError.Code.Success, C2SModuleInapp.Purchase("{\"pid\":\"gem10\",\"additionalInfo\":\"order-1\"}", buy).code)
        buy.await()
        assertEquals(C2SModuleError.Code.CancelOperation, buy.error!!.code)
        assertEquals("gem10", buy.arg!!.getString("pid"))
        // additionalInfo comes back as transactionId.
        assertEquals("order-1", buy.arg!!.getString("transactionId"))
    }

    @Test
    fun unknownMarketTargetFailsTheStartAndABuyBeforeLoginIsRefused() {
        val init = ModuleGame.Answer()
        // Initialize accepts the call; the unknown market target fails only in the later answer.
        assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Initialize("{\"Inapp\":{\"pidList\":[\"gem10\"],\"marketTarget\":\"nostore\"}}", init).code)
        init.await()
        assertEquals(C2SModuleError.Code.FailInitialization, init.error!!.code)

        // There is no login in this test, so the purchase is refused at once with NeedLogin and no
        // handler.
        assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleInapp.Purchase("{\"pid\":\"gem10\"}").code)
    }
}
