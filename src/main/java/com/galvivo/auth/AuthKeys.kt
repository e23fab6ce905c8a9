package com.galvivo.auth

/**
 * Property keys of Auth(v1). Other files read some of them by their literal "auth.*" names
 * (AnalyticsImpl, C2SModuleSnsHub), so the values must stay as they are.
 */
object AuthKeys {
    /**
     * AuthVerifier writes this from the update_did and download answers.
     */
    const val DID = "auth.did"

    const val GUEST_VID = "auth.guest_vid"
    const val GUEST_VID_TYPE = "auth.guest_vid_type"
    const val GUEST_SESSION_KEY = "auth.guest_session_key"
    const val ACCOUNT_VID = "auth.account_vid"
    const val ACCOUNT_VID_TYPE = "auth.account_vid_type"
    const val ACCOUNT_SESSION_KEY = "auth.account_session_key"
    const val IS_AUTHORIZED = "auth.isAuthorized"

    // 약관
    const val AGREEMENT_PRIVACY_STATE = "auth.agreement_privacy_state"
    /**
     * A value, not a key; it has no "auth." prefix.
     */
    const val AGREEMENT_PRIVACY_VALUE_COMPLETED = "completed"
    const val AGREEMENT_LOG_PROPERTY = "auth.agreement_log"
    /**
     * A value, not a key, like AGREEMENT_PRIVACY_VALUE_COMPLETED.
     */
    const val AGREEMENT_LOG_VALUE_SENDING = "sending"
    const val AGREEMENT_SCHEME_DATA = "auth.agreement_scheme_data"
    const val AGREEMENT_EX_SCHEME_DATA = "auth.agreement_ex_scheme_data"
    const val AGREEMENT_EX_STATE = "auth.agreement_ex_state"
    const val AGREEMENT_AGREED_EVER = "auth.agreement_agreed_ever"
    const val AGREEMENT_COUNTRY_VERSION_WITH_VID = "auth.agreement_country_version_with_vid"
    const val AGREEMENT_REVIEW_URL = "auth.agreement_review_url"

    // install referrer
    const val INSTALL_REFERRER = "auth.referrer"
    const val IS_SENT_REFERRER = "auth.is_sent_referrer"

    // AuthVerifier: 세션 로그, 다운로드 보고한 앱 버전
    const val SESSION_DATA = "auth.session_data"
    /**
     * Holds the app version whose download was last reported successfully. Any other version is
     * reported again.
     */
    const val DOWNLOAD_CHECK_APP_VERSION = "auth.download_check_app_version"
}
