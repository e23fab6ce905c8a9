package com.galvivo.configuration

import android.app.Activity
import android.content.Context
import android.util.Xml
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import java.io.IOException
import java.util.Locale
import java.util.Properties
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * The SDK's settings. parseXmlConfigurationFile() reads res/raw/hive_config.xml; the values shared
 * with the protocol layer (app id, zone, server id, game language, server address, U13 age gate)
 * live in hivecore Configuration, which every server call reads.
 */
object ConfigurationImpl {

    private const val CONFIG_FILE_NAME = "hive_config"

    @get:JvmName("appIdValue")
    var appId: String
        get() = Configuration.appId ?: ""
        set(value) {
            Configuration.appId = value
        }

    fun getAppId(): String = appId

    val zone: ZoneType
        get() = Configuration.zone

    fun setZone(zone: ZoneType) {
        Configuration.zone = zone
    }

    var serverId: String?
        get() = Configuration.serverId
        set(value) {
            Configuration.serverId = value
        }

    /** The game language. */
    @get:JvmName("hiveLanguageValue")
    var hiveLanguage: String?
        get() = Configuration.gameLanguage
        set(value) {
            Configuration.gameLanguage = value
        }

    fun getHiveLanguage(): String? = hiveLanguage

    /** The country the server gives (hivecore keeps it). */
    @get:JvmName("hiveCountryValue")
    val hiveCountry: String?
        get() = Configuration.hiveCountry

    fun getHiveCountry(): String? = hiveCountry

    val hiveTimeZone: String?
        get() = Configuration.timezone?.toString()

    var hiveCertificationKey: String? = null
    var qqAppId: String? = null
    var useLog: Boolean
        get() = Logger.logEnable
        set(value) {
            Logger.logEnable = value
        }
    var company: String = "HIVE"
    var channel: String = "HIVE"
    var market: String = "GO"
    /** Seconds (hivecore keeps milliseconds). */
    var httpConnectTimeout: Int
        get() = Configuration.httpConnectTimeout / 1000
        set(value) {
            Configuration.httpConnectTimeout = value * 1000
        }

    /** Seconds (hivecore keeps milliseconds). */
    var httpReadTimeout: Int
        get() = Configuration.httpReadTimeout / 1000
        set(value) {
            Configuration.httpReadTimeout = value * 1000
        }
    var maxGameLogSize: Int = 50
    var systemUI: Int = 0
    var referenceSDKVersion: String = ""
    var facebookPermissions: List<String>? = null
    val permissions = HashMap<String, Any>()
    var trackers: JSONArray = JSONArray()
        private set

    @get:JvmName("exitEventEnabledValue")
    var exitEventEnabled: Boolean = false

    fun getExitEventEnabled(): Boolean = exitEventEnabled

    /** Whether the SDK shows its own permission explanation popup. */
    @get:JvmName("hivePermissionViewOnValue")
    var hivePermissionViewOn: Boolean = true

    fun getHivePermissionViewOn(): Boolean = hivePermissionViewOn

    fun getAgeGateU13(): Boolean = Configuration.ageGateU13

    /** True when the U13 age gate is on and the server has not allowed this hardware id. */
    fun getAgeGateU13(hwIdKey: String): Boolean = Configuration.ageGateU13 && Android.getHwIds()[hwIdKey] != true

    fun setAgeGateU13(ageGateU13: Boolean) {
        Configuration.ageGateU13 = ageGateU13
    }

    fun setTrackers(trackers: JSONArray) {
        this.trackers = trackers
    }

    fun getModuleVersion(module: ModuleConst.ModuleVersion): String = module.value

    /**
     * Reads res/raw/hive_config.xml into the settings. False when the file is missing or broken,
     * or gives no appId.
     */
    fun parseXmlConfigurationFile(): Boolean {
        val context: Context = HiveCoreInitProvider.getInitContext()
        // id is 0 when the app ships no hive_config resource.
        val id = context.resources.getIdentifier(CONFIG_FILE_NAME, "raw", context.packageName)
        if (id == 0) return false
        val config = try {
            context.resources.openRawResource(id).use { input ->
                val parser = Xml.newPullParser()
                parser.setInput(input, "UTF-8")
                // Skips the XML prolog up to the root element. The root's tag name itself is not
                // kept.
                while (parser.next() != XmlPullParser.START_TAG) {
                }
                readElement(parser)
            }
        } catch (e: Exception) {
            Logger.coreLog("[ConfigurationImpl] $CONFIG_FILE_NAME.xml: $e", Logger.LogType.Error)
            return false
        }
        // A root element with only text yields a String, not an object.
        if (config !is JSONObject) return false
        applyConfiguration(config)
        // True only when an appId is known, taken from the file or set earlier.
        return appId.isNotEmpty()
    }

    /**
     * Settings that the game-module layer hands in at its initialisation (appId, serverId,
     * gameLanguage, timeoutSeconds, useSandbox, useDevelop).
     */
    fun parseArgConfigurationData(activity: Activity?, args: JSONObject) {
        args.optString("appId").takeIf { it.isNotEmpty() }?.let { appId = it }
        // The package name stands in as app id when none is given or set before.
        if (appId.isEmpty() && activity != null) appId = activity.packageName
        args.optString("serverId").takeIf { it.isNotEmpty() }?.let { serverId = it }
        args.optString("gameLanguage").takeIf { it.isNotEmpty() }?.let { hiveLanguage = it.lowercase(Locale.US) }
        // Only the connect timeout is set from timeoutSeconds. The read timeout keeps its value.
        args.optInt("timeoutSeconds").takeIf { it > 0 }?.let { httpConnectTimeout = it }
        // The zone is always reset. useSandbox wins over useDevelop, and with neither flag the
        // zone is REAL.
        setZone(
            when {
                args.optBoolean("useSandbox") -> ZoneType.SANDBOX
                args.optBoolean("useDevelop") -> ZoneType.TEST
                else -> ZoneType.REAL
            }
        )
    }

    /**
     * SDK v1 kept the install referrer and the server's country in the module layer's store
     * (moduleData.props); they are copied once into the current stores.
     */
    fun migrateSdkv1PropData() {
        val context = HiveCoreInitProvider.getInitContext()
        val v1 = Properties()
        try {
            // Without a v1 file there is nothing to migrate.
            context.openFileInput("moduleData.props").use { v1.load(it) }
        } catch (e: IOException) {
            return
        }
        val referrer = v1.getProperty("referrerData")
        // An existing referrer is never overwritten. The copy is written to disk at once.
        if (!referrer.isNullOrEmpty() && Property.INSTANCE.getValue("auth.referrer") == null) {
            Property.INSTANCE.setValue("auth.referrer", referrer)
            Property.INSTANCE.writeProperties()
        }
        val country = v1.getProperty("hive_country")
        // Set only in hivecore. Nothing here writes it to disk.
        if (!country.isNullOrEmpty() && Configuration.hiveCountry.isNullOrEmpty()) {
            Configuration.hiveCountry = country
        }
    }

    private fun applyConfiguration(config: JSONObject) {
        config.optString("appId").takeIf { it.isNotEmpty() }?.let { appId = it }
        // The name must match a ZoneType constant after upper-casing. Otherwise valueOf throws.
        config.optString("zone").takeIf { it.isNotEmpty() }?.let { setZone(ZoneType.valueOf(it.uppercase(Locale.US))) }
        // The file's address is the default: an address the host set first (tests, the example) stays.
        config.optString("serverUrl").takeIf { it.isNotEmpty() && Configuration.serverUrl.isEmpty() }?.let { Configuration.serverUrl = it }
        config.optString("serverId").takeIf { it.isNotEmpty() }?.let { serverId = it }
        config.optString("gameLanguage").takeIf { it.isNotEmpty() }?.let { hiveLanguage = it.lowercase(Locale.US) }
        // XML values are strings. optBoolean parses "true" and "false", and optInt parses digits,
        // keeping the current value for a non-number. A key that is absent leaves the setting
        // untouched.
        if (config.has("useLog")) useLog = config.optBoolean("useLog")
        if (config.has("ageGateU13")) setAgeGateU13(config.optBoolean("ageGateU13"))
        config.optString("company").takeIf { it.isNotEmpty() }?.let { company = it }
        config.optString("channel").takeIf { it.isNotEmpty() }?.let { channel = it }
        config.optString("market").takeIf { it.isNotEmpty() }?.let { market = it }
        if (config.has("httpConnectTimeout")) httpConnectTimeout = config.optInt("httpConnectTimeout", httpConnectTimeout)
        if (config.has("httpReadTimeout")) httpReadTimeout = config.optInt("httpReadTimeout", httpReadTimeout)
        if (config.has("maxGameLogSize")) maxGameLogSize = config.optInt("maxGameLogSize", maxGameLogSize)
        if (config.has("systemUI")) systemUI = config.optInt("systemUI", systemUI)
        if (config.has("exitEventEnabled")) exitEventEnabled = config.optBoolean("exitEventEnabled")
        if (config.has("hivePermissionViewOn")) hivePermissionViewOn = config.optBoolean("hivePermissionViewOn")
        config.optString("hiveCertificationKey").takeIf { it.isNotEmpty() }?.let { hiveCertificationKey = it }
        config.optString("qqAppId").takeIf { it.isNotEmpty() }?.let { qqAppId = it }
        config.optJSONObject("permissions")?.let { p ->
            p.keys().forEach { key -> permissions[key] = p.optBoolean(key) }
        }
        config.optJSONObject("facebook")?.optJSONObject("permissions")?.let { p ->
            facebookPermissions = toArray(p.opt("permission"))?.let { a -> (0 until a.length()).map { a.optString(it) } }
        }
        config.optJSONObject("trackers")?.let { t -> toArray(t.opt("tracker"))?.let { setTrackers(it) } }
    }

    /**
     * Wraps a single value in a one-element array. null stays null.
     */
    private fun toArray(value: Any?): JSONArray? = when (value) {
        null -> null
        is JSONArray -> value
        else -> JSONArray().put(value)
    }

    /**
     * One element as JSON: its text when it has neither attributes nor children, else an object
     * with "@attribute" keys and one key per child name (an array when the name repeats).
     */
    private fun readElement(parser: XmlPullParser): Any {
        val json = JSONObject()
        for (i in 0 until parser.attributeCount) {
            // Attributes are stored with an "@" prefix so they cannot clash with child names.
            json.put("@" + parser.getAttributeName(i), parser.getAttributeValue(i))
        }
        val text = StringBuilder()
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    val child = readElement(parser)
                    // A repeated child name turns into an array: <a><b>1</b><b>2</b></a> gives
                    // {"b":["1","2"]}.
                    when (val old = json.opt(name)) {
                        null -> json.put(name, child)
                        is JSONArray -> old.put(child)
                        else -> json.put(name, JSONArray().put(old).put(child))
                    }
                }
                XmlPullParser.TEXT -> text.append(parser.text)
                XmlPullParser.END_TAG, XmlPullParser.END_DOCUMENT -> break
            }
        }
        // Text is kept only for elements without attributes or children. It is trimmed.
        return if (json.length() == 0) text.toString().trim() else json
    }
}
