package com.galvivo.installreferrer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property

/**
 * Receives the install referrer read from Google Play (extra "referrer"), stores it for the
 * server calls and hands it to the trackers. Started as a foreground service from Android O, so it
 * shows a notification for the moment it runs.
 */
class ReferrerService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Going foreground comes first, before any early exit, so it also happens when the intent
        // has no referrer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startAsForeground()
        val referrer = intent?.getStringExtra(EXTRA_REFERRER)
        if (!referrer.isNullOrEmpty()) {
            Property.INSTANCE.setValue(AuthKeys.INSTALL_REFERRER, referrer)
            Property.INSTANCE.writeProperties()
            // This runs after the referrer is written, because SendToReferrer reads it back from
            // Property.
            SendToReferrer(this)
        }
        // stopSelf(startId) stops the service only if no later start arrived. START_NOT_STICKY
        // keeps it from being restarted after a kill.
        stopSelf(startId)
        return START_NOT_STICKY
    }

    private fun startAsForeground() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_MIN))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_notify_sync)
            .build()
        // From Q on, the data-sync service type is passed with startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val EXTRA_REFERRER = "referrer"
        private const val CHANNEL_ID = "hive_referrer"
        private const val NOTIFICATION_ID = 1621

        /** Hands the stored referrer to the trackers once. */
        @JvmStatic
        fun SendToReferrer(context: Context) {
            val referrer = Property.INSTANCE.getValue(AuthKeys.INSTALL_REFERRER)
            // Once IS_SENT_REFERRER is "true", a later referrer is still stored but never handed
            // on again.
            if (referrer.isNullOrEmpty() || Property.INSTANCE.getValue(AuthKeys.IS_SENT_REFERRER) == "true") return
            AnalyticsImpl.onReferrerReceive(context, Intent().putExtra(EXTRA_REFERRER, referrer))
            // The flag is set only after the handoff, so a crash in between means the referrer is
            // sent again next time.
            Property.INSTANCE.setValue(AuthKeys.IS_SENT_REFERRER, "true")
            Property.INSTANCE.writeProperties()
        }
    }
}
