package com.galvivo.social

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Property
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testhost.TestHost

/** The social jobs from the game's start, after a guest sign-in, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SocialHiveTest {
    private lateinit var host: TestHost
    private lateinit var player: AuthV4.PlayerInfo

    @Before
    fun setUp() {
        host = TestHost()
        player = signInGuest("")
    }

    @After
    fun tearDown() = host.stop()

    /** Setup and guest sign-in as the game does them; a blank did is a new device (a new guest player). */
    private fun signInGuest(did: String): AuthV4.PlayerInfo {
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
        Property.INSTANCE.setValue(AuthV4Keys.DID, did)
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

    private fun <T> answer(call: (done: (T) -> Unit) -> Unit): T {
        var value: T? = null
        call { value = it }
        TestHost.await { value != null }
        return value!!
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
        val myUid = profiles { SocialHive.getMyProfile(it) }.second!!.single().uid!!
        signInGuest("")
        assertTrue(json { SocialHive.friendsRequest(SocialHive.FriendsRequestParam(myUid, true), it) }.first.isSuccess)

        val (result, friends) = profiles { SocialHive.getFriends(SocialHive.FriendType.IN_GAME, it) }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(listOf(player.playerId.toString()), friends!!.map { it.vid })
        assertEquals(true, friends.single().gameFriend)
    }

    @Test
    fun aMessageSentToAPlayerCountsInItsBadge() {
        val myDid = player.did
        signInGuest("")
        val result = sent { SocialHive.sendMessage(SocialHive.MessageContent(player.playerId.toString(), "", "hello", "", "", false), it) }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(player.playerId.toString(), Property.INSTANCE.getValue(SocialKeys.SOCIAL_MESSAGE_WRITE_VID_LIST))

        signInGuest(myDid!!)
        val (count, data) = json { SocialHive.messageNotiCount(it) }
        assertTrue(count.toString(), count.isSuccess)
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
}
