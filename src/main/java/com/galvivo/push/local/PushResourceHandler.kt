package com.galvivo.push.local

import android.content.Context
import android.content.Intent

import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl

import org.json.JSONObject

/**
 * Keeps the scheduled local pushes, keyed by notice ID, in the app's shared preferences.
 */
object PushResourceHandler {
    /**
     * The whole set is one JSON object string under KEY_RESOURCES in a private preferences file.
     */
    private const val PREFERENCES = "hive_local_push"
    private const val KEY_RESOURCES = "resources"

    fun load(context: Context): MutableMap<String, PushResource> {
        // The map keeps the stored key order, and save writes it back in map order.
        val map = LinkedHashMap<String, PushResource>()
        try {
            // With no stored value this reads as an empty object, so the first load gives an empty
            // map.
            val json = JSONObject(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_RESOURCES, null) ?: "{}")
            for (key in json.keys()) {
                val item = json.getJSONObject(key)
                // Missing fields become "" or 0 through the opt readers instead of failing.
                map[key] = PushResource(item.optString("pushID"), item.optString("title"), item.optString("msg"),
                    item.optString("bigmsg"), item.optString("ticker"), item.optString("noticeID"), item.optString("type"),
                    item.optString("icon"), item.optString("sound"), item.optString("active"), item.optString("packageName"),
                    item.optLong("elapsedRealtime"), item.optLong("currentTimeMillis"), item.optLong("triggerAtTime"),
                    item.optString("broadcastAction"), item.optInt("buckettype"), item.optInt("bucketsize"),
                    item.optString("bigpicture"), item.optString("icon_color"))
            }
        } catch (e: Exception) {
            // Entries read before a parse error stay in the map; the rest are dropped.
            LoggerImpl.w(Push.TAG, "[PushResourceHandler] load failed: $e")
        }
        return map
    }

    /**
     * Replaces the whole stored set: a key missing from map is removed from storage.
     */
    fun save(context: Context, map: MutableMap<String, PushResource>) {
        val json = JSONObject()
        for ((key, resource) in map) {
            json.put(key, JSONObject().apply {
                put("pushID", resource.pushID)
                put("title", resource.title)
                put("msg", resource.msg)
                put("bigmsg", resource.bigmsg)
                put("ticker", resource.ticker)
                put("noticeID", resource.noticeID)
                put("type", resource.type)
                put("icon", resource.icon)
                put("sound", resource.sound)
                put("active", resource.active)
                put("packageName", resource.packageName)
                put("elapsedRealtime", resource.elapsedRealtime)
                put("currentTimeMillis", resource.currentTimeMillis)
                put("triggerAtTime", resource.triggerAtTime)
                put("broadcastAction", resource.broadcastAction)
                put("buckettype", resource.buckettype)
                put("bucketsize", resource.bucketsize)
                put("bigpicture", resource.bigpicture)
                put("icon_color", resource.icon_color)
            })
        }
        // apply() writes to disk in the background; a load right after already sees the new value.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_RESOURCES, json.toString()).apply()
    }

    /**
     * Copies the stored push into the extras that LocalPushReceiver and PushConfig read.
     */
    fun putIntentExtra(intent: Intent, noticeID: String, map: MutableMap<String, PushResource>): Intent {
        // An unknown noticeID leaves the intent unchanged.
        val resource = map[noticeID] ?: return intent
        return intent.apply {
            // Stored as a String but put as an Int, which LocalPushReceiver reads with
            // getIntExtra; a non-numeric value throws NumberFormatException.
            putExtra("noticeID", resource.noticeID.toInt())
            putExtra("title", resource.title)
            putExtra("msg", resource.msg)
            putExtra("bigmsg", resource.bigmsg)
            putExtra("ticker", resource.ticker)
            putExtra("type", resource.type)
            putExtra("icon", resource.icon)
            putExtra("sound", resource.sound)
            putExtra("active", resource.active)
            putExtra("broadcastAction", resource.broadcastAction)
            putExtra("buckettype", resource.buckettype)
            putExtra("bucketsize", resource.bucketsize)
            putExtra("bigpicture", resource.bigpicture)
            putExtra("icon_color", resource.icon_color)
            // Marks the push as local; pushID, packageName and the time fields are not copied.
            putExtra("isRemotePush", false)
        }
    }
}
