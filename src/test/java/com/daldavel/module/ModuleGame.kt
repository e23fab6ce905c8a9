package com.daldavel.module

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Property
import com.galvivo.promotion.PromotionImpl
import testhost.TestHost
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The game's native side in the module tests: the host's start, a fresh module layer (its statics
 * outlive a test in one JVM), the common result delegate, and completion handlers that keep what
 * they get.
 */
class ModuleGame {
    val host = TestHost()
    val delegated = CopyOnWriteArrayList<Triple<C2SModuleApi, C2SModuleArgument?, C2SModuleError?>>()

    init {
        // The store is emptied before anything else, so the module layer starts on a fresh
        // install.
        clearStore()
        C2SModule.social = null
        C2SModule.sns = null
        C2SModule.inapp = null
        C2SModule.push = null
        C2SModule.promotion = null
        C2SModule.hivePromotion = null
        C2SModule.tracking = null
        // A new list drops any completion handlers that an earlier test left waiting.
        C2SModule.completionHandlerList = C2SModule.C2SModuleCompletionHandlerList()
        // Every delegated call is kept in arrival order. A CopyOnWriteArrayList lets
        // awaitDelegated scan it while the delegate adds to it.
        C2SModuleSocial.SetCommonResultDelegate { api, arg, error -> delegated.add(Triple(api, arg, error)) }
        // The main activity is set before any module call, since Initialize and the screens run on
        // it.
        C2SModuleSocial.SetMainActivity(host.activity)
    }

    /** A fresh install: nothing stored by an earlier sign-in. */
    private fun clearStore() =
        (Property::class.java.getDeclaredField("properties").apply { isAccessible = true }.get(Property.INSTANCE) as Properties).clear()

    /** The SDK keeps its start and sign-in in statics and its store: ends them, so that the next test, here or in another class, starts anew. */
    fun stop() {
        clearStore()
        // The store is cleared first, then the promotion sign-in flag, then auth memory. The host
        // stops last, after the SDK state is ended.
        PromotionImpl.setLoggedIn(false)
        AuthImpl.memoryReset()
        host.stop()
    }

    /** What the delegate got for api, once it came. */
    fun awaitDelegated(api: C2SModuleApi): Triple<C2SModuleApi, C2SModuleArgument?, C2SModuleError?> {
        TestHost.await { delegated.any { it.first == api } }
        // If api was delegated more than once, the earliest call is returned.
        return delegated.first { it.first == api }
    }

    /** Starts the module layer as a game does (SocialInitialize) and waits for its success. */
    fun initialize(json: String = "{\"appId\":\"com.galvivo.sample\",\"Inapp\":{\"pidList\":[\"gem10\"]}}"): C2SModuleArgument {
        val answer = Answer()
        assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Initialize(json, answer).code)
        answer.await()
        assertNull(answer.error)
        // A successful Initialize must carry an argument; !! fails the test if it does not.
        return answer.arg!!
    }

    /** Signs in as a guest (SnsLogin) and returns the vid. */
    fun guestLogin(): String {
        val answer = Answer()
        assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Login("{\"type\":\"guest\"}", answer).code)
        answer.await()
        assertNull(answer.error)
        return answer.arg!!.getString("vid")
    }

    /** A completion handler that keeps its one answer. */
    class Answer : C2SModuleCompletionHandler {
        var arg: C2SModuleArgument? = null
        var error: C2SModuleError? = null
        /**
         * calls counts every answer, so a second, unexpected answer shows up as calls > 1.
         */
        var calls = 0

        override fun onComplete(argument: C2SModuleArgument?, error: C2SModuleError?) {
            arg = argument
            this.error = error
            calls++
        }

        fun await(): Answer {
            TestHost.await { calls > 0 }
            return this
        }
    }
}
