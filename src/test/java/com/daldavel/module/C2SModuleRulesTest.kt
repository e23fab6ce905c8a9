package com.daldavel.module

import com.daldavel.module.activeuser.ActiveUser
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testhost.TestHost

/** The rules the module jobs rest on: argument parsing, input error codes, the handler queue. */
@RunWith(RobolectricTestRunner::class)
class C2SModuleRulesTest {
    private val game = ModuleGame()

    @After
    fun tearDown() = game.stop()

    @Test
    fun jsonTextAndOrgJsonGiveArgumentsOfTheSameShape() {
        val text = "{\"ids\":[7,\"8\"],\"revenue\":{\"price\":\"0.99\",\"itemCount\":2},\"forced\":true}"
        // Both parsers must give the same shapes: arrays as Array<Any>, nested objects as
        // C2SModuleArgument.
        for (arg in listOf(C2SModule.gson.fromJson(text, C2SModuleArgument::class.java), C2SModuleArgument(JSONObject(text)))) {
            val ids = arg.getObject<Array<Any>>("ids")
            // This goes through Number because Gson gives 7.0 while org.json gives 7.
            assertEquals(7, (ids[0] as Number).toInt())
            assertEquals("8", ids[1])
            val revenue = arg.getObject("revenue", C2SModuleArgument::class.java)
            assertEquals("0.99", revenue.getString("price"))
            // getInteger must read 2 from either 2.0 or 2.
            assertEquals(2, revenue.getInteger("itemCount"))
            assertEquals(true, arg.getBoolean("forced"))
        }
        // Gson reads every JSON number as a Double; a non-object root gives no argument at all.
        assertEquals(7.0, C2SModule.gson.fromJson(text, C2SModuleArgument::class.java).getObject<Array<Any>>("ids")[0])
        assertNull(C2SModule.gson.fromJson("[1]", C2SModuleArgument::class.java))
    }

    @Test
    fun inputErrorsComeBackAtOnceWithTheirCode() {
        game.initialize()
        val never = ModuleGame.Answer()
        // Truncated JSON is InvalidJsonFormat; well-formed JSON missing required fields is
        // InvalidArg.
        assertEquals(C2SModuleError.Code.InvalidJsonFormat, C2SModulePush.Register("{\"pushId\":", never).code)
        // pushId alone lacks the other fields Register needs.
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModulePush.Register("{\"pushId\":1}", never).code)
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModulePush.Unregister("{}", never).code)
        // A Purchase revenue without a price is refused.
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleTracker.SendEvent("{\"event\":\"Purchase\",\"revenue\":{\"title\":\"gem10\"}}").code)
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSocial.Show("{\"type\":\"unknown\"}", never).code)
        assertEquals(C2SModuleError.Code.NeedLogin, C2SModulePromotion.Show("{\"type\":\"notice\"}", never).code)
        assertEquals(C2SModuleError.Code.NotSupported, C2SModuleSns.Unregister("{}", never).code)
        // Waits one round, then checks that no handler ran: input errors return only a code.
        TestHost.await(1) { true }
        assertEquals(0, never.calls)
    }

    @Test
    fun queuedHandlersAnswerInOrderPerApiAndTheLastPushedStandsInWhenNoneIsLeft() {
        val list = C2SModule.C2SModuleCompletionHandlerList()
        val first = ModuleGame.Answer()
        val second = ModuleGame.Answer()
        val info = ModuleGame.Answer()
        list.Push(C2SModuleApi.PromotionShow, first)
        list.Push(C2SModuleApi.PromotionShow, second)
        list.Push(C2SModuleApi.PromotionInfo, info)
        // Three results for two queued handlers: first gets 1, second gets 2, and the third goes
        // to second again as the last pushed.
        val results = (1..3).map { C2SModuleArgument().apply { put("n", it) } }
        results.forEach { list.Pop(C2SModuleApi.PromotionShow, it, null) }
        TestHost.await { second.calls == 2 }
        assertSame(results[0], first.arg)
        assertEquals(1, first.calls)
        assertSame(results[2], second.arg)
        // A handler queued for another API is untouched.
        assertEquals(0, info.calls)
    }

    @Test
    fun aNoticeShowLeavesNoHandlerQueuedForTheNextShow() {
        game.initialize()
        val notice = ModuleGame.Answer()
        assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Show("{\"type\":\"notice\"}", notice).code)
        notice.await()
        // With no login the notice is not shown, so the answer is "unshown".
        assertEquals("unshown", notice.arg!!.getString("state"))

        val permissions = ModuleGame.Answer()
        assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Show("{\"type\":\"requestPermissionList\"}", permissions).code)
        permissions.await()
        assertEquals(ActiveUser.REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA, permissions.arg!!["state"])
        // The notice handler ran once only; the permission answer went to its own handler.
        assertEquals(1, notice.calls)
    }
}
