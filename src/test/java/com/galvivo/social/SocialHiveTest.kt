package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore.Images.ImageColumns
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import com.facebook.FacebookActivity
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Property
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import testhost.TestHost
import testhost.TestHost.Companion.answer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The social jobs from the game's start, after a guest sign-in, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SocialHiveTest {
    private lateinit var host: TestHost
    private lateinit var player: AuthV4.PlayerInfo

    @Before
    fun setUp() {
        host = TestHost()
        // A blank did makes a new device, so each test has its own new guest player.
        player = signInGuest("")
    }

    @After
    fun tearDown() = host.stop()

    /** Setup and guest sign-in as the game does them; a blank did is a new device (a new guest player). */
    private fun signInGuest(did: String): AuthV4.PlayerInfo {
        // Overwrites the player stored by an earlier sign-in.
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
        Property.INSTANCE.setValue(AuthV4Keys.DID, did)
        // Drops what AuthV4 holds in memory, so setup reads the values just stored.
        AuthV4Impl.memoryReset()
        val setup = answer<ResultAPI> { done ->
            AuthV4.setup(object : AuthV4.AuthV4SetupListener {
                override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?) = done(result)
            })
        }
        assertTrue(setup.toString(), setup.isSuccess)
        val (result, info) = answer<Pair<ResultAPI, AuthV4.PlayerInfo?>> { done ->
            AuthV4.signIn(ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
            })
        }
        assertTrue(result.toString(), result.isSuccess)
        return info!!
    }

    private fun profiles(call: (SocialHive.ProfileListener) -> Unit) = answer<Pair<ResultAPI, ArrayList<SocialHive.ProfileHive>?>> { done ->
        call(object : SocialHive.ProfileListener {
            override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) = done(result to profileList)
        })
    }

    private fun json(call: (SocialHive.AsyncRequestListener) -> Int) = answer<Pair<ResultAPI, JSONObject?>> { done ->
        assertEquals(0, call(object : SocialHive.AsyncRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) = done(result to responseJsonData)
        }))
    }

    private fun sent(call: (SocialHive.SendMessageListener) -> Unit) = answer<ResultAPI> { done ->
        call(object : SocialHive.SendMessageListener {
            override fun onSendMessage(result: ResultAPI) = done(result)
        })
    }

    @Test
    fun myProfileIsTheSignedInPlayer() {
        val (result, list) = profiles { SocialHive.getMyProfile(it) }
        assertTrue(result.toString(), result.isSuccess)
        val me = list!!.single()
        assertEquals(player.playerId.toString(), me.vid)
        assertEquals(player.playerName, me.userName)
    }

    @Test
    fun aFriendRequestMakesBothPlayersGameFriends() {
        // Taken before switching players, since the next sign-in replaces the current player.
        val myUid = profiles { SocialHive.getMyProfile(it) }.second!!.single().uid!!
        signInGuest("")   // another device's player asks me
        assertTrue(json { SocialHive.friendsRequest(SocialHive.FriendsRequestParam(myUid, true), it) }.first.isSuccess)

        val (result, friends) = profiles { SocialHive.getFriends(SocialHive.FriendType.IN_GAME, it) }
        assertTrue(result.toString(), result.isSuccess)
        // The second player's only in-game friend is the first player.
        assertEquals(listOf(player.playerId.toString()), friends!!.map { it.vid })
        assertEquals(true, friends.single().gameFriend)
    }

    @Test
    fun aMessageSentToAPlayerCountsInItsBadge() {
        val myDid = player.did
        signInGuest("")   // another device's player writes to me, then I am back on my device
        val result = sent { SocialHive.sendMessage(SocialHive.MessageContent(player.playerId.toString(), "", "hello", "", "", false), it) }
        assertTrue(result.toString(), result.isSuccess)
        // The vid written to is stored locally.
        assertEquals(player.playerId.toString(), Property.INSTANCE.getValue(SocialKeys.SOCIAL_MESSAGE_WRITE_VID_LIST))

        // Signing in with the first player's did returns to that player on its own device.
        signInGuest(myDid!!)
        val (count, data) = json { SocialHive.messageNotiCount(it) }
        assertTrue(count.toString(), count.isSuccess)
        // Counts the one message sent above.
        assertEquals(1, data!!.getJSONObject("data").getInt("messages_count"))
    }

    @Test
    fun savedDataComesBackAsUploaded() {
        assertTrue(json { SocialHive.uploadSaveData(SocialHive.UploadSaveDataParam("level=7", "h7"), it) }.first.isSuccess)
        val (result, data) = json { SocialHive.downloadSaveData(it) }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("level=7", data!!.getString("data"))
        assertEquals("h7", data.getString("hash"))
    }

    /** The game's activity started HiveUiActivity: Android creates it from that intent. */
    private fun uiScreen() = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(host.activity).nextStartedActivity).setup()

    /** Asks HivePicture for a gallery picture; the gallery app answers [resultCode] with a 40x20 PNG stored turned by [orientation]. */
    private fun pickFromGallery(maxLongSize: Int, orientation: Int, resultCode: Int = Activity.RESULT_OK): Pair<ResultAPI, String?> {
        var answer: Pair<ResultAPI, String?>? = null
        HivePicture.getPictureFromGallery(maxLongSize, "PNG", 90, object : HivePicture.HivePictureResultListener {
            override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                answer = result to base64encodeString
            }
        })
        val screen = uiScreen().get()
        // HiveUiActivity asks the gallery for a result; the answer comes back through
        // receiveResult below.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)

        val picture = Uri.parse("content://gallery.app/images/7")
        // 40 wide and 20 high, so the long side is the width.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val columns = listOf(ImageColumns.SIZE, ImageColumns.MIME_TYPE, ImageColumns.ORIENTATION)
        shadowOf(screen.contentResolver).registerInputStreamSupplier(picture) { ByteArrayInputStream(png) }
        shadowOf(screen.contentResolver).setCursor(picture, object : BaseCursor() {
            override fun moveToFirst() = true
            // Size, MIME type and orientation each have their own getter type, so getLong,
            // getString and getInt can ignore the index.
            override fun getColumnIndex(columnName: String) = columns.indexOf(columnName)
            override fun getLong(columnIndex: Int) = png.size.toLong()
            override fun getString(columnIndex: Int) = "image/png"
            override fun getInt(columnIndex: Int) = orientation
            override fun close() {}
        })
        // The gallery answers with the picked picture's content URI.
        shadowOf(screen).receiveResult(pick.intent, resultCode, Intent().setData(picture))
        TestHost.await { answer != null }
        // The screen finishes once the picture has been answered.
        assertTrue(screen.isFinishing)
        return answer!!
    }

    private fun size(base64: String?): Pair<Int, Int> {
        val bytes = Base64.decode(base64, Base64.NO_WRAP)
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        return image.width to image.height
    }

    @Test
    fun galleryPictureComesBackAsBase64() {
        val (result, picture) = pickFromGallery(1024, 0)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(40 to 20, size(picture))
    }

    @Test
    fun galleryPictureIsShrunkToTheLongSideAndTurnedUprightAndACancelIsReported() {
        // 40x20 shrunk to a long side of 10 is 10x5; because it is stored turned 90 degrees, it
        // comes back as 5x10.
        assertEquals(5 to 10, size(pickFromGallery(10, 90).second))
        val (cancelled, picture) = pickFromGallery(10, 0, Activity.RESULT_CANCELED)
        // A cancel gives CANCELED and no picture.
        assertEquals(ResultAPI.CANCELED, cancelled.errorCode)
        assertEquals(null, picture)
    }

    @Test
    fun hiveDialogOpensItsWebPageAndAnswersWhenThePageCloses() {
        val vid = player.playerId.toString()
        var result: ResultAPI? = null
        SocialHive.showHiveDialog(SocialHive.HiveDialogType.USER, vid, object : SocialHive.ShowHiveDialogListener {
            override fun onShowHiveDialog(result0: ResultAPI) {
                result = result0
            }
        })
        val screen = uiScreen()
        val page = screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val url = Uri.parse(shadowOf(page).lastLoadedUrl)
        // The query is cleared so the page address can be compared on its own.
        assertEquals(host.server.baseUrl() + "/SocialWeb/dialog/user", url.buildUpon().clearQuery().build().toString())
        // The dialog for the signed-in player's own profile names that player both as target and
        // as viewer.
        assertEquals(vid, url.getQueryParameter("target_vid"))
        assertEquals(vid, url.getQueryParameter("vid"))

        // Tapping Close finishes the screen; the listener is checked only after the screen is
        // destroyed, as Android would do next.
        TestHost.tap(page, "Close")
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        TestHost.await { result != null }
        assertTrue(result.toString(), result!!.isSuccess)
    }

    @Test
    fun facebookPostOpensFacebooksShareScreenAndAnswersWhenItCloses() {
        var result: ResultAPI? = null
        SocialFacebook.postFacebook(host.server.baseUrl() + "/event", object : SocialFacebook.PostFacebookListener {
            override fun onPost(result0: ResultAPI) {
                result = result0
            }
        })
        val screen = uiScreen()
        val facebook = shadowOf(screen.get()).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, facebook.intent.component?.className)
        // Android would create FacebookActivity from the intent that HiveUiActivity started.
        val share = Robolectric.buildActivity(FacebookActivity::class.java, facebook.intent).setup().get()
        ShadowDialog.getLatestDialog().cancel() // the user closes the share dialog
        assertTrue(share.isFinishing)
        // FacebookActivity's result is handed back to HiveUiActivity, as Android does for a
        // result.
        shadowOf(screen.get()).receiveResult(facebook.intent, shadowOf(share).resultCode, shadowOf(share).resultIntent)
        screen.pause().stop().destroy()
        TestHost.await { result != null }
        assertEquals(ResultAPI.Code.SocialFacebookShareCancelled, result!!.code)
    }

    private fun page(screen: org.robolectric.android.controller.ActivityController<HiveUiActivity>) =
        screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test
    fun oneHiveDialogAtATimeWithTheDefaultDataInItsAddress() {
        // This pair shows up as a query parameter in the address of the dialog opened below.
        HiveGraph.addDefaultData("peppermint", "s1")
        var closed: Pair<ResultAPI, JSONObject?>? = null
        SocialHive.showHiveDialog("message", object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                closed = result to jsonData
            }
        })
        val screen = uiScreen()
        // A second dialog while one is open is refused at once, and the first dialog stays.
        val second = answer<ResultAPI> { done ->
            SocialHive.showHiveDialog(SocialHive.HiveDialogType.HOME, player.playerId.toString(), object : SocialHive.ShowHiveDialogListener {
                override fun onShowHiveDialog(result: ResultAPI) = done(result)
            })
        }
        assertEquals(ResultAPI.Code.SocialHIVEInProgressSocialDialog, second.code)

        val url = Uri.parse(shadowOf(page(screen)).lastLoadedUrl)
        assertTrue(url.path, url.path!!.endsWith("/SocialWeb/dialog/message"))
        assertEquals("s1", url.getQueryParameter("peppermint"))
        TestHost.tap(page(screen), "Close")
        screen.pause().stop().destroy()
        TestHost.await { closed != null }
        assertTrue(closed!!.first.isSuccess)
    }

    /**
     * Fails the test if a request refused by its return code still answers.
     */
    private val notCalled = object : SocialHive.AsyncRequestListener {
        override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) = fail("a request not sent has no answer")
    }

    @Test
    fun callsNeedASignedInPlayer() {
        answer<ResultAPI> { done ->
            AuthV4.signOut(object : AuthV4.AuthV4SignOutListener {
                override fun onAuthV4SignOut(result: ResultAPI) = done(result)
            })
        }
        val (result, list) = profiles { SocialHive.getMyProfile(it) }
        assertEquals(ResultAPI.INVALID_SESSION, result.errorCode)
        assertEquals(null, list)
        assertEquals(ResultAPI.Code.SocialHIVEInvalidSession, profiles { SocialHive.getFriends(SocialHive.FriendType.ALL_GAME, it) }.first.code)
        assertEquals(ResultAPI.Code.SocialHIVEInvalidSession, sent { SocialHive.sendMessage(SocialHive.MessageContent("1", "", "hi", "", "", false), it) }.code)
        // Refused by its return code alone; notCalled fails the test if an answer comes later.
        assertEquals(-9, SocialHive.uploadSaveData(SocialHive.UploadSaveDataParam("a", "b"), notCalled))
    }

    @Test
    fun argumentsTheCallsCheck() {
        // Each call checks its own arguments and has its own code; the calls that return -9 never
        // answer.
        assertEquals(ResultAPI.Code.SocialHIVEInvalidParamSetMyProfile, profiles { SocialHive.setMyProfile("", it) }.first.code)
        assertEquals(ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, profiles { SocialHive.getProfiles(arrayOf(), it) }.first.code)
        assertEquals(ResultAPI.Code.SocialHIVEInvalidParamSendMessage, sent { SocialHive.sendMessage(SocialHive.MessageContent(), it) }.code)
        assertEquals(-9, SocialHive.friendsRequest(SocialHive.FriendsRequestParam("", true), notCalled))
        assertEquals(-9, SocialHive.uploadImage(SocialHive.UploadImageParam(""), notCalled))
        assertEquals(-9, SocialHive.undefinedRequest("", notCalled))
        TestHost.await { true }   // a wrongly posted answer would run here
    }

    @Test
    fun aRefusingOrUnreachableServerGivesItsResultCode() {
        val (refused, _) = json { SocialHive.downloadSaveData(it) }
        assertEquals(ResultAPI.RESPONSE_FAIL, refused.errorCode)
        assertEquals(ResultAPI.Code.SocialHIVEResponseFail, refused.code)
        // With the server stopped, the same call fails on the network, with a code naming the
        // save-data download.
        host.stop()
        val (down, _) = json { SocialHive.downloadSaveData(it) }
        assertEquals(ResultAPI.NETWORK, down.errorCode)
        assertEquals(ResultAPI.Code.SocialHIVENetworkErrorSaveDataDownload, down.code)
    }

    private fun social(service: String, apiName: String, jsonData: JSONObject?): Triple<Int, ResultAPI?, JSONObject?> {
        var answer: Pair<ResultAPI, JSONObject?>? = null
        val code = SocialHive.socialRequest(service, apiName, jsonData, object : SocialHive.SocialRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                answer = result to responseJsonData
            }
        })
        // Only a 0 return promises an answer. On other codes, one pass of posted work catches an
        // answer if one was still given, as with the googleplus share below.
        if (code == 0) TestHost.await { answer != null } else TestHost.await { true }
        return Triple(code, answer?.first, answer?.second)
    }

    /**
     * No screen and no network: Google reads its stored account, the Facebook SDK its access token.
     */
    @Test
    fun facebookAndGoogleTellWhetherTheUserSignedIn() {
        // With no Facebook access token, is_authorized is 0.
        val (facebookCode, _, facebook) = social("facebook", "social/is_authorized", null)
        assertEquals(0, facebookCode)
        assertEquals(0, facebook!!.getInt("is_authorized"))
        val (googleCode, _, google) = social("googleplus", "social/is_authorized", null)
        assertEquals(0, googleCode)
        assertEquals("googleplus", google!!.getString("service"))
        assertEquals(0, google.getInt("is_authorized"))
    }

    @Test
    fun socialRequestsAServiceCannotServe() {
        // -16 means a service or API that is not served, and nothing is answered.
        assertEquals(Triple(-16, null, null), social("sinaweibo", "social/is_authorized", null))
        assertEquals(Triple(-16, null, null), social("googleplus", "social/logout", null))
        // A Facebook share with an empty JSONObject is refused with -9.
        assertEquals(-9, social("facebook", "social/share_app_activity", JSONObject()).first)
        // A googleplus share with a link also returns -9, yet answers NOT_SUPPORTED with
        // error_code -101 in the data.
        val (code, result, data) = social("googleplus", "social/share_app_activity", JSONObject().put("link", "x"))
        assertEquals(-9, code)
        assertEquals(ResultAPI.NOT_SUPPORTED, result!!.errorCode)
        assertEquals(-101, data!!.getInt("error_code"))
    }
}
