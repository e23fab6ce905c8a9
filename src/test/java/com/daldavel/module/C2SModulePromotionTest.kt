package com.daldavel.module

import com.galvivo.ui.promotion.news.NewsV2Activity
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testhost.TestHost

/** The module's promotion jobs: Mercury's Show and Info, HivePromotion's Show and offerwall state. */
@RunWith(RobolectricTestRunner::class)
class C2SModulePromotionTest {
    private val game = ModuleGame()

    @After
    fun tearDown() = game.stop()

    /** Signs in; the sign-in fetches the news menu (navigation) that news pages need. */
    private fun guestLoginWithNews() {
        game.guestLogin()
        // News pages need the navigation, so this waits until the sign-in has fetched it.
        TestHost.await { NewsV2Activity.getNavigation() != null }
    }

    /** The user closes the news page the SDK opened; as on a device, the game resumes before the page is destroyed. */
    private fun closeNews() {
        var intent: android.content.Intent? = null
        // This polls until the SDK has started an activity, and keeps its intent.
        TestHost.await { shadowOf(game.host.activity).nextStartedActivity?.also { intent = it } != null }
        assertEquals(NewsV2Activity::class.java.name, intent!!.component!!.className)
        val news = Robolectric.buildActivity(NewsV2Activity::class.java, intent).setup()
        news.get().finish()
        news.pause()
        // The game's resume is driven by hand through the instrumentation, between the news page's
        // pause and its stop.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(game.host.activity)
        news.stop().destroy()
    }

    @Test
    fun mercuryShowsTheNoticeUntilClosedAndInfoGivesTheView() {
        game.initialize()
        guestLoginWithNews()
        val show = ModuleGame.Answer()
        assertEquals(C2SModuleError.Code.Success, C2SModulePromotion.Show("{\"type\":\"notice\"}", show).code)
        closeNews()
        // The answer is awaited only after closing, because it reports the close state.
        show.await()
        assertNull(show.error)
        assertEquals("notice", show.arg!!.getString("type"))
        assertEquals("close", show.arg!!.getString("state"))

        val info = ModuleGame.Answer()
        assertEquals(C2SModuleError.Code.Success, C2SModulePromotion.Info("{\"type\":\"view\",\"viewId\":\"notice\"}", info).code)
        info.await()
        assertNull(info.error)
        val view = JSONObject(info.arg!!.getString("data")!!).getJSONArray("customviewinfo").getJSONObject(0)
        // The view URL must point at the test server, which shows the info came from it.
        assertTrue(view.getString("url").startsWith(game.host.server.baseUrl()))
    }

    @Test
    fun mercuryBadgeInfoCompletes() {
        game.initialize()
        // The badge needs only a login, not the news navigation.
        game.guestLogin()
        val badge = ModuleGame.Answer()
        assertEquals(C2SModuleError.Code.Success, C2SModulePromotion.Info("{\"type\":\"badge\",\"viewId\":\"notice\"}", badge).code)
        badge.await()
        assertNull(badge.error)
        assertEquals("badge", badge.arg!!.getString("type"))
        assertEquals("new", badge.arg!!.getString("badgeType"))
    }

    @Test
    fun hivePromotionShowsTheNewsUntilClosedAndTellsTheOfferwallState() {
        // The HivePromotion section in the config is what makes the HivePromotion jobs available.
        game.initialize("{\"appId\":\"com.galvivo.sample\",\"Inapp\":{\"pidList\":[]},\"HivePromotion\":{}}")
        guestLoginWithNews()
        val show = ModuleGame.Answer()
        assertEquals(C2SModuleError.Code.Success, C2SModuleHivePromotion.Show("{\"type\":\"news\"}", show).code)
        // One handler is answered twice: "open" when the news is shown, "close" when it is closed.
        // calls counts them.
        TestHost.await { show.calls == 1 }
        assertEquals("open", show.arg!!.getString("state"))
        closeNews()
        TestHost.await { show.calls == 2 }
        assertNull(show.error)
        assertEquals("close", show.arg!!.getString("state"))

        // The server lists an offerwall view, so the offerwall is enabled (-14); the answer comes at once.
        val state = ModuleGame.Answer()
        // An empty argument string is accepted here.
        assertEquals(C2SModuleError.Code.Success, C2SModuleHivePromotion.GetOfferwallState("", state).code)
        assertEquals(-14, state.arg!!.getInteger("offerwallState"))
    }
}
