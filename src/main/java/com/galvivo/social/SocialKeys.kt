package com.galvivo.social

/**
 * Property keys of the social (v1 peppermint) session. Plain vals, so Java reads them through
 * SocialKeys.INSTANCE.getXxx().
 */
object SocialKeys {
    val UID = "social.uid"
    val UID_SESSION_TOKEN = "social.uid_session_token"
    val PEPPERMINT = "social.peppermint"
    val PEPPERMINT_GUEST_UID = "social.peppermint_guest_uid"
    val SOCIAL_MESSAGE_WRITE_UID_LIST = "social.message_write_uid_list"
    val SOCIAL_MESSAGE_WRITE_VID_LIST = "social.message_write_vid_list"
}
