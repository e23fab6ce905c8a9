package com.galvivo.base

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.View
import com.galvivo.HiveActivity
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.prilerex.hivecore.HiveCoreInitProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.lang.reflect.Modifier
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device and app information, JSON/map helpers and thread helpers for the SDK. Several values are
 * read both as Kotlin properties and as getX() calls, so each property has a JVM name of its own.
 * Hardware ids are sent only while the server's privacy list (getHwIds) does not forbid them.
 */
object Android {
    const val HW_IDS_ANDROID_ID = "android_id"
    const val HW_IDS_IMEI = "imei"
    const val HW_IDS_ADVERTISING_ID = "advertising_id"
    const val HW_IDS_IS_LIMIT_AD_TRACKING = "is_limit_ad_tracking"
    const val HW_IDS_VENDOR_ID = "vendor_id"
    const val HW_IDS_DEVICE_TOKEN = "device_token"
    const val HW_IDS_DEVICE_MODEL = "device_model"
    const val HW_IDS_MDN = "mdn"
    const val HW_IDS_MCC = "mcc"
    const val HW_IDS_MNC = "mnc"

    private val hwIds = HashMap<String, Boolean>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val executor = Executors.newCachedThreadPool()

    private val context: Context
        get() = HiveCoreInitProvider.getInitContext()

    /** Privacy flags from the server; an id missing from the map counts as allowed. */
    fun getHwIds(): MutableMap<String, Boolean> = hwIds

    private fun allowed(key: String) = hwIds[key] != false

    @get:JvmName("countryValue")
    val country: String?
        get() = Locale.getDefault().country

    fun getCountry(): String? = country

    @get:JvmName("languageValue")
    val language: String?
        get() = Locale.getDefault().language

    fun getLanguage(): String? = language

    @get:JvmName("deviceModelValue")
    val deviceModel: String?
        get() = if (allowed(HW_IDS_DEVICE_MODEL)) Build.MODEL else null

    fun getDeviceModel(): String? = deviceModel

    @get:JvmName("oSVersionValue")
    val oSVersion: String?
        get() = Build.VERSION.RELEASE

    @get:JvmName("OSVersionValue")
    val OSVersion: String?
        get() = oSVersion

    fun getOSVersion(): String? = oSVersion

    @get:JvmName("oSVersionCodeValue")
    val oSVersionCode: Int
        get() = Build.VERSION.SDK_INT

    @get:JvmName("OSVersionCodeValue")
    val OSVersionCode: Int
        get() = oSVersionCode

    fun getOSVersionCode(): Int = oSVersionCode

    @get:JvmName("appVersionValue")
    val appVersion: String?
        get() = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }

    fun getAppVersion(): String? = appVersion

    @Suppress("DEPRECATION")
    fun getAppVersionCode(): Long = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    } catch (e: Exception) {
        0L
    }

    @SuppressLint("HardwareIds")
    fun internalGetAndroidId(): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    val androidId: String?
        get() = if (allowed(HW_IDS_ANDROID_ID)) internalGetAndroidId() else null

    @SuppressLint("HardwareIds", "MissingPermission")
    fun internalGetMobileDeviceNumber(): String? {
        if (!isGrantedPermission(Manifest.permission.READ_PHONE_STATE)) return null
        return try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.line1Number
        } catch (e: Exception) {
            null
        }
    }

    @get:JvmName("mobileDeviceNumberValue")
    val mobileDeviceNumber: String?
        get() = if (allowed(HW_IDS_MDN)) internalGetMobileDeviceNumber() else null

    fun getMobileDeviceNumber(): String? = mobileDeviceNumber

    @Volatile
    private var adInfoFetched = false
    @Volatile
    private var adId: String? = null
    @Volatile
    private var limitAdTracking: Boolean? = null

    /**
     * The advertising id is read off the main thread (Play services forbid the main thread), so a
     * first call from the main thread starts the lookup and returns null until it has finished.
     */
    private fun fetchAdvertisingInfo() {
        if (adInfoFetched) return
        val task = Runnable {
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                adId = info.id
                limitAdTracking = info.isLimitAdTrackingEnabled
            } catch (e: Throwable) {
                // Play services missing or the id is not available: stays null.
            }
            adInfoFetched = true
        }
        if (Looper.myLooper() == Looper.getMainLooper()) executor.execute(task) else task.run()
    }

    @get:JvmName("advertisingIdValue")
    val advertisingId: String?
        get() {
            fetchAdvertisingInfo()
            return if (allowed(HW_IDS_ADVERTISING_ID)) adId else null
        }

    fun getAdvertisingId(): String? = advertisingId

    @get:JvmName("isLimitAdTrackingValue")
    val isLimitAdTracking: Boolean?
        get() {
            fetchAdvertisingInfo()
            return if (allowed(HW_IDS_IS_LIMIT_AD_TRACKING)) limitAdTracking else null
        }

    fun isLimitAdTracking(): Boolean? = isLimitAdTracking

    /** True when an su binary is found on the usual paths. */
    @get:JvmName("isRootingValue")
    val isRooting: Boolean by lazy {
        listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su")
            .any { File(it).exists() }
    }

    fun isRooting(): Boolean = isRooting

    /** "1" when the build looks like an emulator's, else "0"; computed once. */
    @get:JvmName("isEmulatorValue")
    val isEmulator: String? by lazy {
        val emulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for") || Build.HARDWARE.contains("goldfish") ||
                Build.HARDWARE.contains("ranchu") || Build.PRODUCT.contains("sdk")
        if (emulator) "1" else "0"
    }

    fun isEmulator(): String? = isEmulator

    fun isGrantedPermission(permission: String): Boolean =
        context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED

    fun runOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }

    /** Runs task off the main thread; runs onTimeout when task has not finished in time. */
    fun executeAsync(task: Runnable, timeoutMs: Long, onTimeout: Runnable) {
        val future: Future<*> = executor.submit(task)
        executor.execute {
            try {
                future.get(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (e: java.util.concurrent.TimeoutException) {
                future.cancel(true)
                onTimeout.run()
            } catch (e: Exception) {
            }
        }
    }

    /** Leaves the game: finishes the current activity's task. */
    fun finish() {
        HiveActivity.getRecentActivity()?.finishAffinity()
    }

    /** Re-applies the immersive flags whenever the system bars come back. */
    @Suppress("DEPRECATION")
    fun setOnSystemUiVisibilityChangeListener(view: View) {
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        view.systemUiVisibility = flags
        view.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) view.systemUiVisibility = flags
        }
    }

    /** Java serialisation, Base64 without line breaks. */
    fun serialize(obj: Any?): String? = try {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(obj) }
        Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }

    fun deserialize(data: String?): Any? = try {
        ObjectInputStream(ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP))).use { it.readObject() }
    } catch (e: Exception) {
        null
    }

    /** Map (nested maps, lists and arrays included) to JSONObject. */
    fun mapToJSON(map: Map<String, Any?>?): Any {
        val json = JSONObject()
        map?.forEach { (k, v) -> json.put(k, toJSONValue(v)) }
        return json
    }

    private fun toJSONValue(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { json -> value.forEach { (k, v) -> json.put(k.toString(), toJSONValue(v)) } }
        is Collection<*> -> JSONArray().also { array -> value.forEach { array.put(toJSONValue(it)) } }
        is Array<*> -> JSONArray().also { array -> value.forEach { array.put(toJSONValue(it)) } }
        is DataModel -> value.toJSON()
        is Enum<*> -> value.name
        else -> value
    }

    /** JSONObject to Map; integral numbers become Long, nested objects and arrays are converted too. */
    fun jsonToMap(json: JSONObject?): Map<String, Any> {
        val map = HashMap<String, Any>()
        json?.keys()?.forEach { key -> fromJSONValue(json.opt(key))?.let { map[key] = it } }
        return map
    }

    fun jsonToList(array: JSONArray?): List<Any> {
        val list = ArrayList<Any>()
        if (array != null) for (i in 0 until array.length()) fromJSONValue(array.opt(i))?.let { list.add(it) }
        return list
    }

    private fun fromJSONValue(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> jsonToMap(value)
        is JSONArray -> jsonToList(value)
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        else -> value
    }

    /** The declared instance fields of obj and of its superclasses below DataModel. */
    private fun fields(obj: Any): List<java.lang.reflect.Field> {
        val fields = ArrayList<java.lang.reflect.Field>()
        var cls: Class<*>? = obj.javaClass
        while (cls != null && cls != DataModel::class.java && cls != Any::class.java) {
            cls.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }.forEach {
                it.isAccessible = true
                fields.add(it)
            }
            cls = cls.superclass
        }
        return fields
    }

    fun fieldToMap(obj: Any): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        fields(obj).forEach { map[it.name] = it.get(obj) }
        return map
    }

    fun fieldToJSON(obj: Any): JSONObject {
        val json = JSONObject()
        fields(obj).forEach { json.put(it.name, toJSONValue(it.get(obj))) }
        return json
    }
}
