package com.galvivo.push.local

/**
 * One scheduled local push as stored by PushResourceHandler. triggerAtTime is the delay in ms from
 * elapsedRealtime / currentTimeMillis, the clocks read when it was registered.
 */
data class PushResource(
    val pushID: String,
    val title: String,
    val msg: String,
    val bigmsg: String,
    val ticker: String,
    val noticeID: String,
    val type: String,
    val icon: String,
    val sound: String,
    val active: String,
    val packageName: String,
    val elapsedRealtime: Long,
    val currentTimeMillis: Long,
    val triggerAtTime: Long,
    val broadcastAction: String,
    val buckettype: Int,
    val bucketsize: Int,
    val bigpicture: String,
    val icon_color: String
)
