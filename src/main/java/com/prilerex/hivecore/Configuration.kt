package com.prilerex.hivecore

/**
 * Core settings read by the protocol layer. com.galvivo.configuration.ConfigurationImpl fills them
 * (from res/raw/hive_config.xml and the game's setters); tests may set them directly.
 * Each value is a field, so Kotlin reads it as a property and Java as a static field; the getX()
 * functions serve the callers that use the getter form.
 */
object Configuration {
    enum class ZoneType { REAL, SANDBOX, TEST }

    /**
     * value is the language code; the two Chinese entries use script tags instead of a region.
     */
    enum class HIVELanguage(val value: String) {
        LanguageDE("de"), LanguageEN("en"), LanguageES("es"), LanguageFR("fr"), LanguageIN("in"),
        LanguageIT("it"), LanguageJA("ja"), LanguageKO("ko"), LanguagePT("pt"), LanguageRU("ru"),
        LanguageTH("th"), LanguageTR("tr"), LanguageVI("vi"), LanguageZHS("zh-hans"), LanguageZHT("zh-hant")
    }

    /** Base address of the server, e.g. "http://127.0.0.1:8080"; every UrlManager URL starts with it. */
    @JvmField var serverUrl: String = ""
    /**
     * Without a setter call, requests go to the REAL zone.
     */
    @JvmField var zone: ZoneType = ZoneType.REAL
    @JvmField var appId: String? = null
    @JvmField var gameLanguage: String? = null
    @JvmField var hiveCountry: String? = null
    @JvmField var serverId: String? = null
    @JvmField var sdkVersion: String? = null
    /** The hive time zone JSON object (see putHiveTimeZone), sent as "timezone". */
    @JvmField var timezone: Any? = null
    @JvmField var analyticsId: String? = null
    /** Set from the sign-in reply's policy; putCI sends age_gate_u13 only while it is true. */
    @JvmField var ageGateU13: Boolean = false
    /**
     * Milliseconds, read by Request for every connection: 10000 is 10 seconds to connect and 10
     * seconds per read.
     */
    @JvmField var httpConnectTimeout: Int = 10000
    @JvmField var httpReadTimeout: Int = 10000

    fun getAppId() = appId
    fun getGameLanguage() = gameLanguage
    fun getHiveCountry() = hiveCountry
    fun getServerId() = serverId
    fun getSdkVersion() = sdkVersion
    fun setSdkVersion(version: String) { sdkVersion = version }
}
