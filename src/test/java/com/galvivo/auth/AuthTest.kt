package com.galvivo.auth

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.plugin.HivePlugin
import com.galvivo.social.SocialKeys
import com.galvivo.ui.HiveUiActivity
import com.prilerex.hivecore.Configuration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testhost.TestHost
import java.time.Duration
import java.util.Locale

/** Auth v1 from the start against the server stand-in: initialize, guest login, logout, terms, adult confirm, maintenance. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private lateinit var host: TestHost

    @Before
    fun setUp() {
        host = TestHost()
        // AuthImpl and Property keep their state across the tests of this JVM: start each test on a new device.
        for (key in listOf(AuthKeys.DID, AuthKeys.GUEST_VID, AuthKeys.GUEST_VID_TYPE, AuthKeys.GUEST_SESSION_KEY, AuthKeys.ACCOUNT_VID,
                AuthKeys.ACCOUNT_VID_TYPE, AuthKeys.ACCOUNT_SESSION_KEY, AuthKeys.IS_AUTHORIZED, AuthKeys.AGREEMENT_REVIEW_URL,
                AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_SCHEME_DATA, AuthKeys.AGREEMENT_AGREED_EVER,
                AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, SocialKeys.UID, SocialKeys.UID_SESSION_TOKEN)) {
            Property.INSTANCE.removeValue(key)
        }
        // This clears what AuthImpl holds in memory, in addition to the stored keys removed above.
        AuthImpl.memoryReset()
        Configuration.hiveCountry = null
    }

    @After
    fun tearDown() = host.stop()

    private fun initialize(): Pair<ResultAPI, Auth.AuthInitResult?> {
        var answer: Pair<ResultAPI, Auth.AuthInitResult?>? = null
        Auth.initialize { result, initResult -> answer = result to initResult }
        TestHost.await { answer != null }
        return answer!!
    }

    private class Login(val result: ResultAPI, val type: Auth.LoginType?, val account: Auth.Account?, val used: Auth.Account? = null)

    private fun login(type: Auth.LoginType?, whileWaiting: () -> Unit = {}): Login {
        var answer: Login? = null
        Auth.login(type) { result, loginType, current, _ -> answer = Login(result, loginType, current) }
        // whileWaiting runs after the call but before its answer is awaited. This lets a test act
        // during the login, for example start a second login or build the screen the login opened.
        whileWaiting()
        TestHost.await { answer != null }
        return answer!!
    }

    private fun logout(): ResultAPI {
        var answer: ResultAPI? = null
        Auth.logout { answer = it }
        TestHost.await { answer != null }
        return answer!!
    }

    /** The SDK screen (HiveUiActivity) that the last call started. */
    private fun screen(): HiveUiActivity {
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(HiveUiActivity::class.java.name, intent.component!!.className)
        // The screen is built and set up from the started intent, so its WebView exists before the
        // test reads it.
        return Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup().get()
    }

    /**
     * The screen's WebView is the first child of its content view.
     */
    private fun webView(screen: Activity) = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    private fun click(dialog: Dialog, text: String) {
        // This searches the dialog's views depth-first for a button with this exact text; !! fails
        // if there is none.
        fun find(view: View): Button? = when (view) {
            is Button -> view.takeIf { it.text == text }
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(dialog.window!!.decorView)!!.performClick()
        // Idling lets the click's dismiss and callbacks run before the test checks them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Notice dates are in seconds, not milliseconds.
     */
    private fun nowSeconds() = System.currentTimeMillis() / 1000

    @Test
    fun initializeGetsADeviceIdFromTheServerAndPreparesAGuestLogin() {
        val (result, initResult) = initialize()
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(Auth.LoginType.GUEST, initResult!!.loginType)
        assertNotNull(initResult.did)
        assertEquals(initResult.did, Property.INSTANCE.getValue(AuthKeys.DID))
        assertEquals(Auth.LoginType.GUEST, Auth.getLoginType())
    }

    @Test
    fun guestLoginGetsAGuestAccountFromTheServer() {
        initialize()
        val login = login(Auth.LoginType.GUEST)
        assertTrue(login.result.toString(), login.result.isSuccess)
        assertEquals(Auth.LoginType.GUEST, login.type)
        val account = login.account!!
        assertTrue(account.vid.isNotBlank() && account.accessToken.isNotBlank())
        assertEquals(Property.INSTANCE.getValue(AuthKeys.DID), account.did)
        assertEquals(account.vid, Auth.getAccount()!!.vid)
        assertEquals(account.vid, Property.INSTANCE.getValue(AuthKeys.GUEST_VID))
    }

    @Test
    fun logoutEndsTheSessionOnTheServerAndForgetsTheAccount() {
        initialize()
        val vid = login(Auth.LoginType.GUEST).account!!.vid
        assertTrue(logout().isSuccess)
        assertNull(Auth.getAccount())
        assertNull(Auth.getLoginType())
        // A new guest login gets a new guest.
        val again = login(Auth.LoginType.GUEST)
        assertTrue(again.result.isSuccess)
        assertFalse(vid == again.account!!.vid)
    }

    @Test
    fun showTermsShowsTheTermsPageOfTheServerUntilClosed() {
        initialize()
        var answer: ResultAPI? = null
        Auth.showTerms { answer = it }
        val screen = screen()
        assertEquals(Property.INSTANCE.getValue(AuthKeys.AGREEMENT_REVIEW_URL), shadowOf(webView(screen)).lastLoadedUrl)
        assertTrue(shadowOf(webView(screen)).lastLoadedUrl.startsWith(host.server.baseUrl()))
        // The callback stays unanswered while the terms page is open.
        assertNull(answer)
        TestHost.tap(webView(screen), "Agree", "push" to "false")
        assertTrue(screen.isFinishing)
        assertTrue(answer!!.isSuccess)
    }

    @Test
    fun adultConfirmAnswersWhatTheServerKnowsOfTheAccount() {
        initialize()
        val login = accountLogin("u7")
        assertEquals(Auth.LoginType.ACCOUNT, login.type)
        assertEquals("u7", login.account!!.uid)

        var answer: ResultAPI? = null
        Auth.showAdultConfirm { answer = it }
        val screen = screen()
        TestHost.await { answer != null }
        assertEquals(ResultAPI.Code.AuthUserCanceled, answer!!.code)
        assertTrue(screen.isFinishing)

        host.server.auth.confirmAdult("u7")
        answer = null
        Auth.showAdultConfirm { answer = it }
        screen()
        TestHost.await { answer != null }
        assertTrue(answer.toString(), answer!!.isSuccess)
    }

    @Test
    fun checkMaintenanceShowsTheServersNoticeAndAnswersTheButtonsAction() {
        initialize()
        host.server.auth.addNotice(ConfigurationImpl.appId, JSONObject().put("title", "Maintenance").put("message", "back soon")
            .put("button", "Quit").put("action", Auth.AuthMaintenanceActionType.EXIT.value).put("url", "")
            .put("start_date", nowSeconds() - 60).put("end_date", nowSeconds() + 3600))
        var answer: Pair<ResultAPI, Auth.AuthMaintenanceInfo?>? = null
        Auth.checkMaintenance(true) { result, info -> answer = result to info }
        TestHost.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Nothing is answered while the dialog shows; the pressed button's action decides the
        // answer.
        assertNull(answer)
        click(ShadowDialog.getLatestDialog(), "Quit")
        TestHost.await { answer != null }
        assertEquals(ResultAPI.Code.AuthMaintenanceActionExit_DoExit, answer!!.first.code)
        assertTrue(answer!!.first.needExit())
        assertEquals("Maintenance", answer!!.second!!.title)
    }

    /** Account login through the login page: the user types the account's uid. */
    private fun accountLogin(uid: String): Login {
        var login: Login? = null
        Auth.login(Auth.LoginType.ACCOUNT) { result, type, current, used -> login = Login(result, type, current, used) }
        TestHost.tap(webView(screen()), "Login", "uid" to uid)
        TestHost.await { login != null }
        return login!!
    }

    @Test
    fun anAccountWhoseGameAccountDiffersFromTheGuestsAsksForASelectionAndBindLoginKeepsTheChosenOne() {
        initialize()
        login(Auth.LoginType.GUEST)
        // u8 got its own game account (vid), which differs from the first guest's.
        val accountVid = accountLogin("u8").account!!.vid
        assertTrue(logout().isSuccess)
        val guestVid = login(Auth.LoginType.GUEST).account!!.vid

        // The new guest's vid differs from the account's, so login asks for a SELECT. current
        // holds the account's vid and used holds the guest's.
        val select = accountLogin("u8")
        assertEquals(Auth.LoginType.SELECT, select.type)
        assertEquals(accountVid, select.account!!.vid)
        assertEquals(guestVid, select.used!!.vid)
        var bound: Login? = null
        // Binding the guest's vid makes it the account's. The stored guest vid is cleared.
        Auth.bindLogin(guestVid) { result, type, current, used -> bound = Login(result, type, current, used) }
        TestHost.await { bound != null }
        assertTrue(bound!!.result.toString(), bound!!.result.isSuccess)
        assertEquals(Auth.LoginType.ACCOUNT, bound!!.type)
        assertEquals(guestVid, Auth.getAccount()!!.vid)
        assertTrue(Property.INSTANCE.getValue(AuthKeys.GUEST_VID).isNullOrEmpty())
    }

    @Test
    fun theSelectionPageLogsInTheAccountChosenThere() {
        initialize()
        login(Auth.LoginType.GUEST)
        accountLogin("u10")
        assertTrue(logout().isSuccess)
        val guestVid = login(Auth.LoginType.GUEST).account!!.vid
        val select = accountLogin("u10")

        var chosen: Login? = null
        Auth.showLoginSelection(AuthImpl.convertJsonToMap(select.account!!.toJSON()), AuthImpl.convertJsonToMap(select.used!!.toJSON())) {
            result, type, current, used -> chosen = Login(result, type, current, used)
        }
        TestHost.await { shadowOf(host.activity).peekNextStartedActivity() != null }
        // The selection page offers each vid; tapping the guest's vid logs in with it.
        TestHost.tap(webView(screen()), guestVid)
        TestHost.await { chosen != null }
        assertTrue(chosen!!.result.toString(), chosen!!.result.isSuccess)
        assertEquals(Auth.LoginType.ACCOUNT, chosen!!.type)
        assertEquals(guestVid, Auth.getAccount()!!.vid)
    }

    @Test
    fun anAccountThatTookTheGuestsGameAccountLogsInAutomaticallyOnTheNextStart() {
        initialize()
        val guestVid = login(Auth.LoginType.GUEST).account!!.vid
        // u11 had no game account of its own, so it took the guest's vid.
        assertEquals(guestVid, accountLogin("u11").account!!.vid)
        // With the account's session stored, the next initialize offers AUTO.
        assertEquals(Auth.LoginType.AUTO, initialize().second!!.loginType)
        // The auto login opens an SDK screen, which must be built while the login waits.
        val auto = login(Auth.LoginType.AUTO) { screen() }
        assertTrue(auto.result.toString(), auto.result.isSuccess)
        assertEquals(Auth.LoginType.ACCOUNT, auto.type)
        assertEquals(guestVid, auto.account!!.vid)
    }

    @Test
    fun callsBeforeInitializeAnswerNeedInitialize() {
        val results = ArrayList<ResultAPI>()
        Auth.login(Auth.LoginType.GUEST) { result, _, _, _ -> results.add(result) }
        Auth.logout { results.add(it) }
        Auth.showTerms { results.add(it) }
        Auth.showAdultConfirm { results.add(it) }
        TestHost.await { results.size == 4 }
        for (result in results) {
            assertEquals(ResultAPI.NEED_INITIALIZE, result.errorCode)
            assertEquals(ResultAPI.Code.AuthNotInitialized, result.code)
        }
        assertNull(Auth.getAccount())
    }

    @Test
    fun theVerifierReportsTheAppsVersionAndTheSessionsOfEarlierRuns() {
        // The game's version (the test manifest has none).
        shadowOf(host.activity.packageManager).getInternalMutablePackageInfo(host.activity.packageName).versionName = "2.1"
        Property.INSTANCE.removeValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION)
        Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, "[{\"start\":1000,\"end\":1060}]")
        initialize()
        assertEquals("2.1", Property.INSTANCE.getValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION))
        TestHost.await { Property.INSTANCE.getValue(AuthKeys.SESSION_DATA) == "[]" }
        // The game's activity goes to the background: one session, kept until session_max_num (5) are stored.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        assertEquals(1, JSONArray(Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)).length())
    }

    @Test
    fun initializeRunsOnceAtATime() {
        var second: ResultAPI? = null
        var first: ResultAPI? = null
        Auth.initialize { result, _ -> first = result }
        // The second call comes before the first answers, so it gets AuthInProgressInitialize. The
        // first still succeeds.
        Auth.initialize { result, _ -> second = result }
        TestHost.await { first != null && second != null }
        assertTrue(first!!.isSuccess)
        assertEquals(ResultAPI.Code.AuthInProgressInitialize, second!!.code)
    }

    @Test
    fun loginRefusesAMissingTypeAGuestTwiceAndAnAutoLoginWithoutSession() {
        initialize()
        assertEquals(ResultAPI.Code.AuthInvalidParamLoginType, login(null).result.code)
        // AUTO needs a stored session; none exists before any login.
        assertEquals(ResultAPI.Code.AuthInvalidParamSessionKey, login(Auth.LoginType.AUTO).result.code)
        var inProgress: Login? = null
        // The second guest login starts while the first is still waiting.
        val first = login(Auth.LoginType.GUEST) { inProgress = login(Auth.LoginType.GUEST) }
        assertEquals(ResultAPI.Code.AuthInProgressLoginLogout, inProgress!!.result.code)
        assertTrue(first.result.isSuccess)
        // A guest is already signed in, so another guest login is refused with
        // AuthInvalidParamVID.
        val again = login(Auth.LoginType.GUEST)
        assertEquals(ResultAPI.INVALID_PARAM, again.result.errorCode)
        assertEquals(ResultAPI.Code.AuthInvalidParamVID, again.result.code)
    }

    @Test
    fun theGuestsStoredSessionLogsInAgainAndOneTheServerDoesNotKnowIsRefused() {
        initialize()
        val guest = login(Auth.LoginType.GUEST).account!!
        // After a guest login, the next initialize offers AUTO with the stored guest session.
        assertEquals(Auth.LoginType.AUTO, initialize().second!!.loginType)
        val auto = login(Auth.LoginType.AUTO)
        assertTrue(auto.result.isSuccess)
        assertEquals(guest.vid, auto.account!!.vid)

        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "stale")
        val refused = login(Auth.LoginType.AUTO)
        assertEquals(ResultAPI.RESPONSE_FAIL, refused.result.errorCode)
        assertEquals(ResultAPI.Code.AuthNetworkErrorGuestLogin, refused.result.code)
        val logout = logout()
        assertEquals(ResultAPI.RESPONSE_FAIL, logout.errorCode)
        assertEquals(ResultAPI.Code.AuthServerResponseNotSuccessful, logout.code)
    }

    @Test
    fun aBlockedDeviceGetsTheBlockNoticeAndNoGuest() {
        initialize()
        // This blocks this device's did for the app. The guest login then shows the block notice
        // and makes no guest.
        host.server.auth.block(ConfigurationImpl.appId, Property.INSTANCE.getValue(AuthKeys.DID), JSONObject().put("title", "Blocked")
            .put("message", "abuse").put("html_message", "<b>abuse</b>").put("button", "Close").put("action", Auth.AuthMaintenanceActionType.EXIT.value)
            .put("customerButton", "Help").put("customerLink", "http://127.0.0.1/help"))
        var login: Login? = null
        Auth.login(Auth.LoginType.GUEST) { result, type, current, _ -> login = Login(result, type, current) }
        TestHost.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        click(ShadowDialog.getLatestDialog(), "Close")
        TestHost.await { login != null }
        assertEquals(ResultAPI.BLACKLIST, login!!.result.errorCode)
        assertEquals(ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, login!!.result.code)
        assertNull(login!!.account)
        assertTrue(Property.INSTANCE.getValue(AuthKeys.GUEST_VID).isNullOrEmpty())
    }

    @Test
    fun whereTheServerAsksInitializeShowsTheAgreementPageAndDecliningItEndsInExitWhenExitEventsAreOn() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.KOREA)
        try {
            var answer: Pair<ResultAPI, Auth.AuthInitResult?>? = null
            Auth.initialize { result, initResult -> answer = result to initResult }
            TestHost.await { shadowOf(host.activity).peekNextStartedActivity() != null }
            TestHost.tap(webView(screen()), "Agree", "push" to "true")
            TestHost.await { answer != null }
            assertTrue(answer!!.first.isSuccess)
            // The stored scheme data is a URI whose agreement query is Base64-encoded JSON;
            // item.push keeps the push choice tapped above.
            val agreement = Uri.parse(Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA)).getQueryParameter("agreement")
            assertTrue(JSONObject(String(Base64.decode(agreement, Base64.DEFAULT))).getJSONObject("item").getBoolean("push"))

            answer = null
            Auth.initialize { result, initResult -> answer = result to initResult }
            TestHost.await { shadowOf(host.activity).peekNextStartedActivity() != null }
            // This is set while the agreement screen is up. Declining it by back then ends in an
            // exit code rather than a plain failure.
            ConfigurationImpl.exitEventEnabled = true
            screen().onBackPressed()
            TestHost.await { answer != null }
            assertEquals(ResultAPI.Code.AuthAgreementFail_DoExit, answer!!.first.code)
            assertTrue(answer!!.first.needExit())
        } finally {
            // The locale and exit flag are restored so that later tests in this JVM are not
            // affected.
            Locale.setDefault(locale)
            ConfigurationImpl.exitEventEnabled = false
        }
    }

    @Test
    fun showTermsOpensOneScreenAtATimeAndFailsWithoutTheServersUrl() {
        initialize()
        val results = ArrayList<ResultAPI>()
        Auth.showTerms { results.add(it) }
        val screen = screen()
        // While a terms screen is open, another call answers IN_PROGRESS at once. The first call
        // waits until back.
        Auth.showTerms { results.add(it) }
        assertEquals(ResultAPI.IN_PROGRESS, results.single().errorCode)
        screen.onBackPressed()
        assertTrue(results[1].isSuccess)

        // Without the review URL the screen still starts, but the call answers
        // AuthInvalidServerResponse.
        Property.INSTANCE.removeValue(AuthKeys.AGREEMENT_REVIEW_URL)
        Auth.showTerms { results.add(it) }
        screen()
        assertEquals(ResultAPI.Code.AuthInvalidServerResponse, results[2].code)
    }

    @Test
    fun checkMaintenanceWithoutPopupHandsOnTheCurrentNoticeOnlyOrTheNetworkError() {
        initialize()
        var answer: Pair<ResultAPI, Auth.AuthMaintenanceInfo?>? = null
        Auth.checkMaintenance(false) { result, info -> answer = result to info }
        TestHost.await { answer != null }
        assertTrue(answer!!.first.isSuccess)
        assertNull(answer!!.second)

        val notice = JSONObject().put("title", "Maintenance").put("message", "back soon").put("button", "Page")
            .put("action", Auth.AuthMaintenanceActionType.OPEN_URL.value).put("url", "http://127.0.0.1/notice")
        // This notice ended an hour ago and is ignored. It is a copy, so the put()s below do not
        // change it.
        host.server.auth.addNotice(ConfigurationImpl.appId, JSONObject(notice.toString()).put("start_date", nowSeconds() - 7200).put("end_date", nowSeconds() - 3600))
        // The current notice ends in 600 seconds; the range 590..600 allows for the time the call
        // takes.
        host.server.auth.addNotice(ConfigurationImpl.appId, notice.put("start_date", nowSeconds() - 60).put("end_date", nowSeconds() + 600))
        answer = null
        Auth.checkMaintenance(false) { result, info -> answer = result to info }
        TestHost.await { answer != null }
        assertTrue(answer!!.first.isSuccess)
        val info = answer!!.second!!
        assertEquals(Auth.AuthMaintenanceActionType.OPEN_URL, info.action)
        assertEquals("http://127.0.0.1/notice", info.url)
        assertTrue(info.remainingTime in 590..600)
        // With false, the notice is only handed on: no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog())

        // No server to answer.
        Configuration.serverUrl = "http://127.0.0.1:1"
        answer = null
        Auth.checkMaintenance(false) { result, info -> answer = result to info }
        TestHost.await { answer != null }
        assertEquals(ResultAPI.NETWORK, answer!!.first.errorCode)
        assertEquals(ResultAPI.Code.AuthNetworkErrorCheckMaintenance, answer!!.first.code)
    }

    @Test
    fun aNoticeLeftOnScreenUntilItsEndReportsTimeover() {
        initialize()
        host.server.auth.addNotice(ConfigurationImpl.appId, JSONObject().put("title", "Maintenance").put("message", "back soon")
            .put("button", "Quit").put("action", Auth.AuthMaintenanceActionType.EXIT.value).put("url", "")
            .put("start_date", nowSeconds() - 60).put("end_date", nowSeconds() + 3))
        var answer: ResultAPI? = null
        Auth.checkMaintenance(true) { result, _ -> answer = result }
        TestHost.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        TestHost.await { answer != null }
        assertEquals(ResultAPI.Code.AuthMaintenanceTimeover_DoExit, answer!!.code)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun maintenanceDialogReportsTheActionOfTheButtonPressedAndOpensItsPage() {
        val actions = ArrayList<Auth.AuthMaintenanceActionType>()
        val listener = object : MaintenanceDialog.OnDismissListener {
            override fun onDismiss(buttonAction: Auth.AuthMaintenanceActionType) {
                actions.add(buttonAction)
            }
        }
        // The AuthV4 form: a main button, extra buttons and the customer-center button.
        val info = AuthV4.AuthV4MaintenanceInfo("Maintenance", "back soon", "Go", AuthV4.AuthV4MaintenanceActionType.OPEN_URL,
            "http://127.0.0.1/page", 0, "", "", arrayListOf(AuthV4.AuthV4MaintenanceExtraButton(AuthV4.AuthV4MaintenanceActionType.EXIT, "", "Quit")),
            "Help", "http://127.0.0.1/help")
        MaintenanceDialog(host.activity, 0, 1, info, listener).show()
        val dialog = ShadowDialog.getLatestDialog()
        // The customer-center button opens its link but neither closes the dialog nor reports an
        // action.
        click(dialog, "Help")
        assertEquals("http://127.0.0.1/help", shadowOf(host.activity).nextStartedActivity.dataString)
        assertTrue(dialog.isShowing && actions.isEmpty())
        // The main button opens its page, reports OPEN_URL and closes the dialog.
        click(dialog, "Go")
        val page = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("http://127.0.0.1/page", page.dataString)
        assertEquals(listOf(Auth.AuthMaintenanceActionType.OPEN_URL), actions)
        assertFalse(dialog.isShowing)

        MaintenanceDialog(host.activity, 0, 1, info, listener).show()
        click(ShadowDialog.getLatestDialog(), "Quit")
        assertEquals(Auth.AuthMaintenanceActionType.EXIT, actions.last())
        // An EXIT button reports its action and starts nothing.
        assertNull(shadowOf(host.activity).nextStartedActivity)
    }

    @Test
    fun theEngineInitializesAndLogsInAGuestThroughTheBridge() {
        val messages = ArrayList<JSONObject>()
        val engine = object : HivePlugin() {
            override fun callEngine(targetObject: String, message: String) {
                messages.add(JSONObject(message).put("target", targetObject))
            }
        }
        fun send(method: String, param: JSONObject = JSONObject()) =
            engine.executeNative(param.put("class", "Auth").put("method", method).put("targetObject", "game").put("handler", messages.size).toString())

        // initialize returns "" at once; its answer comes later through callEngine.
        assertEquals("", send("initialize"))
        TestHost.await { messages.size == 1 }
        assertEquals("GUEST", messages[0].getJSONObject("authInitResult").getString("loginType"))
        send("login", JSONObject().put("loginType", "guest"))
        TestHost.await { messages.size == 2 }
        val login = messages[1]
        assertEquals("game", login.getString("target"))
        assertEquals(1, login.getInt("handler"))
        // Code 0 is the bridge's success.
        assertEquals(0, login.getJSONObject("resultAPI").getInt("code"))
        val vid = login.getJSONObject("currentAccount").getString("vid")
        assertEquals(Property.INSTANCE.getValue(AuthKeys.GUEST_VID), vid)
        // getAccount and getLoginType answer in the return value, not through callEngine.
        assertEquals(vid, JSONObject(send("getAccount")).getJSONObject("getAccount").getString("vid"))
        assertEquals("GUEST", JSONObject(send("getLoginType")).getString("getLoginType"))
    }
}
