package com.galvivo.push.local

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushConfig

/**
 * The alarm target of LocalMessaging: the fired push leaves the store and is shown like a remote
 * one.
 */
class LocalPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val noticeID = intent.getIntExtra("noticeID", 0)
        LoggerImpl.i(PushConfig.TAG, "[LocalPushReceiver] onReceive : $noticeID")

        val map = PushResourceHandler.load(context.applicationContext)
        map.remove(noticeID.toString())
        PushResourceHandler.save(context.applicationContext, map)

        var parsedIntent = PushConfig.setReceiveDataNew(context, intent)
        parsedIntent = PushConfig.setReceiveData(context, parsedIntent) ?: return
        if (!parsedIntent.getBooleanExtra("isRemotePushOperation", true)) return
        PushConfig.setPushType(context, parsedIntent)

        parsedIntent.getStringExtra("broadcastAction")?.takeIf { it.isNotBlank() }?.let {
            context.sendBroadcast(Intent(it).apply { putExtras(parsedIntent); setPackage(context.packageName) })
        }
    }
}
