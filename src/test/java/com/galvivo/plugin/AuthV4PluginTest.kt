package com.galvivo.plugin

import com.galvivo.authv4.ShadowGoogleSignIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testhost.TestHost

/** The engine's AuthV4Helper route: an achievement unlocked from the engine reaches Play Games and answers the engine. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleSignIn::class], instrumentedPackages = ["com.google.android.gms.auth.api.signin"])
class AuthV4PluginTest {
    private val host = TestHost()
    private val messages = ArrayList<Pair<String, JSONObject>>()
    private val engine = object : HivePlugin() {
        override fun callEngine(targetObject: String, message: String) {
            messages.add(targetObject to JSONObject(message))
        }
    }

    @After
    fun tearDown() = host.stop()

    @Test
    fun helperAchievementFromTheEngineAnswersTheEngine() {
        ShadowGoogleSignIn.signIn("g-5")
        val call = JSONObject().put("class", "AuthV4Helper").put("method", "achievementsUnlock").put("handler", 9)
            .put("targetObject", "game").put("achievementId", "first-win")
        assertEquals("", engine.executeNative(call.toString()))
        TestHost.await { messages.isNotEmpty() }
        val (target, answer) = messages.single()
        assertEquals("game", target)
        assertEquals(9, answer.getInt("handler"))
        assertEquals(0, answer.getJSONObject("resultAPI").getInt("code"))
    }
}
