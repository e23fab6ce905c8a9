package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import org.json.JSONObject

/**
 * Hive Social Facebook api클래스 (the Facebook SDK through SocialFacebookImpl)
 */
object SocialFacebook {

    val TAG: String = SocialFacebook::class.java.simpleName

    /**
     * Each call logs entry, hands off to SocialFacebookImpl and logs return at once; the Int it
     * returns is dropped, and the result arrives later through the listener.
     */
    fun getMyProfile(listener: ProfileListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialFacebookImpl.getInstance().getMyProfile(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getFriends(listener: ProfileListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialFacebookImpl.getInstance().getFriends(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showInvitationDialog(facebookMessage: SocialFacebookMessage, listener: ShowInvitationDialogListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("message = %s, listener = %s", facebookMessage, listener))
        SocialFacebookImpl.getInstance().showInvitationDialog(facebookMessage, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun postFacebook(link: String, listener: PostFacebookListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("link = %s, listener = %s", link, listener))
        SocialFacebookImpl.getInstance().postFacebook(link, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface SocialRequestListener {
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    interface ProfileListener {
        /**
         * profileList is null on failure or cancel; getMyProfile gives one entry, and getFriends
         * may give an empty list.
         */
        fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileFacebook>?)
    }

    interface ShowInvitationDialogListener {
        /**
         * invitedUserList holds the recipient ids; null when cancelled or failed.
         */
        fun onShowInvitationDialog(result: ResultAPI, invitedUserList: ArrayList<String>?)
    }

    interface PostFacebookListener {
        fun onPost(result: ResultAPI)
    }

    /**
     * Facebook 프로필 데이터
     */
    class ProfileFacebook : DataModel() {
        var facebookId: String? = null
        var userName: String? = null
        /**
         * Null when the Graph answer has no email field.
         */
        var email: String? = null
        var profileImageUrl: String? = null
    }

    /**
     * Facebook 초대 메시지
     */
    class SocialFacebookMessage : DataModel() {
        /**
         * The text shown in the game request dialog.
         */
        var message: String = ""
    }
}
