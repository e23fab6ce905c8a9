package com.galvivo.authv4

import android.webkit.WebView
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.ui.HiveUiActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import testhost.TestHost
import testhost.TestHost.Companion.answer

/** The AuthV4 jobs from the game's start against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleSignIn::class, ShadowFacebookSignIn::class], instrumentedPackages = ["com.google.android.gms.auth.api.signin", "com.facebook.AccessToken"])
class AuthV4JobsTest {
    private lateinit var host: TestHost

    @Before
    fun setUp() {
        host = TestHost()
        ShadowGoogleSignIn.account = null
        ShadowFacebookSignIn.userId = null
    }

    @After
    fun tearDown() = host.stop()

    private fun setup() = answer<Pair<ResultAPI, Boolean>> { done ->
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?) =
                done(result to isAutoSignIn)
        })
    }

    private fun signIn(type: ProviderType) = answer<Pair<ResultAPI, AuthV4.PlayerInfo?>> { done ->
        AuthV4.signIn(type, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
        })
    }

    private fun signOut() = answer<ResultAPI> { done ->
        AuthV4.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) = done(result)
        })
    }

    private fun guest(): AuthV4.PlayerInfo {
        assertTrue(setup().first.isSuccess)
        val (result, player) = signIn(ProviderType.GUEST)
        assertTrue(result.toString(), result.isSuccess)
        return player!!
    }

    @Test
    fun setupRegistersTheDeviceAndOffersTheGamesIdps() {
        val answer = answer<Triple<ResultAPI, String?, List<ProviderType>?>> { done ->
            AuthV4.setup(object : AuthV4.AuthV4SetupListener {
                override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?) =
                    done(Triple(result, did, providerTypeList))
            })
        }
        assertTrue(answer.first.toString(), answer.first.isSuccess)
        assertTrue(host.server.authV4.devices.containsKey(answer.second))
        assertEquals(listOf(ProviderType.GUEST, ProviderType.GOOGLE, ProviderType.FACEBOOK, ProviderType.HIVE), answer.third)
    }

    @Test
    fun guestSignInGetsTheServersPlayer() {
        val player = guest()
        assertEquals(host.server.players[player.playerId]!!.getString("player_token"), player.playerToken)
        assertEquals(player.playerId, AuthV4.getPlayerInfo()?.playerId)
    }

    @Test
    fun secondStartSignsTheStoredPlayerInAutomatically() {
        val player = guest()
        AuthV4Impl.memoryReset() // the game's process ends; its next start finds only what was stored
        assertEquals(player.playerId, AuthV4.PlayerInfo.deserialize(Property("hive").getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))?.playerId)
        val (setupResult, isAutoSignIn) = setup()
        assertTrue(setupResult.isSuccess && isAutoSignIn)
        val (result, again) = signIn(ProviderType.AUTO)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(player.playerId, again!!.playerId)
        assertEquals(player.playerToken, again.playerToken)
    }

    @Test
    fun signOutForgetsThePlayer() {
        guest()
        assertTrue(signOut().isSuccess)
        assertNull(AuthV4.getPlayerInfo())
        assertFalse(AuthV4.isAutoSignIn())
        assertEquals(ResultAPI.Code.AuthV4SessionNotExist, signIn(ProviderType.AUTO).first.code)
    }

    @Test
    fun connectingAnotherPlayersGoogleAccountIsAConflictThatBindResolves() {
        ShadowGoogleSignIn.signIn("g-1")
        assertTrue(setup().first.isSuccess)
        val googlePlayer = signIn(ProviderType.GOOGLE).second!!
        assertTrue(signOut().isSuccess)
        ShadowGoogleSignIn.signIn("g-1")
        val guest = signIn(ProviderType.GUEST).second!!

        val (result, conflict) = answer<Pair<ResultAPI, AuthV4.PlayerInfo?>> { done ->
            AuthV4.connect(ProviderType.GOOGLE, object : AuthV4.AuthV4ConnectListener {
                override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?) = done(result to conflictPlayer)
            })
        }
        assertEquals(ResultAPI.CONFLICT_PLAYER, result.errorCode)
        assertEquals(googlePlayer.playerId, conflict!!.playerId)

        val (bound, player) = answer<Pair<ResultAPI, AuthV4.PlayerInfo?>> { done ->
            AuthV4.selectConflict(guest.playerId, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
            })
        }
        assertTrue(bound.toString(), bound.isSuccess)
        assertEquals(guest.playerId, player!!.playerId)
        assertEquals("g-1", player.providerInfoData[ProviderType.GOOGLE]?.providerUserId)
        assertEquals(0, host.server.players[googlePlayer.playerId]!!.getJSONArray("list").length())
    }

    @Test
    fun googleSignInWithoutADeviceAccountOpensGoogleSignIn() {
        assertTrue(setup().first.isSuccess)
        val results = ArrayList<ResultAPI>()
        AuthV4.signIn(ProviderType.GOOGLE, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                results.add(result)
            }
        })
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val screen = Robolectric.buildActivity(HiveUiActivity::class.java, started).setup().get()
        // Google's own sign-in screen (Play services) is where this job leaves the SDK
        val google = shadowOf(screen).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", google.intent.component?.className)

        shadowOf(screen).receiveResult(google.intent, android.app.Activity.RESULT_CANCELED, null) // no account chosen
        TestHost.await { results.isNotEmpty() }
        assertEquals(ResultAPI.Code.AuthV4GoogleResponseFailLogin, results[0].code)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun facebookSignInGivesAPlayerLinkedToTheFacebookUser() {
        ShadowFacebookSignIn.userId = "fb-1"
        assertTrue(setup().first.isSuccess)
        val (result, player) = signIn(ProviderType.FACEBOOK)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("fb-1", player!!.providerInfoData[ProviderType.FACEBOOK]?.providerUserId)
        assertEquals(host.server.players[player.playerId]!!.getString("player_token"), player.playerToken)
    }

    @Test
    fun connectLinksTheFacebookUserToTheGuest() {
        val guest = guest()
        ShadowFacebookSignIn.userId = "fb-2"
        val (result, conflict) = answer<Pair<ResultAPI, AuthV4.PlayerInfo?>> { done ->
            AuthV4.connect(ProviderType.FACEBOOK, object : AuthV4.AuthV4ConnectListener {
                override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?) = done(result to conflictPlayer)
            })
        }
        assertTrue(result.toString(), result.isSuccess)
        assertNull(conflict)
        assertEquals("fb-2", AuthV4.getPlayerInfo()!!.providerInfoData[ProviderType.FACEBOOK]?.providerUserId)
        assertEquals("fb-2", host.server.players[guest.playerId]!!.getJSONArray("list").getJSONObject(0).getString("idp_user_id"))
    }

    @Test
    fun getProfileGivesTheServersNames() {
        val player = guest()
        host.server.players[player.playerId]!!.put("player_name", "Mira")
        val (result, profiles) = answer<Pair<ResultAPI, ArrayList<AuthV4.ProfileInfo>?>> { done ->
            AuthV4.getProfile(arrayListOf(player.playerId), object : AuthV4.AuthV4GetProfileListener {
                override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) = done(result to profileInfoList)
            })
        }
        assertTrue(result.isSuccess)
        assertEquals("Mira", profiles!!.single().playerName)
    }

    @Test
    fun termsOpenTheServersReviewPageInHiveUiActivity() {
        val review = host.server.baseUrl() + "/terms/review"
        host.server.authV4.agreements.put(JSONObject().put("show", false).put("type", "terms").put("review_url", review))
        assertTrue(setup().first.isSuccess)
        val results = ArrayList<ResultAPI>()
        AuthV4.showTerms(object : AuthV4.AuthV4ShowTermsListener {
            override fun onAuthV4ShowTerms(result: ResultAPI) {
                results.add(result)
            }
        })
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(HiveUiActivity::class.java.name, started.component?.className)
        val screen = Robolectric.buildActivity(HiveUiActivity::class.java, started).setup().get()
        val page = ShadowDialog.getLatestDialog()
        assertTrue(page.isShowing)
        val web = page.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals(review, shadowOf(web).lastLoadedUrl)

        page.dismiss() // the user closes the page
        TestHost.await { results.isNotEmpty() }
        assertTrue(results[0].isSuccess)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun maintenanceNoticeIsShownAndReachesTheGame() {
        assertTrue(setup().first.isSuccess)
        host.server.authV4.maintenance.put(JSONObject().put("title", "Maintenance").put("message", "Back at noon").put("button", "OK").put("action", 3))
        val infos = ArrayList<ArrayList<AuthV4.AuthV4MaintenanceInfo>?>()
        AuthV4.checkMaintenance(true, object : AuthV4.AuthV4MaintenanceListener {
            override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
                infos.add(maintenanceInfo)
            }
        })
        TestHost.await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Maintenance", shadowOf(dialog).title)
        assertTrue(infos.isEmpty())

        // the user presses the notice's button
        val content = dialog.window!!.decorView
        val button = ArrayList<android.view.View>().also { content.findViewsWithText(it, "OK", android.view.View.FIND_VIEWS_WITH_TEXT) }.single()
        button.performClick()
        TestHost.await { infos.isNotEmpty() }
        assertEquals("Back at noon", infos[0]!!.single().message)
    }
}
