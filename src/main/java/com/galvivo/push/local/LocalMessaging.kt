/*
 * Keeps a saved table of local notifications and sets AlarmManager alarms that broadcast to
 * LocalPushReceiver when each one comes due. The two public register calls take a JSON object or a
 * Push.LocalPush and pass the same fields to one private method. That method stores the entry,
 * saves the table and then schedules the alarm. Unregistering removes the entry, saves and cancels
 * the matching alarm, and the first use of the object schedules every stored entry again.
 */
package com.galvivo.push.local

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context.ALARM_SERVICE
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushConfig
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("StaticFieldLeak")
object LocalMessaging {
    /**
     * Runs once, on first access to the object, so Configuration.context must already be set by
     * then.
     */
    init {
        loadConfig()
    }

    private fun loadConfig() {

        LoggerImpl.i(PushConfig.TAG, "loadConfig")

        val context = Configuration.context
        val map = PushResourceHandler.load(context.applicationContext)

        for (resource in map.values)
        {
            val intentReceiver = Intent(context.applicationContext, LocalPushReceiver::class.java)//수신받을 Receiver 를 설정
            val intent = PushResourceHandler.putIntentExtra(intentReceiver, resource.noticeID, map)
            // The entry's noticeID is the request code, so FLAG_UPDATE_CURRENT replaces the extras
            // of any matching PendingIntent already held.
            val pendingIntent = PendingIntent.getBroadcast(context.applicationContext, resource.noticeID.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)//Intent를 구현한다.

            val alarmManager = context.applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager
            // The trigger keeps the original due time rather than starting the delay over. It is
            // taken from the wall clock, because the elapsed clock restarts on reboot.
            alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + resource.currentTimeMillis + resource.triggerAtTime - System.currentTimeMillis(),
                pendingIntent
            )
        }
        // The table is written back after every alarm has been set.
        PushResourceHandler.save(context.applicationContext, map)
    }

    @Synchronized
    fun registerLocalpush(jsonObj : JSONObject) {

        LoggerImpl.i(Push.TAG, "registerLocalPush (jsonPushData) : ${jsonObj}")

        // Falls back to 1 when noticeID is missing or not an int, so such calls overwrite each
        // other's entry and alarm.
        var noticeID = 1
        try {
            noticeID = jsonObj.getInt("noticeID")
        }
        catch (e : JSONException) {
            LoggerImpl.i(Push.TAG, "registerLocalPush JSONObject param Exception : ${jsonObj}")
            LoggerImpl.i(Push.TAG, e.toString())

        }

        val title = jsonObj.optString("title")
        val msg = jsonObj.optString("msg")
        val bigmsg = jsonObj.optString("bigmsg")
        val ticker = jsonObj.optString("ticker")
        val type = jsonObj.optString("type")
        val icon = jsonObj.optString("icon")
        val sound = jsonObj.optString("sound")
        val active = jsonObj.optString("active")
        // after is in seconds; absent fields read as empty strings or 0, and bucketsize defaults
        // to 1.
        val after = jsonObj.optLong("after", 0)
        val broadcastAction = jsonObj.optString("broadcastAction")
        val buckettype = jsonObj.optInt("buckettype", 0)
        val bucketsize = jsonObj.optInt("bucketsize", 1)
        val bigpicture = jsonObj.optString("bigpicture")
        val iconcolor = jsonObj.optString("icon_color")


        registerLocalpush(noticeID, title, msg, bigmsg, ticker, type, icon, sound, active, after, broadcastAction,
            buckettype, bucketsize, bigpicture, iconcolor)
    }

    /**
     * Not synchronized itself; the private overload it calls takes the object's lock.
     */
    fun registerLocalpush(localPush : Push.LocalPush) {

        LoggerImpl.i(Push.TAG, "registerLocalPush (localPush) : ${localPush}")

        registerLocalpush(localPush.noticeID, localPush.title, localPush.msg, localPush.bigmsg, localPush.ticker, localPush.type, localPush.icon,
            localPush.sound, localPush.active, localPush.after, localPush.broadcastAction,
            localPush.buckettype, localPush.bucketsize, localPush.bigpicture, localPush.icon_color)
    }

    @Synchronized
    private fun registerLocalpush(
        noticeID : Int,
        title : String, msg : String, bigmsg : String, ticker : String, type : String,
        icon : String, sound : String, active : String, after : Long,
        broadcastAction : String, buckettype : Int, bucketsize : Int, bigpicture : String, icon_color : String) {


        LoggerImpl.i(Push.TAG, "registerLocalPush start : ${noticeID}")

        val context = Configuration.context
        val intentReceiver = Intent(context.applicationContext, LocalPushReceiver::class.java)//수신받을 Receiver 를 설정

        val elapsedRealtime = SystemClock.elapsedRealtime()
        val currentTimeMillis = System.currentTimeMillis()
        // Seconds to milliseconds, e.g. after = 60 gives 60,000.
        val afterMillis = after * 1000
        val map = PushResourceHandler.load(context.applicationContext)
        // An existing noticeID key is replaced; both clock readings are kept so loadConfig can
        // rebuild the remaining delay after a restart.
        map[noticeID.toString()] = PushResource(noticeID.toString(), title, msg, bigmsg, ticker,
            noticeID.toString(), type, icon, sound, active, context.packageName, elapsedRealtime, currentTimeMillis,
            afterMillis, broadcastAction, buckettype, bucketsize, bigpicture, icon_color)
        // Saved before the alarm is set, so the entry is on record for the rescheduling in
        // loadConfig.
        PushResourceHandler.save(context.applicationContext, map)
        val intent = PushResourceHandler.putIntentExtra(intentReceiver, noticeID.toString(), map)

        val pendingIntent = PendingIntent.getBroadcast(context.applicationContext, noticeID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)//Intent를 구현한다.
        val alarmManager = context.applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager
        // From API 23 the exact, idle-allowed variant lets the alarm fire during Doze; older
        // versions fall back to set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,elapsedRealtime + afterMillis, pendingIntent)
        }
        else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime + afterMillis, pendingIntent)
        }

    }

    @Synchronized
    fun unRegisterLocalpush(pushID : Int) {

        LoggerImpl.i(Push.TAG, "unRegisterLocalPush start : ${pushID}")

        val context = Configuration.context
        val intentReceiver = Intent(context.applicationContext, LocalPushReceiver::class.java)//수신받을 Receiver 를 설정


        // This Intent has no extras, but PendingIntent matching ignores extras, so the same
        // component and request code find the one made at registration.
        val pendingIntent = PendingIntent.getBroadcast(context.applicationContext,
            pushID, intentReceiver, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)//Intent를 구현한다.

        val alarmManager = context.getSystemService(ALARM_SERVICE) as AlarmManager
        val map = PushResourceHandler.load(context.applicationContext)
        // An unknown ID leaves the map unchanged; the save and the cancel still run.
        map.remove(pushID.toString())
        PushResourceHandler.save(context.applicationContext, map)

        alarmManager.cancel(pendingIntent)
    }

    @Synchronized
    fun unRegisterAllLocalpush() {

        LoggerImpl.i(Push.TAG, "unRegisterAllLocalPush start")

        val context = Configuration.context

        // Each call below takes the same lock again, which the JVM allows because monitors are
        // reentrant, and loads and saves the table on its own.
        for (resource in PushResourceHandler.load(context.applicationContext).values)
        {
            unRegisterLocalpush(resource.pushID.toInt())
        }
    }
}
