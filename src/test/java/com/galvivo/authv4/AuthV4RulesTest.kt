package com.galvivo.authv4

import android.view.View
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.ui.HiveUiActivity
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testhost.TestHost
import com.prilerex.hiveprotocol.authv4.AuthV4 as AuthV4Protocol

/** The rules the AuthV4 jobs rest on: the server's result codes and the guards of each call. */
@RunWith(RobolectricTestRunner::class)
class AuthV4RulesTest {
    private lateinit var host: TestHost

    @Before
    fun setUp() {
        host = TestHost()
    }

    @After
    fun tearDown() = host.stop()

    /**
     * Waits until at least [count] answers have arrived. Answers arriving later still join the
     * returned list.
     */
    private fun <T> answers(count: Int, call: ((T) -> Unit) -> Unit): List<T> {
        val answers = ArrayList<T>()
        call { answers.add(it) }
        TestHost.await { answers.size >= count }
        return answers
    }

    private fun setup(count: Int = 1) = answers<ResultAPI>(count) { done ->
        repeat(count) {
            AuthV4.setup(object : AuthV4.AuthV4SetupListener {
                override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?) = done(result)
            })
        }
    }

    private fun signIn(type: ProviderType, count: Int = 1) = answers<ResultAPI>(count) { done ->
        repeat(count) {
            AuthV4.signIn(type, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result)
            })
        }
    }

    @Test
    fun serverResultCodesBecomeTheGamesResults() {
        // Builds an HTTP 200 reply with the given transport result and then sets its result_code,
        // so only those two inputs decide the mapping.
        fun mapped(resultCode: Int, transport: Result = Result()) =
            AuthV4Network.toResultAPI(AuthV4Protocol.AuthV4Response(Response(transport, 200, emptyMap(), null)).also { it.resultCode = resultCode })
                .let { it.errorCode to it.code }

        assertEquals(ResultAPI.SUCCESS to Code.Success, mapped(0))
        assertEquals(ResultAPI.AUTHORIZED to Code.AuthV4AlreadyAuthorized, mapped(1001))
        assertEquals(ResultAPI.CONFLICT_PLAYER to Code.AuthV4ConflictPlayer, mapped(1002))
        assertEquals(ResultAPI.BLACKLIST to Code.AuthV4UserInBlacklist, mapped(2001))
        // 2004 and 8005 are answered as success, like 0.
        assertEquals(ResultAPI.SUCCESS to Code.Success, mapped(2004))
        assertEquals(ResultAPI.RESPONSE_FAIL to Code.AuthV4ServerResponseError, mapped(3001))
        assertEquals(ResultAPI.INVALID_SESSION to Code.AuthV4InvalidSession, mapped(7001))
        assertEquals(ResultAPI.RESPONSE_FAIL to Code.AuthV4ServerResponseError, mapped(8001))
        assertEquals(ResultAPI.SUCCESS to Code.Success, mapped(8005))
        // a reply that could not be read (no result_code) is no success
        assertEquals(ResultAPI.RESPONSE_FAIL to Code.AuthV4ServerResponseError, mapped(-1))
        // A transport failure wins over result_code 0 and gives NETWORK.
        assertEquals(ResultAPI.NETWORK to Code.AuthV4NetworkError, mapped(0, Result(Result.Code.Timeout, "timeout")))
    }

    @Test
    fun callsBeforeASuccessfulSetupAnswerNeedInitialize() {
        host.server.authV4.idpList.clear() // a game that offers no IdP cannot be set up
        assertEquals(Code.AuthV4InvalidResponseData, setup().single().code)

        // Each guarded call answers NotInitialized at once instead of reaching the server.
        assertEquals(Code.AuthV4NotInitialized, signIn(ProviderType.GUEST).single().code)
        assertEquals(Code.AuthV4NotInitialized, answers<ResultAPI>(1) { done ->
            AuthV4.connect(ProviderType.GOOGLE, object : AuthV4.AuthV4ConnectListener {
                override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?) = done(result)
            })
        }.single().code)
        assertEquals(Code.AuthV4NotInitialized, answers<ResultAPI>(1) { done ->
            AuthV4.checkMaintenance(false, object : AuthV4.AuthV4MaintenanceListener {
                override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) = done(result)
            })
        }.single().code)
    }

    @Test
    fun aSecondCallWhileOneRunsAnswersInProgressAndTheFirstFinishes() {
        val setups = setup(2)
        // The second call is refused at once, so its InProgress answer arrives before the first
        // call's Success.
        assertEquals(listOf(Code.AuthV4InProgress, Code.Success), setups.map { it.code })

        val signIns = signIn(ProviderType.GUEST, 2)
        assertEquals(listOf(Code.AuthV4InProgress, Code.Success), signIns.map { it.code })
        // once it has finished, the next call runs again
        assertEquals(Code.Success, signIn(ProviderType.AUTO).single().code)
    }

    @Test
    fun termsWithoutAReviewPageAnswerAndCanBeShownAgain() {
        assertTrue(setup().single().isSuccess)
        // Run twice: the second pass fails if the first left the screen still in progress.
        repeat(2) {
            val results = ArrayList<ResultAPI>()
            AuthV4.showTerms(object : AuthV4.AuthV4ShowTermsListener {
                override fun onAuthV4ShowTerms(result: ResultAPI) {
                    results.add(result)
                }
            })
            Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
            TestHost.await { results.isNotEmpty() }
            assertEquals(Code.Success, results.single().code)
        }
    }

    @Test
    fun aBlockedPlayerSeesTheBlockNoticeBeforeTheGameGetsBlacklist() {
        assertTrue(setup().single().isSuccess)
        val results = ArrayList<ResultAPI>()
        AuthV4.signIn(ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                results.add(result)
            }
        })
        TestHost.await { results.isNotEmpty() }
        // The player is blocked only after the guest sign-in, so the first sign-in succeeds and
        // only the AUTO sign-in meets the block.
        host.server.authV4.blacklist.add(AuthV4.getPlayerInfo()!!.playerId)

        // Cleared so that results[0] below is the AUTO sign-in's answer.
        results.clear()
        AuthV4.signIn(ProviderType.AUTO, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                results.add(result)
            }
        })
        val app = RuntimeEnvironment.getApplication()
        TestHost.await { shadowOf(app).peekNextStartedActivity() != null }
        Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val notice = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Blocked", shadowOf(notice).title)
        // The game gets no answer while the block notice is showing.
        assertTrue(results.isEmpty())
        ArrayList<View>().also { notice.window!!.decorView.findViewsWithText(it, "OK", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        TestHost.await { results.isNotEmpty() }
        assertEquals(ResultAPI.BLACKLIST, results[0].errorCode)
    }
}
