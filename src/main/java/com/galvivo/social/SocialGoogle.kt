package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import org.json.JSONObject

/**
 * Hive Social Google api클래스 (Google Sign-In through SocialGoogleImpl)
 */
object SocialGoogle {

    val TAG: String = SocialGoogle::class.java.simpleName

    /**
     * Logs, hands off to SocialGoogleImpl and returns before the profile arrives; the Int it
     * returns is dropped.
     */
    fun getMyProfile(listener: SocialProfileGoogleListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialGoogleImpl.getInstance().getMyProfile(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface SocialRequestListener {
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    interface SocialProfileGoogleListener {
        /**
         * profile is null when the sign-in is cancelled or fails.
         */
        fun onProfile(result: ResultAPI, profile: ProfileGoogle?)
    }

    /**
     * Google 프로필 데이터
     */
    class ProfileGoogle : DataModel() {
        var googleId: String? = null
        var userName: String? = null
        var email: String? = null
        var profileImageUrl: String? = null
    }
}
