package com.galvivo.push

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

import org.json.JSONObject

/**
 * Incoming pushes, remote or local, arrive as an Intent whose extras carry the push fields. They
 * are normalised here, dropped or shown as a notification.
 */
object PushConfig {
    val TAG: String = PushConfig::class.java.simpleName
    private const val CHANNEL_ID = "hive_push"

    fun loadSenderIDs(context: Context): Array<String> {
        val senderIDs = Property.INSTANCE.getValue(PushKeys.SENDER_IDS)
        // A blank or missing value gives no IDs. Parts are not trimmed, so "a, b" gives "a" and "
        // b".
        return if (senderIDs.isNullOrBlank()) arrayOf() else senderIDs.split(",").toTypedArray()
    }

    fun saveSenderIDs(context: Context, senderIDs: Array<String>) {
        // Stored comma-joined, so an ID that contains a comma comes back as two.
        Property.INSTANCE.setValue(PushKeys.SENDER_IDS, senderIDs.joinToString(","))
        Property.INSTANCE.writeProperties()
    }

    /**
     * Gives every text field a value; a missing title becomes the app's label.
     */
    fun setReceiveDataNew(context: Context, intent: Intent): Intent {
        // An extra of another type also reads as null here and is replaced by "".
        for (key in arrayOf("msg", "bigmsg", "ticker", "type", "icon", "sound", "active", "broadcastAction", "bigpicture", "icon_color")) {
            if (intent.getStringExtra(key) == null) intent.putExtra(key, "")
        }
        if (intent.getStringExtra("title").isNullOrBlank()) {
            intent.putExtra("title", context.applicationInfo.loadLabel(context.packageManager).toString())
        }
        return intent
    }

    /**
     * Returns null for a push without a message. While the app is in the foreground, the push is
     * shown only if the foreground setting of its kind (remote or local) allows it.
     */
    fun setReceiveData(context: Context, intent: Intent): Intent? {
        // A missing or blank msg drops the push before any foreground check.
        if (intent.getStringExtra("msg").isNullOrBlank()) {
            LoggerImpl.i(TAG, "[setReceiveData] empty message")
            return null
        }
        val key = if (intent.getBooleanExtra("isRemotePush", false)) PushKeys.FOREGROUND_REMOTE_PUSH else PushKeys.FOREGROUND_LOCAL_PUSH
        val processInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(processInfo)
        val isForeground = processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        // In the background a push is always shown. In the foreground it is shown unless the
        // setting is exactly "false", so an unset setting shows it.
        intent.putExtra("isRemotePushOperation", !isForeground || Property.INSTANCE.getValue(key) != "false")
        return intent
    }

    /**
     * Posts the notification under the notice ID; a tap opens the app's launcher activity with the
     * push extras.
     */
    fun setPushType(context: Context, intent: Intent) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID exists does not change its importance, so this runs
            // again on every notification.
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT))
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        // The same noticeID replaces an earlier notification and its tap intent. Pushes without
        // one all share ID 0.
        val noticeID = intent.getIntExtra("noticeID", 0)
        val msg = intent.getStringExtra("msg")
        val bigmsg = intent.getStringExtra("bigmsg")
        builder.setContentTitle(intent.getStringExtra("title"))
            .setContentText(msg)
            .setTicker(intent.getStringExtra("ticker"))
            .setSmallIcon(getIcon(context, intent.getStringExtra("icon")))
            .setAutoCancel(true)
        if (!bigmsg.isNullOrBlank()) {
            builder.setStyle(Notification.BigTextStyle().bigText(bigmsg))
        }
        // Sound plays unless the value is exactly "0". setReceiveDataNew turns a missing value
        // into "", which plays.
        if (intent.getStringExtra("sound") != "0") {
            @Suppress("DEPRECATION")
            builder.setDefaults(Notification.DEFAULT_SOUND)
        }
        intent.getStringExtra("icon_color")?.takeIf { it.isNotBlank() }?.let {
            try {
                // Expects an object like {"r":255,"g":128,"b":0}. A missing part counts as 0, and
                // bad JSON only leaves the default color.
                val color = JSONObject(it)
                builder.setColor(Color.rgb(color.optInt("r"), color.optInt("g"), color.optInt("b")))
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[setPushType] icon_color: $e")
            }
        }
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launchIntent ->
            launchIntent.putExtras(intent)
            // noticeID as request code keeps one PendingIntent per notification.
            // FLAG_UPDATE_CURRENT puts the latest extras into it, and FLAG_IMMUTABLE is required
            // from Android 12 on.
            builder.setContentIntent(PendingIntent.getActivity(context, noticeID, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        LoggerImpl.i(Push.TAG, "[setPushType] notify $noticeID")
        notificationManager.notify(noticeID, builder.build())
    }

    private fun getIcon(context: Context, icon: String?): Int {
        // getIdentifier returns 0 for an unknown name, which falls back to the app icon and then
        // to a system icon.
        val id = if (icon.isNullOrBlank()) 0 else context.resources.getIdentifier(icon, "drawable", context.packageName)
        return when {
            id != 0 -> id
            context.applicationInfo.icon != 0 -> context.applicationInfo.icon
            else -> android.R.drawable.ic_dialog_info
        }
    }
}
