package com.galvivo.promotion

/**
 * Property keys of the promotion area. The TIME_REQUESTED_* keys get a content key appended for
 * custom views and boards; IS_COMPANION_SENDED is also the value stored under itself.
 */
object PromotionKeys {
    const val TIME_REQUESTED_NEWS = "promotion_time_requested_news"
    const val TIME_REQUESTED_NOTICE = "promotion_time_requested_notice"
    /**
     * These two keys end in "_" so an appended content key stays apart: content key "k1" gives
     * "promotion_time_requested_customview_k1", one key per custom view or board.
     */
    const val TIME_REQUESTED_CUSTOMVIEW = "promotion_time_requested_customview_"
    const val TIME_REQUESTED_CUSTOMBOARD = "promotion_time_requested_customboard_"
    const val OFFERWALL_STATE = "promotion_offerwall_state"
    const val IS_COMPANION_SENDED = "promotion_is_companion_sended"
    const val DOWNLOAD_INFO_VERSION = "promotion_download_info_version"
    const val VIDEO_PROMOTION_PID = "promotion_video_pid"
    const val VIDEO_PROMOTION_START_AT = "promotion_video_start_at"
}
