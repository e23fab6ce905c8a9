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
    /**
     * A new host for every test, stopped in tearDown, so no server state carries from one test to
     * the next.
     */
    private lateinit var host: TestHost

    @Before
    fun setUp() {
        host = TestHost()
        // The shadows keep their state in static fields, which outlive each test instance, so
        // every test starts with no device Google account and no Facebook user.
        ShadowGoogleSignIn.account = null
        ShadowFacebookSignIn.userId = null
    }

    @After
    fun tearDown() = host.stop()

    /**
     * Only the result and the auto sign-in flag are kept, and the call returns once the setup
     * listener has answered.
     */
    private fun setup() = answer<Pair<ResultAPI, Boolean>> { done ->
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?) =
                done(result to isAutoSignIn)
        })
    }

    private fun signIn(type: ProviderType) = answer<Pair<ResultAPI, AuthV4.PlayerInfo?>> { done ->
        AuthV4.signIn(type, signedIn(done))
    }

    private fun signOut() = answer<ResultAPI> { done ->
        AuthV4.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) = done(result)
        })
    }

    /** The page that the screen just opened shows: Android creates the HiveUiActivity started, which shows it. */
    private fun page(): WebView {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The screen activity may be started after the call returns. Peeking waits for it without
        // taking it from the queue, which the next line still needs.
        TestHost.await { app.peekNextStartedActivity() != null }
        // setup() runs the activity through create, start and resume, so it shows its dialog.
        Robolectric.buildActivity(HiveUiActivity::class.java, app.nextStartedActivity).setup()
        // The page is the first child of the latest dialog's content view. The cast fails the test
        // if something other than a WebView is shown there.
        return ShadowDialog.getLatestDialog().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    /** Starts a call that opens a web screen, taps [label] on its page (after typing [fields]) and gives the answer. */
    private fun <T> throughPage(label: String, vararg fields: Pair<String, String>, call: ((T) -> Unit) -> Unit): T {
        val answers = ArrayList<T>()
        // The call has to run before page(), because only the call starts the screen that page()
        // waits for.
        call { answers.add(it) }
        TestHost.tap(page(), label, *fields)
        TestHost.await { answers.isNotEmpty() }
        // Only the first answer counts. A later one would still go into the list but is never
        // read.
        return answers[0]
    }

    private fun signedIn(done: (Pair<ResultAPI, AuthV4.PlayerInfo?>) -> Unit) = object : AuthV4.AuthV4SignInListener {
        override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
    }

    private fun connected(done: (Pair<ResultAPI, AuthV4.PlayerInfo?>) -> Unit) = object : AuthV4.AuthV4ConnectListener {
        override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?) = done(result to conflictPlayer)
    }

    private fun guest(): AuthV4.PlayerInfo {
        assertTrue(setup().first.isSuccess)
        val (result, player) = signIn(ProviderType.GUEST)
        // The result's text becomes the failure message, so a failed guest sign-in shows its code.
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
        // Reading the stored record after memoryReset shows the player survives only through the
        // "hive" property.
        assertEquals(player.playerId, AuthV4.PlayerInfo.deserialize(Property("hive").getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))?.playerId)
        val (setupResult, isAutoSignIn) = setup()
        assertTrue(setupResult.isSuccess && isAutoSignIn)
        // a conflict choice before the sign-in only answers NeedSignIn; the stored player stays
        assertEquals(ResultAPI.Code.AuthV4NeedSignIn, answer { done -> AuthV4.selectConflict(player.playerId, signedIn(done)) }.first.code)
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
        // The device account is set before setup, so the GOOGLE sign-in finds g-1 without opening
        // Google's own screen.
        ShadowGoogleSignIn.signIn("g-1")
        assertTrue(setup().first.isSuccess)
        val googlePlayer = signIn(ProviderType.GOOGLE).second!!
        assertTrue(signOut().isSuccess)
        // The account is set again after sign-out so that the later connect links the same g-1
        // that googlePlayer already holds.
        ShadowGoogleSignIn.signIn("g-1")
        val guest = signIn(ProviderType.GUEST).second!!

        val (result, conflict) = answer<Pair<ResultAPI, AuthV4.PlayerInfo?>> { done ->
            AuthV4.connect(ProviderType.GOOGLE, connected(done))
        }
        assertEquals(ResultAPI.CONFLICT_PLAYER, result.errorCode)
        assertEquals(googlePlayer.playerId, conflict!!.playerId)

        val (bound, player) = answer<Pair<ResultAPI, AuthV4.PlayerInfo?>> { done ->
            AuthV4.selectConflict(guest.playerId, signedIn(done))
        }
        assertTrue(bound.toString(), bound.isSuccess)
        assertEquals(guest.playerId, player!!.playerId)
        assertEquals("g-1", player.providerInfoData[ProviderType.GOOGLE]?.providerUserId)
        // Binding moves the Google link to the guest, which leaves the old Google player with an
        // empty "list".
        assertEquals(0, host.server.players[googlePlayer.playerId]!!.getJSONArray("list").length())
    }

    @Test
    fun connectingAnotherPlayersHiveAccountOffersConflictSelectionWhoseChoiceSignsIn() {
        assertTrue(setup().first.isSuccess)
        val hivePlayer = throughPage<Pair<ResultAPI, AuthV4.PlayerInfo?>>("Sign in", "idp_user_id" to "h-1") { done ->
            AuthV4.signIn(ProviderType.HIVE, signedIn(done))
        }.second!!
        assertEquals("h-1", hivePlayer.providerInfoData[ProviderType.HIVE]?.providerUserId)
        assertTrue(signOut().isSuccess)
        val guest = signIn(ProviderType.GUEST).second!!
        val connected = throughPage<Pair<ResultAPI, AuthV4.PlayerInfo?>>("Sign in", "idp_user_id" to "h-1") { done ->
            AuthV4.connect(ProviderType.HIVE, connected(done))
        }
        assertEquals(ResultAPI.CONFLICT_PLAYER, connected.first.errorCode)

        // the player chooses the account's own player on the selection page
        val (result, chosen) = throughPage<Pair<ResultAPI, AuthV4.PlayerInfo?>>(hivePlayer.playerId.toString()) { done ->
            AuthV4.showConflictSelection(mapOf("player_id" to guest.playerId), mapOf("player_id" to hivePlayer.playerId), signedIn(done))
        }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(hivePlayer.playerId, chosen!!.playerId)
        assertEquals(hivePlayer.playerId, AuthV4.getPlayerInfo()?.playerId)
    }

    @Test
    fun signInScreenSignsInTheAccountTypedOnItsPage() {
        assertTrue(setup().first.isSuccess)
        val (result, player) = throughPage<Pair<ResultAPI, AuthV4.PlayerInfo?>>("Sign in", "idp_user_id" to "h-2") { done ->
            AuthV4.showSignIn(signedIn(done))
        }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("h-2", player!!.providerInfoData[ProviderType.HIVE]?.providerUserId)
        assertEquals(player.playerId, AuthV4.getPlayerInfo()?.playerId)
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

        // Null data with RESULT_CANCELED stands for the user backing out of Google's screen.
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
            AuthV4.connect(ProviderType.FACEBOOK, connected(done))
        }
        assertTrue(result.toString(), result.isSuccess)
        assertNull(conflict)
        assertEquals("fb-2", AuthV4.getPlayerInfo()!!.providerInfoData[ProviderType.FACEBOOK]?.providerUserId)
        assertEquals("fb-2", host.server.players[guest.playerId]!!.getJSONArray("list").getJSONObject(0).getString("idp_user_id"))
    }

    @Test
    fun getProfileGivesTheServersNames() {
        val player = guest()
        // The name is written to the server record after sign-in, so the profile can only come
        // from the server at the time of the call.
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
        val review = host.server.baseUrl() + "/AuthV4Web/review"
        // With "show" false, setup opens no screen. The page comes only from showTerms, loaded
        // from "review_url".
        host.server.authV4.agreements.put(JSONObject().put("show", false).put("type", "terms").put("review_url", review))
        assertTrue(setup().first.isSuccess)
        val results = ArrayList<ResultAPI>()
        AuthV4.showTerms(object : AuthV4.AuthV4ShowTermsListener {
            override fun onAuthV4ShowTerms(result: ResultAPI) {
                results.add(result)
            }
        })
        val web = page()
        assertEquals(review, shadowOf(web).lastLoadedUrl)

        TestHost.tap(web, "Close") // the user closes the page
        TestHost.await { results.isNotEmpty() }
        assertTrue(results[0].isSuccess)
        assertTrue(HiveUiActivity.current!!.isFinishing)
    }

    @Test
    fun termsAgreedOnceAreNotAskedAtTheNextStart() {
        // With "show" true, setup itself opens the agreement page, so setup is driven through
        // throughPage and answers only after "Agree".
        host.server.authV4.agreements.put(JSONObject().put("show", true).put("type", "terms").put("url", host.server.baseUrl() + "/Web/agreement"))
        val first = throughPage<ResultAPI>("Agree", "push" to "true", "night_push" to "false") { done ->
            AuthV4.setup(object : AuthV4.AuthV4SetupListener {
                override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?) = done(result)
            })
        }
        assertTrue(first.toString(), first.isSuccess)

        AuthV4Impl.memoryReset() // the game's next start: setup answers without the terms screen
        assertTrue(setup().first.isSuccess)
        // Null means no activity was started at all on this second setup.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun maintenanceNoticeIsShownAndReachesTheGame() {
        assertTrue(setup().first.isSuccess)
        // The notice is added after setup, so it only reaches checkMaintenance.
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
        // The game gets no answer while the notice is showing. It answers only after the button is
        // pressed.
        assertTrue(infos.isEmpty())

        // the user presses the notice's button
        val content = dialog.window!!.decorView
        // single() fails the test unless exactly one view carries the text "OK".
        val button = ArrayList<android.view.View>().also { content.findViewsWithText(it, "OK", android.view.View.FIND_VIEWS_WITH_TEXT) }.single()
        button.performClick()
        TestHost.await { infos.isNotEmpty() }
        assertEquals("Back at noon", infos[0]!!.single().message)
    }
}
