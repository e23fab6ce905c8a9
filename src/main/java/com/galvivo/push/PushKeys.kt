package com.galvivo.push

/**
 * Property keys of the push module.
 */
object PushKeys {
    /**
     * The FCM token that tokens sends; blank means none yet.
     */
    const val REGID_FCM = "push.regid_fcm"
    const val SENDER_IDS = "push.sender_ids"
    const val FOREGROUND_REMOTE_PUSH = "push.foreground_remote_push"
    const val FOREGROUND_LOCAL_PUSH = "push.foreground_local_push"
}
