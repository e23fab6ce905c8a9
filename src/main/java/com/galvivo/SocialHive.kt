/*
 * Exposes the social API as one Kotlin object whose wrapper methods log the call through
 * LoggerImpl, hand the work to SocialHiveImpl, log the return and, in many cases, pass back the
 * Int code the implementation produced. asyncRequest and socialRequest are string-keyed
 * dispatchers: they map a path such as "friends/game" or an apiName such as "social/logout", plus
 * an optional JSONObject, onto those wrappers or onto SocialFacebookImpl and SocialGoogleImpl.
 * Before dispatching, they parse the JSON into one of the nested parameter classes. Results come
 * back through the nested listener interfaces, and the dispatchers reshape typed callbacks
 * (profile lists, dialog results, post results) into a single onComplete(result, JSONObject) form.
 * The object keeps no mutable state of its own; its only field is the log tag.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.social.SocialFacebook
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.social.SocialGoogle
import com.galvivo.social.SocialGoogleImpl
import com.galvivo.social.SocialHiveImpl
import org.json.JSONObject

/**
 * Hive Social api클래스
 */
object SocialHive {

    /**
     * Simple name of this object, used as the tag on every apiCalledLog and apiReturnLog call in
     * the file, so entries from all of these wrappers share one tag whichever method wrote them.
     */
    val TAG: String = SocialHive::class.java.simpleName

    /**
     * Every wrapper follows the same order: log the call, delegate to SocialHiveImpl, log the
     * return. This non-Ex form gives the caller no return code, so the outcome is known only when
     * ProfileListener.onProfile fires.
     */
    fun getMyProfile(listener: ProfileListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialHiveImpl.getMyProfile(listener)
        // This runs as soon as the SocialHiveImpl call returns, with an empty message. It
        // therefore marks the end of the synchronous call, not the moment the listener is invoked.
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Ex variant of getMyProfile. It delegates the same way but keeps the Int code from
     * SocialHiveImpl and returns it after the return log. asyncRequest relies on this to hand the
     * code back as its own retCode.
     */
    fun getMyProfileEx(listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val code = SocialHiveImpl.getMyProfileEx(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return code
    }

    /**
     * Only the listener is written to the call log; displayName is passed to SocialHiveImpl but
     * does not appear in the log line.
     */
    fun setMyProfile(displayName: String, listener: ProfileListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialHiveImpl.setMyProfile(displayName, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Reached from asyncRequest under "user/modify_info", where the JSON "comment" value is
     * supplied as displayName and the returned code becomes retCode.
     */
    fun setMyProfileEx(displayName: String, listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val code = SocialHiveImpl.setMyProfileEx(displayName, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return code
    }

    fun getFriends(friendType:FriendType, listener: ProfileListener) {
        // The enum's string value is logged rather than its name, so FriendType.IN_GAME appears as
        // "ingame".
        LoggerImpl.apiCalledLog(TAG, String.format("friendType = %s, listener = %s", friendType.value, listener))
        SocialHiveImpl.getFriends(friendType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * getFriendsParam may be null. All three friends paths in asyncRequest pass null, so any JSON
     * body sent with those paths has no effect on the request.
     */
    fun getFriendsEx(friendType:FriendType, getFriendsParam: GetFriendsParam?, listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("friendType = %s, listener = %s", friendType.value, listener))
        val code = SocialHiveImpl.getFriendsEx(friendType, getFriendsParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return code
    }

    /**
     * Unlike getFriendsEx, results arrive through AsyncRequestListener as raw JSON rather than as
     * a ProfileHive list.
     */
    fun getInvitations(getFriendsParam: GetFriendsParam?, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.getInvitations(getFriendsParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun getProfiles(vidList:Array<String>, listener: ProfileListener) {
        // %s formats the Array through its toString, so the log shows the array's type and
        // identity hash rather than the ids it holds.
        LoggerImpl.apiCalledLog(TAG, String.format("vidList = %s, listener = %s", vidList, listener))
        SocialHiveImpl.getProfiles(vidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Takes a list of vids. The "users" path in asyncRequest uses usersInfoWithUidList instead,
     * which takes uids.
     */
    fun usersInfo(vidList:Array<String>, listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("vidList = %s, listener = %s", vidList, listener))
        val result = SocialHiveImpl.requestUsersInfo(vidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun usersInfoWithUidList(uidList:Array<String>, listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("vidList = %s, listener = %s", uidList, listener))
        val result = SocialHiveImpl.requestUsersInfoWithUidList(uidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     * The parameter comes either from a caller building UploadSaveDataParam directly or from
     * asyncRequest's "savedata/upload" path, which fills data and hash from JSON.
     */
    fun uploadSaveData(uploadSaveDataParam: UploadSaveDataParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestUploadSaveData(uploadSaveDataParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     * Needs no parameters, so asyncRequest's "savedata/download" path calls it even when jsonData
     * is null.
     */
    fun downloadSaveData(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestDownloadSaveData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun deleteSaveData(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestDeleteSaveData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     * Reached from asyncRequest's "upload/image_with_json" path after the "image" key has been
     * copied into UploadImageParam.
     */
    fun uploadImage(uploadImageParam: UploadImageParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestUploadImage(uploadImageParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun wallWrite(wallWriteParam: WallWriteParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestWallWrite(wallWriteParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     * Reached from the "message/noticount" path; "user/me/notifications" goes to
     * userMeNotification instead, and each calls a different SocialHiveImpl method.
     */
    fun messageNotiCount(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestMessageNotiCoount(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     * asyncRequest reaches this only with a non-null body parsed into FriendsRejectRequestParam
     * from its "uid" key.
     */
    fun friendsRejectRequest(friendsRejectRequestParam: FriendsRejectRequestParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestFriendsReject(friendsRejectRequestParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     * The friendUid and showStatus fields come from the caller or from "friend_uid" and
     * "show_status" in asyncRequest's JSON.
     */
    fun friendsRequest(friendsRequestParam: FriendsRequestParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestFriends(friendsRequestParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun friendFacebookRequest(friendsFacebookRequestParam: FriendsFacebookRequestParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestFriendsFacebook(friendsFacebookRequestParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun friendsReceiveList(friendsReceiveListParam: FriendsReceiveListParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestFriendsReceiveList(friendsReceiveListParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     * Reached from asyncRequest's "guest/status_savedata" path, where the JSON "uid" key fills
     * GuestStatusSaveDataParam.
     */
    fun guestStatusSaveData(guestStatusSaveDataParam: GuestStatusSaveDataParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestGuestStatusSaveData(guestStatusSaveDataParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun userMeNotification(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestUserMeNotification(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     * Non-Ex form. It reports only a ResultAPI through SendMessageListener and returns nothing;
     * sendMessageEx adds response JSON and a return code.
     */
    fun sendMessage(messageContent: MessageContent, listener: SendMessageListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("messageContent = %s, listener = %s", messageContent.toString(), listener))
        SocialHiveImpl.sendMessage(messageContent, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun sendMessageEx(messageContent: MessageContent, listener: SendMessageListenerEx): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("messageContent = %s, listener = %s", messageContent.toString(), listener))
        val code = SocialHiveImpl.sendMessageEx(messageContent, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return code
    }

    /**
     * Takes the same MessageContent but uses the plain SendMessageListener and returns no code.
     * asyncRequest's "message/write" path does not use it; that path goes through sendMessageEx.
     */
    fun sendInvitationMessage(messageContent: MessageContent, listener: SendMessageListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("messageContent = %s, listener = %s", messageContent.toString(), listener))
        SocialHiveImpl.sendInvitationMessage(messageContent, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun deviceRegistered(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.getDeviceRegistered(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun guestCreate(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestGuestCreate(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     * guestUid is forwarded but not logged; only the listener appears in the call log.
     */
    fun guestKey(guestUid:String, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestGuestKey(guestUid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     * Returns no code. GuestGenerateParam has no toDataModel and no asyncRequest path leads here,
     * so callers must build the parameter object themselves.
     */
    fun guestGenerate(guestGenereateParam: GuestGenerateParam, listener: AsyncRequestListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialHiveImpl.requestGuestGenerate(guestGenereateParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun guestAuth(guestAuthParam: GuestAuthParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestGuestAuth(guestAuthParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     * Like guestGenerate, returns nothing and is not reachable through asyncRequest.
     * GuestLoginParam can be filled only through its constructors.
     */
    fun guestLogin(guestLoginParam: GuestLoginParam, listener: AsyncRequestListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialHiveImpl.requestGuestLogin(guestLoginParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * jsonData is forwarded as is, including null. asyncRequest's "social/connect" path passes it
     * without a null check, unlike the paths that parse a parameter object.
     */
    fun socialConnect(jsonData: JSONObject?, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestSocialConnect(jsonData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     * Catch-all target for every subPath that asyncRequest does not match, so unknown paths still
     * reach SocialHiveImpl together with their path string.
     */
    fun undefinedRequest(subPath: String, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val result = SocialHiveImpl.requestUndefinedRequest(subPath, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     * Routes a path string to one wrapper and returns that wrapper's code. Some paths first parse
     * jsonData into a parameter object, and some wrap the caller's AsyncRequestListener so every
     * path replies through the same onComplete(result, JSON) callback.
     */
    fun asyncRequest(subPath: String, jsonData: JSONObject?, listener: AsyncRequestListener): Int {
        // This stays -9 when a branch needs jsonData and it is null, or when parsing throws before
        // the wrapper is called. For example, "wall/write" with a null body returns -9 and the
        // listener is never invoked.
        var retCode = -9
        // Matching is on exact strings, so "friends/" or "Friends" falls through to the else
        // branch and goes to undefinedRequest.
        when (subPath) {
            "device/registered" // 기기 유효 검증
            -> {
                retCode = deviceRegistered(listener)
            }
            "friends" // 맞친구 목록 가져오기
            -> {
                // ALL_GAME is chosen for the bare "friends" path. The anonymous ProfileListener
                // adapts the typed profile callback to the caller's JSON listener.
                retCode = getFriendsEx(FriendType.ALL_GAME, null, object : ProfileListener {
                    override fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?) {
                        // A fresh object carrying only "path" (the subPath) is sent. profileList
                        // is not copied into it, so the caller of this path sees the ResultAPI and
                        // the echoed path only.
                        val responseJsonData = JSONObject()
                        try {
                            responseJsonData.put("path", subPath)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, responseJsonData)
                    }
                })
            }

            "friends/other" // 외부친구 목록 가져오기
            -> {
                // Same adapter as the "friends" branch but with OUT_GAME; the reply JSON echoes
                // "friends/other" as its path.
                retCode = getFriendsEx(FriendType.OUT_GAME, null, object : ProfileListener {
                    override fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?) {
                        val responseJsonData = JSONObject()
                        try {
                            responseJsonData.put("path", subPath)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, responseJsonData)
                    }
                })
            }

            "friends/game" // 게임친구 목록 가져오기
            -> {
                // Same adapter with IN_GAME; the reply JSON echoes "friends/game".
                retCode = getFriendsEx(FriendType.IN_GAME, null, object : ProfileListener {
                    override fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?) {
                        val responseJsonData = JSONObject()
                        try {
                            responseJsonData.put("path", subPath)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, responseJsonData)
                    }
                })
            }

            "message/get_invitations" // 초대내역 불러오기
            -> {
                // A null body skips the whole branch, leaving retCode at -9 with no callback.
                jsonData?.let {
                    try {
                        val getFriendsParam = GetFriendsParam()
                        // optInt falls back to the current limit for a missing "limit", so a JSON
                        // body without that key keeps the default 50.
                        getFriendsParam.toDataModel(jsonData)
                        // The caller's listener is wrapped in an object that forwards result and
                        // response JSON unchanged, so the caller receives exactly what
                        // getInvitations reports.
                        retCode = getInvitations(getFriendsParam, object : AsyncRequestListener {
                            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                                listener.onComplete(result, responseJsonData)
                            }
                        })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            "users" // 유저 정보 가져오기
            -> {
                // uid_list, Array<String>
                try {
                    // Requires both a body and a "uid_list" key. Otherwise nothing is called and
                    // -9 is returned. A "uid_list" that is not a JSON array makes getJSONArray
                    // throw, which the catch below absorbs, again leaving -9.
                    if(jsonData != null && jsonData.has("uid_list")) {
                        val uidJsonArray = jsonData.getJSONArray("uid_list")

                        // The array is sized to the JSON array and pre-filled with placeholders
                        // that the loop replaces. An empty "uid_list" yields a zero-length array
                        // that is still sent.
                        val uidList = Array(uidJsonArray.length()) { "" }

                        for (i in 0 until uidJsonArray.length()) {
                            // optString turns non-string elements into text, so a numeric entry
                            // 123 becomes "123".
                            uidList[i] = uidJsonArray.optString(i)
                        }

                        // Calls the uid-based lookup, not usersInfo. The callback again replies
                        // with only the path and discards the profile list.
                        retCode = usersInfoWithUidList(uidList, object : ProfileListener {
                            override fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?) {
                                val responseJsonData = JSONObject()
                                try {
                                    responseJsonData.put("path", subPath)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                listener.onComplete(result, responseJsonData)
                            }
                        })
                    }
                } catch (e:Exception) {
                    e.printStackTrace()
                }

            }

            "user/me" // 내 유저 프로필 정보 가져오기
            -> {
                // Takes no body; the profile callback is reduced to a JSON object holding "path" =
                // "user/me".
                retCode = getMyProfileEx(object : ProfileListener {
                    override fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?) {
                        val responseJsonData = JSONObject()
                        try {
                            responseJsonData.put("path", subPath)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, responseJsonData)
                    }
                })
            }

            "user/me/notifications" // 뱃지 카운트 가져오기
            -> {
                // The listener is passed straight through because userMeNotification already takes
                // an AsyncRequestListener; no reshaping is needed.
                retCode = userMeNotification(listener)
            }

            "message/noticount" // 뱃지 카운트 가져오기
            -> {
                retCode = messageNotiCount(listener)
            }

            "user/modify_info" // 프로필 변경
            -> {
                try {
                    // The "comment" value becomes the display name passed to setMyProfileEx.
                    // Without a body or that key, the branch does nothing and returns -9.
                    if(jsonData != null && jsonData.has("comment") && jsonData.optString("comment") != null) {
                        retCode = setMyProfileEx(jsonData.optString("comment"), object : ProfileListener {
                            override fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?) {
                                val responseJsonData = JSONObject()
                                try {
                                    responseJsonData.put("path", subPath)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                listener.onComplete(result, responseJsonData)
                            }
                        })
                    }
                } catch (e:Exception) {
                    e.printStackTrace()
                }

            }

            "message/write" // 메시지 보내기
            -> {
                jsonData?.let {
                    try {
                        val messageContent = MessageContent()
                        // Fills uid, message, picture, thumbnail, push and invite from JSON. vid
                        // is not read, so it stays at its empty default.
                        messageContent.toDataModel(jsonData)
                        // Adapts SendMessageListenerEx to the caller's AsyncRequestListener,
                        // forwarding both result and response JSON.
                        retCode = sendMessageEx(messageContent, object : SendMessageListenerEx {
                            override fun onSendMessage(result: ResultAPI, responseJsonData: JSONObject?) {
                                listener.onComplete(result, responseJsonData)
                            }
                        })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            "upload/image_with_json" // 내 이미지 저장하기
            -> {
                // This branch and each of the following branches that parse a body share one
                // shape: a null body skips it, a new parameter object is filled by toDataModel,
                // and the caller's listener is passed straight to the wrapper. An exception from
                // parsing is printed and leaves retCode at -9.
                jsonData?.let {
                    try {
                        val uploadImageParam = UploadImageParam()
                        uploadImageParam.toDataModel(jsonData)
                        retCode = uploadImage(uploadImageParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            "wall/write" // 월 작성
            -> {
                jsonData?.let {
                    try {
                        val wallWriteParam = WallWriteParam()
                        wallWriteParam.toDataModel(jsonData)
                        retCode = wallWrite(wallWriteParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            "savedata/upload" // 세이브 데이터 저장하기
            -> {
                jsonData?.let {
                    try {
                        val uploadSaveDataParam = UploadSaveDataParam()
                        uploadSaveDataParam.toDataModel(jsonData)
                        retCode = uploadSaveData(uploadSaveDataParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            "savedata/download" // 세이브 데이터 불러오기
            -> {
                // Download and delete need no body, so they run even when jsonData is null.
                retCode = downloadSaveData(listener)
            }

            "savedata/delete" // 세이브 데이터 삭제
            -> {
                retCode = deleteSaveData(listener)
            }

            "friends/facebook" // 페이스북 친구 정보 가져오기
            -> {
                jsonData?.let {
                    try {
                        val friendsFacebookRequestParam = FriendsFacebookRequestParam()
                        friendsFacebookRequestParam.toDataModel(jsonData)
                        retCode = friendFacebookRequest(friendsFacebookRequestParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            }

            "friends/request" // 친구 정보 요청
            -> {
                jsonData?.let {
                    try {
                        val friendsRequestParam = FriendsRequestParam()
                        friendsRequestParam.toDataModel(jsonData)
                        retCode = friendsRequest(friendsRequestParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            "friends/receive_list" // 게임초대 유저 목록 받기
            -> {
                jsonData?.let {
                    try {
                        val friendsReceiveListParam = FriendsReceiveListParam()
                        friendsReceiveListParam.toDataModel(jsonData)
                        retCode = friendsReceiveList(friendsReceiveListParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            "friends/reject_request" // 게임초대 맞친구 관계 거부
            -> {
                jsonData?.let {
                    try {
                        val friendsRejectRequestParam = FriendsRejectRequestParam()
                        friendsRejectRequestParam.toDataModel(jsonData)
                        retCode = friendsRejectRequest(friendsRejectRequestParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            "guest/create" // 게스트 생성요청
            -> {
                retCode = guestCreate(listener)
            }

            "guest/auth" // 게스트 인증
            -> {
                jsonData?.let {
                    try {
                        val guestAuthParam = GuestAuthParam()
                        guestAuthParam.toDataModel(jsonData)
                        retCode = guestAuth(guestAuthParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            "guest/status_savedata" // 세이브 데이터 확인
            -> {
                jsonData?.let {
                    try {
                        val guestStatusSaveDataParam = GuestStatusSaveDataParam()
                        guestStatusSaveDataParam.toDataModel(jsonData)
                        retCode = guestStatusSaveData(guestStatusSaveDataParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            "social/connect" // 외부연동
            -> {
                // No parameter class is built here. socialConnect receives the raw JSON, null
                // included; SocialConnectParam is not used on this path.
                retCode = socialConnect(jsonData, listener)
            }

            else -> {
                // Unknown paths are not rejected here. They are sent on with their subPath, and
                // the returned code is whatever undefinedRequest reports.
                retCode = undefinedRequest(subPath, listener)
            }
        }
        return retCode
    }

    /**
     * Chooses a provider by an exact lowercase match on service. Any other value, such as
     * "Facebook" or "google", returns -16 without touching the listener.
     */
    fun socialRequest(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        if(service == "facebook") {
            return socialRequestFacebook(service, apiName, jsonData, listener)
        }
        else if(service == "googleplus") {
            return socialRequestGoogle(service, apiName, jsonData, listener)
        }

        return -16
    }

    // 소셜 페북
    fun socialRequestFacebook(service:String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener):Int {
        // Stays -9 when apiName matches no branch, or when a branch's required key is missing, and
        // in those cases the listener is never called.
        var code = -9

        when(apiName) {
            "social/is_authorized" -> {
                // The instance is fetched on each call. The anonymous
                // SocialFacebook.SocialRequestListener only forwards to the caller's
                // SocialHive.SocialRequestListener, because the two interfaces are distinct types
                // with the same shape.
                code = SocialFacebookImpl.getInstance().isAuthorized(object : SocialFacebook.SocialRequestListener {
                    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                        listener.onComplete(result, responseJsonData)
                    }
                })
            }

            "social/request_user_token" -> {
                code = SocialFacebookImpl.getInstance().requestUserTokenWithResponseCallback(object : SocialFacebook.SocialRequestListener {
                    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                        listener.onComplete(result, responseJsonData)
                    }
                })
            }

            "social/logout" -> {
                code = SocialFacebookImpl.getInstance().logout(object : SocialFacebook.SocialRequestListener {
                    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                        listener.onComplete(result, responseJsonData)
                    }
                })

            }

            "social/request_user_profile" -> {
                // The Facebook profile list is not put in the reply. The caller gets a JSON object
                // holding "service" = "facebook" and "type" = the apiName, plus the ResultAPI.
                code = SocialFacebookImpl.getInstance().getMyProfile(object : SocialFacebook.ProfileListener {
                    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialFacebook.ProfileFacebook>?) {
                        val responseJsonData = JSONObject()
                        try {
                            responseJsonData.put("service", "facebook")
                            responseJsonData.put("type", apiName)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, responseJsonData)
                    }
                })
            }

            "social/request_friends" -> {
                // Same reshaping as the profile branch: the friend list is dropped, and "service"
                // and "type" identify which call completed.
                code = SocialFacebookImpl.getInstance().getFriends(object : SocialFacebook.ProfileListener {
                    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialFacebook.ProfileFacebook>?) {
                        val responseJsonData = JSONObject()
                        try {
                            responseJsonData.put("service", "facebook")
                            responseJsonData.put("type", apiName)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, responseJsonData)
                    }
                })
            }

            "social/user_profile_image" -> {
                jsonData?.let {
                    // The "user_id" key is only checked for presence; the whole jsonData object is
                    // passed on, so any other keys in it travel too.
                    if(jsonData.has("user_id")) {
                        code = SocialFacebookImpl.getInstance().requestUserProfileImage(jsonData, object : SocialFacebook.SocialRequestListener {
                            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                                listener.onComplete(result, responseJsonData)
                            }
                        })
                    }
                }
            }

            "social/invite_dialog" -> {
                jsonData?.let {
                    // Only the "message" key is copied into the SocialFacebookMessage; other keys
                    // in jsonData are ignored on this path.
                    val message = SocialFacebook.SocialFacebookMessage()
                    try {
                        // Created before the dialog is shown and filled inside the callback.
                        // invitedUserList is not added, so the reply carries only "service" and
                        // "type".
                        val resultData = JSONObject()

                        jsonData.let {
                            if(jsonData.has("message")) {
                                message.message = jsonData.optString("message")
                                code = SocialFacebookImpl.getInstance().showInvitationDialog(message, object : SocialFacebook.ShowInvitationDialogListener {
                                    override fun onShowInvitationDialog(result: ResultAPI, invitedUserList: ArrayList<String>?) {
                                        try {
                                            resultData.put("service", "facebook")
                                            resultData.put("type", apiName)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                        listener.onComplete(result, resultData)
                                    }
                                })
                            }
                        }
                    } catch (e:Exception) {
                        e.printStackTrace()
                    }
                }
            }

            "social/share_app_activity" -> {
                jsonData?.let {
                    if(jsonData.has("link")) {
                        // Only the "link" value is passed to postFacebook. Without that key, code
                        // stays -9 and no post is attempted.
                        code = SocialFacebookImpl.getInstance().postFacebook(jsonData.optString("link"), object : SocialFacebook.PostFacebookListener {
                            override fun onPost(result: ResultAPI) {
                                val responseJsonData = JSONObject()
                                try {
                                    responseJsonData.put("service", "facebook")
                                    responseJsonData.put("type", apiName)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                listener.onComplete(result, responseJsonData)
                            }
                        })
                    }
                }
            }

            "social/received_invite" -> {
                // jsonData is passed through even when null; there is no key check on this path.
                code = SocialFacebookImpl.getInstance().requestReceivedInvite(jsonData, object : SocialFacebook.SocialRequestListener {
                    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                        listener.onComplete(result, responseJsonData)
                    }
                })
            }
        }

        return code
    }

    // 소셜 구글
    fun socialRequestGoogle(service:String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener):Int {

        // Each branch returns directly, so the final return applies only to unmatched names and to
        // the share branch, which does not return on its own.
        when(apiName) {
            "social/connect" -> {
                // Google alone handles "social/connect" inside socialRequest; the Facebook
                // dispatcher has no branch for it, so there it returns -9.
                return SocialGoogleImpl.getInstance().requestSocialConnect(object : SocialGoogle.SocialRequestListener {
                    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                        listener.onComplete(result, responseJsonData)
                    }
                })
            }

            "social/is_authorized" -> {
                return SocialGoogleImpl.getInstance().isAuthorized(object : SocialGoogle.SocialRequestListener {
                    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                        listener.onComplete(result, responseJsonData)
                    }
                })
            }

            "social/request_user_profile" -> {
                // The single Google profile is reduced to a JSON object with "service" =
                // "googleplus" and "type" = apiName, the same reply shape the Facebook branches
                // use.
                return SocialGoogleImpl.getInstance().getMyProfile(object : SocialGoogle.SocialProfileGoogleListener {
                    override fun onProfile(result: ResultAPI, profile: SocialGoogle.ProfileGoogle?) {
                        val responseJsonData = JSONObject()
                        try {
                            responseJsonData.put("service", "googleplus")
                            responseJsonData.put("type", apiName)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, responseJsonData)
                    }
                })
            }

            // 구글에서는 지원하지 않음
            "social/user_profile_image" -> {
                // The unsupported apiNames here return -16 at once, and the listener is not
                // called.
                return -16
            }

            "social/logout" -> {
                return -16
            }

            "social/invite_dialog" -> {
                return -16
            }

            "social/share_app_activity" -> {
                // Unlike the other unsupported names, this one answers through the listener right
                // away on the calling thread. The reply carries error_code -101 and "not
                // supported", and control then reaches the final return.
                val errorData = JSONObject()
                try {
                    errorData.put("service", "googleplus")
                    errorData.put("type", apiName)
                    errorData.put("error_code", -101)
                    errorData.put("error_msg", "not supported")
                } catch (e:Exception) {
                    e.printStackTrace()
                }
                listener.onComplete(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialGoogleCancelConnect), errorData)
            }

            "social/request_friends" -> {
                return -16
            }

            "social/received_invite" -> {
                return -16
            }
        }

        // Reached for any apiName not listed above and after the share branch's synchronous
        // callback.
        return -9
    }

    // hive dialog
    /**
     * Hive Dialog show
     *
     * @param hiveDialogType
     * @param vid
     * @param listener
     */
    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, listener: ShowHiveDialogListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("vid = %s, listener = %s", vid, listener))
        // This overload fixes additionalInfo to null and calls the same SocialHiveImpl method as
        // the four-argument overload.
        SocialHiveImpl.showHiveDialog(hiveDialogType, vid, null, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Hive Dialog show
     *
     * @param hiveDialogType
     * @param vid
     * @param additionalInfo
     * @param listener
     */
    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, additionalInfo: String?, listener: ShowHiveDialogListener) {
        // additionalInfo is nullable and forwarded unchanged; it is not written to the call log.
        LoggerImpl.apiCalledLog(TAG, String.format("vid = %s, listener = %s", vid, listener))
        SocialHiveImpl.showHiveDialog(hiveDialogType, vid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Hive Dialog show with data
     *
     * @param subPath
     * @param listener
     */
    fun showHiveDialog(subPath: String, listener: ShowHiveDialogDataListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // Path-based overload. Its listener type also delivers JSON, through
        // onShowHiveDialogWithData.
        SocialHiveImpl.showHiveDialog(subPath, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }


    /**
     * Hive Social Badge
     *
     * @param listener
     */
    fun getBadgeInfo(listener: SocialBadgeListener) {
        // The result arrives through SocialBadgeListener as a SocialBadge holding messageCount,
        // not as JSON.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialHiveImpl.getBadgeInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Hive profile Callback
     */
    interface ProfileListener {
        /**
         * profile result
         *
         * @param result profile request result
         * @param profileList result data( profile list)
         */
        fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?)
    }

    /**
     * Result-only callback used by sendMessage and sendInvitationMessage.
     */
    interface SendMessageListener {
        fun onSendMessage(result: ResultAPI)
    }

    /**
     * Used by sendMessageEx; adds the response JSON, which asyncRequest forwards to its own
     * listener.
     */
    interface SendMessageListenerEx {
        fun onSendMessage(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * vid list Callback
     */
    interface GetVidListener {
        /**
         * vid list result
         *
         * @param result request result
         * @param vidList result data( vid list)
         */
        fun onComplete(result: ResultAPI, vidList: ArrayList<String>?)
    }

    /**
     * request async Callback
     */
    interface AsyncRequestListener {
        /**
         * async request listener
         *
         * @param result
         * @param responseJsonData
         */
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * request social Callback
     */
    interface SocialRequestListener {
        /**
         * social request listener
         *
         * @param result
         * @param responseJsonData
         */
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * peppermint dialog callback
     */
    interface ShowPeppermintDialogListener {
        /**
         * peppermint dialog listener
         *
         * @param result
         * @param responseJsonData
         */
        fun onPeppermintDialog(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * show hive dialog callback
     */
    interface ShowHiveDialogListener {
        /**
         * hive dialog listener
         *
         * @param result
         */
        fun onShowHiveDialog(result: ResultAPI)
    }

    /**
     * show hive dialog callback
     */
    interface ShowHiveDialogDataListener {
        /**
         * hive dialog listener with jsonData
         *
         * @param result
         * @param jsonData
         */
        fun onShowHiveDialogWithData(result: ResultAPI, jsonData:JSONObject?)
    }

    /**
     * social badge callback
     */
    interface SocialBadgeListener {
        /**
         * social badge listener
         *
         * @param result
         * @param badge
         */
        fun onSocialBadge(result: ResultAPI, badge: SocialBadge?)
    }

    /**
     * Each constant carries a lowercase string, and some contain slashes, such as
     * "edit/profile/picture".
     */
    enum class HiveDialogType(val value: String) {
        HOME("home"),
        GAME("game"),
        USER("user"),
        CAFE("cafe"),
        INQUIRY("inquiry"),
        MESSAGE("message"),
        CHATBOT("chatbot"),
        EDIT_PROFILE_PICTURE("edit/profile/picture"),
        EDIT_FACEBOOK("edit/facebook")
    }

    /**
     * Typed form of ProfileHive.relationRoute; the string values are lowercase route names.
     */
    enum class HiveRelationRoute(val value: String) {
        DEFAULT("default"),
        HIVE("hive"),
        FACEBOOK("facebook"),
        GAME("game"),
        CONTACT("contact")
    }

    /**
     * The value string is what the getFriends wrappers write to the log. asyncRequest uses
     * ALL_GAME, OUT_GAME and IN_GAME; INVITED is not chosen anywhere in this object.
     */
    enum class FriendType(val value: String) {
        IN_GAME("ingame"),
        OUT_GAME("outgame"),
        INVITED("invited"),
        ALL_GAME("allgame")
    }

    /**
     * 친구 목록 조회 : limit
     */
    class GetFriendsParam: DataModel {
        /**
         * 50 is the default; toDataModel overwrites it only when "limit" holds a number.
         */
        var limit = 50
        constructor(){}
        constructor(limit:Int) {
            this.limit = limit
        }

        fun toDataModel(jsonData: JSONObject) {
            // optInt also parses numeric strings: {"limit":"20"} gives 20, while {"limit":"many"}
            // keeps the current value of 50.
            this.limit = jsonData.optInt("limit", this.limit)
        }
    }

    /**
     * 페이스북 친구 정보 요청 : token, appid, service, type
     */
    class FriendsFacebookRequestParam: DataModel {
        var token = ""
        var facebookAppId = ""
        var service = ""
        var type = ""
        constructor(){}
        constructor(token:String, facebookAppId: String, service:String, type:String) {
            this.token = token
            this.facebookAppId = facebookAppId
            this.service = service
            this.type = type
        }

        fun toDataModel(jsonData: JSONObject) {
            // Each missing key resets its field to the empty string, overwriting any value set by
            // the four-argument constructor. The JSON key "appid" fills facebookAppId.
            this.token = jsonData.optString("token")
            this.facebookAppId = jsonData.optString("appid")
            this.service = jsonData.optString("service")
            this.type = jsonData.optString("type")
        }
    }

    /**
     * 친구 정보 요청 : friend_uid, show_status
     */
    class FriendsRequestParam: DataModel {
        var friendUid = ""
        /**
         * Defaults to true, but toDataModel replaces it with optBoolean's fallback of false when
         * "show_status" is absent. A body without that key therefore ends up false, unlike
         * GetFriendsParam, which keeps its default.
         */
        var showStatus = true
        constructor(){}
        constructor(friendUid:String, showStatus: Boolean) {
            this.friendUid = friendUid
            this.showStatus = showStatus
        }

        fun toDataModel(jsonData: JSONObject) {
            this.friendUid = jsonData.optString("friend_uid")
            this.showStatus = jsonData.optBoolean("show_status")
        }
    }

    /**
     * 게임초대 받은 유저 목록 받기 : count
     */
    class FriendsReceiveListParam: DataModel {
        /**
         * As with GetFriendsParam, a JSON body without "count" keeps the default 5.
         */
        var count = 5
        constructor(){}
        constructor(count: Int) {
            this.count = count
        }

        fun toDataModel(jsonData: JSONObject) {
            // A fractional number is truncated: {"count":10.7} gives 10.
            this.count = jsonData.optInt("count", this.count)
        }
    }

    /**
     * 게임초대 맞친구 관계 거부 : uid
     */
    class FriendsRejectRequestParam: DataModel {
        var uid = ""
        constructor(){}
        constructor(uid:String) {
            this.uid = uid
        }

        fun toDataModel(jsonData: JSONObject) {
            // The JSON key "uid" fills uid; when it is absent, uid becomes an empty string.
            this.uid = jsonData.optString("uid")
        }
    }

    /**
     * 세이브데이터 저장 : data, hash
     */
    class UploadSaveDataParam: DataModel {
        var data = ""
        var hash = ""
        constructor(){}
        constructor(data:String, hash:String) {
            this.data = data
            this.hash = hash
        }

        fun toDataModel(jsonData: JSONObject) {
            // Both keys are read independently, so a body with "data" but no "hash" gives an empty
            // hash.
            this.data = jsonData.optString("data")
            this.hash = jsonData.optString("hash")
        }
    }

    /**
     * 이미지 저장 : image
     */
    class UploadImageParam: DataModel {
        var image = ""
        constructor(){}
        constructor(image:String) {
            this.image = image
        }

        fun toDataModel(jsonData: JSONObject) {
            this.image = jsonData.optString("image")
        }
    }

    /**
     * 월 작성 : text, picture, video_link
     */
    class WallWriteParam: DataModel {
        var text = ""
        var picture = ""
        var videoLink = ""
        constructor(){}
        constructor(text:String, picture: String, videoLink: String) {
            this.text = text
            this.picture = picture
            this.videoLink = videoLink
        }

        fun toDataModel(jsonData: JSONObject) {
            this.text = jsonData.optString("text")
            this.picture = jsonData.optString("picture")
            // The snake_case key "video_link" maps to videoLink.
            this.videoLink = jsonData.optString("video_link")
        }
    }

    /**
     * 게스트 생성요청 : signature, publicKey
     */
    class GuestGenerateParam : DataModel {
        /**
         * No toDataModel here. Instances are built only through the two constructors, which fits
         * guestGenerate being absent from asyncRequest.
         */
        var signature = ""
        var publicKey = ""
        constructor() {}

        constructor(signature:String, publicKey: String) {
            this.signature = signature
            this.publicKey = publicKey
        }
    }

    /**
     * 게스트 로그인 : guestUid, signature, publicKey
     */
    class GuestLoginParam : DataModel {
        /**
         * Also has no JSON parsing; guestLogin callers pass values through the three-argument
         * constructor.
         */
        var guestUid = ""
        var signature = ""
        var publicKey = ""
        constructor() {}

        constructor(guestUid:String, signature:String, publicKey: String) {
            this.guestUid = guestUid
            this.signature = signature
            this.publicKey = publicKey
        }
    }

    /**
     * 게스트 인증 : guest_uid
     */
    class GuestAuthParam : DataModel {
        var guestUid = ""
        constructor() {}

        constructor(guestUid:String) {
            this.guestUid = guestUid
        }

        fun toDataModel(jsonData: JSONObject) {
            // Reads the snake_case key "guest_uid" into guestUid.
            this.guestUid = jsonData.optString("guest_uid")
        }
    }

    /**
     * 외부연동 : uid, email, screen_name, picture
     */
    class SocialConnectParam(var uid:String, var email:String, var screenName:String, var picture: String) : DataModel() {
        /**
         * Unlike the other parameter classes, this overwrites a field only when its key is
         * present. {"email":"x"} changes email and keeps the uid, screenName and picture given to
         * the constructor.
         */
        fun toDataModel(jsonData: JSONObject) {
            try {
                if (jsonData.has("uid")) uid = jsonData.optString("uid")
                if (jsonData.has("email")) email = jsonData.optString("email")
                if (jsonData.has("screen_name")) screenName = jsonData.optString("screen_name")
                if (jsonData.has("picture")) picture = jsonData.optString("picture")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 세이브데이터 체크 전용 : uid
     */
    class GuestStatusSaveDataParam : DataModel {
        var uid = ""
        constructor() {}

        constructor(uid:String) {
            this.uid = uid
        }

        fun toDataModel(jsonData: JSONObject) {
            // Same key as FriendsRejectRequestParam: "uid".
            this.uid = jsonData.optString("uid")
        }
    }

    /**
     * 메시지 보내기(게임 / 게임초대) : uid, text, picture, thumbnail
     */
    class MessageContent : DataModel {
        /**
         * vid is set only by the constructors; toDataModel never changes it.
         */
        var vid = ""
        var uid = ""
        var message = ""
        var imageUrl = ""
        var thumbnailUrl = ""
        var usePush = false
        var invite = false

        constructor()

        /**
         * The six-argument form leaves invite at false; the seven-argument form sets it
         * explicitly.
         */
        constructor(vid: String, uid: String, message: String, imageUrl: String, thumbnailUrl: String, usePush: Boolean) {
            this.vid = vid
            this.uid = uid
            this.message = message
            this.imageUrl = imageUrl
            this.thumbnailUrl = thumbnailUrl
            this.usePush = usePush
        }

        constructor(vid: String, uid: String, message: String, imageUrl: String, thumbnailUrl: String, usePush: Boolean, invite: Boolean) {
            this.vid = vid
            this.uid = uid
            this.message = message
            this.imageUrl = imageUrl
            this.thumbnailUrl = thumbnailUrl
            this.usePush = usePush
            this.invite = invite
        }

        fun toDataModel(jsonData: JSONObject) {
            uid = jsonData.optString("uid")
            // The JSON key "text" fills message, and "picture" and "thumbnail" fill imageUrl and
            // thumbnailUrl.
            message = jsonData.optString("text")
            imageUrl = if (jsonData.has("picture")) jsonData.optString("picture") else ""
            thumbnailUrl = if (jsonData.has("thumbnail")) jsonData.optString("thumbnail") else ""

            // A missing "push" or "invite" key gives false, matching the field defaults, so a body
            // without them sends a plain message without push.
            usePush = if(jsonData.has("push")) jsonData.optBoolean("push") else false
            invite = if(jsonData.has("invite")) jsonData.optBoolean("invite") else false
        }
    }

    /**
     * Hive 프로필 데이터
     */
    class ProfileHive : DataModel() {
        /**
         * Every field is nullable and starts null; null marks a value that was never filled in,
         * not an empty value.
         */
        var vid: String? = null
        var uid: String? = null
        var identifier: String? = null
        var userName: String? = null
        var facebookId: String? = null
        var googleplusId: String? = null
        var profileImageUrl: String? = null
        var country: String? = null
        var comment: String? = null
        var cached: Boolean? = null
        var testAccount: Boolean? = null
        var email: String? = null
        var birthday: String? = null
        var gender: String? = null
        var gameFriend: Boolean? = null
        var assnet: String? = null
        /**
         * Holds the typed enum rather than its string; the string forms are the HiveRelationRoute
         * values above.
         */
        var relationRoute: HiveRelationRoute? = null
        var picture: String? = null
    }

    /**
     * Hive 유저 데이터
     */
    class ProfileGetUser : DataModel() {
        /**
         * All fields are nullable strings defaulting to null, including the date fields described
         * below.
         */
        var playerId: String? = null
        var userId: String? = null
        var publisherId: String? = null
        var idpIndex: String? = null
        var profileName: String? = null
        var defaultImg: String? = null
        var profileImg: String? = null
        var imageType: String? = null
        var status: String? = null
        /** 생성 일자  */
        var adddate: String? = null
        /** 수정 일자  */
        var moddate: String? = null
        var idpId: String? = null
    }

    class SocialBadge: DataModel() {
        /**
         * Starts at 0, so a badge object whose count is never set reports zero messages.
         */
        var messageCount:Int = 0
    }
}
