package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Configuration

/**
 * Every server URL: Configuration.serverUrl + "/" + group + "/" + name. A property gives its own name;
 * a getX() function gives x (getSelectIdp() -> "selectIdp"). The URL is built on each read, so a
 * change of the configured address applies to the next call.
 */
object UrlManager {
    /**
     * The group is the nested object's simple name, so renaming an object changes every URL in it.
     * Example: AuthV4.signIn reads serverUrl + "/AuthV4/signIn".
     */
    private fun Any.path(name: String) = Configuration.serverUrl + "/" + javaClass.simpleName + "/" + name

    /**
     * Only the object's own simple name reaches the URL; neither the package nor UrlManager
     * appears in the path.
     */
    object ActiveUser {
        val sessionLog get() = path("sessionLog")
        val updateDid get() = path("updateDid")
        val agreement get() = path("agreement")
        val download get() = path("download")
        val getAgreement get() = path("getAgreement")
        val getNotice get() = path("getNotice")
    }

    object AdultConfirm {
        val adultCheck get() = path("adultCheck")
    }

    object Analytics {
        val analyticsLog get() = path("analyticsLog")
    }

    object AuthV4 {
        val blacklist get() = path("blacklist")
        val signIn get() = path("signIn")
        val signInIdp get() = path("signInIdp")
        val signInPlayer get() = path("signInPlayer")
        val connect get() = path("connect")
        val disconnect get() = path("disconnect")
        val getIdpUid get() = path("getIdpUid")
        val getPolicy get() = path("getPolicy")
        val idp get() = path("idp")
        /**
         * The path drops the get prefix ("selectIdp"); isGamerId keeps its whole name, since it
         * has no get prefix.
         */
        fun getSelectIdp() = path("selectIdp")
        fun isGamerId() = path("isGamerId")
    }

    /** Web pages of the AuthV4 screens. */
    object AuthV4Web {
        /**
         * Same names as in AuthV4, but the group differs: signIn here gives
         * ".../AuthV4Web/signIn".
         */
        val signIn get() = path("signIn")
        val conflictSelection get() = path("conflictSelection")
        val profile get() = path("profile")
        val adultConfirm get() = path("adultConfirm")
        val hiveLogin get() = path("hiveLogin")
    }

    object CustomerCenter {
        /**
         * SocialWeb has functions with the same names; only the group tells the two URLs apart, as
         * in ".../CustomerCenter/inquiry".
         */
        fun getInquiry() = path("inquiry")
        fun getDialog() = path("dialog")
    }

    object IapV4 {
        val market get() = path("market")
        val product get() = path("product")
        val purchase get() = path("purchase")
    }

    object LoginCenter {
        val getUid get() = path("getUid")
        val getVid get() = path("getVid")
        val guestLogin get() = path("guestLogin")
        val login get() = path("login")
        val logout get() = path("logout")
        val preLogin get() = path("preLogin")
        val update get() = path("update")
    }

    object Membership {
        val getSession get() = path("getSession")
    }

    object Mercury {
        /**
         * Mercury and PromotionV2 both have videoClose and videoEnd; only the group tells the two
         * URLs apart.
         */
        val videoClose get() = path("videoClose")
        val videoEnd get() = path("videoEnd")
        fun getBadge() = path("badge")
        fun getCheckUid() = path("checkUid")
        fun getInit() = path("init")
        fun getMoreGames() = path("moreGames")
        fun getMoreGamesLogging() = path("moreGamesLogging")
        fun getReview() = path("review")
        fun getReviewLogging() = path("reviewLogging")
    }

    object Offerwall {
        val init get() = path("init")
        val reward get() = path("reward")
        val web get() = path("web")
    }

    object ProfileApi {
        val getPlayer get() = path("getPlayer")
        val profileGetUser get() = path("profileGetUser")
        val upload get() = path("upload")
        val uploadFile get() = path("uploadFile")
    }

    object PromotionV2 {
        val bannerList get() = path("bannerList")
        val direct get() = path("direct")
        val navigation get() = path("navigation")
        val review get() = path("review")
        val reviewClick get() = path("reviewClick")
        val uaUser get() = path("uaUser")
        val videoClose get() = path("videoClose")
        val videoEnd get() = path("videoEnd")
        val coupon get() = path("coupon")
        val cpi get() = path("cpi")
        val newsLogClick get() = path("newsLogClick")
    }

    object Provision {
        val addDownload get() = path("addDownload")
        val addSetInfo get() = path("addSetInfo")
        val getAgreement get() = path("getAgreement")
        val getBlockedCountry get() = path("getBlockedCountry")
        val getMaintenance get() = path("getMaintenance")
        val integration get() = path("integration")
    }

    object Push {
        val agreeV1Get get() = path("agreeV1Get")
        val agreeV1Set get() = path("agreeV1Set")
        val confirm get() = path("confirm")
        val sender get() = path("sender")
        val tokenReg get() = path("tokenReg")
        val tokenUnreg get() = path("tokenUnreg")
    }

    object PushV4 {
        val tokens get() = path("tokens")
    }

    object SocialApi {
        val deviceUsePGS get() = path("deviceUsePGS")
        /**
         * The path is the text passed to path() as written, so changing the spelling here changes
         * the URL sent.
         */
        val guestGenereate get() = path("guestGenereate")
        val guestKey get() = path("guestKey")
        val guestLogin get() = path("guestLogin")
        val guestStatusSaveData get() = path("guestStatusSaveData")
        val userMeNotifications get() = path("userMeNotifications")
        val userMeV2 get() = path("userMeV2")
        val userModify get() = path("userModify")
        val users get() = path("users")
        val usersV2 get() = path("usersV2")
        val wallWrite get() = path("wallWrite")
        fun getSaveDataDelete() = path("saveDataDelete")
        fun getSaveDataDownload() = path("saveDataDownload")
        fun getSaveDataUpload() = path("saveDataUpload")
        fun getSocialConnect() = path("socialConnect")
        fun getUndefinedRequest() = path("undefinedRequest")
        fun getUploadImage() = path("uploadImage")
        fun getUserMe() = path("userMe")
        val deviceRegistered @JvmName("deviceRegisteredUrl") get() = path("deviceRegistered")
        fun getDeviceRegistered() = deviceRegistered
    }

    object SocialFriendApi {
        val addressBookSync get() = path("addressBookSync")
        val addressBookSyncCount get() = path("addressBookSyncCount")
        val friendsAll get() = path("friendsAll")
        val friendsAllV2 get() = path("friendsAllV2")
        val friendsFacebookRequest get() = path("friendsFacebookRequest")
        val friendsInGame get() = path("friendsInGame")
        val friendsInGameV2 get() = path("friendsInGameV2")
        val friendsInvite get() = path("friendsInvite")
        val friendsOutGame get() = path("friendsOutGame")
        val friendsOutGameV2 get() = path("friendsOutGameV2")
        val friendsReceiveList get() = path("friendsReceiveList")
        val friendsRejectRequest get() = path("friendsRejectRequest")
        val friendsRequest get() = path("friendsRequest")
        val messageNotiCount get() = path("messageNotiCount")
        val messageWrite get() = path("messageWrite")
    }

    object SocialWeb {
        /**
         * Same function names as CustomerCenter; getCafe has no counterpart there.
         */
        fun getCafe() = path("cafe")
        fun getInquiry() = path("inquiry")
        fun getDialog() = path("dialog")
    }
}
