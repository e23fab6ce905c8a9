package com.galvivo

import android.content.Context
import android.content.res.Resources
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.permission.PermissionImpl
import com.prilerex.hivecore.Configuration.HIVELanguage
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hivecore.HiveCoreInitProvider
import java.util.Locale
import org.json.JSONObject

/** The SDK's settings for the game (read from res/raw/hive_config.xml, changeable here). */
object Configuration {

    enum class HIVEPermissionType {
        SDWRITE,
    }

    /**
     * The JvmName keeps the property getter from clashing with getHiveSDKVersion() below on the
     * JVM. The same applies to context and permissions.
     */
    @get:JvmName("hiveSDKVersionValue")
    val hiveSDKVersion: String
        get() = com.prilerex.hivecore.Configuration.sdkVersion ?: ""

    fun getHiveSDKVersion(): String = hiveSDKVersion

    var referenceSDKVersion: String
        get() = ConfigurationImpl.referenceSDKVersion
        set(value) {
            ConfigurationImpl.referenceSDKVersion = value
        }

    @get:JvmName("contextValue")
    val context: Context
        get() = HiveCoreInitProvider.getInitContext()

    fun getContext(): Context = context

    var appId: String
        get() = ConfigurationImpl.appId
        set(value) {
            ConfigurationImpl.appId = value
        }

    var zone: ZoneType
        get() = ConfigurationImpl.zone
        set(value) = ConfigurationImpl.setZone(value)

    var serverId: String?
        get() = ConfigurationImpl.serverId
        set(value) {
            ConfigurationImpl.serverId = value
        }

    /** Throws when language is not one of HIVELanguage's values. */
    fun setGameLanguage(language: String) {
        // Locale.US keeps case folding independent of the device locale, so "KO" always becomes
        // "ko".
        val value = language.lowercase(Locale.US)
        // Throws IllegalArgumentException before storing, so a rejected value leaves the current
        // language in place.
        require(HIVELanguage.values().any { it.value == value }) { "unknown game language: $language" }
        ConfigurationImpl.hiveLanguage = value
    }

    var useLog: Boolean
        get() = ConfigurationImpl.useLog
        set(value) {
            ConfigurationImpl.useLog = value
        }

    fun useLog(): Boolean = useLog

    var ageGateU13: Boolean
        get() = ConfigurationImpl.getAgeGateU13()
        set(value) = ConfigurationImpl.setAgeGateU13(value)

    @get:JvmName("permissionsValue")
    val permissions: Map<HIVEPermissionType, Any>
        get() = ConfigurationImpl.permissions.mapNotNull { (k, v) ->
            HIVEPermissionType.values().firstOrNull { it.name == k }?.let { it to v }
        }.toMap()

    fun getPermissions(): Map<HIVEPermissionType, Any> = permissions

    fun setPermissions(permissions: Map<HIVEPermissionType, Any>) {
        // Cleared first, so keys missing from the new map are removed, including ones with no
        // HIVEPermissionType. An empty map removes all.
        ConfigurationImpl.permissions.clear()
        permissions.forEach { (k, v) -> ConfigurationImpl.permissions[k.name] = v }
    }

    val facebookPermissions: List<String>?
        get() = ConfigurationImpl.facebookPermissions

    var company: String
        get() = ConfigurationImpl.company
        set(value) {
            ConfigurationImpl.company = value
        }

    var httpConnectTimeout: Int
        get() = ConfigurationImpl.httpConnectTimeout
        set(value) {
            ConfigurationImpl.httpConnectTimeout = value
        }

    var httpReadTimeout: Int
        get() = ConfigurationImpl.httpReadTimeout
        set(value) {
            ConfigurationImpl.httpReadTimeout = value
        }

    var maxGameLogSize: Int
        get() = ConfigurationImpl.maxGameLogSize
        set(value) {
            ConfigurationImpl.maxGameLogSize = value
        }

    var systemUI: Int
        get() = ConfigurationImpl.systemUI
        set(value) {
            ConfigurationImpl.systemUI = value
        }

    val hiveCountry: String?
        get() = ConfigurationImpl.getHiveCountry()

    val hiveTimeZone: String?
        get() = ConfigurationImpl.hiveTimeZone

    val qqAppId: String?
        get() = ConfigurationImpl.qqAppId

    var hiveCertificationKey: String?
        get() = ConfigurationImpl.hiveCertificationKey
        set(value) {
            ConfigurationImpl.hiveCertificationKey = value
        }

    var analyticsSendLimit: Int
        get() = AnalyticsImpl.analyticsSendLimit
        set(value) {
            AnalyticsImpl.analyticsSendLimit = value
        }

    var analyticsQueueLimit: Int
        get() = AnalyticsImpl.analyticsQueueLimit
        set(value) {
            AnalyticsImpl.analyticsQueueLimit = value
        }

    var analyticsSendCycleSeconds: Float
        get() = AnalyticsImpl.analyticsSendCycleSeconds
        set(value) {
            AnalyticsImpl.analyticsSendCycleSeconds = value
        }

    fun setHivePermissionViewOn(isOn: Boolean) {
        ConfigurationImpl.hivePermissionViewOn = isOn
    }

    /** The settings under the names the engine bridge uses. */
    fun getConfiguration(): Map<String, Any?> = mapOf(
        "appId" to appId,
        "serverId" to serverId,
        "zone" to zone.name,
        "useLog" to useLog,
        "useAgeGateU13" to ageGateU13,
        "gameLanguage" to ConfigurationImpl.hiveLanguage,
        "permissions" to JSONObject(ConfigurationImpl.permissions as Map<*, *>),
        "company" to company,
        "channel" to ConfigurationImpl.channel,
        "market" to ConfigurationImpl.market,
        "httpConnectTimeout" to httpConnectTimeout,
        "httpReadTimeout" to httpReadTimeout,
        "maxGameLogSize" to maxGameLogSize,
        "trackers" to ConfigurationImpl.trackers,
        "systemUI" to systemUI,
    )

    /** The permission view data with texts in language; null without an activity. */
    fun getPermissionViewData(language: HIVELanguage): Permission.PermissionViewData? {
        // Needs an activity to build a localized context; without one there is no data.
        val activity = HiveActivity.getRecentActivity() ?: return null
        // Works on a copy, so the activity's own configuration and locale stay as they are.
        val config = android.content.res.Configuration(activity.resources.configuration)
        config.setLocale(Locale.forLanguageTag(language.value))
        val res: Resources = activity.createConfigurationContext(config).resources
        return PermissionImpl.getPermissionViewData(activity, res)
    }
}
