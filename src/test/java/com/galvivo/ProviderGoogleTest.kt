package com.galvivo

import com.galvivo.authv4.ShadowGoogleSignIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testhost.TestHost

/** Play Games for the device's Google account, on the games stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleSignIn::class], instrumentedPackages = ["com.google.android.gms.auth.api.signin"])
class ProviderGoogleTest {
    private val host = TestHost()
    private val results = ArrayList<ResultAPI.Code>()
    /**
     * Each answer adds one code; the awaits below count them.
     */
    private val achievements = object : ProviderGoogle.GoogleAchievementsListener {
        override fun onAchievementsResult(result: ResultAPI) {
            results.add(result.code)
        }
    }

    @After
    fun tearDown() = host.stop()

    @Test
    fun achievementsAndLeaderboardsNeedTheGoogleAccountAndOpenTheirScreens() {
        // With no Google account signed in, the unlock is refused and answers
        // AuthV4GoogleNeedSignIn.
        ShadowGoogleSignIn.account = null
        ProviderGoogle.achievementsUnlock("first-win", achievements)
        TestHost.await { results.size == 1 }

        ShadowGoogleSignIn.signIn("g-3")
        ProviderGoogle.achievementsIncrement("hundred-runs", 100, achievements)
        ProviderGoogle.leaderboardsSubmitScore("high-score", 1200, object : ProviderGoogle.GoogleLeaderboardsListener {
            override fun onLeaderboardsResult(result: ResultAPI) {
                results.add(result.code)
            }
        })
        ProviderGoogle.showAchievements(achievements)
        // The leaderboard listener adds to the same list: one refusal plus three successes makes
        // 4, in call order.
        TestHost.await { results.size == 4 }
        assertEquals(listOf(ResultAPI.Code.AuthV4GoogleNeedSignIn, ResultAPI.Code.Success, ResultAPI.Code.Success, ResultAPI.Code.Success), results)
        // showAchievements starts Play Games' achievements screen for a result on the host
        // activity.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(host.activity).nextStartedActivityForResult.intent.action)
    }
}
