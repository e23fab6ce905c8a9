package com.galvivo.authv4

/**
 * Names of the values AuthV4 keeps in Property (the SDK's saved settings).
 */
object AuthV4Keys {
    /**
     * These strings are the saved names; renaming one leaves values saved under the old name
     * unread.
     */
    const val DID = "authv4_did"
    const val PLAYER_INFO_SERIALIZE = "authv4_player_info_serialize"
    const val HIVE_SESSION = "authv4_hive_session"
    const val HIVE_MEMBER_SESSION = "authv4_hive_member_session"

    const val AGREEMENT_AGREED_DATA = "authv4_agreement_agreed_data"
    const val AGREEMENT_AGREED_EVER = "authv4_agreement_agreed_ever"
    const val AGREEMENT_IS_SENT = "authv4_agreement_is_sent"
    const val AGREEMENT_IS_SENT_BEFORE_LOGIN = "authv4_agreement_is_sent_before_login"
    const val AGREEMENT_SENT_PLAYER_LIST = "authv4_agreement_sent_player_list"
    const val AGREEMENT_REVIEW_URL = "authv4_agreement_review_url"

    /**
     * App versions kept by the download checks, one for the check and one for its preparation.
     */
    const val DOWNLOAD_CHECK_APP_VERSION = "authv4_download_check_app_version"
    const val PREPARE_DOWNLOAD_CHECK_APP_VERSION = "authv4_prepare_download_check_app_version"
    const val IMPLIFIED_SIGNED_IN_EVER = "authv4_implified_signed_in_ever"

    /**
     * Device details recorded for the device check, one key per value.
     */
    const val DEVICECHECK_COUNTRY = "authv4_devicecheck_country"
    const val DEVICECHECK_LANGUAGE = "authv4_devicecheck_language"
    const val DEVICECHECK_GAME_LANGUAGE = "authv4_devicecheck_game_language"
    const val DEVICECHECK_DEVICE_MODEL = "authv4_devicecheck_device_model"
    const val DEVICECHECK_OS_VERSION = "authv4_devicecheck_os_version"
    const val DEVICECHECK_OS_API_LEVEL = "authv4_devicecheck_os_api_level"
    const val DEVICECHECK_IS_ROOTING = "authv4_devicecheck_is_rooting"
    const val DEVICECHECK_ADVERTISING_ID = "authv4_devicecheck_advertising_id"
    const val DEVICECHECK_ANDROID_ID = "authv4_devicecheck_android_id"
    const val DEVICECHECK_MDN = "authv4_devicecheck_mdn"
    const val DEVICECHECK_EMULATOR = "authv4_devicecheck_emulator"
    const val DEVICECHECK_ZONE = "authv4_devicecheck_zone"
    const val DEVICECHECK_DID = "authv4_devicecheck_did"
    const val DEVICECHECK_APP_VERSION = "authv4_devicecheck_app_version"
}
