package com.galvivo.social

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthNetwork
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.prilerex.hivecore.Result
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.socialapi.DeviceRegistered
import com.prilerex.hiveprotocol.socialapi.GuestGenerate
import com.prilerex.hiveprotocol.socialapi.GuestKey
import com.prilerex.hiveprotocol.socialapi.GuestLogin
import com.prilerex.hiveprotocol.socialapi.GuestStatusSaveData
import com.prilerex.hiveprotocol.socialapi.SaveDataDelete
import com.prilerex.hiveprotocol.socialapi.SaveDataDownload
import com.prilerex.hiveprotocol.socialapi.SaveDataUpload
import com.prilerex.hiveprotocol.socialapi.SocialConnect
import com.prilerex.hiveprotocol.socialapi.UndefinedRequest
import com.prilerex.hiveprotocol.socialapi.UploadImage
import com.prilerex.hiveprotocol.socialapi.UserMe
import com.prilerex.hiveprotocol.socialapi.UserMeEx
import com.prilerex.hiveprotocol.socialapi.UserMeNotification
import com.prilerex.hiveprotocol.socialapi.UserModify
import com.prilerex.hiveprotocol.socialapi.Users
import com.prilerex.hiveprotocol.socialapi.UsersInfo
import com.prilerex.hiveprotocol.socialapi.WallWrite
import com.prilerex.hiveprotocol.socialfriendapi.FriendsAll
import com.prilerex.hiveprotocol.socialfriendapi.FriendsAllEx
import com.prilerex.hiveprotocol.socialfriendapi.FriendsFacebookRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsInGame
import com.prilerex.hiveprotocol.socialfriendapi.FriendsInGameEx
import com.prilerex.hiveprotocol.socialfriendapi.FriendsInvite
import com.prilerex.hiveprotocol.socialfriendapi.FriendsOutGame
import com.prilerex.hiveprotocol.socialfriendapi.FriendsOutGameEx
import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRejectRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRequest
import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount
import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
import org.json.JSONArray
import org.json.JSONObject

/**
 * HIVE social (v1) over the socialapi, socialfriendapi and logincenter protocols. Every listener
 * is called on the main thread. Int-returning calls give 0 when the request was sent and -9
 * (HUB_E_INVALID) when it was not; the listener then is not called.
 */
object SocialHiveImpl {

    /**
     * This is returned when the request went out, and the listener will be called.
     */
    private const val SENT = SocialPeppermintConstant.ReturnType.HUB_E_SUCCESS
    /**
     * This is returned when nothing was sent, and the listener will not be called.
     */
    private const val NOT_SENT = SocialPeppermintConstant.ReturnType.HUB_E_INVALID

    /** Scheme a social web page navigates to when it closes, e.g. hive://social/close?data={..} */
    const val DIALOG_CLOSE_SCHEME = "hive"

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This is true from launch until the dialog activity is destroyed.
     */
    private var isShowingDialog = false

    private class Session(val vid: String?, val uid: String?, val uidSession: String?)

    private fun session(): Session {
        val account = AuthV4Impl.accountV4
        /**
         * The account's uid is used when it is set. If it is blank, the value stored under
         * SocialKeys.UID is used instead.
         */
        val uid = if (account.uid.isNullOrBlank()) Property.INSTANCE.getValue(SocialKeys.UID) else account.uid
        /**
         * The same fallback applies to the session token, using the value stored under
         * UID_SESSION_TOKEN.
         */
        val uidSession = account.getUidSession().let { if (it.isNullOrBlank()) Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN) else it }
        return Session(account.vid, uid, uidSession)
    }

    /** A request needs a signed-in user: a vid or a social uid. */
    private fun hasSession(): Boolean {
        val session = session()
        // A vid alone is enough, so session.uid may still be null when this returns true.
        return !session.vid.isNullOrBlank() || !session.uid.isNullOrBlank()
    }

    /**
     * The appid and the three session values are sent on every signed request. A null value is
     * passed to setParam as is.
     */
    private fun <T : ProtocolRequest> Protocol<T>.setSession(): Protocol<T> {
        val session = session()
        setParam("appid", ConfigurationImpl.appId)
        setParam("vid", session.vid)
        setParam("session_uid", session.uid)
        setParam("session_token", session.uidSession)
        return this
    }

    /**
     * This always posts, even from the main thread, so a listener never runs inside its caller's
     * stack.
     */
    private fun post(runnable: () -> Unit) {
        mainHandler.post { runnable() }
    }

    private fun resultOf(transport: Result, errorCode: Int, errorMsg: String, networkCode: ResultAPI.Code, failCode: ResultAPI.Code): ResultAPI {
        return when {
            transport.isFailure -> ResultAPI(ResultAPI.NETWORK, networkCode, transport.message)
            // The transport failure is checked first, so a failed request reports NETWORK even if
            // an error code was read.
            errorCode != 0 -> ResultAPI(ResultAPI.RESPONSE_FAIL, failCode, "error_code: $errorCode, $errorMsg")
            else -> ResultAPI()
        }
    }

    private fun invalidSession(fnName: String): ResultAPI {
        val msg = "[$fnName] need login first"
        LoggerImpl.w(SocialHive.TAG, msg)
        return ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.SocialHIVEInvalidSession, msg)
    }

    /**
     * optString alone never returns null. This keeps a missing key or a JSON null apart from a
     * real string.
     */
    private fun JSONObject.text(key: String): String? = if (has(key) && !isNull(key)) optString(key) else null

    /** Server user or friend JSON to a profile. */
    private fun toProfileHive(json: JSONObject): SocialHive.ProfileHive {
        return SocialHive.ProfileHive().apply {
            vid = json.text("vid")
            uid = json.text("uid")
            identifier = json.text("id")
            userName = json.text("name")
            facebookId = json.text("fbid")
            profileImageUrl = json.text("picture")
            picture = profileImageUrl
            country = json.text("country")
            comment = json.text("comment")
            email = json.text("email")
            birthday = json.text("birthday")
            gender = json.text("gender")
            cached = json.optBoolean("cached")
            // test_account is numeric, and any non-zero value counts as a test account.
            testAccount = json.optInt("test_account") != 0
            gameFriend = json.optBoolean("game_friend")
            val route = json.optString("relation_route")
            // optString gives "" for a missing key, so a missing or unknown relation_route falls
            // back to DEFAULT.
            relationRoute = SocialHive.HiveRelationRoute.values().firstOrNull { it.value == route } ?: SocialHive.HiveRelationRoute.DEFAULT
        }
    }

    private fun toProfileList(array: JSONArray?): ArrayList<SocialHive.ProfileHive> {
        val list = ArrayList<SocialHive.ProfileHive>()
        if (array != null) for (i in 0 until array.length()) array.optJSONObject(i)?.let { list.add(toProfileHive(it)) }
        return list
    }

    /** Fills the vids that the server left out (GetVid by uid), then hands the list on. */
    private fun completeVids(profiles: ArrayList<SocialHive.ProfileHive>, failCode: ResultAPI.Code, listener: SocialHive.ProfileListener) {
        val missing = profiles.filter { it.vid.isNullOrBlank() && !it.uid.isNullOrBlank() }
        if (missing.isEmpty()) {
            // Nothing needs a lookup, so the list goes out as it came, posted to the main thread.
            post { listener.onProfile(ResultAPI(), profiles) }
            return
        }
        // The !! cannot fail, because the filter above kept only profiles whose uid is not blank.
        val uids = ArrayList(missing.map { it.uid!! })
        getUidFromVid(uids, object : SocialHive.GetVidListener {
            override fun onComplete(result: ResultAPI, vidList: ArrayList<String>?) {
                // There is no post here: getUidFromVid already delivers on the main thread, so the
                // listener is called exactly once on that thread.
                if (result.isFailure() || vidList == null) {
                    listener.onProfile(ResultAPI(result.errorCode, failCode, result.getMessage()), null)
                    return
                }
                // Each vid is matched to its profile by position, which holds because
                // getUidFromVid fails on a size mismatch. For example, missing = [A, B] and
                // vidList = [v1, v2] gives A.vid = v1 and B.vid = v2.
                missing.forEachIndexed { index, profile -> profile.vid = vidList.getOrNull(index) }
                listener.onProfile(ResultAPI(), profiles)
            }
        })
    }

    // ---------------------------------------------------------------- my profile

    fun getMyProfile(listener: SocialHive.ProfileListener) {
        if (!hasSession()) {
            post { listener.onProfile(invalidSession("getMyProfile"), null) }
            return
        }
        Protocol<UserMe>().setSession().request {
            val response = it.response
            val result = resultOf(response.result, response.errorCode, response.errorMsg,
                    ResultAPI.Code.SocialHIVENetworkErrorGetMyProfile, ResultAPI.Code.SocialHIVEResponseFailGetMyProfile)
            val profiles = if (result.isSuccess()) arrayListOf(myProfile(response.uid, response.id, response.name, response.email, response.fbid,
                    response.picture, response.country, response.birthday, response.gender, response.comment, response.isTestAccount, response.cached)) else null
            post { listener.onProfile(result, profiles) }
        }
    }

    fun getMyProfileEx(listener: SocialHive.ProfileListener): Int {
        if (!hasSession()) return NOT_SENT
        Protocol<UserMeEx>().setSession().request {
            val response = it.response
            val result = resultOf(response.result, response.errorCode, response.errorMsg,
                    ResultAPI.Code.SocialHIVENetworkErrorGetMyProfile, ResultAPI.Code.SocialHIVEResponseFailGetMyProfile)
            val profiles = if (result.isSuccess()) arrayListOf(myProfile(response.uid, response.id, response.name, response.email, response.fbid,
                    response.picture, response.country, response.birthday, response.gender, response.comment, response.isTestAccount, response.cached)) else null
            post { listener.onProfile(result, profiles) }
        }
        return SENT
    }

    private fun myProfile(uid: String, id: String, name: String, email: String, fbid: String, picture: String, country: String,
                          birthday: String, gender: String, comment: String, testAccount: Boolean, cached: Boolean): SocialHive.ProfileHive {
        return SocialHive.ProfileHive().also {
            // The vid is taken from the current session, not from the server reply.
            it.vid = session().vid
            it.uid = uid
            it.identifier = id
            it.userName = name
            it.email = email
            it.facebookId = fbid
            it.profileImageUrl = picture
            it.picture = picture
            it.country = country
            it.birthday = birthday
            it.gender = gender
            it.comment = comment
            it.testAccount = testAccount
            it.cached = cached
            it.gameFriend = false
            it.relationRoute = SocialHive.HiveRelationRoute.DEFAULT
        }
    }

    fun setMyProfile(displayName: String, listener: SocialHive.ProfileListener) {
        // The Ex call returns NOT_SENT for either reason, so the cause is worked out again here. A
        // blank name is reported ahead of a missing session, the same order as the check in
        // setMyProfileEx.
        if (setMyProfileEx(displayName, listener) == NOT_SENT) {
            val result = if (displayName.isBlank()) ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSetMyProfile, "displayName is empty")
            else invalidSession("setMyProfile")
            post { listener.onProfile(result, null) }
        }
    }

    /** Sends the comment, then answers with the profile read back from the server. */
    fun setMyProfileEx(displayName: String, listener: SocialHive.ProfileListener): Int {
        if (displayName.isBlank() || !hasSession()) return NOT_SENT
        Protocol<UserModify>().setSession().apply { setParam("comment", displayName) }.request {
            val response = it.response
            val result = resultOf(response.result, response.errorCode, response.errorMsg,
                    ResultAPI.Code.SocialHIVENetworkErrorSetMyProfile, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile)
            // On success the listener gets the profile from a fresh getMyProfile call, not this
            // reply. That call checks the session again and calls the listener once.
            if (result.isSuccess()) getMyProfile(listener) else post { listener.onProfile(result, null) }
        }
        return SENT
    }

    // ---------------------------------------------------------------- friends

    fun getFriends(friendType: SocialHive.FriendType, listener: SocialHive.ProfileListener) {
        if (!hasSession()) {
            post { listener.onProfile(invalidSession("getFriends"), null) }
            return
        }
        // The plain requests send no limit, except INVITED.
        requestFriendList(friendType, false, null, listener)
    }

    @JvmOverloads
    fun getFriendsEx(friendType: SocialHive.FriendType, getFriendsParam: SocialHive.GetFriendsParam? = null, listener: SocialHive.ProfileListener): Int {
        if (!hasSession()) return NOT_SENT
        requestFriendList(friendType, true, getFriendsParam, listener)
        return SENT
    }

    private fun requestFriendList(friendType: SocialHive.FriendType, ex: Boolean, param: SocialHive.GetFriendsParam?, listener: SocialHive.ProfileListener) {
        val onList = { transport: Result, errorCode: Int, errorMsg: String, array: JSONArray? ->
            val result = resultOf(transport, errorCode, errorMsg,
                    ResultAPI.Code.SocialHIVENetworkErrorGetFriends, ResultAPI.Code.SocialHIVEResponseFailGetFriends)
            if (result.isSuccess()) completeVids(toProfileList(array), ResultAPI.Code.SocialHIVEResponseFailGetFriends, listener)
            else post { listener.onProfile(result, null) }
        }
        val limit = param?.limit
        when (friendType) {
            SocialHive.FriendType.IN_GAME ->
                if (ex) Protocol<FriendsInGameEx>().setSession().apply { setParam("limit", limit) }.request { onList(it.response.result, it.response.errorCode, it.response.errorMsg, it.response.friendJsonArray) }
                else Protocol<FriendsInGame>().setSession().request { onList(it.response.result, it.response.errorCode, it.response.errorMsg, it.response.friendJsonArray) }
            SocialHive.FriendType.OUT_GAME ->
                if (ex) Protocol<FriendsOutGameEx>().setSession().apply { setParam("limit", limit) }.request { onList(it.response.result, it.response.errorCode, it.response.errorMsg, it.response.friendJsonArray) }
                else Protocol<FriendsOutGame>().setSession().request { onList(it.response.result, it.response.errorCode, it.response.errorMsg, it.response.friendJsonArray) }
            SocialHive.FriendType.ALL_GAME ->
                if (ex) Protocol<FriendsAllEx>().setSession().apply { setParam("limit", limit) }.request { onList(it.response.result, it.response.errorCode, it.response.errorMsg, it.response.friendJsonArray) }
                else Protocol<FriendsAll>().setSession().request { onList(it.response.result, it.response.errorCode, it.response.errorMsg, it.response.friendJsonArray) }
            // INVITED has no Ex request. limit is always sent, and it is null when reached through
            // getFriends.
            SocialHive.FriendType.INVITED ->
                Protocol<FriendsInvite>().setSession().apply { setParam("limit", limit) }.request { onList(it.response.result, it.response.errorCode, it.response.errorMsg, it.response.friendJsonArray) }
        }
    }

    /** The invitation messages this user received (server path message/get_invitations). */
    fun getInvitations(getFriendsParam: SocialHive.GetFriendsParam?, listener: SocialHive.AsyncRequestListener): Int {
        if (!hasSession()) return NOT_SENT
        Protocol<UndefinedRequest>().setSession().apply { setParam("limit", getFriendsParam?.limit) }.request(2, "message/get_invitations") {
            val response = it.response
            val result = resultOf(response.result, response.errorCode, response.errorMsg,
                    ResultAPI.Code.SocialHIVENetworkErrorGetFriends, ResultAPI.Code.SocialHIVEResponseFailGetFriends)
            post { listener.onComplete(result, response.contentJSONObject) }
        }
        return SENT
    }

    // ---------------------------------------------------------------- other users

    /** vids to uids (logincenter GetUid); the listener gets the uids in the order of vidList. */
    private fun getUidFromVidList(vidList: ArrayList<String>, listener: SocialHive.GetVidListener) {
        AuthNetwork.LoginCenter.getUid(vidList).request {
            val response = it.response
            val result = when {
                response.result.isFailure -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.SocialHIVENetworkErrorGetUIDByVIDList, response.result.message)
                response.errno != 0 -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetUID, response.error)
                // Callers pair the uids with the vids by position, so a list of a different length
                // is treated as a failed response rather than partly used.
                response.getUidList().size != vidList.size -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailInvalidUIDList, "uid list size mismatch")
                else -> ResultAPI()
            }
            // On failure the listener gets null, never a partial list.
            post { listener.onComplete(result, if (result.isSuccess()) ArrayList(response.getUidList()) else null) }
        }
    }

    /** Despite the name: uids in, vids out, in the same order (logincenter GetVid). */
    fun getUidFromVid(uidList: ArrayList<String>, listener: SocialHive.GetVidListener) {
        AuthNetwork.LoginCenter.getVid(uidList).request {
            val response = it.response
            val result = when {
                response.result.isFailure -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.SocialHIVENetworkErrorGetVIDByUIDList, response.result.message)
                response.errno != 0 -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetVID, response.error)
                // sendMessageEx and completeVids pair vids with uids by index, so a length
                // mismatch must fail here.
                response.getVidList().size != uidList.size -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailInvalidVIDList, "vid list size mismatch")
                else -> ResultAPI()
            }
            post { listener.onComplete(result, if (result.isSuccess()) ArrayList(response.getVidList()) else null) }
        }
    }

    fun getProfiles(vidList: Array<String>, listener: SocialHive.ProfileListener) {
        if (requestProfilesByVid(vidList, false, listener) == NOT_SENT) {
            // An empty vidList is reported ahead of a missing session, matching the order of
            // checks in requestProfilesByVid.
            val result = if (vidList.isEmpty()) ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "vidList is empty")
            else invalidSession("getProfiles")
            post { listener.onProfile(result, null) }
        }
    }

    /**
     * On NOT_SENT the listener is not called. Only getProfiles turns that into a callback.
     */
    fun requestUsersInfo(vidList: Array<String>, listener: SocialHive.ProfileListener): Int {
        return requestProfilesByVid(vidList, true, listener)
    }

    private fun requestProfilesByVid(vidList: Array<String>, v2: Boolean, listener: SocialHive.ProfileListener): Int {
        if (vidList.isEmpty() || !hasSession()) return NOT_SENT
        getUidFromVidList(ArrayList(vidList.toList()), object : SocialHive.GetVidListener {
            override fun onComplete(result: ResultAPI, uidList: ArrayList<String>?) {
                if (result.isFailure() || uidList == null) {
                    listener.onProfile(result, null)
                    return
                }
                val uid2vid = HashMap<String, String>()
                // This pairing by index relies on getUidFromVidList rejecting a uid list whose
                // size differs from vidList. If two vids resolve to the same uid, the later vid
                // wins in the map.
                uidList.forEachIndexed { index, uid -> uid2vid[uid] = vidList[index] }
                requestProfilesByUid(uidList.toTypedArray(), v2, uid2vid, listener)
            }
        })
        return SENT
    }

    fun requestUsersInfoWithUidList(uidList: Array<String>, listener: SocialHive.ProfileListener): Int {
        if (uidList.isEmpty() || !hasSession()) return NOT_SENT
        requestProfilesByUid(uidList, true, null, listener)
        return SENT
    }

    private fun requestProfilesByUid(uidList: Array<String>, v2: Boolean, uid2vid: Map<String, String>?, listener: SocialHive.ProfileListener) {
        val onList = { transport: Result, errorCode: Int, errorMsg: String, array: JSONArray? ->
            val result = resultOf(transport, errorCode, errorMsg,
                    ResultAPI.Code.SocialHIVENetworkErrorGetFriends, ResultAPI.Code.SocialHIVEResponseFailGetProfiles)
            if (result.isSuccess()) {
                val profiles = toProfileList(array)
                // A vid sent by the server is kept. The map only fills blanks, and completeVids
                // then looks up any vid still missing.
                if (uid2vid != null) profiles.forEach { p -> if (p.vid.isNullOrBlank()) p.vid = uid2vid[p.uid] }
                completeVids(profiles, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, listener)
            } else post { listener.onProfile(result, null) }
        }
        // uid_list is sent as a JSON array, not a comma list.
        val uids = JSONArray(uidList.toList())
        if (v2) Protocol<UsersInfo>().setSession().apply { setParam("uid_list", uids) }.request { onList(it.response.result, it.response.errorCode, it.response.errorMsg, it.response.uidListJsonArray) }
        else Protocol<Users>().setSession().apply { setParam("uid_list", uids) }.request { onList(it.response.result, it.response.errorCode, it.response.errorMsg, it.response.uidListJsonArray) }
    }

    // ---------------------------------------------------------------- plain JSON requests

    /** Common end of the JSON requests: result from the envelope, the reply JSON as it came. */
    private fun answer(listener: SocialHive.AsyncRequestListener, transport: Result, errorCode: Int, errorMsg: String, json: JSONObject?,
                       networkCode: ResultAPI.Code, failCode: ResultAPI.Code = ResultAPI.Code.SocialHIVEResponseFail) {
        val result = resultOf(transport, errorCode, errorMsg, networkCode, failCode)
        post { listener.onComplete(result, json) }
    }

    fun requestUploadSaveData(uploadSaveDataParam: SocialHive.UploadSaveDataParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!hasSession()) return NOT_SENT
        Protocol<SaveDataUpload>().setSession().apply {
            setParam("data", uploadSaveDataParam.data)
            setParam("hash", uploadSaveDataParam.hash)
        }.request { answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.contentJSONObject, ResultAPI.Code.SocialHIVENetworkErrorSaveDataUpload) }
        return SENT
    }

    fun requestDownloadSaveData(listener: SocialHive.AsyncRequestListener): Int {
        if (!hasSession()) return NOT_SENT
        Protocol<SaveDataDownload>().setSession().request {
            answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.contentJSONObject, ResultAPI.Code.SocialHIVENetworkErrorSaveDataDownload)
        }
        return SENT
    }

    fun requestDeleteSaveData(listener: SocialHive.AsyncRequestListener): Int {
        if (!hasSession()) return NOT_SENT
        Protocol<SaveDataDelete>().setSession().request {
            answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.contentJSONObject, ResultAPI.Code.SocialHIVENetworkErrorSaveDataDelete)
        }
        return SENT
    }

    fun requestUploadImage(uploadImageParam: SocialHive.UploadImageParam, listener: SocialHive.AsyncRequestListener): Int {
        if (uploadImageParam.image.isEmpty() || !hasSession()) return NOT_SENT
        Protocol<UploadImage>().setSession().apply { setParam("image", uploadImageParam.image) }.request {
            answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.contentJSONObject, ResultAPI.Code.SocialHIVENetworkErrorUploadImage)
        }
        return SENT
    }

    fun requestWallWrite(wallWriteParam: SocialHive.WallWriteParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!hasSession()) return NOT_SENT
        Protocol<WallWrite>().setSession().apply {
            setParam("text", wallWriteParam.text)
            setParam("picture", wallWriteParam.picture)
            setParam("video_link", wallWriteParam.videoLink)
        }.request { answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.contentJSONObject, ResultAPI.Code.SocialHIVENetworkErrorWallWrite) }
        return SENT
    }

    fun requestMessageNotiCoount(listener: SocialHive.AsyncRequestListener): Int {
        if (!hasSession()) return NOT_SENT
        Protocol<MessageNotiCount>().setSession().request {
            answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.contentJSONObject, ResultAPI.Code.SocialHIVENetworkErrorMessageNotiCount)
        }
        return SENT
    }

    fun requestFriendsReject(friendsRejectRequestParam: SocialHive.FriendsRejectRequestParam, listener: SocialHive.AsyncRequestListener): Int {
        if (friendsRejectRequestParam.uid.isBlank() || !hasSession()) return NOT_SENT
        Protocol<FriendsRejectRequest>().setSession().apply { setParam("friend_uid", friendsRejectRequestParam.uid) }.request {
            answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.contentJSONObject, ResultAPI.Code.SocialHIVENetworkErrorFriendsRejectRequest)
        }
        return SENT
    }

    fun requestFriends(friendsRequestParam: SocialHive.FriendsRequestParam, listener: SocialHive.AsyncRequestListener): Int {
        if (friendsRequestParam.friendUid.isBlank() || !hasSession()) return NOT_SENT
        Protocol<FriendsRequest>().setSession().apply {
            setParam("friend_uid", friendsRequestParam.friendUid)
            setParam("show_status", friendsRequestParam.showStatus)
        }.request { answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.contentJSONObject, ResultAPI.Code.SocialHIVENetworkErrorFriendsRequest) }
        return SENT
    }

    fun requestFriendsFacebook(friendsFacebookRequestParam: SocialHive.FriendsFacebookRequestParam, listener: SocialHive.AsyncRequestListener): Int {
        if (friendsFacebookRequestParam.token.isBlank() || !hasSession()) return NOT_SENT
        Protocol<FriendsFacebookRequest>().setSession().apply {
            setParam("token", friendsFacebookRequestParam.token)
            setParam("appid", friendsFacebookRequestParam.facebookAppId)
            setParam("service", friendsFacebookRequestParam.service)
            setParam("type", friendsFacebookRequestParam.type)
        }.request { answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.contentJSONObject, ResultAPI.Code.SocialHIVENetworkErrorGetFriends) }
        return SENT
    }

    fun requestFriendsReceiveList(friendsReceiveListParam: SocialHive.FriendsReceiveListParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!hasSession()) return NOT_SENT
        Protocol<FriendsReceiveList>().setSession().apply { setParam("count", friendsReceiveListParam.count) }.request {
            answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.contentJSONObject, ResultAPI.Code.SocialHIVENetworkErrorFriendsReceiveList)
        }
        return SENT
    }

    fun requestGuestStatusSaveData(guestStatusSaveDataParam: SocialHive.GuestStatusSaveDataParam, listener: SocialHive.AsyncRequestListener): Int {
        // No session is needed, because only the guest uid is sent.
        if (guestStatusSaveDataParam.uid.isBlank()) return NOT_SENT
        // No setSession here: appid, vid and the session fields are not sent.
        Protocol<GuestStatusSaveData>().apply { setParam("uid", guestStatusSaveDataParam.uid) }.request {
            answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.contentJSONObject, ResultAPI.Code.SocialHIVENetworkErrorGuestStatusSaveData)
        }
        return SENT
    }

    fun requestUserMeNotification(listener: SocialHive.AsyncRequestListener): Int {
        if (!hasSession()) return NOT_SENT
        val uid = session().uid
        // The session may hold only a vid, so a null uid gives an empty uid_list rather than a
        // JSON null entry.
        Protocol<UserMeNotification>().setSession().apply { setParam("uid_list", JSONArray(listOfNotNull(uid))) }.request {
            answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.contentJSONObject, ResultAPI.Code.SocialHIVENetworkErrorUserMeNotification)
        }
        return SENT
    }

    fun getDeviceRegistered(listener: SocialHive.AsyncRequestListener): Int {
        // There is no session check. This always returns SENT.
        Protocol<DeviceRegistered>().apply { setParam("appid", ConfigurationImpl.appId) }.request {
            answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.contentJSONObject, ResultAPI.Code.SocialHIVENetworkErrorDeviceRegistered)
        }
        return SENT
    }

    // ---------------------------------------------------------------- legacy guest identity

    /** A new guest: a key pair from guest key, then guest generate signed with it. */
    fun requestGuestCreate(listener: SocialHive.AsyncRequestListener): Int {
        // An empty guest uid leaves out the guest_uid parameter, which asks for a key for a new
        // guest.
        requestGuestKey("", object : SocialHive.AsyncRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                if (result.isFailure() || responseJsonData == null) {
                    // Any failure, network or response, is reported with the GuestCreate code, and
                    // the original error type is kept. The call is direct because answer has
                    // already posted to the main thread.
                    listener.onComplete(ResultAPI(result.errorCode, ResultAPI.Code.SocialHIVENetworkErrorGuestCreate, result.getMessage()), responseJsonData)
                    return
                }
                // optString gives "" for a missing signature or public_key, and that value is sent
                // on as is.
                val param = SocialHive.GuestGenerateParam(responseJsonData.optString("signature"), responseJsonData.optString("public_key"))
                requestGuestGenerate(param, object : SocialHive.AsyncRequestListener {
                    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                        val guestUid = responseJsonData?.optString("guest_uid")
                        // The guest uid is stored only on success with a non-empty guest_uid. A
                        // failed generate leaves the stored value as it was.
                        if (result.isSuccess() && !guestUid.isNullOrEmpty()) Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, guestUid)
                        listener.onComplete(result, responseJsonData)
                    }
                })
            }
        })
        // This always returns SENT. A failure of either step is reported only through the
        // listener.
        return SENT
    }

    fun requestGuestKey(guestUid: String, listener: SocialHive.AsyncRequestListener): Int {
        Protocol<GuestKey>().apply {
            setParam("appid", ConfigurationImpl.appId)
            if (guestUid.isNotBlank()) setParam("guest_uid", guestUid)
        }.request {
            answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.jsonResponseData, ResultAPI.Code.SocialHIVENetworkErrorGuestKey)
        }
        return SENT
    }

    fun requestGuestGenerate(guestGenerateParam: SocialHive.GuestGenerateParam, listener: SocialHive.AsyncRequestListener) {
        Protocol<GuestGenerate>().apply {
            setParam("appid", ConfigurationImpl.appId)
            setParam("signature", guestGenerateParam.signature)
            setParam("public_key", guestGenerateParam.publicKey)
        }.request(1, "") {
            answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.jsonResponseData, ResultAPI.Code.SocialHIVENetworkErrorGuestGenerate)
        }
    }

    /** Guest auth: a fresh key for the guest, then guest login signed with it. */
    fun requestGuestAuth(guestAuthParam: SocialHive.GuestAuthParam, listener: SocialHive.AsyncRequestListener): Int {
        // A blank guest uid would make requestGuestKey ask for a new guest instead of this one.
        if (guestAuthParam.guestUid.isBlank()) return NOT_SENT
        requestGuestKey(guestAuthParam.guestUid, object : SocialHive.AsyncRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                if (result.isFailure() || responseJsonData == null) {
                    listener.onComplete(ResultAPI(result.errorCode, ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, result.getMessage()), responseJsonData)
                    return
                }
                // The guest uid comes from the caller, and the signature and key come from the
                // fresh key reply.
                val param = SocialHive.GuestLoginParam(guestAuthParam.guestUid, responseJsonData.optString("signature"), responseJsonData.optString("public_key"))
                requestGuestLogin(param, listener)
            }
        })
        return SENT
    }

    fun requestGuestLogin(guestLoginParam: SocialHive.GuestLoginParam, listener: SocialHive.AsyncRequestListener) {
        Protocol<GuestLogin>().apply {
            setParam("appid", ConfigurationImpl.appId)
            setParam("guest_uid", guestLoginParam.guestUid)
            setParam("signature", guestLoginParam.signature)
            setParam("public_key", guestLoginParam.publicKey)
        }.request(1, "") {
            answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.jsonResponseData, ResultAPI.Code.SocialHIVENetworkErrorGuestLogin)
        }
    }

    fun requestSocialConnect(jsonData: JSONObject?, listener: SocialHive.AsyncRequestListener): Int {
        if (jsonData == null || !hasSession()) return NOT_SENT
        // These empty values are placeholders that toDataModel fills from jsonData before they are
        // sent.
        val param = SocialHive.SocialConnectParam("", "", "", "")
        param.toDataModel(jsonData)
        Protocol<SocialConnect>().setSession().apply {
            setParam("uid", param.uid)
            setParam("email", param.email)
            setParam("screen_name", param.screenName)
            setParam("picture", param.picture)
        }.request {
            answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.contentJSONObject, ResultAPI.Code.SocialHIVESocialRequestError)
        }
        return SENT
    }

    /** Any other server sub-path: sent to the undefined-request prefix plus subPath. */
    fun requestUndefinedRequest(subPath: String, listener: SocialHive.AsyncRequestListener): Int {
        // Only a blank subPath is refused. Without a login the request still goes out, with empty
        // session values.
        if (subPath.isBlank()) return NOT_SENT
        Protocol<UndefinedRequest>().setSession().request(2, subPath) {
            answer(listener, it.response.result, it.response.errorCode, it.response.errorMsg, it.response.contentJSONObject, ResultAPI.Code.SocialHIVESocialRequestError)
        }
        return SENT
    }

    // ---------------------------------------------------------------- messages

    fun sendMessage(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) {
        val code = sendMessageEx(messageContent, object : SocialHive.SendMessageListenerEx {
            override fun onSendMessage(result: ResultAPI, responseJsonData: JSONObject?) {
                listener.onSendMessage(result)
            }
        })
        if (code == NOT_SENT) post { listener.onSendMessage(invalidMessage(messageContent, ResultAPI.Code.SocialHIVEInvalidParamSendMessage)) }
    }

    fun sendInvitationMessage(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) {
        // This changes the caller's object, and invite stays true after the call returns.
        messageContent.invite = true
        val code = sendMessageEx(messageContent, object : SocialHive.SendMessageListenerEx {
            override fun onSendMessage(result: ResultAPI, responseJsonData: JSONObject?) {
                // Only NETWORK failures get the invitation code. Other results pass through
                // unchanged.
                listener.onSendMessage(if (result.errorCode == ResultAPI.NETWORK) ResultAPI(result.errorCode, ResultAPI.Code.SocialHIVENetworkErrorSendInvitationMessage, result.getMessage()) else result)
            }
        })
        if (code == NOT_SENT) post { listener.onSendMessage(invalidMessage(messageContent, ResultAPI.Code.SocialHIVEInvalidParamSendInvitationMessage)) }
    }

    private fun invalidMessage(messageContent: SocialHive.MessageContent, code: ResultAPI.Code): ResultAPI {
        // The session is checked first, so a missing login wins over an empty receiver. The
        // "sendMessage" tag is logged for invitations too.
        if (!hasSession()) return invalidSession("sendMessage")
        LoggerImpl.w(SocialHive.TAG, "[sendMessage] no receiver: $messageContent")
        return ResultAPI(ResultAPI.INVALID_PARAM, code, "vid and uid are empty")
    }

    /**
     * Sends to the uid (comma list); a message given only a vid gets its uid first. On success the
     * receivers are stored under SOCIAL_MESSAGE_WRITE_UID_LIST / _VID_LIST (comma lists).
     */
    fun sendMessageEx(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx): Int {
        // A receiver is needed: a uid, a vid, or both.
        if ((messageContent.uid.isBlank() && messageContent.vid.isBlank()) || !hasSession()) return NOT_SENT

        if (messageContent.uid.isBlank()) {
            // The list is split on commas, trimmed and stripped of empties. For example, "a, ,b"
            // becomes [a, b].
            val vids = ArrayList(messageContent.vid.split(",").map { it.trim() }.filter { it.isNotEmpty() })
            getUidFromVidList(vids, object : SocialHive.GetVidListener {
                override fun onComplete(result: ResultAPI, uidList: ArrayList<String>?) {
                    if (result.isFailure() || uidList == null) {
                        listener.onSendMessage(result, null)
                        return
                    }
                    // The uids are joined in the same order as the vids they came from.
                    writeMessage(messageContent, uidList.joinToString(","), vids.joinToString(","), listener)
                }
            })
        } else if (messageContent.vid.isBlank()) {
            val uids = ArrayList(messageContent.uid.split(",").map { it.trim() }.filter { it.isNotEmpty() })
            getUidFromVid(uids, object : SocialHive.GetVidListener {
                override fun onComplete(result: ResultAPI, vidList: ArrayList<String>?) {
                    // The message goes out even when the vids cannot be read; only the stored vid list stays empty.
                    writeMessage(messageContent, uids.joinToString(","), vidList?.joinToString(",") ?: "", listener)
                }
            })
        } else {
            // When both are given, they are sent and stored as given, with no lookup.
            writeMessage(messageContent, messageContent.uid, messageContent.vid, listener)
        }
        return SENT
    }

    private fun writeMessage(messageContent: SocialHive.MessageContent, uids: String, vids: String, listener: SocialHive.SendMessageListenerEx) {
        Protocol<MessageWrite>().setSession().apply {
            setParam("uid", uids)
            setParam("text", messageContent.message)
            setParam("picture", messageContent.imageUrl)
            setParam("thumbnail", messageContent.thumbnailUrl)
            setParam("push", messageContent.usePush)
            setParam("invite", messageContent.invite)
        }.request {
            val response = it.response
            val result = resultOf(response.result, response.errorCode, response.errorMsg,
                    ResultAPI.Code.SocialHIVENetworkErrorSendMessage, ResultAPI.Code.SocialHIVEResponseFailSendMessage)
            if (result.isSuccess()) {
                // The uid list from the server is stored when it is not empty, and the uids that
                // were sent are stored otherwise.
                Property.INSTANCE.setValue(SocialKeys.SOCIAL_MESSAGE_WRITE_UID_LIST, if (response.uid.isEmpty()) uids else response.uid)
                Property.INSTANCE.setValue(SocialKeys.SOCIAL_MESSAGE_WRITE_VID_LIST, vids)
            }
            post { listener.onSendMessage(result, response.contentJSONObject) }
        }
    }

    fun getBadgeInfo(listener: SocialHive.SocialBadgeListener) {
        if (!hasSession()) {
            post { listener.onSocialBadge(invalidSession("getBadgeInfo"), null) }
            return
        }
        Protocol<MessageNotiCount>().setSession().request {
            val response = it.response
            val result = resultOf(response.result, response.errorCode, response.errorMsg,
                    ResultAPI.Code.SocialHIVENetworkErrorGetBadgeInfo, ResultAPI.Code.SocialHIVEResponseFailGetBadgeInfo)
            val badge = if (result.isSuccess()) SocialHive.SocialBadge().apply { messageCount = response.messageCount } else null
            post { listener.onSocialBadge(result, badge) }
        }
    }

    // ---------------------------------------------------------------- social web dialogs

    fun showHiveDialog(hiveDialogType: SocialHive.HiveDialogType, vid: String, additionalInfo: String?, listener: SocialHive.ShowHiveDialogListener) {
        // A null additionalInfo stays in the map as a null value.
        val params = mapOf("target_vid" to vid, "additional_info" to additionalInfo)
        openDialog(hiveDialogType.value, params) { result, _ -> listener.onShowHiveDialog(result) }
    }

    fun showHiveDialog(subPath: String, listener: SocialHive.ShowHiveDialogDataListener) {
        openDialog(subPath, emptyMap()) { result, data -> listener.onShowHiveDialogWithData(result, data) }
    }

    /**
     * Opens the social web page UrlManager.SocialWeb.getDialog() + "/" + subPath in a WebView inside
     * HiveUiActivity, with HiveGraph's default data and the session as query parameters. The page
     * closes itself by navigating to hive://…?data={json}; the back key closes it too. The callback
     * runs once, when the screen goes away.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun openDialog(subPath: String, params: Map<String, String?>, callback: (ResultAPI, JSONObject?) -> Unit) {
        val activity = HiveActivity.recentActivity
        if (activity == null) {
            post { callback(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, "no activity"), null) }
            return
        }
        // Only one social dialog at a time. The flag is set below and cleared only in onDestroy.
        if (isShowingDialog) {
            post { callback(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.SocialHIVEInProgressSocialDialog, "social dialog is showing"), null) }
            return
        }
        val session = session()
        // On Map + Map the right side wins, so the appid and session keys replace any same-named
        // entries in params. For example, a caller "vid" is overwritten by session.vid.
        val url = HiveGraph.appendDefaultData(UrlManager.SocialWeb.getDialog() + "/" + subPath,
                params + mapOf("appid" to ConfigurationImpl.appId, "vid" to session.vid, "session_uid" to session.uid, "session_token" to session.uidSession))
        // This is set once the URL is built and just before launching, so the early returns above
        // leave it untouched.
        isShowingDialog = true

        HiveUiActivity.launch(activity, object : OnActivityLifecycle() {
            // This starts as success. Only onReceivedError changes it, so a back-key close reports
            // success with data null.
            private var result = ResultAPI()
            private var data: JSONObject? = null

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                val webView = WebView(activity)
                webView.settings.javaScriptEnabled = true
                webView.webViewClient = object : WebViewClient() {
                    @Deprecated("Deprecated in Java")
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        val uri = Uri.parse(url)
                        // Any other scheme returns false and loads in the WebView as a normal
                        // navigation.
                        if (uri.scheme != DIALOG_CLOSE_SCHEME) return false
                        // A data value that is missing or is not valid JSON gives null, and the
                        // page still closes with the current result.
                        data = uri.getQueryParameter("data")?.let { text ->
                            try { JSONObject(text) } catch (e: Exception) { null }
                        }
                        activity.finish()
                        return true
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                        result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.SocialHIVEResponseFailDialogWebView, "$errorCode $description")
                        // Finishing leads to onDestroy, which delivers this failure through the
                        // callback.
                        activity.finish()
                    }

                    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                        // Only the part before '?' is logged, because the query carries
                        // session_uid and session_token.
                        LoggerImpl.i(SocialHive.TAG, "[showHiveDialog] ${url.substringBefore('?')}")
                    }
                }
                activity.setContentView(webView)
                webView.loadUrl(url)
            }

            override fun onDestroy(activity: Activity) {
                // The flag is cleared before the callback, so the callback can open another dialog
                // without getting IN_PROGRESS.
                isShowingDialog = false
                callback(result, data)
                super.onDestroy(activity)
            }
        })
    }
}
