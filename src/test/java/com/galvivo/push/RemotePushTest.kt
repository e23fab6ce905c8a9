package com.galvivo.push

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hivecore.Configuration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testhost.TestHost

/** Remote push: the FCM token reaching the server from the start, and the push consent kept by the server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseInstanceId::class], instrumentedPackages = ["com.google.firebase.iid"])
class RemotePushTest {
    private lateinit var host: TestHost

    @Before
    fun setUp() {
        host = TestHost()
        // asked is static and outlives a test; the checks below use single() and asked[1], so it
        // has to start empty.
        ShadowFirebaseInstanceId.asked.clear()
        // Each test is a new start of the app, with no player signed in before.
        AuthV4Impl.memoryReset()
        Property.INSTANCE.removeValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
    }

    @After
    fun tearDown() {
        host.stop()
        // The age gate set by one test would stay on for the next, so every test begins with it
        // off.
        ConfigurationImpl.setAgeGateU13(false)
    }

    private fun setup() {
        var done = false
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?) {
                assertTrue(result.toString(), result.isSuccess())
                done = true
            }
        })
        TestHost.await { done }
    }

    private fun signIn() {
        var done = false
        AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                assertTrue(result.toString(), result.isSuccess())
                done = true
            }
        })
        TestHost.await { done }
    }

    /** The token upload that the server got with this log message. */
    private fun tokenSent(log: String): JSONObject {
        var sent: JSONObject? = null
        // Uploads are matched by their log field, so one test can tell the upload after setup
        // ("initialize") from those after sign-in, sign-out or resume.
        TestHost.await { sent = host.server.push.tokens.values.firstOrNull { it.optString("log") == log }; sent != null }
        return sent!!
    }

    private fun consent(call: (Push.RemotePushListener) -> Unit): Pair<ResultAPI, Push.RemotePush?> {
        var answer: Pair<ResultAPI, Push.RemotePush?>? = null
        call(object : Push.RemotePushListener {
            override fun onPushToken(result: ResultAPI, remotePush: Push.RemotePush?) {
                answer = result to remotePush
            }
        })
        TestHost.await { answer != null }
        return answer!!
    }

    @Test
    fun setupSendsTheFirebaseTokenForTheServersSenderIdToTheServer() {
        setup()
        val sent = tokenSent("initialize")
        // Setup asks Firebase for a token exactly once, with the sender ids the server gave.
        val senderIds = ShadowFirebaseInstanceId.asked.single()
        assertTrue(senderIds.isNotEmpty())
        assertEquals(ShadowFirebaseInstanceId.tokenFor(senderIds), sent.getString("device_token"))
        assertEquals(senderIds, sent.getString("gcm_sender"))
        assertEquals("fcm", sent.getString("type"))
        // the upload after a sign-in carries the player, the one after a sign-out none
        signIn()
        assertEquals(AuthV4.getPlayerInfo()!!.playerId.toString(), tokenSent("login").getString("vid"))
        AuthV4.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) = Unit
        })
        // isNull is true both when vid is absent and when it is JSON null.
        assertTrue(tokenSent("logout").isNull("vid"))
    }

    @Test
    fun consentSetIsReadBackAndGoesWithTheToken() {
        setup()
        signIn()
        val (setResult, _) = consent { Push.setRemotePush(Push.RemotePush(isAgreeNotice = false, isAgreeNight = true), it) }
        assertTrue(setResult.toString(), setResult.isSuccess())
        val (getResult, read) = consent { Push.getRemotePush(it) }
        assertTrue(getResult.toString(), getResult.isSuccess())
        assertFalse(read!!.isAgreeNotice)
        assertTrue(read.isAgreeNight)
        val sent = tokenSent("setRemotePush")
        assertFalse(sent.getBoolean("push"))
        assertTrue(sent.getBoolean("night_push"))
    }

    @Test
    fun senderIdsOfTheGameJoinTheServersOnceAndSorted() {
        setup()
        tokenSent("initialize")
        val serverIds = ShadowFirebaseInstanceId.asked.single()
        // Drops the setup upload, so the next tokenSent("initialize") can only find the one made
        // by this second initialize.
        host.server.push.tokens.clear()
        // The game's ids come unsorted and with a duplicate. The token is asked for them joined
        // with the server's ids, each once and sorted as strings: with a server id "5" that gives
        // "1,5,9".
        PushImpl.initialize(arrayOf("9", "1", "9", serverIds), AuthV4Impl.accountV4)
        TestHost.await { ShadowFirebaseInstanceId.asked.size == 2 }
        assertEquals(listOf("1", "9", serverIds).sorted().joinToString(","), ShadowFirebaseInstanceId.asked[1])
        assertEquals(ShadowFirebaseInstanceId.tokenFor(ShadowFirebaseInstanceId.asked[1]), tokenSent("initialize").getString("device_token"))
    }

    @Test
    fun aTokenThatDidNotReachTheServerGoesAgainWhenTheGameStarts() {
        setup()
        tokenSent("initialize")
        // remotePush is private to PushImpl, so it is read by reflection to see the resend flag.
        val push = PushImpl::class.java.getDeclaredField("remotePush").apply { isAccessible = true }.get(PushImpl) as BaseRemotePush
        // Waits for the setup upload to clear the flag; without this, the check after the failed
        // send would prove nothing.
        TestHost.await { !push.isRequireSendToken }
        // A path the server does not serve, so the logout upload fails.
        Configuration.serverUrl = host.server.baseUrl() + "/nowhere"
        PushImpl.onLogout()
        Thread.sleep(2000) // the send to an address the server has not is answered
        assertTrue(push.isRequireSendToken)
        Configuration.serverUrl = host.server.baseUrl()
        // Starting an activity is the game coming to the front. That is when the pending token
        // goes out again, logged as "resume".
        Robolectric.buildActivity(Activity::class.java).setup()
        tokenSent("resume")
    }

    @Test
    fun consentCallsThatCannotBeServedSayWhy() {
        setup()
        // Asked before any sign-in.
        assertEquals(ResultAPI.Code.PushNeedSignIn, consent { Push.getRemotePush(it) }.first.code)
        signIn()
        assertEquals(ResultAPI.Code.PushInvalidParamRemotePush, consent { Push.setRemotePush(null, it) }.first.code)
        // The server stays unreachable for the last call too, so the age-gate answer there cannot
        // come from the server.
        Configuration.serverUrl = host.server.baseUrl() + "/nowhere"
        assertEquals(ResultAPI.Code.PushNetworkError, consent { Push.getRemotePush(it) }.first.code)
        ConfigurationImpl.setAgeGateU13(true)
        assertEquals(ResultAPI.Code.PushAgeGateUnder13, consent { Push.setRemotePush(Push.RemotePush(), it) }.first.code)
    }
}
