/*
 * Turns an incoming Firebase data message into an Intent whose extras carry the payload, then
 * hands that Intent through two PushConfig steps before acting on it. Numeric fields are converted
 * to Int and a notice ID is set before PushConfig sees the Intent. If the result survives both
 * steps and permits it, the push type is set and an optional broadcast goes out inside this app. A
 * notification payload is only logged.
 */
package com.galvivo.push.fcm

import android.content.Context
import android.content.Intent

import com.prilerex.hivecore.HiveCoreInitProvider
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushConfig

class MessagingService : FirebaseMessagingService() {
    private val TAG = "FirebaseMsgService"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Reuses the shared init context when it is set; otherwise stores the application context
        // there and uses baseContext for this call.
        val context: Context = if (HiveCoreInitProvider.isInitContextInitialized()) {
            HiveCoreInitProvider.initContext
        } else {
            baseContext.also { HiveCoreInitProvider.initContext = it.applicationContext }
        }

        LoggerImpl.d(TAG, "From: ${remoteMessage.from}")

        if (remoteMessage.data.isNotEmpty()) {
            LoggerImpl.d(TAG, "Message data payload: ${remoteMessage.data}")

            val intent = Intent().apply {
                remoteMessage.data.keys.forEach {
                    LoggerImpl.i(TAG, "$it = ${remoteMessage.data[it]}")
                    putExtra(it, remoteMessage.data[it])
                }
                // Both conversions share one try, so a non-numeric buckettype also leaves
                // bucketsize as a String extra.
                try {
                    getStringExtra("buckettype")?.let {
                        putExtra("buckettype", it.toInt())
                    }

                    getStringExtra("bucketsize")?.let {
                        putExtra("bucketsize", it.toInt())
                    }
                } catch (e: Exception) {
                }
                putExtra("isRemotePush", true)

                // Remote notice IDs are offset; a missing or malformed one falls back to a fixed ID
                val noticeId = try {
                    // For example, "42" becomes 1000042.
                    1000000 + getStringExtra("noticeID")!!.toInt()
                } catch (e: Exception) {
                    1100001
                }
                putExtra("noticeID", noticeId)
            }

            var parsedIntent = PushConfig.setReceiveDataNew(context, intent)
            // A null from setReceiveData ends handling here.
            parsedIntent = PushConfig.setReceiveData(context, parsedIntent) ?: return
            // A missing flag counts as true, so only an explicit false stops processing.
            if (!parsedIntent.getBooleanExtra("isRemotePushOperation", true)) return

            LoggerImpl.i(TAG, "setPushType")
            PushConfig.setPushType(context, parsedIntent)

            parsedIntent.getStringExtra("broadcastAction")?.takeIf { it.isNotBlank() }?.let {
                LoggerImpl.i(TAG, "start broadcasting : $it")

                val broadcastIntent = Intent(it).apply {
                    putExtras(parsedIntent)
                    // Restricting the package keeps this broadcast, which carries all extras,
                    // inside this app.
                    setPackage(context.packageName)
                }
                LoggerImpl.i(TAG, "context.getPackageName() : ${context.packageName}")
                context.sendBroadcast(broadcastIntent)
            }
        }

        remoteMessage.notification?.let {
            LoggerImpl.d(TAG, "Message Notification Body: ${it.body}")
        }
    }
}
