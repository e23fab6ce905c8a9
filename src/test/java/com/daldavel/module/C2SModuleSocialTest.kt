package com.daldavel.module

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.galvivo.ui.HiveUiActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** The module's social and sns jobs: the start, a guest login with its profile, and the friend list. */
@RunWith(RobolectricTestRunner::class)
class C2SModuleSocialTest {
    private val game = ModuleGame()

    @After
    fun tearDown() = game.stop()

    @Test
    fun initializeThenGuestLoginThenProfile() {
        val init = game.initialize()
        // A fresh start is not authorized.
        assertFalse(init.getBoolean("isAuthorized"))
        // Compared through get so that a missing key, which is null, fails instead of reading as
        // false.
        assertEquals(false, init["isPGSLogin"])
        assertTrue(init.getString("did")!!.isNotEmpty())

        val vid = game.guestLogin()
        // The vid from the login must match the module's.
        assertEquals(vid, C2SModule.getVID())
        assertEquals("guest", C2SModuleSns.GetLoginType())
        val session = game.awaitDelegated(C2SModuleApi.SnsSession)
        assertTrue(session.second!!.getString("sessionToken")!!.isNotEmpty())

        val user = ModuleGame.Answer()
        assertEquals(C2SModuleError.Code.Success, C2SModuleSns.User("{\"vid\":\"$vid\"}", user).code)
        user.await()
        assertNull(user.error)
        val profile = user.arg!!.getObject<Array<Any>>("list").single() as C2SModuleArgument
        assertTrue(profile.getString("uid")!!.isNotEmpty())
    }

    @Test
    fun logoutThatCannotReachTheServerAnswersWithAnError() {
        game.initialize()
        game.guestLogin()
        // With the server down, Logout still returns Success at once; the failure comes in the
        // answer.
        game.host.server.stop()
        val logout = ModuleGame.Answer()
        assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Logout("{}", logout).code)
        logout.await()
        assertEquals(C2SModuleError.Code.FailOperation, logout.error!!.code)
    }

    @Test
    fun friendsListsAGameFriend() {
        game.initialize()
        val vid = game.guestLogin()
        // Server state: another player of this game (vid 42) is this player's friend.
        val friendUid = post("/LoginCenter/getUid", "{\"vid_list\":[\"42\"]}").getJSONArray("uid_list").getString(0)
        post("/SocialFriendApi/friendsRequest", "{\"vid\":\"$vid\",\"friend_uid\":\"$friendUid\"}")

        val friends = ModuleGame.Answer()
        assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Friends("{\"type\":\"all\"}", friends).code)
        friends.await()
        assertNull(friends.error)
        val friend = friends.arg!!.getObject<Array<Any>>("game").single() as C2SModuleArgument
        assertEquals("42", friend.getString("vid"))
        assertEquals(friendUid, friend.getString("uid"))
        // The "other" list must be present, even when empty.
        assertEquals(0, friends.arg!!.getObject<Array<Any>>("other").size)
    }

    @Test
    fun termsAnswerTheirQueuedHandler() {
        game.initialize()
        val terms = ModuleGame.Answer()
        assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Show("{\"type\":\"terms\"}", terms).code)
        // This is read with no wait: the terms screen is expected to start during Show.
        val screen = shadowOf(game.host.activity).nextStartedActivity
        Robolectric.buildActivity(HiveUiActivity::class.java, screen).setup().get().onBackPressed() // the player closes the terms
        terms.await()
        assertNull(terms.error)
        assertEquals("terms", terms.arg!!.getString("type"))
    }

    /**
     * This writes straight to the test server, not through the module. An HTTP error status makes
     * inputStream throw.
     */
    private fun post(path: String, body: String): org.json.JSONObject {
        val connection = URL(game.host.server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        return org.json.JSONObject(connection.inputStream.bufferedReader().readText())
    }
}
