/*
 * Represents the outcome of an operation: a legacy integer errorCode, an entry of the Code enum,
 * and message formats loaded through Resource.getString using that entry's key. The companion
 * object holds the integer constants and one range test over Code values. Every constructor first
 * runs the empty primary constructor, then replaces the defaults with the given code, its formats
 * and an optional additional message. That message is substituted into the formats on demand by
 * getMessage and getErrorMessage. isSuccess, needExit, toJson and toString then read the stored
 * fields, so callers can set latencyMs at any point before serializing or printing.
 */
package com.galvivo

import com.galvivo.base.Resource
import org.json.JSONException
import org.json.JSONObject

/**
 * The primary constructor takes no arguments and leaves a Success result. Each secondary
 * constructor calls it first, so the property initializers below always run and their Resource
 * lookup for the Success key happens before the real code's lookup.
 */
class ResultAPI() {
    companion object {
        /**
         * The codes in this group are all positive, so isSuccess treats an errorCode holding any
         * of them as success. RESTORE_NOT_OWNED and NOT_OWNED share the value 10, so an integer
         * comparison cannot tell them apart.
         */
        val RESTORE_NOT_OWNED = 10
        val NOT_OWNED = 10
        val ITEM_DELIVERY_DELAYED = 11
        val ITEM_PENDING = 12
        val AUTHORIZED = 20

        /**
         * Zero is the dividing line that isSuccess tests with >=. Every constant from here down is
         * negative and counts as failure when it is the errorCode, unless the Code value is
         * non-negative.
         */
        val SUCCESS = 0
        val INVALID_PARAM = -1
        val NOT_SUPPORTED = -2
        val IN_PROGRESS = -3
        val TIMEOUT = -4
        val NETWORK = -5
        val CANCELED = -6
        val NEED_INITIALIZE = -7
        val RESPONSE_FAIL = -8
        val INVALID_SESSION = -9
        val NEED_RESTORE = -10
        val CONFLICT_PLAYER = -11
        val BLACKLIST = -12
        val DEVELOPER_ERROR = -13
        val DUPLICATED_PROMOTION_CODE = -14
        val PLAYER_CHANGE = -15
        val ALREADY_INITIALIZE = -16
        /**
         * UNDEFINED (-98) is what the (Code, String?) constructor stores as errorCode for every
         * code other than Success. A result built that way therefore carries -98 as its integer
         * code, whatever its enum entry is.
         */
        val UNDEFINED = -98
        val UNKNOWN = -99

        /**
         * The test is a strict open range between CommonUnknown (-999) and Success (0).
         * CommonHTTPInvalidJSON (-7) gives -7 > -999 and -7 < 0, so it returns true. The test
         * entries at -800 to -803 also fall inside and return true. CommonUnknown itself (-999),
         * Success (0) and every module code such as AuthNotInitialized (-1100001) return false.
         */
        fun isCommonError(code: Code): Boolean {
            return code.value > Code.CommonUnknown.value && code.value < Code.Success.value;
        }
    }

    /**
     * value is the numeric code written to JSON and shown by toString. key is the lookup name
     * passed to Resource.getString for the message format. Lookups use key, not name, so renaming
     * a constant keeps its message only if the key string is left as it was. Enum ordinal order
     * has no link to value, and nothing in this class maps a number back to an entry.
     */
    enum class Code(val value: Int, val key: String) {
        /**
         * Success is the only entry with a non-negative value; every other entry below is
         * negative. isSuccess and toString depend on that.
         */
        Success(0, "Success"),

        //Common Network
        CommonHTTPConnectionException(-1, "CommonHTTPConnectionException"),
        CommonHTTPConnectionOpenException(-2, "CommonHTTPConnectionOpenException"),
        CommonHTTPContentEncodingNotSupported(-3, "CommonHTTPContentEncodingNotSupported"),
        CommonHTTPDecryptionFailed(-4, "CommonHTTPDecryptionFailed"),
        CommonHTTPResponseException(-5, "CommonHTTPResponseException"),
        CommonHTTPInvalidBody(-6, "CommonHTTPInvalidBody"),
        CommonHTTPInvalidJSON(-7, "CommonHTTPInvalidJSON"),
        CommonHTTPInvalidURLRequest(-8, "CommonHTTPInvalidURLRequest"),
        CommonHTTPInvalidURL(-9, "CommonHTTPInvalidURL"),
        CommonHTTPGzipDecodeFailed(-10, "CommonHTTPGzipDecodeFailed"),
        CommonHTTPNetworkError(-11, "CommonHTTPNetworkError"),

        //Common Etc
        TestError(-800, "TestError"),
        /**
         * These values sit inside the -1 to -998 window that isCommonError tests. That makes them
         * count as common errors even though they are not HTTP failures.
         */
        TestWithNSError(-801, "TestWithNSError"),
        TestWithNSString(-802, "TestWithNSString"),
        TestWithNSDictionary(-803, "TestWithNSDictionary"),
        /**
         * -999 is the exclusive lower bound of isCommonError, so CommonUnknown itself is not
         * reported as a common error.
         */
        CommonUnknown(-999, "CommonUnknown"),

        //Auth
        AuthNotInitialized(-1100001, "AuthNotInitialized"),
        /**
         * Module blocks count down by one from a base such as -1100001. A new entry in a block
         * should take the next unused value below the last one so it stays outside the other
         * blocks' ranges.
         */
        AuthInvalidServerResponse(-1100002, "AuthInvalidServerResponse"),
        AuthServerResponseNotSuccessful(-1100003, "AuthServerResponseNotSuccessful"),
        AuthInvalidUser(-1100004, "AuthInvalidUser"),
        AuthUserCanceled(-1100005, "AuthUserCanceled"),
        AuthInProgressLoginLogout(-1100006, "AuthInProgressLoginLogout"),
        AuthInvalidSelectedAccountURL(-1100007, "AuthInvalidSelectedAccountURL"),
        AuthInvalidSelectedVID(-1100008, "AuthInvalidSelectedVID"),
        AuthOnRunningV4(-1100009, "AuthOnRunningV4"),
        AuthInvalidConfigurationXml(-1100010, "AuthInvalidConfigurationXml"),
        AuthInvalidParamLoginType(-1100011, "AuthInvalidParamLoginType"),
        AuthInvalidParamVID(-1100012, "AuthInvalidParamVID"),
        AuthInvalidParamSessionKey(-1100013, "AuthInvalidParamSessionKey"),
        AuthInvalidGuestSession(-1100014, "AuthInvalidGuestSession"),
        AuthUserInBlacklist(-1100015, "AuthUserInBlacklist"),
        AuthInvalidAccountSession(-1100016, "AuthInvalidAccountSession"),
        AuthJsonException(-1100017, "AuthJsonException"),
        AuthCanceled(-1100018, "AuthCanceled"),
        AuthDialogAlreadyUsing(-1100019, "AuthDialogAlreadyUsing"),
        AuthNetworkErrorShowLoginSelection(-1100020, "AuthNetworkErrorShowLoginSelection"),
        AuthNetworkErrorCheckMaintenance(-1100021, "AuthNetworkErrorCheckMaintenance"),
        AuthResponseFailCheckMaintenance(-1100022, "AuthResponseFailCheckMaintenance"),
        AuthResponseFailMaintenanceDialog(-1100023, "AuthResponseFailMaintenanceDialog"),
        AuthNetworkErrorProcessLoginType(-1100024, "AuthNetworkErrorProcessLoginType"),
        AuthNetworkErrorGuestLogin(-1100025, "AuthNetworkErrorGuestLogin"),
        AuthHIVESocialLoginCancelled(-1100026, "AuthHIVESocialLoginCancelled"),
        AuthNetworkErrorLoginCenterLogin(-1100027, "AuthNetworkErrorLoginCenterLogin"),
        AuthNetworkErrorRequestUpdate(-1100028, "AuthNetworkErrorRequestUpdate"),
        AuthNetworkErrorRequestAdultConfirm(-1100029, "AuthNetworkErrorRequestAdultConfirm"),
        AuthInvalidParamVIDList(-1100030, "AuthInvalidParamVIDList"),
        /**
         * Entries whose names end in _DoExit are the ones needExit tests for; the Done variant
         * further down is not among them.
         */
        AuthAgreementFail_DoExit(-1100031, "AuthAgreementFail_DoExit"),
        AuthMaintenanceActionDefault_DoExit(-1100032, "AuthMaintenanceActionDefault_DoExit"),
        AuthMaintenanceActionOpenURL_DoExit(-1100033, "AuthMaintenanceActionOpenURL_DoExit"),
        AuthMaintenanceActionExit_DoExit(-1100034, "AuthMaintenanceActionExit_DoExit"),
        /**
         * The Done variants of the maintenance and blacklist actions make needExit return false.
         */
        AuthMaintenanceActionDone(-1100035, "AuthMaintenanceActionDone"),
        AuthMaintenanceTimeover_DoExit(-1100036, "AuthMaintenanceTimeover_DoExit"),
        AuthUserInBlacklistActionDefault_DoExit(-1100037, "AuthUserInBlacklistActionDefault_DoExit"),
        AuthUserInBlacklistActionOpenURL_DoExit(-1100038, "AuthUserInBlacklistActionOpenURL_DoExit"),
        AuthUserInBlacklistActionExit_DoExit(-1100039, "AuthUserInBlacklistActionExit_DoExit"),
        AuthUserInBlacklistActionDone(-1100040, "AuthUserInBlacklistActionDone"),
        AuthUserInBlacklistTimeover_DoExit(-1100041, "AuthUserInBlacklistTimeover_DoExit"),
        AuthInProgressInitialize(-1100042, "AuthInProgressInitialize"),
        AuthSkipPermissionView(-1100043, "AuthSkipPermissionView"),
        AuthInProgressRequestPermissionViewData(-1100044, "AuthInProgressRequestPermissionViewData"),
        AuthNetworkErrorRequestPermissionViewData(-1100045, "AuthNetworkErrorRequestPermissionViewData"),

        //AuthV4
        AuthV4InvalidServerResponse(-1200001, "AuthV4InvalidServerResponse"),
        /**
         * The general block runs from -1200001 to -1200063. The sub-blocks that follow start at
         * -1200101, -1200201 and so on up to -1201001, leaving room for up to 99 entries in each.
         */
        AuthV4OnRunningV1(-1200002, "AuthV4OnRunningV1"),
        AuthV4InProgressSignIn(-1200003, "AuthV4InProgressSignIn"),
        AuthV4InvalidConfigurationXml(-1200004, "AuthV4InvalidConfigurationXml"),
        AuthV4InvalidSavedPlayerInfo(-1200005, "AuthV4InvalidSavedPlayerInfo"),
        AuthV4AlreadyAuthorized(-1200006, "AuthV4AlreadyAuthorized"),
        AuthV4ConflictPlayer(-1200007, "AuthV4ConflictPlayer"),
        AuthV4UserInBlacklist(-1200008, "AuthV4UserInBlacklist"),
        AuthV4InvalidSession(-1200009, "AuthV4InvalidSession"),
        AuthV4ConflictPlayerHandlingFail(-1200010, "AuthV4ConflictPlayerHandlingFail"),
        AuthV4InvalidParamDid(-1200011, "AuthV4InvalidParamDid"),
        AuthV4NotInitialized(-1200012, "AuthV4NotInitialized"),
        AuthV4SessionExist(-1200013, "AuthV4SessionExist"),
        AuthV4SessionNotExist(-1200014, "AuthV4SessionNotExist"),
        AuthV4InvalidProviderType(-1200015, "AuthV4InvalidProviderType"),
        AuthV4SigninFirst(-1200016, "AuthV4SigninFirst"),
        AuthV4ProviderAlreadyConnected(-1200017, "AuthV4ProviderAlreadyConnected"),
        AuthV4ProviderAlreadyDisconnected(-1200018, "AuthV4ProviderAlreadyDisconnected"),
        AuthV4InvalidParamSelectedPlayerid(-1200019, "AuthV4InvalidParamSelectedPlayerid"),
        AuthV4InvalidConflictInfo(-1200020, "AuthV4InvalidConflictInfo"),
        AuthV4InvalidPlayeridList(-1200021, "AuthV4InvalidPlayeridList"),
        AuthV4JsonException(-1200022, "AuthV4JsonException"),
        AuthV4InvalidSigninSelection(-1200023, "AuthV4InvalidSigninSelection"),
        AuthV4NotSupportedProviderType(-1200024, "AuthV4NotSupportedProviderType"),
        AuthV4WebviewDialogError(-1200025, "AuthV4WebviewDialogError"),
        AuthV4InProgressAuthDialog(-1200026, "AuthV4InProgressAuthDialog"),
        AuthV4InvalidParamViewID(-1200027, "AuthV4InvalidParamViewID"),
        AuthV4InvalidParamPlayerID(-1200028, "AuthV4InvalidParamPlayerID"),
        AuthV4NetworkErrorSigninGuest(-1200029, "AuthV4NetworkErrorSigninGuest"),
        AuthV4ResponseFailProviderUserID(-1200030, "AuthV4ResponseFailProviderUserID"),
        AuthV4ResponseFailSelectedPlayerID(-1200031, "AuthV4ResponseFailSelectedPlayerID"),
        AuthV4CancelDialog(-1200032, "AuthV4CancelDialog"),
        AuthV4ResponseFailSocialDialog(-1200033, "AuthV4ResponseFailSocialDialog"),
        AuthV4ProfileNetworkError(-1200034, "AuthV4ProfileNetworkError"),
        AuthV4ProfileResponseFail(-1200035, "AuthV4ProfileResponseFail"),
        AuthV4MembershipNetworkError(-1200036, "AuthV4MembershipNetworkError"),
        AuthV4MembershipResponseFail(-1200037, "AuthV4MembershipResponseFail"),
        AuthV4ResponseFailSigninProvider(-1200038, "AuthV4ResponseFailSigninProvider"),
        AuthV4ResponseFailCheckProvider(-1200039, "AuthV4ResponseFailCheckProvider"),
        AuthV4ResponseFailGetFriendList(-1200040, "AuthV4ResponseFailGetFriendList"),
        AuthV4ResponseFailSigninGuest(-1200041, "AuthV4ResponseFailSigninGuest"),
        AuthV4InProgressConnect(-1200042, "AuthV4InProgressConnect"),
        AuthV4InProgressShowLeaderboard(-1200043, "AuthV4InProgressShowLeaderboard"),
        AuthV4InProgressShowAchievements(-1200044, "AuthV4InProgressShowAchievements"),
        AuthV4PlayerChange(-1200045, "AuthV4PlayerChange"),
        AuthV4HelperImplifiedLoginFail(-1200046, "AuthV4HelperImplifiedLoginFail"),
        AuthV4PlayerResolved(-1200047, "AuthV4PlayerResolved"),
        AuthV4AgreementFail_DoExit(-1200048, "AuthV4AgreementFail_DoExit"),
        /**
         * This is the only _DoExit entry without an Auth counterpart, and needExit lists it
         * explicitly.
         */
        AuthV4AgreementFailWithWebviewError_DoExit(-1200049, "AuthV4AgreementFailWithWebviewError_DoExit"),
        AuthV4MaintenanceActionDefault_DoExit(-1200050, "AuthV4MaintenanceActionDefault_DoExit"),
        AuthV4MaintenanceActionOpenURL_DoExit(-1200051, "AuthV4MaintenanceActionOpenURL_DoExit"),
        AuthV4MaintenanceActionExit_DoExit(-1200052, "AuthV4MaintenanceActionExit_DoExit"),
        AuthV4MaintenanceActionDone(-1200053, "AuthV4MaintenanceActionDone"),
        AuthV4MaintenanceTimeover_DoExit(-1200054, "AuthV4MaintenanceTimeover_DoExit"),
        AuthV4NetworkError(-1200055, "AuthV4NetworkError"),
        AuthV4InvalidResponseData(-1200056, "AuthV4InvalidResponseData"),
        AuthV4ServerResponseError(-1200057, "AuthV4ServerResponseError"),
        AuthV4NeedSignIn(-1200058, "AuthV4NeedSignIn"),
        AuthV4InProgress(-1200059, "AuthV4InProgress"),
        AuthV4InvalidParam(-1200060, "AuthV4InvalidParam"),
        AuthV4SkipPermissionView(-1200061, "AuthV4SkipPermissionView"),
        AuthV4AlreadyInitialized(-1200062, "AuthV4AlreadyInitialized"),
        AuthV4ConfigurationDoNotContainNecessaryData(-1200063, "AuthV4ConfigurationDoNotContainNecessaryData"),

        //Provider
        AuthV4ProviderLoginError(-1200101, "AuthV4ProviderLoginError"),
        AuthV4ProviderLogoutError(-1200102, "AuthV4ProviderLogoutError"),
        AuthV4ProviderNotSupportGetFriends(-1200103, "AuthV4ProviderNotSupportGetFriends"),
        AuthV4ProviderLoginCancel(-1200104, "AuthV4ProviderLoginCancel"),

        //Facebook
        AuthV4FacebookUserCanceled(-1200201, "AuthV4FacebookUserCanceled"),
        AuthV4FacebookResponseFailGetFriends(-1200202, "AuthV4FacebookResponseFailGetFriends"),
        AuthV4FacebookNetworkErrorUploadProfile(-1200203, "AuthV4FacebookNetworkErrorUploadProfile"),
        AuthV4FacebookResponseFailUploadProfile(-1200204, "AuthV4FacebookResponseFailUploadProfile"),
        AuthV4FacebookResponseError(-1200205, "AuthV4FacebookResponseError"),
        AuthV4FacebookInvalidResponseData(-1200206, "AuthV4FacebookInvalidResponseData"),
        AuthV4FacebookNetworkError(-1200207, "AuthV4FacebookNetworkError"),
        AuthV4FacebookCancel(-1200208, "AuthV4FacebookCancel"),

        /// Google
        AuthV4GoogleResponseFailLogin(-1200301, "AuthV4GoogleResponseFailLogin"),
        AuthV4GoogleResponseFailLogout(-1200302, "AuthV4GoogleResponseFailLogout"),
        AuthV4GoogleNetworkErrorUploadProfile(-1200303, "AuthV4GoogleNetworkErrorUploadProfile"),
        AuthV4GoogleResponseFailUploadProfile(-1200304, "AuthV4GoogleResponseFailUploadProfile"),
        AuthV4GoogleResponseFailShowAchievements(-1200305, "AuthV4GoogleResponseFailShowAchievements"),
        AuthV4GoogleResponseFailShowLeaderboards(-1200306, "AuthV4GoogleResponseFailShowLeaderboards"),
        AuthV4GoogleNotSupported(-1200307, "AuthV4GoogleNotSupported"),
        AuthV4GoogleLoginCancel(-1200308, "AuthV4GoogleLoginCancel"),
        AuthV4GoogleNetworkError(-1200309, "AuthV4GoogleNetworkError"),
        AuthV4GoogleLogout(-1200310, "AuthV4GoogleLogout"),
        AuthV4GoogleResponseFailAchievementsReveal(-1200311, "AuthV4GoogleResponseFailAchievementsReveal"),
        AuthV4GoogleResponseFailAchievementsUnlock(-1200312, "AuthV4GoogleResponseFailAchievementsUnlock"),
        AuthV4GoogleResponseFailAchievementsIncrement(-1200313, "AuthV4GoogleResponseFailAchievementsIncrement"),
        AuthV4GoogleResponseFailLeaderboardsSubmitScore(-1200314, "AuthV4GoogleResponseFailLeaderboardsSubmitScore"),
        AuthV4GoogleNeedSignIn(-1200315, "AuthV4GoogleNeedSignIn"),

        /// Apple
        AuthV4AppleLoginCancel(-1200401, "AuthV4AppleLoginCancel"),
        AuthV4AppleResponseFailLogin(-1200402, "AuthV4AppleResponseFailLogin"),
        AuthV4AppleTimeOut(-1200403, "AuthV4AppleTimeOut"),
        AuthV4AppleResponseFailReportScore(-1200404, "AuthV4AppleResponseFailReportScore"),
        AuthV4AppleInProgressGameCenterVC(-1200405, "AuthV4AppleInProgressGameCenterVC"),
        AuthV4AppleResponseFailLoadAchievements(-1200406, "AuthV4AppleResponseFailLoadAchievements"),
        AuthV4AppleResponseFailReportAchievements(-1200407, "AuthV4AppleResponseFailReportAchievements"),
        AuthV4AppleResponseFailResetAchievements(-1200408, "AuthV4AppleResponseFailResetAchievements"),
        AuthV4AppleNotSupported(-1200409, "AuthV4AppleNotSupported"),
        AuthV4AppleInProgress(-1200410, "AuthV4AppleInProgress"),
        AuthV4AppleResponseError(-1200411, "AuthV4AppleResponseError"),
        AuthV4AppleCancel(-1200412, "AuthV4AppleCancel"),

        ///VK
        AuthV4VKResponseFailLogin(-1200501, "AuthV4VKResponseFailLogin"),
        AuthV4VKInvalidParamSDK(-1200502, "AuthV4VKInvalidParamSDK"),
        AuthV4VKNotInitialized(-1200503, "AuthV4VKNotInitialized"),
        AuthV4VKCancelLogin(-1200504, "AuthV4VKCancelLogin"),
        AuthV4VKInvalidSession(-1200505, "AuthV4VKInvalidSession"),
        AuthV4VKResponseFailGetFriends(-1200506, "AuthV4VKResponseFailGetFriends"),
        AuthV4VKResponseFailLogout(-1200507, "AuthV4VKResponseFailLogout"),
        AuthV4VKResponseFailUploadProfile(-1200508, "AuthV4VKResponseFailUploadProfile"),
        AuthV4VKNetworkErrorUploadProfile(-1200509, "AuthV4VKNetworkErrorUploadProfile"),
        AuthV4VKInProgress(-1200510, "AuthV4VKInProgress"),
        AuthV4VKResponseError(-1200511, "AuthV4VKResponseError"),
        AuthV4VKNetworkError(-1200512, "AuthV4VKNetworkError"),
        AuthV4VKInvalidParam(-1200513, "AuthV4VKInvalidParam"),
        AuthV4VKCancel(-1200514, "AuthV4VKCancel"),
        AuthV4VKTokenResponseError(-1200515, "AuthV4VKTokenResponseError"),

        ///WECHAT
        AuthV4WechatInProgressLoginLogout(-1200601, "AuthV4WechatInProgressLoginLogout"),
        AuthV4WechatResponseFailLogin(-1200602, "AuthV4WechatResponseFailLogin"),
        AuthV4WechatNotSupportedRequest(-1200603, "AuthV4WechatNotSupportedRequest"),
        AuthV4WechatResponseFailUserInfo(-1200604, "AuthV4WechatResponseFailUserInfo"),
        AuthV4WechatNetworkErrorUserInfo(-1200605, "AuthV4WechatNetworkErrorUserInfo"),
        AuthV4WechatNetworkError(-1200606, "AuthV4WechatNetworkError"),
        AuthV4WechatResponseFail(-1200607, "AuthV4WechatResponseFail"),
        AuthV4WechatNetworkErrorLogin(-1200608, "AuthV4WechatNetworkErrorLogin"),
        AuthV4WechatLoginCancel(-1200609, "AuthV4WechatLoginCancel"),
        AuthV4WechatInProgress(-1200610, "AuthV4WechatInProgress"),
        AuthV4WechatResponseError(-1200611, "AuthV4WechatResponseError"),
        AuthV4WechatInvalidResponseData(-1200612, "AuthV4WechatInvalidResponseData"),
        AuthV4WechatInvalidAppKey(-1200613, "AuthV4WechatInvalidAppKey"),

        ///HIVE
        AuthV4HIVEDialogCancel(-1200701, "AuthV4HIVEDialogCancel"),
        AuthV4HIVENetworkErrorUploadProfile(-1200702, "AuthV4HIVENetworkErrorUploadProfile"),
        AuthV4HIVEResponseFailUploadProfile(-1200703, "AuthV4HIVEResponseFailUploadProfile"),
        AuthV4HIVEInProgress(-1200704, "AuthV4HIVEInProgress"),
        AuthV4HIVEResponseError(-1200705, "AuthV4HIVEResponseError"),
        AuthV4HIVENetworkError(-1200706, "AuthV4HIVENetworkError"),
        AuthV4HIVEInvalidParam(-1200707, "AuthV4HIVEInvalidParam"),
        AuthV4HIVECancel(-1200708, "AuthV4HIVECancel"),

        // QQ
        AuthV4QQInProgressLoginLogout(-1200801, "AuthV4QQInProgressLoginLogout"),
        AuthV4QQResponseFailLogin(-1200802, "AuthV4QQResponseFailLogin"),
        AuthV4QQCancelLogin(-1200803, "AuthV4QQCancelLogin"),
        AuthV4QQNetworkError(-1200804, "AuthV4QQNetworkError"),
        AuthV4QQNetworkErrorUploadProfile(-1200805, "AuthV4QQNetworkErrorUploadProfile"),
        AuthV4QQResponseFailUploadProfile(-1200806, "AuthV4QQResponseFailUploadProfile"),
        AuthV4QQCancelUploadProfile(-1200807, "AuthV4QQCancelUploadProfile"),
        AuthV4QQResponseFailLogout(-1200808, "AuthV4QQResponseFailLogout"),
        AuthV4QQNotInitialized(-1200809, "AuthV4QQNotInitialized"),
        AuthV4QQInProgress(-1200810, "AuthV4QQInProgress"),
        AuthV4QQResponseError(-1200811, "AuthV4QQResponseError"),
        AuthV4QQInvalidResponseData(-1200812, "AuthV4QQInvalidResponseData"),
        AuthV4QQInvalidParam(-1200813, "AuthV4QQInvalidParam"),
        AuthV4QQCancel(-1200814, "AuthV4QQCancel"),

        // LINE
        AuthV4LineInvalidParam(-1201001, "AuthV4LineInvalidParam"),
        AuthV4LineCancel(-1201002, "AuthV4LineCancel"),
        AuthV4LineResponseError(-1201003, "AuthV4LineResponseError"),
        AuthV4LineNetworkError(-1201004, "AuthV4LineNetworkError"),

        //Social Common
        SocialResponseFailDismissDialog(-2000001, "SocialResponseFailDismissDialog"),
        SocialCancelDismissDialog(-2000002, "SocialCancelDismissDialog"),

        //Social-Google
        SocialGoogleNotInitialized(-2000101, "SocialGoogleNotInitialized"),
        SocialGoogleResponseFailGetProfile(-2000102, "SocialGoogleResponseFailGetProfile"),
        SocialGoogleInProgressConnect(-2000103, "SocialGoogleInProgressConnect"),
        SocialGoogleResponseFailConnect(-2000104, "SocialGoogleResponseFailConnect"),
        SocialGoogleCancelGetProfile(-2000105, "SocialGoogleCancelGetProfile"),
        SocialGoogleCancelConnect(-2000106, "SocialGoogleCancelConnect"),
        SocialGoogleNetworkErrorUpdateServerFlag(-2000107, "SocialGoogleNetworkErrorUpdateServerFlag"),
        SocialGoogleResponseFailUpdateServerFlag(-2000108, "SocialGoogleResponseFailUpdateServerFlag"),
        SocialGoogleCancelGetFriends(-2000109, "SocialGoogleCancelGetFriends"),

        //Social-Facebook
        SocialFacebookNotInitialized(-2000201, "SocialFacebookNotInitialized"),
        SocialFacebookResponseFailGetProfile(-2000202, "SocialFacebookResponseFailGetProfile"),
        SocialFacebookCancelGetProfile(-2000203, "SocialFacebookCancelGetProfile"),
        SocialFacebookResponseFailGetFriends(-2000204, "SocialFacebookResponseFailGetFriends"),
        SocialFacebookCancelGetFriends(-2000205, "SocialFacebookCancelGetFriends"),
        SocialFacebookResponseFailSendMessage(-2000206, "SocialFacebookResponseFailSendMessage"),
        SocialFacebookCancelSendMessage(-2000207, "SocialFacebookCancelSendMessage"),
        SocialFacebookMessageDialogShowFail(-2000208, "SocialFacebookMessageDialogShowFail"),
        SocialFacebookResponseFailShowInvitation(-2000209, "SocialFacebookResponseFailShowInvitation"),
        SocialFacebookCancelShowInvitation(-2000210, "SocialFacebookCancelShowInvitation"),
        SocialFacebookInvalidParamPost(-2000211, "SocialFacebookInvalidParamPost"),
        SocialFacebookPostDialogShowFail(-2000212, "SocialFacebookPostDialogShowFail"),
        SocialFacebookShareFail(-2000213, "SocialFacebookShareFail"),
        SocialFacebookShareCancelled(-2000214, "SocialFacebookShareCancelled"),
        SocialFacebookSendInvitationFail(-2000215, "SocialFacebookSendInvitationFail"),
        SocialFacebookSendInvitationCancelled(-2000216, "SocialFacebookSendInvitationCancelled"),
        SocialFacebookCancelPost(-2000217, "SocialFacebookCancelPost"),
        SocialFacebookResponseFailPost(-2000218, "SocialFacebookResponseFailPost"),
        SocialFacebookOperationException(-2000219, "SocialFacebookOperationException"),
        SocialFacebookServiceException(-2000220, "SocialFacebookServiceException"),
        SocialFacebookException(-2000221, "SocialFacebookException"),

        //Social-HIVE
        SocialHIVENotInitialized(-2000301, "SocialHIVENotInitialized"),
        SocialHIVENetworkErrorGetMyProfile(-2000302, "SocialHIVENetworkErrorGetMyProfile"),
        SocialHIVEInvalidParamSetMyProfile(-2000303, "SocialHIVEInvalidParamSetMyProfile"),
        SocialHIVENetworkErrorSetMyProfile(-2000304, "SocialHIVENetworkErrorSetMyProfile"),
        SocialHIVENetworkErrorGetFriends(-2000305, "SocialHIVENetworkErrorGetFriends"),
        SocialHIVEInvalidSession(-2000306, "SocialHIVEInvalidSession"),
        SocialHIVEInvalidParamVID(-2000307, "SocialHIVEInvalidParamVID"),
        SocialHIVENetworkErrorGetVIDByUIDList(-2000308, "SocialHIVENetworkErrorGetVIDByUIDList"),
        SocialHIVENetworkErrorGetUIDByVIDList(-2000309, "SocialHIVENetworkErrorGetUIDByVIDList"),
        SocialHIVEInvalidParamContentSendMessage(-2000310, "SocialHIVEInvalidParamContentSendMessage"),
        SocialHIVENetworkErrorSendMessage(-2000311, "SocialHIVENetworkErrorSendMessage"),
        SocialHIVEInvalidParamReceiptSendMessage(-2000312, "SocialHIVEInvalidParamReceiptSendMessage"),
        SocialHIVEInvalidParamUID(-2000313, "SocialHIVEInvalidParamUID"),
        SocialHIVEInProgressSocialDialog(-2000314, "SocialHIVEInProgressSocialDialog"),
        SocialHIVESocialDialogClosed(-2000315, "SocialHIVESocialDialogClosed"),
        SocialHIVENetworkErrorGetBadgeInfo(-2000316, "SocialHIVENetworkErrorGetBadgeInfo"),
        SocialHIVEResponseFailGetMyProfile(-2000317, "SocialHIVEResponseFailGetMyProfile"),
        SocialHIVEResponseFailSetMyProfile(-2000318, "SocialHIVEResponseFailSetMyProfile"),
        SocialHIVEResponseFailGetFriends(-2000319, "SocialHIVEResponseFailGetFriends"),
        SocialHIVEResponseFailGetVID(-2000320, "SocialHIVEResponseFailGetVID"),
        SocialHIVEResponseFailInvalidVIDList(-2000321, "SocialHIVEResponseFailInvalidVIDList"),
        SocialHIVEResponseFailGetUID(-2000322, "SocialHIVEResponseFailGetUID"),
        SocialHIVEResponseFailInvalidUIDList(-2000323, "SocialHIVEResponseFailInvalidUIDList"),
        SocialHIVEResponseFailSendMessage(-2000324, "SocialHIVEResponseFailSendMessage"),
        SocialHIVEResponseFailGetBadgeInfo(-2000325, "SocialHIVEResponseFailGetBadgeInfo"),
        SocialHIVEResponseFailDialogWebView(-2000326, "SocialHIVEResponseFailDialogWebView"),
        SocialHIVEResponseFailSocialDialog(-2000327, "SocialHIVEResponseFailSocialDialog"),
        SocialHIVEInvalidParamFriendType(-2000328, "SocialHIVEInvalidParamFriendType"),
        SocialHIVEResponseFailGetProfiles(-2000329, "SocialHIVEResponseFailGetProfiles"),
        SocialHIVEInvalidParamGetProfiles(-2000330, "SocialHIVEInvalidParamGetProfiles"),
        SocialHIVEResponseFail(-2000331, "SocialHIVEResponseFail"),
        SocialHIVEInvalidParamSendMessage(-2000332, "SocialHIVEInvalidParamSendMessage"),
        SocialHIVEInvalidParamSendInvitationMessage(-2000333, "SocialHIVEInvalidParamSendInvitationMessage"),
        SocialHIVEResponseFailGetPictureFromGallery(-2000334, "SocialHIVEResponseFailGetPictureFromGallery"),
        SocialHIVEResponseFailGetPictureFromCamera(-2000335, "SocialHIVEResponseFailGetPictureFromCamera"),
        SocialHIVENetworkErrorSendInvitationMessage(-2000336, "SocialHIVENetworkErrorSendInvitationMessage"),


        /**
         * Numbering carries on from -2000336 across the blank lines. The gap in the source does
         * not start a new block.
         */
        SocialHIVENetworkErrorDeviceRegistered(-2000337, "SocialHIVENetworkErrorDeviceRegistered"),
        SocialHIVENetworkErrorGuestKey(-2000338, "SocialHIVENetworkErrorGuestKey"),
        SocialHIVENetworkErrorGuestGenerate(-2000339, "SocialHIVENetworkErrorGuestGenerate"),
        SocialHIVENetworkErrorGuestCreate(-2000340, "SocialHIVENetworkErrorGuestCreate"),
        SocialHIVENetworkErrorGuestLogin(-2000341, "SocialHIVENetworkErrorGuestLogin"),
        SocialHIVENetworkErrorGuestAuth(-2000342, "SocialHIVENetworkErrorGuestAuth"),
        SocialHIVENetworkErrorSaveDataUpload(-2000343, "SocialHIVENetworkErrorSaveDataUpload"),
        SocialHIVENetworkErrorSaveDataDownload(-2000344, "SocialHIVENetworkErrorSaveDataDownload"),
        SocialHIVENetworkErrorSaveDataDelete(-2000345, "SocialHIVENetworkErrorSaveDataDelete"),
        SocialHIVENetworkErrorUploadImage(-2000346, "SocialHIVENetworkErrorUploadImage"),
        SocialHIVENetworkErrorWallWrite(-2000347, "SocialHIVENetworkErrorWallWrite"),
        SocialHIVENetworkErrorFriendsRejectRequest(-2000348, "SocialHIVENetworkErrorFriendsRejectRequest"),
        SocialHIVENetworkErrorFriendsRequest(-2000349, "SocialHIVENetworkErrorFriendsRequest"),
        SocialHIVENetworkErrorFriendsReceiveList(-2000350, "SocialHIVENetworkErrorFriendsReceiveList"),
        SocialHIVENetworkErrorGuestStatusSaveData(-2000351, "SocialHIVENetworkErrorGuestStatusSaveData"),
        SocialHIVENetworkErrorUserMeNotification(-2000352, "SocialHIVENetworkErrorUserMeNotification"),
        SocialHIVESocialRequestError(-2000353, "SocialHIVESocialRequestError"),
        SocialHIVENetworkErrorMessageNotiCount(-2000354, "SocialHIVENetworkErrorMessageNotiCount"),

        //Promotion
        PromotionNotInitialized(-3000001, "PromotionNotInitialized"),
        PromotionAlreadyShowing(-3000002, "PromotionAlreadyShowing"),
        PromotionNetworkErrorShowCustomContents(-3000003, "PromotionNetworkErrorShowCustomContents"),
        PromotionNetworkErrorShowOfferwall(-3000004, "PromotionNetworkErrorShowOfferwall"),
        PromotionShowDialogFail(-3000005, "PromotionShowDialogFail"),
        PromotionResponseFailGetViewInfo(-3000006, "PromotionResponseFailGetViewInfo"),
        PromotionNetworkError(-3000007, "PromotionNetworkError"),
        PromotionServerResponseError(-3000008, "PromotionServerResponseError"),
        PromotionInvalidResponseData(-3000009, "PromotionInvalidResponseData"),
        PromotionShareFailed(-3000010, "PromotionShareFailed"),

        //UserEngagement
        UserEngagementResponseFail(-3200001, "UserEngagementResponseFail"),
        UserEngagementAlreadySetReady(-3200002, "UserEngagementAlreadySetReady"),
        /**
         * Splitting an entry over several lines does not change its value or key.
         */
        UserEngagementHandlerNotRegistered(
            -3200003,
            "UserEngagementHandlerNotRegistered"
        ),
        UserEngagementNotLogined(-3200004, "UserEngagementNotLogined"),
        UserEngagementEmptyCouponId(-3200005, "UserEngagementEmptyCouponId"),
        UserEngagementEmptyMarketPid(-3200006, "UserEngagementEmptyMarketPid"),
        UserEngagementListenerNotRegistered(
            -3200007,
            "UserEngagementListenerNotRegistered"
        ),

        //Youtube
        PromotionStartPlayback(-3300001, "PromotionStartPlayback"),
        PromotionFinishPlayback(-3300002, "PromotionFinishPlayback"),
        PromotionYTPlayerError(-3300003, "PromotionYTPlayerError"),
        PromotionCancelPlayback(-3300004, "PromotionCancelPlayback"),

        //Push
        PushNotInitialized(-4000001, "PushNotInitialized"),
        PushInvalidParamLocalPush(-4000002, "PushInvalidParamLocalPush"),
        PushInvalidParamRemotePush(-4000003, "PushInvalidParamRemotePush"),
        PushNetworkError(-4000004, "PushNetworkError"),
        PushAgeGateUnder13(-4000005, "PushAgeGateUnder13"),
        PushInvalidResponseData(-4000006, "PushInvalidResponseData"),
        PushServerResponseError(-4000007, "PushServerResponseError"),
        PushNeedSignIn(-4000008, "PushNeedSignIn"),

        // IAP
        IAPNotInitialize(-6000001, "IAPNotInitialize"),
        IAPAlreadyInInitialize(-6000002, "IAPAlreadyInInitialize"),
        IAPNetworkError(-6000003, "IAPNetworkError"),
        IAPNotSupportedMarket(-6000004, "IAPNotSupportedMarket"),
        IAPNeedLogin(-6000005, "IAPNeedLogin"),
        IAPNeedShopInitialize(-6000006, "IAPNeedShopInitialize"),
        IAPNotSupportedOSVersion(-6000007, "IAPNotSupportedOSVersion"),
        IAPNeedRestore(-6000008, "IAPNeedRestore"),
        IAPNothingToRestore(-6000010, "IAPNothingToRestore"),
        IAPFailRestore(-6000011, "IAPFailRestore"),
        IAPRestrictPayments(-6000012, "IAPRestrictPayments"),
        IAPNetworkJsonException(-6000013, "IAPNetworkJsonException"),
        IAPMarketNotSupportedAPI(-6000014, "IAPMarketNotSupportedAPI"),
        IAPFailMarketInitialize(-6000015, "IAPFailMarketInitialize"),
        IAPResponseError(-6000016, "IAPResponseError"),
        /**
         * All four _DoExit dialog entries in this block are checked by needExit;
         * IAPDialogActionDone is not.
         */
        IAPDialogActionDefault_DoExit(-6000017, "IAPDialogActionDefault_DoExit"),
        IAPDialogActionOpenURL_DoExit(-6000018, "IAPDialogActionOpenURL_DoExit"),
        IAPDialogActionExit_DoExit(-6000019, "IAPDialogActionExit_DoExit"),
        IAPDialogActionDone(-6000020, "IAPDialogActionDone"),
        IAPDialogTimeover_DoExit(-6000021, "IAPDialogTimeover_DoExit"),

        //IAP progress
        IAPInProgressPurchasing(-6000101, "IAPInProgressPurchasing"),
        IAPInProgressRestoring(-6000102, "IAPInProgressRestoring"),
        IAPInProgressCheckPromotePurchase(-6000103, "IAPInProgressCheckPromotePurchase"),
        IAPInProgressConnectingAppStore(-6000104, "IAPInProgressConnectingAppStore"),
        IAPInProgressMarketSelection(-6000105, "IAPInProgressMarketSelection"),

        //IAP AppStore
        IAPAppStoreError(-6000201, "IAPAppStoreError"),
        IAPAppStoreResponseEmpty(-6000202, "IAPAppStoreResponseEmpty"),

        //IAP Logical
        IAPCannotFindGamePID(-6000301, "IAPCannotFindGamePID"),
        IAPProductNotExist(-6000302, "IAPProductNotExist"),
        IAPEmptyMarketPID(-6000303, "IAPEmptyMarketPID"),
        IAPFailCreateSKPayment(-6000304, "IAPFailCreateSKPayment"),
        IAPEmptyTransaction(-6000305, "IAPEmptyTransaction"),
        IAPEmptyProduct(-6000306, "IAPEmptyProduct"),
        IAPCancelPayment(-6000307, "IAPCancelPayment"),
        IAPFailPayment(-6000308, "IAPFailPayment"),
        IAPInvalidMarketPID(-6000309, "IAPInvalidMarketPID"),
        IAPPurchaseParamJsonException(-6000310, "IAPPurchaseParamJsonException"),
        IAPShopInfoParamJsonException(-6000311, "IAPShopInfoParamJsonException"),
        IAPBadgeParamJsonException(-6000312, "IAPBadgeParamJsonException"),

        IAPInvalidParamEmptyMarketPID(-6000401, "IAPInvalidParamEmptyMarketPID"),
        IAPInvalidParamLocationCode(-6000402, "IAPInvalidParamLocationCode"),
        IAPBlockedUser(-6000501, "IAPBlockedUser"),
        IAPPromoCodeMatchMultiMarketPID(-6000502, "IAPPromoCodeMatchMultiMarketPID"),
        IAPPromoCodeNotMatchMarketPID(-6000503, "IAPPromoCodeNotMatchMarketPID"),
        IAPPromoCodeAlreadyUsed(-6000504, "IAPPromoCodeAlreadyUsed"),
        IAPAppleReceiptNotConnected(-6000505, "IAPAppleReceiptNotConnected"),
        IAPServerDefaultError(-6000506, "IAPServerDefaultError"),

        IAPInitializeMarketListIsEmpty(-6000601, "IAPInitializeMarketListIsEmpty"),
        IAPInitializeMarketURLISEmpty(-6000602, "IAPInitializeMarketURLISEmpty"),
        IAPEmptyMarketURL(-6000603, "IAPEmptyMarketURL"),
        IAPNotSelectedMarket(-6000604, "IAPNotSelectedMarket"),

        // For Google Play Store
        IAPPlayStoreLaunchPurchaseFlowException(
            -6000701,
            "IAPPlayStoreLaunchPurchaseFlowException"
        ),
        IAPPlayStoreSetupFail(-6000702, "IAPPlayStoreSetupFail"),
        IAPPlayStoreQueryInventoryFail(-6000703, "IAPPlayStoreQueryInventoryFail"),

        //For One Store
        IAPOneStoreProductListEmpty(-6000801, "IAPOneStoreProductListEmpty"),
        IAPOneStoreProductNetworkError(-6000802, "IAPOneStoreProductNetworkError"),
        IAPOneStoreProductInfoError(-6000803, "IAPOneStoreProductInfoError"),
        IAPOneStoreInvalidRequestID(-6000804, "IAPOneStoreInvalidRequestID"),
        IAPOneStorePurchaseError(-6000805, "IAPOneStorePurchaseError"),
        IAPOneStoreNetworkNullError(-6000806, "IAPOneStoreNetworkNullError"),
        IAPOneStoreNetworkInvalidError(-6000807, "IAPOneStoreNetworkInvalidError"),

        // Lebi Error Code
        IAPLebiInitializeNetworkError(-6000901, "IAPLebiInitializeNetworkError"),
        IAPLebiInitializeJsonException(-6000902, "IAPLebiInitializeJsonException"),
        IAPLebiPurchaseNetworkError(-6000903, "IAPLebiPurchaseNetworkError"),
        IAPLebiPurchaseJsonException(-6000904, "IAPLebiPurchaseJsonException"),
        IAPLebiVerifyOrderNetworkError(-6000905, "IAPLebiVerifyOrderNetworkError"),
        IAPLebiVerifyOrderJsonException(-6000906, "IAPLebiVerifyOrderJsonException"),
        IAPLebiBalanceNetworkError(-6000907, "IAPLebiBalanceNetworkError"),
        IAPLebiBalanceParamJsonException(-6000908, "IAPLebiBalanceParamJsonException"),
        IAPLebiPostException(-6000909, "IAPLebiPostException"),
        IAPLebiInternalRequestException(-6000910, "IAPLebiInternalRequestException"),
        IAPLebiRestoreNetworkError(-6000911, "IAPLebiRestoreNetworkError"),

        /**
         * The IAPV4 entries mirror the layout of the IAP block one step lower: -6000101 becomes
         * -6100101 for in-progress codes, and the -x201, -x301, -x701, -x801 and -x901 sub-blocks
         * likewise.
         */
        IAPV4NotInitialize(-6100001, "IAPV4NotInitialize"),
        IAPV4NetworkError(-6100002, "IAPV4NetworkError"),
        IAPV4NotSupportedMarket(-6100003, "IAPV4NotSupportedMarket"),
        IAPV4NeedSignIn(-6100004, "IAPV4NeedSignIn"),
        IAPV4NeedMarketConnect(-6100005, "IAPV4NeedMarketConnect"),
        IAPV4NeedRestore(-6100006, "IAPV4NeedRestore"),
        IAPV4NothingToRestore(-6100007, "IAPV4NothingToRestore"),
        IAPV4FailToRestore(-6100008, "IAPV4FailToRestore"),
        IAPV4RestrictPayments(-6100009, "IAPV4RestrictPayments"),
        IAPV4FailMarketConnect(-6100010, "IAPV4FailMarketConnect"),
        IAPV4ResponseError(-6100011, "IAPV4ResponseError"),
        IAPV4MarketNotSupportedAPI(-6100012, "IAPV4MarketNotSupportedAPI"),

        //IAP progress
        IAPV4InProgressMarketConnect(-6100101, "IAPV4InProgressMarketConnect"),
        IAPV4InProgressPurchasing(-6100102, "IAPV4InProgressPurchasing"),
        IAPV4InProgressRestoring(-6100103, "IAPV4InProgressRestoring"),
        IAPV4InProgressCheckPromote(-6100104, "IAPV4InProgressCheckPromote"),
        IAPV4InProgressConnectAppStore(-6100105, "IAPV4InProgressConnectAppStore"),
        IAPV4InProgressMarketSelect(-6100106, "IAPV4InProgressMarketSelect"),

        //IAP AppStore
        IAPV4AppStoreError(-6100201, "IAPV4AppStoreError"),
        IAPV4AppStoreResponseEmpty(-6100202, "IAPV4AppStoreResponseEmpty"),
        IAPV4ProductNotExsitInAppStore(-6100203, "IAPV4ProductNotExsitInAppStore"),

        //IAP Logical
        IAPV4FinishMarketPidEmpty(-6100301, "IAPV4FinishMarketPidEmpty"),
        IAPV4PromoteMarketPidEmpty(-6100302, "IAPV4PromoteMarketPidEmpty"),
        IAPV4FailCreateSKPayment(-6100303, "IAPV4FailCreateSKPayment"),
        IAPV4FailToConvertNSSet(-6100304, "IAPV4FailToConvertNSSet"),
        IAPV4InvalidLogType(-6100305, "IAPV4InvalidLogType"),
        IAPV4ProductNotExist(-6100306, "IAPV4ProductNotExist"),
        IAPV4RequestProductJsonException(-6100307, "IAPV4RequestProductJsonException"),
        IAPV4PurchaseParamJsonException(-6100308, "IAPV4PurchaseParamJsonException"),
        IAPV4RequestMarketJsonException(-6100309, "IAPV4RequestMarketJsonException"),
        IAPV4ProductInfoJsonException(-6100310, "IAPV4ProductInfoJsonException"),
        IAPV4CancelPayment(-6100311, "IAPV4CancelPayment"),
        IAPV4FailPayment(-6100312, "IAPV4FailPayment"),
        IAPV4EmptyParamMarketPID(-6100401, "IAPV4EmptyParamMarketPID"),

        //AOS
        IAPV4EmptyMarketList(-6100501, "IAPV4EmptyMarketList"),
        IAPV4EmptyMarketURL(-6100502, "IAPV4EmptyMarketURL"),
        IAPV4MarketPidListEmptyInIAPServer(-6100503, "IAPV4MarketPidListEmptyInIAPServer"),
        IAPV4EmptyProductList(-6100504, "IAPV4EmptyProductList"),
        IAPV4ProductNotExistInIAPServer(-6100505, "IAPV4ProductNotExistInIAPServer"),

        IAPV4PlayStoreLaunchPurchaseFlowException(
            -6100701,
            "IAPV4PlayStoreLaunchPurchaseFlowException"
        ),
        IAPV4PlayStoreSetupFail(-6100702, "IAPV4PlayStoreSetupFail"),
        IAPV4PlayStoreQueryInventoryFail(-6100703, "IAPV4PlayStoreQueryInventoryFail"),
        IAPV4PlayStoreFinishFail(-6100704, "IAPV4PlayStoreFinishFail"),
        IAPV4PlayStorePending(-6100705, "IAPV4PlayStorePending"),

        //For One Store
        IAPV4OneStoreV5RemoteException(-6100801, "IAPV4OneStoreV5RemoteException"),
        IAPV4OneStoreV5SecurityException(-6100802, "IAPV4OneStoreV5SecurityException"),
        IAPV4OneStoreV5NeedUpdateException(-6100803, "IAPV4OneStoreV5NeedUpdateException"),
        IAPV4OneStoreCancelPayment(-6100804, "IAPV4OneStoreCancelPayment"),
        IAPV4OneStoreNetworkError(-6100805, "IAPV4OneStoreNetworkError"),
        IAPV4OneStoreResponseError(-6100806, "IAPV4OneStoreResponseError"),
        IAPV4OneStoreProductNotExist(-6100807, "IAPV4OneStoreProductNotExist"),
        IAPV4OneStoreFailPayment(-6100808, "IAPV4OneStoreFailPayment"),
        IAPV4OneStoreError(-6100809, "IAPV4OneStoreError"),
        IAPV4OneStoreNeedRestore(-6100810, "IAPV4OneStoreNeedRestore"),
        IAPV4OneStoreNothingToRestore(-6100811, "IAPV4OneStoreNothingToRestore"),
        IAPV4OneStoreUnablePayment(-6100812, "IAPV4OneStoreUnablePayment"),
        IAPV4OneStoreNeedSignIn(-6100813, "IAPV4OneStoreNeedSignIn"),
        IAPV4OneStoreException(-6100814, "IAPV4OneStoreException"),
        IAPV4OneStoreInvalidResponseData(-6100815, "IAPV4OneStoreInvalidResponseData"),
        IAPV4OneStoreInvalidParam(-6100816, "IAPV4OneStoreInvalidParam"),

        //Lebi
        IAPV4LebiInitializeNetworkError(-6100901, "IAPV4LebiInitializeNetworkError"),
        IAPV4LebiInitializeJsonException(-6100902, "IAPV4LebiInitializeJsonException"),
        IAPV4LebiPurchaseNetworkError(-6100903, "IAPV4LebiPurchaseNetworkError"),
        IAPV4LebiPurchaseJsonException(-6100904, "IAPV4LebiPurchaseJsonException"),
        IAPV4LebiVerifyOrderNetworkError(-6100905, "IAPV4LebiVerifyOrderNetworkError"),
        IAPV4LebiVerifyOrderJsonException(-6100906, "IAPV4LebiVerifyOrderJsonException"),
        IAPV4LebiBalanceNetworkError(-6100907, "IAPV4LebiBalanceNetworkError"),
        IAPV4LebiBalanceParamJsonException(-6100908, "IAPV4LebiBalanceParamJsonException"),
        IAPV4LebiPostException(-6100909, "IAPV4LebiPostException"),
        IAPV4LebiInternalRequestException(-6100910, "IAPV4LebiInternalRequestException"),
        IAPV4LebiRestoreNetworkError(-6100911, "IAPV4LebiRestoreNetworkError"),
        IAPV4LebiCancel(-6100912, "IAPV4LebiCancel"),
        IAPV4LebiFinishFail(-6100913, "IAPV4LebiFinishFail"),

        //Market Select
        IAPV4CancelMarketSelect(-6100914, "IAPV4CancelMarketSelect"),
        IAPV4ServerResponseError(-6100915, "IAPV4ServerResponseError"),

        //Platform Helper
        PlatformHelperOSNotSupported(-7000001, "PlatformHelperOSNotSupported"),
        PlatformHelperOSVersionNotSupported(-7000002, "PlatformHelperOSVersionNotSupported"),
        PlatformHelperEmptyPermissions(-7000003, "PlatformHelperEmptyPermissions")
    }

    /**
     * errorCode is independent of code and may disagree with it. The (Code, String?) constructor
     * sets it to 0 or -98; the other two constructors store whatever the caller passes.
     */
    var errorCode: Int = SUCCESS
    /**
     * Defaults to Success so a result built with the no-argument constructor reports success
     * through both fields.
     */
    var code: Code = Code.Success
    /**
     * Resource.getString may return null for a key, in which case the format becomes an empty
     * string. Formatting an empty string then yields an empty message.
     */
    private var errorMessageFormat = Resource.getString(Code.Success.key) ?: ""
    /**
     * messageFormat is filled from the same key as errorMessageFormat. Only errorMessageFormat can
     * later be replaced by setMessage, so the two can diverge.
     */
    private var messageFormat = Resource.getString(Code.Success.key) ?: ""
    /**
     * This single argument is passed to String.format for both formats. It stays null unless a
     * constructor that takes it was used.
     */
    private var addtionalMessage: String? = null
    /**
     * Nothing in this class measures latency; callers assign it. A value of 0 makes toString leave
     * the latency out, while toJson always writes it.
     */
    var latencyMs: Long = 0

    /**
     * Example: ResultAPI(Code.Success, null) stores errorCode 0.
     * ResultAPI(Code.IAPV4CancelPayment, "x") stores errorCode -98 and code value -6100311, so
     * isSuccess returns false.
     */
    constructor(code: Code, addtionalMessage: String?) : this() {
        // The comparison is by identity of the enum entry. Only Success yields SUCCESS; every
        // other entry gets UNDEFINED, never one of the more specific companion constants.
        this.errorCode = if (code == Code.Success) SUCCESS else UNDEFINED
        this.code = code
        this.errorMessageFormat = Resource.getString(code.key) ?: ""
        this.messageFormat = Resource.getString(code.key) ?: ""
        this.addtionalMessage = addtionalMessage
    }

    /**
     * Because isSuccess ORs its two tests, passing SUCCESS here with a failure code, such as
     * ResultAPI(0, Code.AuthV4NetworkError, null), still reports success.
     */
    constructor(errorCode: Int, code: Code, addtionalMessage: String?) : this() {
        this.errorCode = errorCode
        this.code = code
        this.errorMessageFormat = Resource.getString(code.key) ?: ""
        this.messageFormat = Resource.getString(code.key) ?: ""
        this.addtionalMessage = addtionalMessage
    }

    /**
     * No additional message is stored, so it stays null. A format containing %s then prints the
     * text "null" in its place.
     */
    constructor(errorCode: Int, code: Code) : this() {
        this.errorCode = errorCode
        this.code = code
        this.errorMessageFormat = Resource.getString(code.key) ?: ""
        this.messageFormat = Resource.getString(code.key) ?: ""
    }

    /**
     * This returns true if either field is non-negative. code.value is non-negative only for
     * Success. errorCode also passes for 0 and the positive companion codes. ResultAPI(12,
     * Code.IAPV4PlayStorePending) gives -6100705 >= 0 false, then 12 >= 0 true, so it counts as
     * success. ResultAPI(-5, Code.IAPV4NetworkError) fails both tests and returns false.
     */
    fun isSuccess(): Boolean {
        return code.value >= SUCCESS || errorCode >= SUCCESS
    }

    /**
     * isFailure is always the exact negation of isSuccess, so any change to the success rule
     * changes both.
     */
    fun isFailure(): Boolean {
        return !isSuccess()
    }

    /** The same answers in the property form that Kotlin callers also use. */
    @get:JvmName("isSuccessValue")
    val isSuccess: Boolean get() = isSuccess()

    /**
     * A Kotlin property named isFailure would by default compile to a JVM getter isFailure(),
     * which has the same signature as the function above. Renaming the getter avoids that clash,
     * so Java sees isFailureValue() alongside isFailure(); the isSuccess property above uses the
     * same technique.
     */
    @get:JvmName("isFailureValue")
    val isFailure: Boolean get() = isFailure()

    /**
     * messageFormat is used as a java.lang.String format with addtionalMessage as the only
     * argument. "Failed: %s" with "timeout" gives "Failed: timeout". A format with no specifier
     * ignores the argument. A format that needs a numeric conversion such as %d, or more than one
     * argument, throws an IllegalFormatException.
     */
    fun getMessage(): String {
        return String.format(messageFormat, addtionalMessage)
    }

    /**
     * Only errorMessageFormat changes, so getErrorMessage reflects the new text but getMessage
     * keeps the resource text. The string becomes a format: a literal % in it must be written as
     * %% or getErrorMessage may throw.
     */
    fun setMessage(message: String) {
        errorMessageFormat = message
    }

    /**
     * The same formatting rules as getMessage apply, but to errorMessageFormat, which setMessage
     * may have replaced.
     */
    fun getErrorMessage(): String {
        return String.format(errorMessageFormat, addtionalMessage)
    }

    /**
     * The test is true for the 19 listed entries, which are exactly the entries whose names end in
     * _DoExit: nine Auth, six AuthV4 and four IAP dialog codes. Only code is examined; errorCode
     * has no effect. A newly added _DoExit entry is not covered until it is added to this chain.
     */
    fun needExit(): Boolean {
        return code == Code.AuthAgreementFail_DoExit ||
                code == Code.AuthMaintenanceActionDefault_DoExit ||
                code == Code.AuthMaintenanceActionExit_DoExit ||
                code == Code.AuthMaintenanceActionOpenURL_DoExit ||
                code == Code.AuthMaintenanceTimeover_DoExit ||
                code == Code.AuthUserInBlacklistActionDefault_DoExit ||
                code == Code.AuthUserInBlacklistActionExit_DoExit ||
                code == Code.AuthUserInBlacklistActionOpenURL_DoExit ||
                code == Code.AuthUserInBlacklistTimeover_DoExit ||
                code == Code.AuthV4AgreementFail_DoExit ||
                code == Code.AuthV4AgreementFailWithWebviewError_DoExit ||
                code == Code.AuthV4MaintenanceActionDefault_DoExit ||
                code == Code.AuthV4MaintenanceActionExit_DoExit ||
                code == Code.AuthV4MaintenanceActionOpenURL_DoExit ||
                code == Code.AuthV4MaintenanceTimeover_DoExit ||
                code == Code.IAPDialogActionDefault_DoExit ||
                code == Code.IAPDialogActionExit_DoExit ||
                code == Code.IAPDialogActionOpenURL_DoExit ||
                code == Code.IAPDialogTimeover_DoExit
    }

    /**
     * The object carries five keys. errorCode and code are plain integers, the two messages are
     * the formatted strings, and latencyMs is written even when 0.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        // A JSONException is caught, so the keys already put stay and any later ones are missing
        // from the returned object. Format errors raised by getErrorMessage or getMessage are not
        // JSONException and propagate to the caller.
        try {
            json.put("errorCode", errorCode)
            json.put("code", code.value)
            json.put("errorMessage", getErrorMessage())
            json.put("message", getMessage())
            json.put("latencyMs", latencyMs)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json
    }

    /**
     * The returned text always ends with a newline, so concatenated results print one per line.
     */
    override fun toString(): String {
        val msg = getMessage()
        // Success is the only entry with value 0, so only a Success code is printed by name. Any
        // other is shown as its number, for example -1200055. errorCode is not part of the output.
        val _code = if (code.value == SUCCESS) "Success" else code.value.toString()
        // With code AuthV4NetworkError and latencyMs 120, this produces "ResultAPI { code =
        // -1200055, msg = <message>, latency = 120 }" followed by a newline. With latencyMs 0, the
        // latency part is dropped.
        return if (latencyMs == 0L) {
            "ResultAPI { code = $_code, msg = $msg }\n"
        } else {
            "ResultAPI { code = $_code, msg = $msg, latency = $latencyMs }\n"
        }
    }
}
